/*
 * Draws a stroked circular arc with a filled triangular arrowhead at one end, centred in the view
 * and sized by screen density, and dims itself while pressed.
 */
package top.elrario.hub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** 刷新按钮：灰色圆弧 + 箭头，无背景。 */
class RefreshView extends View {
    /** 中性灰 */
    static final int GRAY = Color.parseColor("#9AA7B4");
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The rect and path are fields reused on every onDraw call instead of being allocated per
     * frame.
     */
    private final RectF arcRect = new RectF();
    private final Path headPath = new Path();
    private final float density = getResources().getDisplayMetrics().density;

    RefreshView(Context ctx) {
        super(ctx);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(GRAY);
        arcPaint.setStrokeWidth(2.2f * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        headPaint.setStyle(Paint.Style.FILL);
        headPaint.setColor(GRAY);
    }

    @Override
    public void setPressed(boolean p) {
        super.setPressed(p);
        setAlpha(p ? 0.5f : 1f);  // 按下时按钮变淡
    }

    @Override
    protected void onDraw(Canvas c) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // A fixed 9dp radius keeps the icon the same size whatever the view's bounds.
        float r = 9f * density;
        arcRect.set(cx - r, cy - r, cx + r, cy + r);
        // Angles run clockwise from 3 o'clock because y grows downward; sweeping 300° from 30°
        // leaves a 60° gap between 330° and 30°.
        c.drawArc(arcRect, 30, 300, false, arcPaint);

        // 箭头：放在圆弧起点（30°）端
        double a = Math.toRadians(30);
        float ex = cx + (float) (r * Math.cos(a));
        // This is the arc's start point: with density 2, r is 18px, so the head sits about 15.6px
        // right of and 9px below the centre.
        float ey = cy + (float) (r * Math.sin(a));
        float s = 4.5f * density;
        // Without reset, each draw would append another triangle to the reused path.
        headPath.reset();
        headPath.moveTo(ex + s, ey - 0.4f * s);   // 前端
        headPath.lineTo(ex - 0.55f * s, ey - s);   // 上翼
        headPath.lineTo(ex - 0.2f * s, ey + 0.75f * s); // 下翼
        headPath.close();
        c.drawPath(headPath, headPaint);
    }
}
