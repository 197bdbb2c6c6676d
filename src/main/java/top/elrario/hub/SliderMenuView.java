/*
 * Draws a full-screen overlay menu that scrolls ToolNode rows past a fixed highlight box on an
 * axis at 42% of the view's height, and reports the outcome through Callback. open() resets all
 * state, runs a 260 ms overshoot reveal that drives openT, and posts a ticker that eases pos
 * toward targetPos each frame. Touch handling only moves targetPos and onDraw only reads pos, so
 * drags glide instead of jumping. A tap hits a row directly, and a drag settles on the row nearest
 * the axis. Group rows push the current level onto a stack and show their children, while a
 * sideways swipe pops a level or closes. Every way of closing goes through closeAndNotify, which
 * stops the animator, ticker and long-press timer, hides the view and calls onClosed.
 */
package top.elrario.hub;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 中轴等距滑动菜单：弹起时显示（中间高亮框 + 等间距列表 + 中转球），
 * 按住竖向拖动 = 滚动列表；
 * 手指点到具体某项（未拖动）=直接命中该项；拖动后松手=选中中轴上的那项；左右滑=返回/关闭。
 */
public class SliderMenuView extends View {

    /**
     * In every path onClosed is called before onSelect, onCancel or onLongPress, because
     * closeAndNotify runs first.
     */
    public interface Callback {
        void onSelect(ToolNode node);
        /** 菜单关闭时回调（任何收起方式都会调到这里） */
        default void onClosed() {}
        void onCancel();
        /** 长按某个叶子项时回调，由宿主处理 */
        default void onLongPress(ToolNode node) {}
    }

    /** 盲划灵敏度：手指竖向移动距离 * GAIN = 列表滚动距离（>1 更灵敏） */
    private static final float GAIN = 1.4f;
    /**
     * Each ticker frame moves pos 32% of the remaining distance to targetPos, so a 100 px gap
     * shrinks to 68 px, then to about 46 px.
     */
    private static final float LERP = 0.32f;
    private static final long LONG_PRESS_MS = 500;

    /**
     * Screen density; every size below is a dp count multiplied by it.
     */
    private float dp;
    private float itemH;          // 行间距
    private float tapSlop;        // 区分点击/拖动
    private float hBackX;         // 左右滑返回/关闭阈值

    /**
     * The list shown at the current level, replaced on drill-in and on back. It is null until the
     * first open(), which hitItem and onDraw check for.
     */
    private List<ToolNode> items;
    /**
     * Parent levels, pushed when a group is entered and popped by a sideways swipe; open() clears
     * it.
     */
    private final ArrayDeque<Level> stack = new ArrayDeque<Level>();
    private String crumb;          // 当前是下一级子目录时，显示其分组名（其上方），否则为 null

    /**
     * In pixels: when pos equals index × itemH, that row sits exactly on the axis.
     */
    private float pos, targetPos;  // 列表竖向滚动位置 / 目标（都是项目索引×itemH）
    private boolean open;
    /**
     * Can briefly exceed 1 because the overshoot interpolator passes its end value before
     * settling.
     */
    private float openT;           // 展开动画 0..1

    private float downX, downY, lastY;
    private long downT;
    /**
     * horiz stays set for the rest of a gesture once a drag is judged sideways. longPressed makes
     * the following ACTION_UP do nothing else.
     */
    private boolean horiz, moved, longPressed;
    private int downIndex = -1;    // 按下时手指落在哪个条目（-1=上面无条目）

    private Callback callback;
    private ValueAnimator anim;
    private Set<String> unboundKeys; // 角标标为红点的 key
    private Set<String> loadedKeys;  // 角标标为绿点的 key

    private final Paint scrimPaint = new Paint();
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tmpRect = new RectF();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on ACTION_DOWN over a leaf. It takes the node before closing and sets longPressed so
     * the lift that follows is swallowed.
     */
    private final Runnable longPressRunnable = () -> {
        if (downIndex >= 0 && downIndex < items.size() && !moved) {
            ToolNode n = items.get(downIndex);
            longPressed = true;
            closeAndNotify();
            if (callback != null) callback.onLongPress(n);
        }
    };

