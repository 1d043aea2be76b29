/*
 * Adds page-by-page loading on top of the request base. Each successful response appends its list
 * to mList and advances a page counter; the first page clears old data. Subclasses say how to pull
 * the list, the total count and the page count out of a response bean. Once the counter reaches
 * the reported page count, request does nothing unless the struct is lazy.
 */
package tv.galsania.edu.art.struct.base;

import java.util.ArrayList;
import java.util.List;

public abstract class PagesStructBase extends StructBase {
    private int mPageCount = 0;
    private int mTotalCount = 0;
    public static final int MAX_PAGE_COUNT = 20;
    public ArrayList<Object> mList = new ArrayList<Object>();
    private int mCurrentPage = 0;

    public int getCurrentTotalCount() {
        return mList.size();
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    /**
     * Overrides the status-only check: empty here means a response came back and reported a total
     * of zero.
     */
    public boolean isEmpty() {
        return isReturned() && 0 == getTotalCount();
    }

    public Object getItem(int index) {
        return index < mList.size() ? mList.get(index) : null;
    }

    protected abstract int getTotalPage(BaseBean baseBean);

    protected abstract int getTotalCount(BaseBean baseBean);

    public int currentPage() {
        return mCurrentPage;
    }

    public boolean hasNextPage() {
        boolean hasNext;
        // With no page count known, for example before any response, fall back to the empty check.
        if (mPageCount == 0) {
            hasNext = !isEmpty();
        } else {
            hasNext = mCurrentPage < mPageCount;
        }
        return hasNext;
    }

    protected void resetPageInfo(int totalCount, int pageCount,
            int newItemCount) {
        mTotalCount = totalCount;
        mPageCount = pageCount;
        // Only the page counter moves here; newItemCount is not used.
        mCurrentPage++;
    }

    @Override
    public void reset() {
        super.reset();
        mCurrentPage = 0;
    }

    @Override
    public void request() {
        if (isEnd()) {
            return;
        }
        super.request();
    }

    public boolean isEnd() {
        // Example: with a page count of 3, the third response leaves currentPage at 3, so further
        // requests are skipped until reset or a session change makes the struct lazy.
        return !isLazy() && currentPage() >= mPageCount;
    }

    public void requestFirst() {
        reset();
        mCurrentPage = 0;
        request();
    }

    protected void clear() {
        mCurrentPage = 0;
        mPageCount = 0;
        mTotalCount = 0;
        mList.clear();
    }

    protected abstract List<?> getList(BaseBean baseBean);

    @Override
    protected void onResponseSuccess(BaseBean baseBean) {
        // A response for page 0 replaces earlier data instead of appending to it.
        if (mCurrentPage == 0) {
            clear();
        }
        List<?> newList = getList(baseBean);
        resetPageInfo(getTotalCount(baseBean), getTotalPage(baseBean),
                newList == null ? 0 : newList.size());
        if (newList != null) {
            mList.addAll(newList);
        }
    }

}
