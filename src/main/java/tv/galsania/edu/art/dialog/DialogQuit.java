/*
 * Asks the user to confirm quitting with an OK and a cancel image. A click on either closes the
 * dialog, and only OK sets the flag that callers read through getResult() after it closes.
 */
package tv.galsania.edu.art.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import tv.galsania.edu.art.R;

public class DialogQuit extends Dialog implements View.OnClickListener {
    private ImageView mOK;
    private ImageView mCancel;
    private boolean mConfirm;

    public DialogQuit(Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_quit);
        setCancelable(true);
        mOK = (ImageView) findViewById(R.id.ok);
        mCancel = (ImageView) findViewById(R.id.cancel);
        mOK.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.gravity = Gravity.CENTER;
        attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attr);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    public void onClick(View v) {
        // Any view other than OK leaves mConfirm false; closing with back also leaves it false,
        // because onClick never runs.
        if (v.getId() == R.id.ok)
            mConfirm = true;
        dismiss();
    }

    /**
     * Stays false unless OK was clicked and is never reset, so a reused instance keeps returning
     * true after one confirm.
     */
    public boolean getResult() {
        return mConfirm;
    }
}
