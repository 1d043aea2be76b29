/*
 * Draws a quarter-circle arc inside the padded view bounds, with a line of text at its centre. The
 * arc stays put until spin() is called. After that, each drawn frame advances it and schedules the
 * next frame, so it turns continuously.
 */
package tv.galsania.edu.art.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Buffering spinner: once spin() is called an arc turns continuously around a centred text label
 * (the download speed).
 */
public class ProgressWheel extends View {

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private String mText = "";
    private boolean mSpinning;
    private float mAngle;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke and text sizes are given in dp: at density 2 the stroke is 6px and the text 24px.
        float density = getResources().getDisplayMetrics().density;
        mArcPaint.setColor(0xffffffff);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(3 * density);
        mTextPaint.setColor(0xffffffff);
        mTextPaint.setTextSize(12 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void spin() {
        mSpinning = true;
        invalidate();
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bounds are inset by half the stroke width, because the stroke is centred on the
        // oval's edge and would otherwise be clipped at the view border.
        float half = mArcPaint.getStrokeWidth() / 2;
        mBounds.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        // In drawArc 0 degrees is 3 o'clock, so with mAngle 0 the arc starts at 12 o'clock and
        // sweeps 90 degrees clockwise to 3 o'clock.
        canvas.drawArc(mBounds, mAngle - 90, 90, false, mArcPaint);
        // Baseline placed so the text is centred vertically.
        float y = mBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, mBounds.centerX(), y, mTextPaint);
        if (mSpinning) {
            // 6 degrees per frame gives one full turn every 60 frames, and the modulo keeps mAngle
            // between 0 and 354.
            mAngle = (mAngle + 6) % 360;
            postInvalidateOnAnimation();
        }
    }
}
