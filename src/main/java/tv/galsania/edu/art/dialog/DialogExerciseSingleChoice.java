/*
 * Shows a quiz dialog of single-choice questions taken from a StructExercise, starting at the
 * given position. For each question, setExercise shuffles the options, labels them with letters,
 * and either reuses or inflates the option rows and letter buttons. Tapping a letter button
 * compares its position with the shuffled position of the right answer, animates the right or
 * wrong feedback, marks the correct row and records 1 or 0 for that question id in the optional
 * history map. The close button moves to the next question, or dismisses the dialog when in single
 * mode or on the last question; dismissing reports statistics. setExercise must set mSequence and
 * mCurrentExercise before any click can be judged.
 */
package tv.galsania.edu.art.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import java.util.Random;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructExercise;
import tv.galsania.edu.art.umeng.StatisticHelper;
import tv.galsania.edu.art.widget.StrokeTextView;

public class DialogExerciseSingleChoice extends Dialog implements View.OnClickListener {

	/**
	 * Holds the question list; every position passed to setExercise and getAnswer must be a valid
	 * index into mBean.list.
	 */
	private final StructExercise mStructExercise;
	
	/**
	 * May be null, and then no results are recorded; otherwise it maps a question id to 1 for
	 * right or 0 for wrong, and a later click on the same question replaces the value.
	 */
	private final Map<String, Integer> mExerciseHistory;
	
	private TextView mTxtTitle;
	private ImageView mAnswer;
	private ViewGroup mExercise;
	private ViewGroup mControls;
	private TextView mClose;
	private TextView mExperience;
	private ImageView mResult;
	
	/**
	 * Maps each displayed position to an original option index; it is rebuilt for every question.
	 */
	private int[] mSequence;
	/**
	 * Displayed position of the row that last had its stroke turned on, so showAnswer(-1) can turn
	 * that stroke off again.
	 */
	private int mLastAnswer = -1;
	private int mCurrentExercise = 0;
	
	private final int mStartPos;
	
	private final boolean mSingle;
	
	private boolean mDidAnyExercise;
	
	/**
	 * Supplies the letter labels, so a question with more than 26 options makes substring throw.
	 */
	private static String mAnswerCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	public DialogExerciseSingleChoice(Context context, StructExercise structExercise, 
			Map<String, Integer> exerciseHistory, int startPos, boolean single)
	{
		super(context, R.style.Dialog);
		mStructExercise = structExercise;
		mStartPos = startPos;
		mSingle = single;
		mExerciseHistory = exerciseHistory;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_exercise_single);
		setCancelable(true);
		
		mTxtTitle = (TextView)findViewById(R.id.title);
		mAnswer = (ImageView)findViewById(R.id.answer);
		mExercise = (ViewGroup)findViewById(R.id.exercise);
		mControls = (ViewGroup)findViewById(R.id.controls);
		mClose = (TextView)findViewById(R.id.close);
		mResult = (ImageView)findViewById(R.id.result);
		mExperience = (TextView)findViewById(R.id.experience);
		
		mClose.setOnClickListener(this);
		
		// Runs before layout, so option rows already exist when the window attributes are set
		// below.
		setExercise(mStartPos);
		
