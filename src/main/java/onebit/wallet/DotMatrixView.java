package onebit.wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/** Animated dot field drawn behind the verify and done screens. Lit rows fill from the bottom. */
final class DotMatrixView extends View {
    private static final int DIM = 0xFF2E2E2E;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float spacing, radius;
    private float topClear, densityTop = 1f, densityBottom = 1f;
    private float twinkleShare, minAlpha = 1f, periodSeconds = 1f, accentShare;
    private float progress;
    private boolean rising;
    private long lastFrame;

    DotMatrixView(Context c) {
        super(c);
        float d = c.getResources().getDisplayMetrics().density;
        spacing = 9 * d;
        radius = 1.6f * d;
    }

    /** Leaves the top fraction f of the view without dots. */
    void setTopClear(float f) { topClear = f; invalidate(); }

    /** Share of cells holding a dot, interpolated from the top row to the bottom row. */
    void setDensity(float top, float bottom) { densityTop = top; densityBottom = bottom; invalidate(); }

    /** share of dots pulse down to minAlpha over periodSeconds; accentShare of those are drawn in orange. */
    void setTwinkle(float share, float minAlpha, float periodSeconds, float accentShare) {
        twinkleShare = share;
        this.minAlpha = minAlpha;
        this.periodSeconds = periodSeconds;
        this.accentShare = accentShare;
        invalidate();
    }

    /** Lights that fraction of rows, counted from the bottom. */
    void setProgress(float p) { progress = Math.max(0f, Math.min(1f, p)); invalidate(); }

    /** When rising, lit rows climb slowly by themselves. */
    void setRising(boolean r) { rising = r; lastFrame = 0; invalidate(); }

    /** One small step of progress. */
    void bump() { setProgress(progress + 0.03f); }

    /** A stable pseudo-random value in [0,1) per cell and salt. */
    private static float cell(int row, int col, int salt) {
        int h = row * 73856093 ^ col * 19349663 ^ salt * 83492791;
        h ^= h >>> 13; h *= 0x5bd1e995; h ^= h >>> 15;
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        if (rising && lastFrame != 0 && progress < 1f) progress = Math.min(1f, progress + (now - lastFrame) / 60000f);
        lastFrame = now;
        int rows = (int) (getHeight() / spacing), cols = (int) (getWidth() / spacing);
        double t = now / 1000.0;
        for (int r = 0; r < rows; r++) {
            float frac = rows > 1 ? r / (float) (rows - 1) : 0f;   // 0 at the top, 1 at the bottom
            if (frac < topClear) continue;
            float share = densityTop + (densityBottom - densityTop) * frac;
            boolean lit = rows - r <= progress * rows;             // rows counted from the bottom
            for (int c = 0; c < cols; c++) {
                if (cell(r, c, 1) >= share) continue;
                int color = lit ? MainActivity.WHITE : DIM;
                float alpha = 1f;
                if (cell(r, c, 2) < twinkleShare) {
                    if (cell(r, c, 3) < accentShare) color = MainActivity.ORANGE;
                    double wave = 0.5 + 0.5 * Math.cos(2 * Math.PI * (t / periodSeconds + cell(r, c, 4)));
                    alpha = (float) (minAlpha + (1f - minAlpha) * wave);
                }
                paint.setColor(color);
                paint.setAlpha(Math.round(alpha * 255));
                canvas.drawCircle((c + 0.5f) * spacing, (r + 0.5f) * spacing, radius, paint);
            }
        }
        if (twinkleShare > 0 || rising) postInvalidateOnAnimation();
    }
}
