/*
 * A ViewPager for D-pad use that stops left/right keys from turning pages unless that is enabled,
 * and steers focus searches around radio controls.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

public class MyViewPager extends ViewPager {

    /**
     * False by default, so key paging stays off until setEnableScrollPage(true) is called.
     */
    private boolean mEnableScrollPage = false;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableScrollPage(boolean b) {
        this.mEnableScrollPage = b;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View view = super.focusSearch(focused, direction);

        if (view == null) {
            return null;
        }

        // Horizontal moves that would land on a MyRadioButton or MyRadioGroup return null, so
        // focus does not move there.
        if ((direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT)) {
            if (view instanceof MyRadioButton) {
                return null;
            } else if (view instanceof MyRadioGroup) {
                return null;
            }
        }

        // Redirect focus to the checked button of the radio group
        if (view instanceof MyRadioButton && view.getParent() instanceof MyRadioGroup) {
            MyRadioGroup group = (MyRadioGroup) view.getParent();
            view = group.findViewById(group.getCheckedRadioButtonId());
        }

        return view;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
                && !mEnableScrollPage) {
            // Returning false leaves DPAD left/right down events unhandled by the pager; other
            // keys and actions still reach ViewPager.
            return false;
        }

        return super.executeKeyEvent(event);
    }
}
