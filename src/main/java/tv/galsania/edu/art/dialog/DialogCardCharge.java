/*
 * Shows a card-charge form with a card number and a password, checks that both are filled in, and
 * sends them through StructCardCharge. The result listener is added in show() and removed in
 * dismiss(), so replies only reach an open dialog. A successful reply sets mSuccess and dismisses
 * the dialog. Any other reply shows its reason as a toast and leaves the form open. dismiss() then
 * reports to OnChargeResultListener: onSuccess with the amount from the reply, or onCancel for
 * every other close.
 */
package tv.galsania.edu.art.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.base.StructStatusBase.OnResultListener;
import tv.galsania.edu.art.struct.impl.StructCardCharge;

public class DialogCardCharge extends Dialog implements View.OnClickListener
{
	private EditText         mEditCardNum;
	private EditText         mEditCardPassword;
	private TextView         mConfirm;
	private TextView         mTip;
	private View             mWait;
	private OnChargeResultListener mOnChargeResultListener;
	/**
	 * Set to 1 only by a successful charge reply; dismiss() reads it to choose onSuccess over
	 * onCancel.
	 */
	private int              mSuccess;

	private Handler          mHandler                = new Handler();
	private StructCardCharge mStructCardCharge       = new StructCardCharge();
	private OnResultListener mOnResultListener       = new OnResultListener ()
	{
		@Override
		public void onResult (StructStatusBase struct, StructStatusBase.StructResult result, String reason)
		{
			// The wait overlay shown by onClick is hidden for either outcome.
			mWait.setVisibility(View.GONE);

			if (result == StructStatusBase.StructResult.Success)
			{
				mSuccess = 1;
				dismiss();
			}
			else
			{
				Toast.makeText(getContext(), reason, Toast.LENGTH_SHORT).show();
			}
		}
	};
	private Runnable    mHide               = new Runnable()
	{
		@Override
		public void run ()
		{
			hideTip();
		}
	};
	public DialogCardCharge(Context context)
	{
		super(context, R.style.Dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_card_charge);
		setCancelable(true);

		mEditCardNum = (EditText)findViewById(R.id.card_num);
		mEditCardPassword = (EditText)findViewById(R.id.card_password);
		mConfirm = (TextView)findViewById(R.id.confirm);
		mTip = (TextView)findViewById(R.id.tip);
		mWait = findViewById(R.id.wait);

		mConfirm.setOnClickListener(this);

		// The tip stays visible at zero alpha so it keeps its place and its measured height;
		// showTip and hideTip only fade it in and out.
		mTip.setVisibility(View.VISIBLE);
		ViewCompat.setAlpha(mTip, 0);

		WindowManager.LayoutParams attr = getWindow().getAttributes();
		attr.gravity = Gravity.CENTER;
		attr.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(attr);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void show()
	{
		super.show();
		mStructCardCharge.addOnResultListener(mOnResultListener);
	}

	@Override
	public void dismiss ()
	{
		mHandler.removeCallbacksAndMessages(null);

		mStructCardCharge.removeOnResultListener(mOnResultListener);

		super.dismiss();

		if (mOnChargeResultListener != null)
		{
			if (mSuccess == 1)
			{
				// The money field of the reply is parsed as a decimal integer, e.g. "50" gives 50.
				mOnChargeResultListener.onSuccess(Integer.parseInt(mStructCardCharge.mBean.data.money));
			}
			else
			{
				mOnChargeResultListener.onCancel();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == mConfirm)
		{
			String cardNum = mEditCardNum.getText().toString();

			// The card number is checked first, so with both fields empty only its tip appears.
			if (cardNum.length() == 0)
			{
				showTip(mEditCardNum, R.string.card_num_empty);
			}
			else
			{
				String cardPassword = mEditCardPassword.getText().toString();

				if (cardPassword.length() == 0)
				{
					showTip(mEditCardPassword, R.string.card_password_empty);
				}
				else
				{
					mWait.setVisibility(View.VISIBLE);
					mWait.requestFocus();

					mStructCardCharge.setParams(cardNum, cardPassword);
					mStructCardCharge.request();
				}
			}
		}
	}

	private void showTip (View view, int resId)
	{
		showTip(view, getContext().getString(resId));
	}

	private void showTip (View view, String error)
	{
		ViewCompat.setAlpha(mTip, 0);
		// Offsets the tip so its bottom lines up with the top of the field, e.g. a field at top
		// 120 px and a 40 px tip give an offset of 80.
		ViewCompat.setTranslationY(mTip, view.getTop() - mTip.getMeasuredHeight());
		mTip.setText(error);
		ViewCompat.animate(mTip).alpha(1).setDuration(500).start();
		// The fade-out runs 5000 ms after each tip, so a second tip within that time posts another
		// run of mHide.
		mTip.postDelayed(mHide, 5000);
	}

	private void hideTip ()
	{
		ViewCompat.animate(mTip).alpha(0).setDuration(500).start();
	}

	public void setOnChargeResultListener (OnChargeResultListener l)
	{
		mOnChargeResultListener = l;
	}

	public interface OnChargeResultListener
	{
		void onSuccess (int money);
		void onCancel ();
	}
}