    // 一帧一帧插值：菜单打开期间才起 ticker，关闭即停
    private final Runnable ticker = new Runnable() {
        // Eases pos toward targetPos and redraws. It reschedules itself about every 16 ms, roughly
        // one 60 Hz frame.
        @Override public void run() {
            // Once the menu is closed the chain ends, because the next run is not posted.
            if (!open) return;
            float diff = targetPos - pos;
            // Snaps when within 0.3 px. For example, from 0 toward 112 pos goes 35.84, then about
            // 61.6, and so on, until the last step lands exactly on 112.
            pos = Math.abs(diff) > 0.3f ? pos + diff * LERP : targetPos;
            invalidate();
            handler.postDelayed(this, 16);
        }
    };

    /**
     * Keeps the view GONE until open() makes it visible.
     */
    public SliderMenuView(Context ctx) {
        super(ctx);
        dp = getResources().getDisplayMetrics().density;
        itemH = 56 * dp;
        tapSlop = 10 * dp;
        hBackX = 40 * dp;
        scrimPaint.setColor(Color.BLACK);
        boxPaint.setStyle(Paint.Style.FILL);
        boxPaint.setColor(Color.parseColor("#12FFFFFF"));
        boxStroke.setStyle(Paint.Style.STROKE);
        boxStroke.setStrokeWidth(2 * dp);
        boxStroke.setColor(FabView.ACCENT);
        circlePaint.setStyle(Paint.Style.FILL);
        iconPaint.setTextAlign(Paint.Align.CENTER);
        iconPaint.setColor(Color.WHITE);
        namePaint.setColor(Color.parseColor("#F2F4F6"));
        namePaint.setTextSize(15 * dp);
        crumbPaint.setColor(RefreshView.GRAY);
        crumbPaint.setTextSize(13 * dp);
        crumbPaint.setTextAlign(Paint.Align.CENTER);
        hintPaint.setColor(RefreshView.GRAY);
        hintPaint.setTextSize(11 * dp);
        hintPaint.setTextAlign(Paint.Align.CENTER);
        setVisibility(GONE);
    }

    /**
     * 设置要标红点角标的 key 集合：仅供辨识，点它时仍照常被选中
     */
    public void setUnboundKeys(Set<String> keys) { this.unboundKeys = keys; }

    /** 设置要标绿点角标（"已加载"）的 key 集合 */
    public void setLoadedKeys(Set<String> keys) { this.loadedKeys = keys; }

    public boolean isOpen() { return open; }

    /**
     * Starts a fresh session at the root list with no crumb, scrolled to the first row, and with
     * the gesture flags cleared.
     */
    public void open(List<ToolNode> nodes, Callback cb) {
        items = nodes; callback = cb; stack.clear(); crumb = null;
        targetPos = 0; pos = 0; open = true; longPressed = false; horiz = moved = false; downIndex = -1;
        setVisibility(VISIBLE);
        // Cancelling the earlier reveal stops two animators from writing openT at once.
        if (anim != null) anim.cancel();
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(260);
        anim.setInterpolator(new OvershootInterpolator(1.3f)); // 带一点回弹
        anim.addUpdateListener(a -> { openT = (Float) a.getAnimatedValue(); invalidate(); });
        anim.start();
        handler.post(ticker);
    }

    /**
     * Public dismissal. It does nothing when already closed, so onCancel is not reported twice.
     */
    public void close() {
        if (!open) return;
        closeAndNotify();
        if (callback != null) callback.onCancel();
    }