		// Centres the window, sizes it to its content, makes the background transparent and keeps
		// the soft keyboard hidden.
		WindowManager.LayoutParams attr = getWindow().getAttributes();
		attr.gravity = Gravity.CENTER;
        attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attr);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
    public void show() {
        super.show();
    }
    
    public void dismiss() {
    	super.dismiss();
    	
    	// Runs on every dismissal, including the close button on the last question; passive
    	// reporting also records whether any answer was tapped.
    	if (mSingle)
    	{
    		StatisticHelper.onDoExercisePassive(getContext(), mDidAnyExercise);
    	}
    	else
    	{
    		StatisticHelper.onDoExerciseInitiative(getContext());
    	}
    }

	@Override
	public void onClick(View v) {
		if (v == mClose)
		{
			if (hasNext(mCurrentExercise))
			{
				setExercise(mCurrentExercise + 1);
			}
			else
			{
				dismiss();
			}
		}
		else
		{
			// Only mClose and the letter buttons have this listener, so v is a button here;
			// buttons start at child 1 of mControls, so subtracting 1 gives the displayed option
			// position.
			int index = mControls.indexOfChild(v) - 1;
			int answer = getAnswer(mCurrentExercise);
			if (index == answer)
			{
				showResult(true);

				showResultTip(true);
			}
			else
			{
				showResult(false);

				showResultTip(false);
			}
			mDidAnyExercise = true;
			showAnswer(answer);
			if (mExerciseHistory != null)
			{
				// Stores the result for the shown question's id, keyed by mCurrentExercise.
				mExerciseHistory.put(mStructExercise.mBean.list.get(mCurrentExercise).id, index == answer ? 1 : 0);
			}
			
			// Moves focus to the close button so the next key press advances or closes.
			mClose.requestFocus();
		}
	}
	
	/**
	 * Returns 0..no-1 shuffled by swapping each position with a random one at or before it, so
	 * every order is equally likely; e.g. no = 3 may give {2, 0, 1}. Zero gives an empty array.
	 */
	public static int[] genSequence(int no)
	{
		int[] sequence = new int[no];
		for (int i = 0; i < no; i++)
		{
			sequence[i] = i;
		}
		Random rand = new Random();
		for (int i = 0; i < no; i++)
		{
			int p = rand.nextInt(i + 1);
			int tmp = sequence[i];
			sequence[i] = sequence[p];
			sequence[p] = tmp;
		}
		return sequence;
	}
	
	private int getAnswer(int index)
	{
		try
		{
			// right_answer holds the 1-based original option number, which is searched for in
			// mSequence to find where it is shown. For example, "2" becomes index 1, and with
			// mSequence {2, 0, 1} it returns 2, the letter C. A parse failure or a miss returns
			// -1, and then no button counts as right.
			int answer = Integer.valueOf(mStructExercise.mBean.list.get(index).right_answer.get(0))
					- 1;
			for (int i = 0; i < mSequence.length; i++)
			{
				if (mSequence[i] == answer)
				{
					return i;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return -1;
	}
	
	private void setExercise(int position)
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		StructExercise.StructBean.ItemBean item = mStructExercise.mBean.list.get(position);
		mTxtTitle.setText(getContext().getString(R.string.exercise_single) + item.question);
		int i;
		mSequence = genSequence(item.answer.size());
		for (i = 0; i < item.answer.size(); i++) 
		{
			// mExercise holds two fixed children before the option rows (rows at 2 + i), and
			// mControls holds one before the buttons (buttons at i + 1); a row and its button are
			// inflated only when that slot doesn't exist yet.
			if (mExercise.getChildCount() < 2 + i + 1)
			{
				StrokeTextView textView = (StrokeTextView)inflater.inflate(R.layout.item_exercise_choise, mExercise, false);
				mExercise.addView(textView, 2 + i);
				
				TextView button = (TextView)inflater.inflate(R.layout.item_exercise_button, mControls,false);
				button.setText(mAnswerCharacters.substring(i, i + 1));
				button.setOnClickListener(this);
				mControls.addView(button, i + 1);
			}
			else
			{
				StrokeTextView textView = (StrokeTextView)mExercise.getChildAt(2 + i);
				textView.setVisibility(View.VISIBLE);
				
				TextView button = (TextView)mControls.getChildAt(i + 1);
				button.setVisibility(View.VISIBLE);
			}
			{
				StrokeTextView textView = (StrokeTextView)mExercise.getChildAt(2 + i);
				textView.setText(mAnswerCharacters.substring(i, i + 1) + ". " + item.answer.get(mSequence[i]));
				// Clears the previous question's marker and stroke before the new options are
				// judged.
				showAnswer(-1);
				mCurrentExercise = position;
				if (hasNext(mCurrentExercise))
				{
					mClose.setText(R.string.exercise_next);
				}
				else
				{
					mClose.setText(R.string.exercise_continue);
				}
			}
		}
		
		// Hides the rows and buttons left over from a question with more options; for example,
		// going from 4 options to 3 hides row 5 and button 4.
		for (i = item.answer.size(); i < mExercise.getChildCount() - 2; i++)
		{
			{
				TextView textView = (TextView)mExercise.getChildAt(2 + i);
				textView.setVisibility(View.GONE);
				
				TextView button = (TextView)mControls.getChildAt(i + 1);
				button.setVisibility(View.GONE);
			}
		}
	}

	
	private void showAnswer(int index)
	{
		if (index < 0)
		{
			mAnswer.setVisibility(View.INVISIBLE);
			if (mLastAnswer != -1)
			{
				StrokeTextView tv = (StrokeTextView)mExercise.getChildAt(2 + mLastAnswer);
				tv.setEnableStroke(false);
			}
		}
		else
		{
			mLastAnswer = index;
			StrokeTextView tv = (StrokeTextView)mExercise.getChildAt(2 + index);
			tv.setEnableStroke(true);
			mAnswer.setVisibility(View.VISIBLE);
			// Centres the marker vertically on the chosen row: with a row top of 120, a row height
			// of 60 and a marker height of 40, the offset is 120 + 30 - 20 = 130.
			mAnswer.setTranslationY(tv.getTop() + tv.getMeasuredHeight() / 2
					- mAnswer.getMeasuredHeight() / 2);
		}
	}
	
	private void showExperience(int experience)
	{
		// Floats the formatted text up three times its height while it fades out over 3 seconds.
		String text = getContext().getString(R.string.exercise_experience, experience);
		mExperience.setText(text);
		mExperience.setVisibility(View.VISIBLE);
		ViewCompat.setTranslationY(mExperience, 0);
		ViewCompat.setAlpha(mExperience, 1f);
		ViewCompat.animate(mExperience).translationY(
				-3 * mExperience.getMeasuredHeight()).alpha(0f)
				.setInterpolator(new DecelerateInterpolator()).setDuration(3000).start();
	}
	
	private void showResultTip(boolean correct)
	{
		String text = getContext().getString(correct 
				? R.string.exercise_corrent : R.string.exercise_wrong);
		mExperience.setText(text);
		mExperience.setVisibility(View.VISIBLE);
		// Resets the offset and alpha so a repeated click starts the float-and-fade from fully
		// visible.
		ViewCompat.setTranslationY(mExperience, 0);
		ViewCompat.setAlpha(mExperience, 1f);
		ViewCompat.animate(mExperience).translationY(
				-3 * mExperience.getMeasuredHeight()).alpha(0f)
				.setInterpolator(new DecelerateInterpolator()).setDuration(3000).start();
	}
	
	private void showResult(boolean right)
	{
		mResult.setImageResource(right ? R.drawable.ic_exercise_right
				: R.drawable.ic_exercise_wrong);
		mResult.setVisibility(View.VISIBLE);
		// Resets the effects of an earlier run, whose fade may have left the icon transparent.
		mResult.setAlpha(1);
		mResult.setTranslationY(0);
		int dimen = getContext().getResources().getDimensionPixelOffset(R.dimen.gap_amazing);
		// Bounces the icon up by the gap dimension and back over 4 seconds, then fades it out when
		// the bounce ends.
		ObjectAnimator animator = ObjectAnimator.ofFloat(mResult, "translationY", 0, -dimen, 0);
		animator.setDuration(4000);
		animator.setInterpolator(new OvershootInterpolator(3.0f));
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				ViewCompat.animate(mResult).alpha(0).start();
			}
		});
		animator.start();
	}
	
	private boolean hasNext(int position)
	{
		// Single mode never advances; otherwise it is true until the last index, so with 3
		// questions position 1 gives true and position 2 gives false.
		return !mSingle && position + 1 < mStructExercise.mBean.list.size();
	}
}
