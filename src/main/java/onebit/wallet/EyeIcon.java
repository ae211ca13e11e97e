package onebit.wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Show/hide toggle: an eye outline with a pupil, slashed when off. */
final class EyeIcon extends View {
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outline = new Path();
    private boolean off;

    EyeIcon(Context c) {
        super(c);
        float d = c.getResources().getDisplayMetrics().density;
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(1.6f * d);
        stroke.setStrokeCap(Paint.Cap.ROUND);
        stroke.setColor(MainActivity.MUTED);
        fill.setColor(MainActivity.MUTED);
        setContentDescription("Show or hide");
    }

    void setOff(boolean off) {
        this.off = off;
        invalidate();
    }

    boolean isOff() { return off; }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(getWidth(), getHeight()) * 0.3f;
        outline.reset();
        outline.moveTo(cx - r, cy);
        outline.quadTo(cx, cy - r * 1.2f, cx + r, cy);
        outline.quadTo(cx, cy + r * 1.2f, cx - r, cy);
        canvas.drawPath(outline, stroke);
        canvas.drawCircle(cx, cy, r * 0.32f, fill);
        if (off) canvas.drawLine(cx - r * 0.9f, cy + r * 0.9f, cx + r * 0.9f, cy - r * 0.9f, stroke);
    }
}
