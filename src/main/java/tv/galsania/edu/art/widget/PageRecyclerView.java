/*
 * A RecyclerView that lays items out in fixed pages of columns × rows and moves a whole page at a
 * time when D-pad focus crosses a page boundary. PageGridLayoutManager holds the column and row
 * counts. PageAdapter and ItemHolder read those counts from the view's layout manager when they
 * are constructed, so the layout manager must be set first. PageAdapter pads the item count to
 * full pages. ItemHolder reacts to focus by scrolling to the focused item's page and notifying the
 * listener. Focus search is blocked while scrolling, and rectangle requests are swallowed, so only
 * this paging logic scrolls the view.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import tv.galsania.edu.art.util.Log;

public class PageRecyclerView extends RecyclerView {

  /**
   * Called from ItemHolder with the page being left and the page being entered; it may be null.
   */
  private OnPageChangeListener mPageChangeListener;

  public PageRecyclerView(Context context) {
    this(context, null);
  }

  public PageRecyclerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PageRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setOnPageChangeListener(OnPageChangeListener l) {
    mPageChangeListener = l;
  }

  /**
   * Requires a PageGridLayoutManager. With a PageAdapter the count is already a whole number of
   * pages, so the division is exact: 7 real items at 3 × 2 pad to 12, which gives 2 pages.
   */
  public int getPageCount() {
    int columnCount = ((PageGridLayoutManager) getLayoutManager()).mColumnCount;
    int rowCount = ((PageGridLayoutManager) getLayoutManager()).mRowCount;
    return getAdapter().getItemCount() / rowCount / columnCount;
  }

  @Override public void addView(View child, int index, ViewGroup.LayoutParams params) {
    super.addView(child, index, params);
  }

  /**
   * Derives the page from the first completely visible position. It returns -1 for a layout
   * manager that is not linear, and also when nothing is fully visible and the adapter is empty.
   */
  public int getCurrentPage() {
    int page = -1;
    LayoutManager layoutManager = getLayoutManager();
    if (layoutManager instanceof LinearLayoutManager) {
      int position = -1;
      // A NullPointerException from the lookup is treated like "no item fully visible".
      try {
        position =
            ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
      } catch (NullPointerException e) {
      }
      if (position == -1) {
        // Items exist but none is fully visible, for example mid-layout; page 0 is assumed.
        if (getAdapter().getItemCount() > 0) {
          page = 0;
        }
      } else {
        int columnCount = ((PageGridLayoutManager) getLayoutManager()).mColumnCount;
        int rowCount = ((PageGridLayoutManager) getLayoutManager()).mRowCount;
        // With 3 columns and 2 rows, position 6 gives 6 / 3 / 2 = 1.
        page = position / columnCount / rowCount;
      }
    }
    return page;
  }

  @Override public View focusSearch(View focused, int direction) {
    View view;
    // Returning null while a page scroll runs keeps key presses from moving focus onto views that
    // are still sliding in.
    if (getScrollState() != SCROLL_STATE_IDLE) {
      view = null;
    } else {
      view = super.focusSearch(focused, direction);
      if (view == focused) {
        Log.e("PageRecyclerView", "focus searched");
      }
    }
    return view;
  }

  // Swallow rectangle requests so focus changes don't auto-scroll; paging scrolls explicitly.
  @Override public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
    return true;
  }

  public interface OnPageChangeListener {
    void onPageChange(int currentPage, int nextPage);
  }

  /**
   * Grid manager that remembers the page shape and steers failed focus searches at the grid edges
   * back into the matching line.
   */
  public static class PageGridLayoutManager extends GridLayoutManager {

    boolean mSearchFailHandle = true;
    private int mRowCount;
    private int mColumnCount;

    public PageGridLayoutManager(Context context, int col, int row, int orientation) {
      // The span count is the number of cells across the scroll direction: columns when vertical,
      // rows when horizontal.
      super(context, orientation == VERTICAL ? col : row, orientation, false);
      mRowCount = row;
      mColumnCount = col;
      mSearchFailHandle = true;
    }

    public PageGridLayoutManager(Context context, int col, int row, int orientation,
        boolean handle) {
      super(context, orientation == VERTICAL ? col : row, orientation, false);
      mRowCount = row;
      mColumnCount = col;
      mSearchFailHandle = handle;
    }

    public void setSearchFailHandle(boolean handle) {
      mSearchFailHandle = handle;
    }

    @Override
    public View onFocusSearchFailed(View focused, int focusDirection, Recycler recycler,
        State state) {
      View view = super.onFocusSearchFailed(focused, focusDirection, recycler, state);
      if (view == null) {
        return null;
      }
      // A failed search that lands on the last laid-out child is redirected into the last line at
      // the focused item's offset within its line; for example, with 3 columns, 2 rows, vertical
      // and 6 children, focused position 4 gives index 6 - 3 + 4 % 6 % 3 = 4.
      if (view == getChildAt(getChildCount() - 1)) {
        // Landed on the last child: redirect to the child in the same column of the last line
        int index = (getChildCount() - getSpanCount()) + (getPosition(focused) % (mColumnCount * mRowCount))
            % (getOrientation() == VERTICAL ? mColumnCount : mRowCount);
        // The bounds check covers grids with fewer laid-out children than the computed index.
        if (index >= 0 && index < getChildCount()) {
          View newView = getChildAt(index);
          // The redirect is used only if the target can take focus; otherwise the base result
          // stands.
          if (newView.isFocusable()) {
            view = newView;
          }
        }
      } else if (view == getChildAt(0)) {
        // Landed on the first child: redirect to the child in the same column of the first line
        int index =
            getPosition(focused) % (mColumnCount * mRowCount) % (getOrientation() == VERTICAL ? mColumnCount : mRowCount);
        if (index >= 0 && index < getChildCount()) {
          View newView = getChildAt(index);
          if (newView.isFocusable()) {
            view = newView;
          }
        }
      }

      return view;
    }
  }

  /**
   * Adapter whose count is rounded up to whole pages, so that the last page fills its grid and
   * paging arithmetic stays exact.
   */
  public static abstract class PageAdapter extends Adapter<ItemHolder> {

    public static final int VIEW_TYPE_BLANK = -1;
    private int mPageSize;

    public PageAdapter(PageRecyclerView recyclerView) {
      int columnCount = ((PageGridLayoutManager) recyclerView.getLayoutManager()).mColumnCount;
      int rowCount = ((PageGridLayoutManager) recyclerView.getLayoutManager()).mRowCount;
      mPageSize = columnCount * rowCount;
    }

    @Override public int getItemCount() {
      int realCount = getRealCount();
      // With a page size of 6, 7 real items give (7 / 6 + 1) × 6 = 12. Exactly 6 or 0 items stay
      // unchanged.
      if (realCount % mPageSize != 0) {
        realCount = (realCount / mPageSize + 1) * mPageSize;
      }
      return realCount;
    }

    public abstract int getRealCount();

    @Override public int getItemViewType(int position) {
      // Padding positions report VIEW_TYPE_BLANK, so onCreateViewHolder can build filler cells for
      // them.
      return (position >= getRealCount()) ? VIEW_TYPE_BLANK : super.getItemViewType(position);
    }
  }

  /**
   * Holder that turns focus on an item into a page change for its PageRecyclerView.
   */
  public static class ItemHolder extends RecyclerView.ViewHolder implements OnFocusChangeListener {

    public PageRecyclerView mRecyclerView;
    private int mPageSize;

    public ItemHolder(PageRecyclerView recyclerView, View view) {
      super(view);
      mRecyclerView = recyclerView;
      int columnCount = ((PageGridLayoutManager) mRecyclerView.getLayoutManager()).mColumnCount;
      int rowCount = ((PageGridLayoutManager) mRecyclerView.getLayoutManager()).mRowCount;
      mPageSize = columnCount * rowCount;
      // The listener is attached only to focusable views, so blank cells never trigger paging.
      if (view.isFocusable()) {
        view.setOnFocusChangeListener(this);
      }
    }

    @Override public void onFocusChange(View v, boolean hasFocus) {
      if (hasFocus) {
        int position = getPosition();
        // With a page size of 6, position 7 is on page 7 / 6 = 1.
        int nextPage = position / mPageSize;
        int currentPage = mRecyclerView.getCurrentPage();

        if (nextPage > currentPage) {
          // Any running scroll is stopped first, so the new target is not fought by an earlier
          // one.
          mRecyclerView.stopScroll();
          // Moving forward scrolls to the last position of the target page so the whole page comes
          // into view. Page 1 at size 6 targets position 11.
          mRecyclerView.smoothScrollToPosition((nextPage + 1) * mPageSize - 1);
          if (mRecyclerView.mPageChangeListener != null) {
            mRecyclerView.mPageChangeListener.onPageChange(currentPage, nextPage);
          }
      } else if (nextPage < currentPage) {
          mRecyclerView.stopScroll();
          // Moving back scrolls to the first position of the target page. Page 1 at size 6 targets
          // position 6.
          mRecyclerView.smoothScrollToPosition(mPageSize * (nextPage));
          if (mRecyclerView.mPageChangeListener != null) {
            mRecyclerView.mPageChangeListener.onPageChange(currentPage, nextPage);
          }
        }
      }
    }
  }
}
