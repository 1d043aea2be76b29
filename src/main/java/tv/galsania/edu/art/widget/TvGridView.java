/*
 * Shows an adapter's items a page at a time using two stacked GridLayout children that take turns:
 * page p is bound into child p % 2, so the page being left and the page being entered always sit
 * in different grids. D-pad key handling first moves focus inside the current grid. At an edge
 * along the orientation axis, it binds the neighbouring page into the other grid, slides both
 * grids by one view width or height, and focuses a matching item in the new grid. An animator
 * listener on the first grid tracks mIsScrolling and commits mCurrentPage = mNextPage when the
 * slide ends. Adapter data changes rebind the pages and return to page 0.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridLayout;

public class TvGridView extends FrameLayout {

    /**
     * Values for setOrientation: HORIZONTAL pages with the left and right keys and slides on X,
     * VERTICAL pages with the up and down keys and slides on Y.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL =1;

    /**
     * Grid size of one page, which holds mColumnCount * mRowCount items (8 by default); change it
     * through setPageAttr so both inner grids follow.
     */
    private int mColumnCount = 4;
    private int mRowCount = 2;
    /**
     * When true the inner grids use GridLayout's own measuring; when false each cell is sized by
     * splitting the grid's size by columns and rows.
     */
    private boolean mChildSizeFixed = true;
    /**
     * Read only when mChildSizeFixed is false: true takes cell height from the row height, false
     * from cell width times mScale.
     */
    private boolean mHasFixedHeight;
    /**
     * Height-to-width ratio for cells when heights are not fixed; 1 gives square cells.
     */
    private float mScale = 1f;
    private int mOrientation = HORIZONTAL;
    /**
     * mCurrentPage is the page on screen; mNextPage is the target of a slide in progress and
     * equals mCurrentPage once the slide ends.
     */
    private int mCurrentPage = 0;
    private int mNextPage = 0;
    /**
     * Set while a slide runs; D-pad keys are swallowed meanwhile, so a second slide cannot start
     * on top of the first.
     */
    private boolean mIsScrolling = false;

    public interface OnPageChangeListener {
        void onPageChangeStart(int fromPage, int toPage);

        void onPageChangeEnd(int fromPage, int toPage);
    }

    private OnPageChangeListener mOnPageChangeListener;

    /**
     * Registered only on the first grid in init. Each slide animates both grids, so this one
     * listener sees the start and end of every slide.
     */
    private ViewPropertyAnimatorListenerAdapter mListener = new ViewPropertyAnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(View view) {
            if (mOnPageChangeListener != null) {
                // Reported before the commit, so mCurrentPage still holds the page being left.
                mOnPageChangeListener.onPageChangeStart(mCurrentPage, mNextPage);
            }
            mIsScrolling = true;
        }

        @Override
        public void onAnimationCancel(View view) {
            mIsScrolling = false;
        }

        @Override
        public void onAnimationEnd(View view) {
            // An end with no page change, such as an animation after resetPage has already synced
            // the pages, must not hide a grid or report a page change, but the slide is over.
            mIsScrolling = false;
            if (mCurrentPage != mNextPage) {
                int fromPage = mCurrentPage;
                mCurrentPage = mNextPage;
                // After the commit, (mCurrentPage + 1) % 2 is the grid that slid out, and hiding
                // it keeps it out of drawing and focus search. Example: going from page 1 to page
                // 2, grid 1 slid out and grid 0 now shows page 2.
                getChildAt((mCurrentPage + 1) % 2).setVisibility(INVISIBLE);
                if (mOnPageChangeListener != null) {
                    mOnPageChangeListener.onPageChangeEnd(fromPage, mCurrentPage);
                }

            }
        }
    };

    private BaseAdapter mAdapter;

    /**
     * Any adapter data change rebinds the current page and sends the view back to page 0.
     */
    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetPage();
        }
    };

    public TvGridView(Context context) {
        this(context, null);
    }

    public TvGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TvGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Builds the two page grids, which the rest of the class reaches as children 0 and 1.
     */
    private void init(Context context) {
        // When no layout params are set yet, both sizes fall back to WRAP_CONTENT; any other
        // value, including an exact size, becomes MATCH_PARENT for the inner grids.
        ViewGroup.LayoutParams lp = getLayoutParams();
        int width = lp == null || lp.width == LayoutParams.WRAP_CONTENT ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
        int height = lp == null || lp.height == LayoutParams.WRAP_CONTENT ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
        // A height other than WRAP_CONTENT makes InnerGridView take cell heights from the row
        // height.
        setHasFixedHeight(height != LayoutParams.WRAP_CONTENT);

        InnerGridView grid = new InnerGridView(context);
        addView(grid, new ViewGroup.LayoutParams(width, height));
        grid.setClipToPadding(false);
        // The outer padding is copied onto each grid and cleared at the end of init, so each grid
        // slides as a whole while its items keep the inset; setClipToPadding(false) lets item
        // content draw into that padding.
        grid.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        ViewCompat.animate(grid).setListener(mListener);

        grid = new InnerGridView(context);
        addView(grid, new ViewGroup.LayoutParams(width, height));
        // Starts hidden because page 0 lives in grid 0.
        grid.setVisibility(INVISIBLE);
        grid.setClipToPadding(false);
        grid.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

        // Pushes the default column and row counts into both grids.
        setPageAttr(mColumnCount, mRowCount);
        setPadding(0, 0, 0, 0);
    }

    /**
     * Maps an adapter position to a page and a slot, then looks in the grid matching that page's
     * parity, returning null when that grid holds too few children. Example with 4 x 2 pages:
     * position 11 gives page 1, slot 3, so child 3 of grid 1. The grid holds whichever page of
     * that parity was bound last.
     */
    public View getItemView(int position) {
        View view = null;
        int page = position / getPageItemCount();
        int indexInPage = position % getPageItemCount();
        if (getChildCount() > page % 2) {
            InnerGridView grid = (InnerGridView) getChildAt(page % 2);
            if (grid.getChildCount() > indexInPage) {
                view = grid.getChildAt(indexInPage);
            }
        }
        return view;
    }

    private boolean scrollToNextPage(){
        return mOrientation == HORIZONTAL ? scrollToRight() : scrollToBottom();
    }

    private boolean scrollToPrevPage(){
        return mOrientation == HORIZONTAL ? scrollToLeft() : scrollToTop();
    }

    /**
     * Binds page mCurrentPage - 1 into the other grid, slides the current grid from 0 to one width
     * right, and brings the other grid in from one width left. mCurrentPage itself changes only in
     * the listener when the slide ends. Returns false on page 0.
     */
    private boolean scrollToLeft() {
        if (mCurrentPage > 0) {
            mNextPage = mCurrentPage - 1;
            resetPage(mNextPage);
            View grid = getChildAt(mCurrentPage % 2);
            ViewCompat.setTranslationX(grid, 0);
            ViewCompat.animate(grid).translationX(getMeasuredWidth()).start();

            grid = getChildAt((mCurrentPage + 1) % 2);
            grid.setVisibility(VISIBLE);
            ViewCompat.setTranslationX(grid, -getMeasuredWidth());
            ViewCompat.animate(grid).translationX(0).start();
            return true;
        }
        return false;
    }

    private boolean scrollToRight() {
        // A next page exists when its first index is below the item count. Example with 8 items
        // per page and 20 items: from page 1, 16 < 20, so page 2 exists; from page 2, 24 >= 20, so
        // nothing moves. Needs an adapter to be set.
        if ((mCurrentPage + 1) * getPageItemCount() < mAdapter.getCount()) {
            mNextPage = mCurrentPage + 1;
            resetPage(mNextPage);
            View grid = getChildAt(mCurrentPage % 2);
            ViewCompat.setTranslationX(grid, 0);
            ViewCompat.animate(grid).translationX(-getMeasuredWidth()).start();

            grid = getChildAt((mCurrentPage + 1) % 2);
            // Made visible before the slide so it draws as it enters and can take focus as soon as
            // this returns.
            grid.setVisibility(VISIBLE);
            ViewCompat.setTranslationX(grid, getMeasuredWidth());
            ViewCompat.animate(grid).translationX(0).start();
            return true;
        }
        return false;
    }

    /**
     * Vertical counterpart of scrollToLeft, sliding on Y by the measured height.
     */
    private boolean scrollToTop() {
        if (mCurrentPage > 0) {
            mNextPage = mCurrentPage - 1;
            resetPage(mNextPage);
            View grid = getChildAt(mCurrentPage % 2);
            ViewCompat.setTranslationY(grid, 0);
            ViewCompat.animate(grid).translationY(getMeasuredHeight()).start();

            grid = getChildAt((mCurrentPage + 1) % 2);
            grid.setVisibility(VISIBLE);
            ViewCompat.setTranslationY(grid, -getMeasuredHeight());
            ViewCompat.animate(grid).translationY(0).start();
            return true;
        }
        return false;
    }

    /**
     * Vertical counterpart of scrollToRight, using the same next-page test.
     */
    private boolean scrollToBottom() {
        if ((mCurrentPage + 1) * getPageItemCount() < mAdapter.getCount()) {
            mNextPage = mCurrentPage + 1;

            resetPage(mNextPage);
            View grid = getChildAt(mCurrentPage % 2);
            ViewCompat.setTranslationY(grid, 0);
            ViewCompat.animate(grid).translationY(-getMeasuredHeight()).start();

            grid = getChildAt((mCurrentPage + 1) % 2);
            grid.setVisibility(VISIBLE);
            ViewCompat.setTranslationY(grid, getMeasuredHeight());
            ViewCompat.animate(grid).translationY(0).start();
            return true;
        }
        return false;
    }

    /**
     * Expects a direct child of an inner grid, which is what dispatchKeyEvent passes. Returns the
     * next child in the same row, or null at the last column, past the last child, or when that
     * neighbour is hidden or not focusable. Example with 4 columns: index 5 is in column 1, so
     * index 6 is returned.
     */
    private View findCurrentPageFocusRight(View focused) {
        if (!(focused.getParent() instanceof InnerGridView)) {
            return null;
        }

        InnerGridView grid = (InnerGridView) focused.getParent();
        int currentIndex = grid.indexOfChild(focused);
        int col = currentIndex % getColumnCount();
        if (col + 1 >= getColumnCount() || currentIndex + 1 >= grid.getChildCount()) {
            return null;
        }

        focused = grid.getChildAt(currentIndex + 1);
        if (focused.isFocusable() && focused.getVisibility() == VISIBLE) {
            return focused;
        }
        return null;
    }

    /**
     * Returns the previous child in the same row; null in column 0, or when that child is hidden
     * or not focusable.
     */
    private View findCurrentPageFocusLeft(View focused) {
        if (!(focused.getParent() instanceof InnerGridView)) {
            return null;
        }

        InnerGridView grid = (InnerGridView) focused.getParent();
        int currentIndex = grid.indexOfChild(focused);
        int col = currentIndex % getColumnCount();
        if (col == 0 ) {
            return null;
        }

        focused = grid.getChildAt(currentIndex - 1);
        if (focused.isFocusable() && focused.getVisibility() == VISIBLE) {
            return focused;
        }
        return null;
    }

    /**
     * Moves one row down in the same column, or to the last child when the row below is shorter.
     * Example with 4 columns and 7 children: index 3 in row 0 gives min(7, 6) = 6. Returns null on
     * the page's last row or when no child sits in a later row.
     */
    private View findCurrentPageFocusDown(View focused) {
        if (!(focused.getParent() instanceof InnerGridView)) {
            return null;
        }

        InnerGridView grid = (InnerGridView) focused.getParent();
        int currentIndex = grid.indexOfChild(focused);
        final int column = currentIndex % getColumnCount();
        final int row = currentIndex / getColumnCount();
        if (row + 1 >= getRowCount()) {
            return null;
        }
        // (getChildCount() - 1) / columns is the row of the last child. Counts include children
        // that resetPage hid, so the visibility check below still matters.
        if ((grid.getChildCount() - 1) / getColumnCount() <= row) {
            return null;
        }
        final int nextIndex = Math.min(getColumnCount() + currentIndex, grid.getChildCount() - 1);

        focused = grid.getChildAt(nextIndex);
        if (focused.isFocusable() && focused.getVisibility() == VISIBLE){
            return focused;
        }
        return null;
    }

    /**
     * Returns the child one row up in the same column and null in row 0; for any later row, index
     * - columns is at least 0.
     */
    private View findCurrentPageFocusUp(View focused) {
        if (!(focused.getParent() instanceof InnerGridView)) {
            return null;
        }

        InnerGridView grid = (InnerGridView) focused.getParent();
        int currentIndex = grid.indexOfChild(focused);
        int column = currentIndex % getColumnCount();
        int row = currentIndex / getColumnCount();
        if (row == 0) {
            return null;
        }

        int nextIndex = currentIndex - getColumnCount();
        View view = grid.getChildAt(nextIndex);
        if (view.isFocusable() && view.getVisibility() == VISIBLE){
            return view;
        }
        return null;
    }

    /**
     * Used after a forward slide has bound the other grid. Tries the first column of the same row
     * in that grid, then of each row above, and returns the first visible, focusable child.
     * Example with 4 columns: index 6 is in row 1, so child 4 is tried, then child 0.
     */
    private View findNextPageFocusRight(View focused) {
        if (!(focused.getParent() instanceof InnerGridView)) {
            return null;
        }

        InnerGridView grid = (InnerGridView) focused.getParent();
        int indexOfParent = indexOfChild(grid);
        int currentIndex = grid.indexOfChild(focused);

        InnerGridView otherGrid = (InnerGridView) getChildAt((indexOfParent + 1) % 2);
        int row = currentIndex / getColumnCount();
        for (int i = row; i >= 0 ; --i) {
            if (otherGrid.getChildCount() > getColumnCount() * i) {
                focused = otherGrid.getChildAt(getColumnCount() * i);
                if (focused.isFocusable() && focused.getVisibility() == VISIBLE) {
                    return focused;
                }
            }
        }
        return null;
    }

    /**
     * After a backward slide, scans the other grid backward from the end of the same row, capped
     * at its child count, down to child 0. Example with 4 columns: index 5 is in row 1, so
     * children 7 down to 0 are tried.
     */
    private View findNextPageFocusLeft(View focused) {
        if (!(focused.getParent() instanceof InnerGridView)) {
            return null;
        }

        InnerGridView grid = (InnerGridView) focused.getParent();
        int indexOfParent = indexOfChild(grid);
        int currentIndex = grid.indexOfChild(focused);

        InnerGridView otherGrid = (InnerGridView) getChildAt((indexOfParent + 1) % 2);
        int row = currentIndex / getColumnCount();
        final int maxCount = Math.min(otherGrid.getChildCount(), (row + 1) * getColumnCount());
        for (int i = maxCount - 1; i >= 0 ; --i) {
            focused = otherGrid.getChildAt(i);
            if (focused.isFocusable() && focused.getVisibility() == VISIBLE) {
                return focused;
            }
        }
        return null;
    }

    /**
     * After a downward slide, tries the same column in the other grid's top row, then the columns
     * to its left. Example: column 2 tries children 2, 1, 0.
     */
    private View findNextPageFocusDown(View focused) {
        if (!(focused.getParent() instanceof InnerGridView)) {
            return null;
        }

        InnerGridView grid = (InnerGridView) focused.getParent();
        int indexOfParent = indexOfChild(grid);
        int currentIndex = grid.indexOfChild(focused);

        InnerGridView otherGrid = (InnerGridView) getChildAt((indexOfParent + 1) % 2);
        int row = currentIndex / getColumnCount();
        int col = currentIndex % getColumnCount();

        final int maxCount = Math.min(otherGrid.getChildCount(), col + 1);
        for (int i = maxCount - 1; i >= 0 ; --i) {
            focused = otherGrid.getChildAt(i);
            if (focused.isFocusable() && focused.getVisibility() == VISIBLE) {
                return focused;
            }
        }
        return null;
    }

    /**
     * After an upward slide, aims for the same column in the other grid's bottom row, then scans
     * backward to child 0.
     */
    private View findNextPageFocusUp(View focused) {
        if (!(focused.getParent() instanceof InnerGridView)) {
            return null;
        }

        InnerGridView grid = (InnerGridView) focused.getParent();
        int indexOfParent = indexOfChild(grid);
        int currentIndex = grid.indexOfChild(focused);

        InnerGridView otherGrid = (InnerGridView) getChildAt((indexOfParent + 1) % 2);
        int row = currentIndex / getColumnCount();
        int col = currentIndex % getColumnCount();

        // maxRow counts the full rows and extra is the length of a trailing partial row.
        final int maxRow = otherGrid.getChildCount() / getColumnCount();
        final int extra = otherGrid.getChildCount() % getColumnCount();
        final int maxCount;

        // Example with 4 columns and 6 children: maxRow is 1 and extra is 2. For column 1, 2 > 1,
        // so maxCount = 4 + 1 + 1 = 6 and the scan starts at child 5 in row 1.
        if (extra > col) {
            // 当前就是最后一行
            maxCount = getColumnCount() * maxRow + col + 1;
        } else {
            // The column is absent from the partial row, so the scan starts in the last full row:
            // column 3 with 6 children gives 0 * 4 + 3 + 1 = 4, starting at child 3.
            if (maxRow > 0) {
                // 按照正常的格子来找多 -1
                maxCount = (maxRow - 1) * getColumnCount() + col + 1;
            } else {
                // With no full row, the scan starts at the column, capped by the child count.
                maxCount = Math.min(col + 1, otherGrid.getChildCount());
            }
        }

        for (int i = maxCount - 1; i >= 0 ; --i) {
            focused = otherGrid.getChildAt(i);
            if (focused.isFocusable() && focused.getVisibility() == VISIBLE) {
                return focused;
            }
        }
        return null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events of the four D-pad directions are handled here; everything else goes
        // to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // A key pressed during a slide is consumed and dropped.
                if (mIsScrolling)
                    return true;
                // getFocusedChild returns the direct child holding focus, here an inner grid, and
                // the grid's own getFocusedChild gives the item, which is the direct grid child
                // the find methods expect.
                View focused = getFocusedChild();
                if (focused instanceof InnerGridView) {
                    focused = ((InnerGridView) focused).getFocusedChild();
                }
                if (focused != null) {
                    View next = findCurrentPageFocusRight(focused);
                    // Focus moves inside the page first, and a page changes only at an edge along
                    // the orientation axis. When no page exists in that direction, the event falls
                    // to super for default focus search.
                    if (next != null) {
                        next.requestFocus();
                        return true;
                    } else if (mOrientation == HORIZONTAL && scrollToNextPage()) {
                        // 把当前页的属于子的焦点像向下一页
                        next = findNextPageFocusRight(focused);
                        if (next != null) {
                            next.requestFocus();
                        }
                        // Consumed even when no item was found in the new page, since the slide
                        // has already started.
                        return true;
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (mIsScrolling)
                    return true;
                View focused = getFocusedChild();
                if (focused instanceof InnerGridView) {
                    focused = ((InnerGridView) focused).getFocusedChild();
                }
                if (focused != null) {
                    View next = findCurrentPageFocusLeft(focused);
                    if (next != null) {
                        next.requestFocus();
                        return true;
                    } else if (mOrientation == HORIZONTAL && scrollToPrevPage()) {
                        // 把当前页的属于子的焦点像向上一页
                        next = findNextPageFocusLeft(focused);
                        if (next != null) {
                            next.requestFocus();
                        }
                        return true;
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (mIsScrolling)
                    return true;
                View focused = getFocusedChild();
                if (focused instanceof InnerGridView) {
                    focused = ((InnerGridView) focused).getFocusedChild();
                }
                if (focused != null) {
                    View next = findCurrentPageFocusDown(focused);
                    if (next != null) {
                        next.requestFocus();
                        return true;
                    } else if (mOrientation == VERTICAL && scrollToNextPage()) {
                        // 把当前页的属于子的焦点像向下一页
                        next = findNextPageFocusDown(focused);
                        if (next != null) {
                            next.requestFocus();
                        }
                        return true;
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                if (mIsScrolling)
                    return true;
                View focused = getFocusedChild();
                if (focused instanceof InnerGridView) {
                    focused = ((InnerGridView) focused).getFocusedChild();
                }
                if (focused != null) {
                    View next = findCurrentPageFocusUp(focused);
                    if (next != null) {
                        next.requestFocus();
                        return true;
                    } else if (mOrientation == VERTICAL && scrollToPrevPage()) {
                        // 把当前页的属于子的焦点像向上一页
                        next = findNextPageFocusUp(focused);
                        if (next != null) {
                            next.requestFocus();
                        }
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The listener hears slide start and end, and also hears from resetPage() when it jumps to
     * page 0.
     */
    public void setOnPageChangeListener(OnPageChangeListener l){
        mOnPageChangeListener = l;
    }

    /**
     * Also removes all items from both grids, so the pages stay empty until the next resetPage()
     * or data change binds them again.
     */
    public void setPageAttr(int cols, int rows) {
        mColumnCount = cols;
        mRowCount = rows;
        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            if (child instanceof InnerGridView) {
                ((InnerGridView) child).setColumnCount(mColumnCount);
                ((InnerGridView) child).setRowCount(mRowCount);
                ((InnerGridView) child).removeAllViews();
            }
        }
    }

    /**
     * Read by the inner grids at their next measure pass.
     */
    public void setHasFixedHeight(boolean fixedHeight) {
        mHasFixedHeight = fixedHeight;
    }

    public void setChildSizeFixed(boolean fixed) {
        mChildSizeFixed = fixed;
    }

    public void setItemScale(float scale){
        mScale = scale;
    }

    /**
     * Read on each key press to pick the paging axis.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    public int getRowCount() {
        return mRowCount;
    }

    /**
     * Items per page, used as a divisor for positions, so rows and columns must be positive.
     */
    public int getPageItemCount() {
        return mColumnCount * mRowCount;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Only the first adapter is accepted; later calls, including ones with another adapter, are
     * ignored. Registering the observer ties data changes to resetPage().
     */
    public void setAdapter(BaseAdapter adapter) {
        if (mAdapter == null) {
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mObserver);
            resetPage();
        }
    }

    public void resetPage() {
        // Refreshes the current page, then jumps to page 0, also when the current page now has no
        // data.
        if (resetPage(mCurrentPage) || mCurrentPage != 0) {
            mNextPage = 0;
            // If page 0 is already current, the refresh above is all that is needed.
            if (mNextPage != mCurrentPage) {
                resetPage(mNextPage);
                if (mOnPageChangeListener != null) {
                    // Called before mCurrentPage changes, so fromPage is the old page and toPage
                    // is 0. Page 0's child is shown and the other child is hidden before
                    // mCurrentPage becomes 0.
                    mOnPageChangeListener.onPageChangeEnd(mCurrentPage, mNextPage);
                }
                // A slide leaves grids at translated offsets; zeroing them puts page 0's grid back
                // in place without animation.
                ViewCompat.setTranslationX(getChildAt(mNextPage % 2), 0);
                ViewCompat.setTranslationY(getChildAt(mNextPage % 2), 0);
                getChildAt(mNextPage % 2).setVisibility(VISIBLE);
                getChildAt((mNextPage + 1) % 2).setVisibility(View.INVISIBLE);
                // No animation runs here, so mCurrentPage is set directly instead of by the
                // listener.
                mCurrentPage = mNextPage;
            }
        }
    }

    /**
     * Binds a page into grid page % 2 and returns whether that page has any items, leaving
     * mCurrentPage untouched. Example with 8 per page and 20 items: page 2 starts at 16, so items
     * 16 to 19 go into slots 0 to 3 and slots 4 to 7 are hidden if they exist. Page 3 starts at 24
     * >= 20, so all children are hidden and false is returned.
     */
    private boolean resetPage(int page) {
        View view = getChildAt(page % 2);
        int firstIndex = page * getPageItemCount();
        if (view instanceof InnerGridView) {
            InnerGridView grid = (InnerGridView) view;
            if (mAdapter.getCount() <= firstIndex) {
                for (int i = 0; i < grid.getChildCount(); ++i) {
                    grid.getChildAt(i).setVisibility(INVISIBLE);
                }
            } else {
                int i = 0;
                for (; i < getPageItemCount() && i < mAdapter.getCount() - firstIndex; ++i) {
                    View child;
                    if (grid.getChildCount() > i) {
                        // Existing children are passed as convertView so the adapter can reuse
                        // them. Children are only added here, never removed, so a grid grows to at
                        // most one page.
                        child = mAdapter.getView(firstIndex + i, grid.getChildAt(i), grid);
                    } else {
                        child = mAdapter.getView(firstIndex + i, null, grid);
                        grid.addView(child);
                    }
                    // Shown again because an earlier bind may have hidden this slot.
                    child.setVisibility(VISIBLE);
                }

                for (; i < getPageItemCount(); ++i) {
                    if (grid.getChildCount() > i) {
                        grid.getChildAt(i).setVisibility(INVISIBLE);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Non-static so measuring can read the outer mChildSizeFixed, mHasFixedHeight and mScale.
     * getColumnCount and getRowCount inside it are GridLayout's own, which setPageAttr keeps equal
     * to the outer counts.
     */
    public class InnerGridView extends GridLayout {
        public InnerGridView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (mChildSizeFixed) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // 测量自己
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                int childWidth = widthSize - getPaddingLeft() - getPaddingRight();
                int columnWidth = childWidth / getColumnCount();
                int childHeight = heightSize - getPaddingTop() - getPaddingBottom();
                int rowHeight = childHeight / getRowCount();

                // 测量孩子
                for (int i = 0; i < getChildCount(); ++i) {
                    final View child = getChildAt(i);
                    // Children added to a GridLayout get GridLayout.LayoutParams, which extend
                    // MarginLayoutParams, so the cast holds.
                    final MarginLayoutParams p = (MarginLayoutParams) child.getLayoutParams();
                    // With padding 0, getChildMeasureSpec combines the EXACTLY cell size with the
                    // child's own width: MATCH_PARENT gets exactly the cell size, WRAP_CONTENT at
                    // most that, and an explicit size is kept.
                    int childWidthSpec = getChildMeasureSpec(
                            MeasureSpec.makeMeasureSpec(columnWidth - p.leftMargin - p.rightMargin,
                                    MeasureSpec.EXACTLY), 0, p.width);
                    int childHeightSpec;
                    if (!mHasFixedHeight) {
                        childHeightSpec = getChildMeasureSpec(
								MeasureSpec.makeMeasureSpec(
								(int) ((columnWidth - p.leftMargin - p.rightMargin) * mScale), MeasureSpec.EXACTLY), 0, p.height);
                    } else {
                        childHeightSpec = getChildMeasureSpec(
                                MeasureSpec.makeMeasureSpec(rowHeight - p.topMargin - p.bottomMargin,
                                        MeasureSpec.EXACTLY), 0, p.height);
                    }
                    child.measure(childWidthSpec, childHeightSpec);
                }
                // The grid takes the spec sizes as they are, whatever their mode.
                setMeasuredDimension(widthSize, heightSize);
            }
        }
    }

    /**
     * Carries the current page through state save and restore.
     */
    static class SavedState extends BaseSavedState {
        public int currentPage;

        public SavedState(Parcel source) {
            super(source);
            // Reads the page after the superclass state, in the same order writeToParcel writes
            // it.
            currentPage = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }

        /**
         * Creator that Parcelable requires to rebuild a SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
