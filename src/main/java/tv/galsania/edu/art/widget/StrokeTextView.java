package tv.galsania.edu.art.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.util.UnitTransitionUtil;

/**
 * TextView that can draw an orange outline around its text, used to mark the right answer.
 */
public class StrokeTextView extends TextView {

    private boolean mEnableStroke;

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableStroke(boolean enable) {
        if (mEnableStroke != enable) {
            mEnableStroke = enable;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (mEnableStroke && layout != null) {
            // The outline is the text drawn with a thick stroke, placed where TextView draws its
            // text; the normal text is then drawn over it.
            TextPaint paint = getPaint();
            int color = paint.getColor();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(UnitTransitionUtil.dip2px(getContext(), 3));
            paint.setColor(getResources().getColor(R.color.orange));
            canvas.save();
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + getTextOffsetY(layout));
            layout.draw(canvas);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            paint.setColor(color);
        }
        super.onDraw(canvas);
    }

    /**
     * Vertical offset of the text inside the padding box, as TextView applies it for its gravity.
     */
    private int getTextOffsetY(Layout layout) {
        int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        int box = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
        int text = layout.getHeight();
        if (gravity == Gravity.TOP || text >= box) {
            return 0;
        }
        return gravity == Gravity.BOTTOM ? box - text : (box - text) >> 1;
    }
}
