package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * RadioGroup for MyRadioButton children: at most one child is checked, and checking a child (by
 * click or by check(id)) unchecks the previous one. The listener fires only when the checked id
 * changes.
 */
public class MyRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(MyRadioGroup group, int checkedId);
    }

    private int mCheckedId = -1;
    private boolean mProtectFromCheckedChange = false;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    private CompoundButton.OnCheckedChangeListener mChildOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a child becoming checked matters; unchecking is done by check().
                    if (mProtectFromCheckedChange || !isChecked) {
                        return;
                    }
                    check(buttonView.getId());
                }
            };

    public MyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof MyRadioButton) {
            MyRadioButton button = (MyRadioButton) child;
            if (button.isChecked()) {
                // A child checked in XML becomes the group's checked one.
                if (mCheckedId != -1) {
                    setCheckedStateForView(mCheckedId, false);
                }
                mCheckedId = button.getId();
            }
            button.setOnCheckedChangeListener(mChildOnCheckedChangeListener);
        }
        super.addView(child, index, params);
    }

    public void check(int id) {
        if (id == mCheckedId) {
            return;
        }
        if (mCheckedId != -1) {
            setCheckedStateForView(mCheckedId, false);
        }
        if (id != -1) {
            setCheckedStateForView(id, true);
        }
        mCheckedId = id;
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mCheckedId);
        }
    }

    public int getCheckedRadioButtonId() {
        return mCheckedId;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    private void setCheckedStateForView(int viewId, boolean checked) {
        View view = findViewById(viewId);
        if (view instanceof MyRadioButton) {
            mProtectFromCheckedChange = true;
            ((MyRadioButton) view).setChecked(checked);
            mProtectFromCheckedChange = false;
        }
    }
}
