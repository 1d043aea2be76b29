/*
 * Shows a title and an intro text in a centred dialog that wraps its content and has a transparent
 * background; tapping its root view closes it.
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

public class DialogIntro extends Dialog implements View.OnClickListener {
	
	private String mTitle;
	private String mIntro;
	
	public DialogIntro(Context context, String title, String intro)
	{
		super(context, R.style.Dialog);
		mTitle = title;
		mIntro = intro;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_intro);
        setCancelable(true);
        
        TextView txtTitle = (TextView)findViewById(R.id.title);
        txtTitle.setText(mTitle);
        
        TextView txtIntro = (TextView)findViewById(R.id.intro);
        txtIntro.setText(mIntro);
        
        // The root covers the whole layout, so a tap anywhere in the content closes the dialog.
        View root = findViewById(R.id.root);
        root.setOnClickListener(this);
        
        // Centres the window, sizes it to its content and clears the default background so only
        // the layout is drawn.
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
