/*
 * Lays out ScrollerChild pages in a horizontal row and scrolls between them with a Scroller.
 * scrollToPage and switchToPage record a destination page and start the scroller. computeScroll
 * then moves the content each frame and, when the scroll ends, notifies the old page, the new page
 * and the listener. Focus also drives paging: a page taking focus scrolls to itself, and
 * focusSearch turns left and right moves that leave a page into a move to the neighbouring page.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;

public class ScrollerLayout extends LinearLayout implements View.OnFocusChangeListener {
	private Scroller mScroller;
	private int mCurrentPage;
	/**
	 * The page the running or last scroll heads to; it equals mCurrentPage once computeScroll has
	 * finished that scroll.
	 */
	private int mDestPage;
	private OnPageListener mListener;
	
	public ScrollerLayout(Context context) {
		super(context);
		init(context);
	}
	
	public ScrollerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ScrollerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		mScroller = new Scroller(context);
		setOrientation(HORIZONTAL);
		setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
	}
	
	public int currentPage() {
		return mCurrentPage;
	}
	
	// interface to supply scroll offset
	@Override
	public void computeScroll() {
		// computeScrollOffset still returns true on the frame that reaches the end. That frame is
		// when isFinished turns true and the page change below runs; postInvalidate keeps frames
		// coming until then.
		if(mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
			if(mScroller.isFinished()) {
				View view = getChildAt(mCurrentPage);
				if(view instanceof ScrollerChild) {
					((ScrollerChild)view).onPageShown(false);
				}
				// The old page is told it is hidden before mCurrentPage moves. The listener fires
				// only when the new page is a ScrollerChild.
				mCurrentPage = mDestPage;
				view = getChildAt(mCurrentPage);
				if(view instanceof ScrollerChild) {
					((ScrollerChild)view).onPageShown(true);
					if(null != mListener) {
						mListener.onPageSelected(mCurrentPage);
					}
				}
			}
		}
	}
	
	@Override
	public void addView(View view, int index, ViewGroup.LayoutParams params) {
		// Views other than ScrollerChild are not added, which is what lets getPagePosition cast
		// each child. Each page's width comes from getPageWidth, not from the parameters passed
		// in.
		if(view instanceof ScrollerChild) {
			super.addView(view, index, params);
			params.width = ((ScrollerChild)view).getPageWidth();
			view.setOnFocusChangeListener(this);
		}
	}
	
	public void scrollToPage(int page) {
		// A repeat request for the pending page (the current one when no scroll runs) is ignored so
		// the running scroll is not restarted.
		if(mDestPage == page) {
			return;
		}
		mDestPage = page;
		// The scroll starts from the previous scroll's target, not from the current offset.
		// Example: with scroll widths 800 and 600, going to page 2 from a target of 800 gives
		// position 1400 and dx 600.
		mScroller.startScroll(mScroller.getFinalX(), 0, getPagePosition(page)-mScroller.getFinalX(), 0);
		invalidate();
	}
	
	public void switchToPage(int page) {
		if(mDestPage == page) {
			return;
		}
		mDestPage = page;
		// With duration 0 the next computeScroll finishes at once, so the jump still fires the
		// page callbacks.
		mScroller.startScroll(mScroller.getFinalX(), 0, getPagePosition(page)-mScroller.getFinalX(), 0, 0);
		invalidate();
	}
	
	private int getPagePosition(int page) {
		int position = 0;
		for(int i = 0; i < page; i++) {
			ScrollerChild child = (ScrollerChild) getChildAt(i);
			position += child.getPageScrollWidth();
		}
		return position;
	}
	
	public boolean isScrolling() {
		return mCurrentPage != mDestPage;
	}
	
	@Override
	public View focusSearch(View focused, int direction) {
		View searching = super.focusSearch(focused, direction);
		// A left or right move whose result leaves the focused page goes to the neighbouring page
		// if that page allows scrolling that way; otherwise null keeps focus in place. Example:
		// with three pages and focus on page 2, FOCUS_RIGHT gives index 3 and null.
		if(null != focused && (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT)) {
			// custom the direction of main layout when scrolling or no more focusable item
			ScrollerChild parentFocused = getScrollerParent(focused);
			if(getScrollerParent(searching) != parentFocused) {
				int index = indexOfChild(parentFocused);
				if(direction == View.FOCUS_LEFT) {
					index -= 1;
				} else if(direction == View.FOCUS_RIGHT) {
					index += 1;
				}
				if(index < 0 || index >= getChildCount()) {
					searching = null;
				} else {
					if((direction == View.FOCUS_LEFT && parentFocused.canScrollToLeft()) ||
					(direction == View.FOCUS_RIGHT && parentFocused.canScrollToRight())) {
						// The page itself is returned; when it takes focus, onFocusChange scrolls
						// to it and moves focus into its first focusable child.
						searching = getChildAt(index);
					} else {
						searching = null;
					}
				}
			}
		} else if(searching instanceof MyRadioButton && searching.getParent() instanceof MyRadioGroup) {
			// select the checked radiobutton when searching a radiobutton
			MyRadioGroup group = (MyRadioGroup) searching.getParent();
			// Other moves that land on a radio button go to its group's checked button instead.
			searching = group.findViewById(group.getCheckedRadioButtonId());
		}
		return searching;
	}
	
	/**
	 * Returns the view itself if it is a ScrollerChild, otherwise the nearest ScrollerChild
	 * ancestor. It returns null once the parent chain reaches a non-View parent.
	 */
	private ScrollerChild getScrollerParent(View view) {
		View searching = view;
		ScrollerChild result = null;
		if(null != view) {
			if(view instanceof ScrollerChild) {
				result = (ScrollerChild) view;
			} else {
				do {
					if(searching.getParent() instanceof View) {
						searching = (View) searching.getParent();
					} else {
						searching = null;
					}
				} while(searching != null && !(searching instanceof ScrollerChild));
				if(null != searching) {
					result = (ScrollerChild) searching;
				}
			}
		}
		return result;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus) {
			scrollToPage(indexOfChild(v));
			requestChildFocus(v);
		}
	}
	
	private void requestChildFocus(View view) {
		ArrayList<View> array = view.getFocusables(View.FOCUS_DOWN);
		// Since Android 8 a FOCUS_BEFORE_DESCENDANTS page lists itself first; its children follow.
		array.remove(view);
		// Only the first remaining focusable is focused; a page with none keeps focus itself.
		if(array.size() > 0) {
			View child = array.get(0);
			if(child != view) {
				child.requestFocus();
			}
		}
	}
	
	public void setOnPageListener(OnPageListener listener) {
		mListener = listener;
	}
	
	public interface OnPageListener {
		public void onPageSelected(int page);
	}
}
