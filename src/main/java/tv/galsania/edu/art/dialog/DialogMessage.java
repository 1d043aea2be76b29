/*
 * Shows a message with its title, time and body text in a centred, wrap-content dialog with a
 * transparent background; a tap on the root view dismisses it.
 */
package tv.galsania.edu.art.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import tv.galsania.edu.art.R;

public class DialogMessage extends Dialog implements View.OnClickListener {

	private String mTitle;
	private String mTime;
	private String mIntro;

	public DialogMessage(Context context, String title, String time, String intro)
	{
		super(context, R.style.Dialog);
		mTitle = title;
		mTime = time;
		mIntro = intro;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_message);
        setCancelable(true);

        TextView txtTitle = (TextView)findViewById(R.id.title);
        txtTitle.setText(mTitle);

        TextView txtTime = (TextView)findViewById(R.id.time);
        txtTime.setText(mTime);

        TextView txtIntro = (TextView)findViewById(R.id.intro);
        txtIntro.setText(mIntro);

        // Any tap within the layout reaches this listener and closes the message.
        View root = findViewById(R.id.root);
        root.setOnClickListener(this);
        
        // Uses the same window setup as the other dialogs: centred, sized to its content and with
        // no default background.
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.gravity = Gravity.CENTER;
        attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attr);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