    /**
     * Shared teardown. It does not itself call onSelect or onCancel; each caller adds the one that
     * fits.
     */
    private void closeAndNotify() {
        open = false;
        if (anim != null) anim.cancel();
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(longPressRunnable);
        setVisibility(GONE);
        if (callback != null) callback.onClosed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false while closed leaves the touch unhandled by this view.
        if (!open) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX(); downY = lastY = e.getY(); downT = e.getEventTime();
                horiz = moved = false;
                downIndex = hitItem(e.getX(), e.getY());
                // Long press is armed only for leaf rows; groups open on a tap instead.
                if (downIndex >= 0 && !items.get(downIndex).isGroup()) {
                    // 不是分组的叶子项按住满阈值触发长按
                    handler.postDelayed(longPressRunnable, LONG_PRESS_MS);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = e.getX() - downX, dyTotal = e.getY() - downY;
                // A touch becomes a drag once its total distance from the down point exceeds
                // tapSlop. For example, dx 6 dp and dy 9 dp give about 10.8 dp, which is more than
                // 10 dp, and the long-press timer is then dropped.
                if (!moved && Math.hypot(dx, dyTotal) > tapSlop) {
                    moved = true;
                    handler.removeCallbacks(longPressRunnable);
                }
                if (moved) {
                    // Sideways needs more than 40 dp of horizontal travel that is also larger than
                    // the vertical travel. After that, vertical moves no longer scroll.
                    if (!horiz && Math.abs(dx) > hBackX && Math.abs(dx) > Math.abs(dyTotal)) horiz = true;
                    // Scrolls by the per-event delta, not the total. Moving the finger up 10 px
                    // raises targetPos by 14 px, which brings later rows toward the axis; the
                    // value is clamped to the list range.
                    if (!horiz) targetPos = clampPos(targetPos - (e.getY() - lastY) * GAIN);
                }
                lastY = e.getY();
                return true;
            }
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPressRunnable);
                // The long press has already closed the menu, so this lift only clears the flag.
                if (longPressed) { longPressed = false; return true; }
                // Priority on lift: a sideways swipe wins, then a drag, then a plain tap.
                if (horiz) backOrClose();
                else if (moved) confirmCandidate();
                else {
                    // 没拖动：手指点到哪项直接命中哪项，落在菜单外才当取消
                    int idx = hitItem(e.getX(), e.getY());
                    // A tap is resolved at the lift point, not the down point.
                    if (idx >= 0) selectOrDrill(items.get(idx));
                    else { closeAndNotify(); if (callback != null) callback.onCancel(); }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPressRunnable);
                closeAndNotify();
                if (callback != null) callback.onCancel();
                return true;
        }
        // Other actions, such as extra pointers, are consumed without effect.
        return true;
    }

    /**
     * Snaps pos to the chosen row before selectOrDrill, so a Level pushed on drill-in records an
     * aligned position that back restores exactly.
     */
    private void confirmCandidate() {
        int cand = candidateIndex();
        pos = targetPos = cand * itemH;
        invalidate();
        selectOrDrill(items.get(cand));
    }

    /**
     * For a group, it saves the current items, pos and crumb, shows the node's own children list
     * from the top, and sets the crumb to icon, space and name. For a leaf, it closes and reports
     * onSelect.
     */
    private void selectOrDrill(ToolNode n) {
        if (n.isGroup()) {
            stack.push(new Level(items, pos, crumb));
            crumb = n.icon + " " + n.name;
            items = n.children;
            targetPos = 0; pos = 0; downIndex = -1; invalidate();
        } else {
            closeAndNotify();
            if (callback != null) callback.onSelect(n);
        }
    }

    /**
     * Popping restores the list, crumb and scroll in one step, with pos equal to targetPos so
     * nothing glides. At the root it closes as a cancel.
     */
    private void backOrClose() {
        if (!stack.isEmpty()) {
            Level l = stack.pop();
            items = l.items; crumb = l.crumb;
            pos = targetPos = l.pos;
            downIndex = -1;
            invalidate();
        } else {
            closeAndNotify();
            if (callback != null) callback.onCancel();
        }
    }

    /** 距中轴最近的那项作为候选 */
    private int candidateIndex() {
        // Rounds to the nearest row and clamps to the valid indexes. For example, pos 84 with
        // itemH 56 gives 1.5, which rounds to 2.
        int i = Math.round(pos / itemH);
        return Math.max(0, Math.min(items.size() - 1, i));
    }

    /**
     * Limits scrolling to between the first and last row on the axis. With 5 items and itemH 56
     * px, the range is 0..224.
     */
    private float clampPos(float p) { return Math.max(0, Math.min((items.size() - 1) * itemH, p)); }

    /** 手指落点 → 命中了哪个条目（x 在列表框横向范围内、y 落在该行内）；没命中返回 -1 */
    private int hitItem(float x, float y) {
        if (items == null) return -1;
        float w = getWidth();
        // The box width and axis height must match onDraw, or taps would map to rows other than
        // the drawn ones.
        float boxW = Math.min(w * 0.62f, 300 * dp);
        if (Math.abs(x - w / 2f) > boxW / 2f) return -1;
        float cy = getHeight() * 0.42f;
        for (int i = 0; i < items.size(); i++) {
            // Signed distance of row i from the axis. With pos 112 and itemH 56, row 1 is at -56,
            // one row above the axis.
            float off = i * itemH - pos;
            // Rows that onDraw skips (more than visibleHalf+1 rows from the axis) are not hit.
            if (Math.abs(off / itemH) > visibleHalf + 1) continue;
            float rowY = cy + off;
            // Each row owns a band one itemH tall around its centre, so rows tile with no gaps.
            if (Math.abs(y - rowY) < itemH / 2f) return i;
        }
        return -1;
    }

    /** 视口半项数：中轴上下各画 visibleHalf 项，再远直接不画 */
    private int visibleHalf = 3;

    @Override
    protected void onDraw(Canvas c) {
        if (!open || items == null) return;
        float w = getWidth(), h = getHeight();
        // The list axis sits at 42% of the height and the ball at 78%, leaving room for the hint
        // text below.
        float cy = h * 0.42f;
        float boxW = Math.min(w * 0.62f, 300 * dp);

        // The scrim darkens up to 146 of 255 when fully open and fades in with the reveal.
        scrimPaint.setAlpha((int) (openT * 146));
        c.drawRect(0, 0, w, h, scrimPaint);

        if (crumb != null) {
            crumbPaint.setAlpha((int) (255 * openT));
            // Placed 4.1 rows above the axis, just beyond the farthest row that can be drawn
            // (visibleHalf + 1 = 4).
            c.drawText(crumb, w / 2f, cy - (visibleHalf + 1.1f) * itemH, crumbPaint);
        }

        // 中轴高亮框（略窄于行距，上下各留一点缝）
        float boxH = itemH * 0.94f;
        // The fill stays faint at most 18 of 255, while the outline fades in to full opacity.
        boxPaint.setAlpha((int) (18 * openT));
        boxStroke.setAlpha((int) (255 * openT));
        tmpRect.set(w / 2f - boxW / 2f, cy - boxH / 2f, w / 2f + boxW / 2f, cy + boxH / 2f);
        c.drawRoundRect(tmpRect, 16 * dp, 16 * dp, boxPaint);
        c.drawRoundRect(tmpRect, 16 * dp, 16 * dp, boxStroke);

        // The candidate is computed once per frame; it gets the larger circle and appears in the
        // ball.
        int cand = candidateIndex();
        for (int i = 0; i < items.size(); i++) {
            float off = i * itemH - pos;
            float z = off / itemH;
            if (Math.abs(z) > visibleHalf + 1) continue; // 视口外直接不画；留 1 项作淡出缓冲
            float rowY = cy + off;
            ToolNode n = items.get(i);
            boolean isCand = i == cand;
            // Opacity drops 0.24 per row from the axis down to 0.28, and size drops 0.06 per row
            // down to 0.82. At two rows away, opacity is 0.52 and scale is 0.88.
            float alpha = Math.max(0.28f, 1f - Math.abs(z) * 0.24f);
            float s = Math.max(0.82f, 1f - Math.abs(z) * 0.06f) * openT;
            // Combines the row fade with the reveal progress.
            int a = (int) (alpha * 255 * openT);

            float iconX = w / 2f - boxW / 2f + 34 * dp;
            float r = (isCand ? 20 : 18) * dp * s;
            int col = parseColor(n.color);
            circlePaint.setColor(col);
            // The circle backdrop uses about 12% of the row's opacity (31/255).
            circlePaint.setAlpha(a * 31 / 255);
            tmpRect.set(iconX - r, rowY - r, iconX + r, rowY + r);
            c.drawOval(tmpRect, circlePaint);
            // A vector icon tinted with the node colour is preferred, and the emoji text is used
            // when there is none.
            Drawable d = iconFor(n.key);
            if (d != null) {
                d.setTint(col);
                d.setAlpha(a);
                float is = 23 * dp * s;
                d.setBounds((int) (iconX - is / 2), (int) (rowY - is / 2),
                        (int) (iconX + is / 2), (int) (rowY + is / 2));
                d.draw(c);
            } else {
                iconPaint.setTextSize(20 * dp * s);
                iconPaint.setAlpha(a);
                Paint.FontMetrics fm = iconPaint.getFontMetrics();
                // Subtracting half of ascent plus descent centres the glyph vertically on rowY,
                // not on its baseline.
                c.drawText(n.icon, iconX, rowY - (fm.ascent + fm.descent) / 2f, iconPaint);
            }
            // The badge centre is 0.72 r up and right, near the circle's edge at 45°. The red set
            // is checked first, so a key in both sets shows only red.
            float bx = iconX + r * 0.72f, by = rowY - r * 0.72f;
            if (unboundKeys != null && unboundKeys.contains(n.key)) {
                badgePaint.setColor(Color.parseColor("#E0483E"));
                badgePaint.setAlpha(a);
                c.drawCircle(bx, by, 5 * dp, badgePaint);
            } else if (loadedKeys != null && loadedKeys.contains(n.key)) {
                badgePaint.setColor(Color.parseColor("#4CAF6E"));
                badgePaint.setAlpha(a);
                c.drawCircle(bx, by, 4.5f * dp, badgePaint);
            }

            namePaint.setTextSize(15 * dp * s);
            namePaint.setAlpha(a);
            Paint.FontMetrics nfm = namePaint.getFontMetrics();
            // The name starts 12 dp right of the circle and is centred vertically the same way as
            // the icon.
            c.drawText(n.name, iconX + r + 12 * dp, rowY - (nfm.ascent + nfm.descent) / 2f, namePaint);
            // Group rows get a half-opacity chevron near the box's right edge.
            if (n.isGroup()) {
                namePaint.setAlpha(a / 2);
                c.drawText("›", w / 2f + boxW / 2f - 22 * dp, rowY - (nfm.ascent + nfm.descent) / 2f, namePaint);
            }
        }

        // 中转球（橙色外圈 + 白底 + 当前候选图标）
        ToolNode candNode = items.get(cand);
        // The ball's radius scales with openT, so it grows in during the reveal.
        float bcx = w / 2f, bcy = h * 0.78f, br = 28 * dp * openT;
        circlePaint.setColor(FabView.ACCENT);
        // Only the ball's size animates; it is always drawn fully opaque.
        circlePaint.setAlpha(255);
        tmpRect.set(bcx - br, bcy - br, bcx + br, bcy + br);
        c.drawOval(tmpRect, circlePaint);
        float ir = br * 0.68f;
        circlePaint.setColor(Color.WHITE);
        tmpRect.set(bcx - ir, bcy - ir, bcx + ir, bcy + ir);
        c.drawOval(tmpRect, circlePaint);
        Drawable bd = iconFor(candNode.key);
        if (bd != null) {
            bd.setTint(parseColor(candNode.color));
            bd.setAlpha(255);
            float bs = 22 * dp * openT;
            bd.setBounds((int) (bcx - bs / 2), (int) (bcy - bs / 2),
                    (int) (bcx + bs / 2), (int) (bcy + bs / 2));
            bd.draw(c);
        } else {
            iconPaint.setTextSize(18 * dp * openT);
            iconPaint.setAlpha(255);
            Paint.FontMetrics bfm = iconPaint.getFontMetrics();
            c.drawText(candNode.icon, bcx, bcy - (bfm.ascent + bfm.descent) / 2f, iconPaint);
        }
        hintPaint.setAlpha((int) (255 * openT));
        c.drawText("松手打开 · 左右滑返回", w / 2f, bcy + br + 22 * dp, hintPaint);
    }

    /**
     * Any parse exception, including a null or malformed string, falls back to the same default
     * colour that ToolNode.fromJson assigns.
     */
    private static int parseColor(String color) {
        try { return Color.parseColor(color); }
        catch (Exception e) { return Color.parseColor("#6B7B8C"); }
    }

    /**
     * Only successful lookups are cached, so keys without a vector icon query IconSet again on
     * every draw. One Drawable serves both the row and the ball, and each draw resets its tint,
     * alpha and bounds.
     */
    private final Map<String, Drawable> iconCache = new HashMap<String, Drawable>();
    private Drawable iconFor(String key) {
        Drawable d = iconCache.get(key);
        if (d == null) {
            d = IconSet.get(getContext(), key);
            if (d == null) return null;   // 没内置矢量的用 emoji 字符兜底
            iconCache.put(key, d);
        }
        return d;
    }

    /**
     * A snapshot of one menu level, used to restore that level on back.
     */
    private static final class Level {
        final List<ToolNode> items; final float pos; final String crumb;
        Level(List<ToolNode> i, float p, String cr) { items = i; pos = p; crumb = cr; }
    }
}
