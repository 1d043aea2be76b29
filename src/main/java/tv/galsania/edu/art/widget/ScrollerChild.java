/*
 * A focusable FrameLayout that forms one page of a horizontal scroller. It takes focus before its
 * children and supplies hooks for scroll permission, page visibility and page width. By default a
 * page is as wide as the display, measured once when the view is constructed.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;

import tv.galsania.edu.art.util.Log;

public class ScrollerChild extends FrameLayout {

  private int mPageWidth;

  public ScrollerChild(Context context) {
    this(context, null);
  }

  public ScrollerChild(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScrollerChild(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    setFocusable(true);
    // The frame itself is offered focus before any of its children.
    setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    mPageWidth = initPageWidth();
  }

  /**
   * Both scroll directions are allowed by default; subclasses can override either hook to block
   * one.
   */
  boolean canScrollToLeft() {
    return true;
  }

  boolean canScrollToRight() {
    return true;
  }

  protected void onPageShown(boolean show) {
    Log.v("ScrollChild", "page shown");
  }

  protected int getPageWidth() {
    return mPageWidth;
  }

  protected int getPageScrollWidth() {
    return getPageWidth();
  }

  /**
   * This is called from the constructor, so an override runs before the subclass's own fields are
   * initialised.
   */
  protected int initPageWidth() {
    WindowManager wm =
        (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    return wm.getDefaultDisplay().getWidth();
  }
}
