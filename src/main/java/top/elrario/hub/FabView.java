/*
 * Draws a round button filled with ACCENT, with a white icon from IconSet centred on it, and
 * shrinks it while pressed.
 */
package top.elrario.hub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

/** 悬浮球常态：暖橙圆底 + 白色图标。 */
class FabView extends View {
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable icon;
    /**
     * Read once at construction and used to size the icon in pixels.
     */
    private final float density = getResources().getDisplayMetrics().density;
    /** 暖橙主色 */
    static final int ACCENT = Color.parseColor("#F0A83C");

    FabView(Context ctx) {
        super(ctx);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(ACCENT);
        icon = IconSet.ui(ctx, IconSet.BALL);
        if (icon != null) icon.setTint(Color.WHITE);
    }

    @Override
    public void setPressed(boolean p) {
        super.setPressed(p);
        // Animates from the current scale to 86% over 120 ms on press and back to full size on
        // release.
        animate().scaleX(p ? 0.86f : 1f).scaleY(p ? 0.86f : 1f).setDuration(120).start();
    }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        // Radius is half the shorter side, so the circle fits a view that is not square.
        c.drawCircle(w / 2, h / 2, Math.min(w, h) / 2f, bgPaint);
        if (icon != null) {
            // A 26dp square; at density 3 the icon spans 78px, centred on the view.
            float s = 26 * density;
            icon.setBounds((int) (w / 2 - s / 2), (int) (h / 2 - s / 2),
                    (int) (w / 2 + s / 2), (int) (h / 2 + s / 2));
            icon.draw(c);
        }
    }
}
