/*
 * A paged grid of course tiles that redraws itself whenever the shared home data loads
 * successfully. Subclasses supply the item count through getItemCount and fill each tile through
 * refreshItem, and the inner adapter calls both. While the view is attached, a result listener on
 * the shared StructHome calls refresh, which notifies the adapter, updates the count label and
 * resets the page number and arrows. Page changes reported by the list go through the same
 * resetPage logic.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructHome;
import tv.galsania.edu.art.util.GlobalData;

public class ScrollerCourse extends ScrollerChild {

    PageRecyclerView mList;
    ImageView mArrowLeft;
    ImageView mArrowRight;
    TextView mPage;
    TextView mCount;

    /**
     * Adapter that takes its real count from the outer getItemCount and builds a ListBlankItem for
     * VIEW_TYPE_BLANK cells and a ListItem for all others.
     */
    class MyAdapter extends PageRecyclerView.PageAdapter{

        public MyAdapter(PageRecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public int getRealCount() {
            return ScrollerCourse.this.getItemCount();
        }

        @Override
        public PageRecyclerView.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            if(viewType == VIEW_TYPE_BLANK){
                v = new ListBlankItem(getContext());
            }else{
                v = new ListItem(getContext());
            }
            // The negative left and right margins of gap_small pull neighbouring tiles together
            // horizontally, while the top and bottom margins space the rows apart.
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            int margin = getResources().getDimensionPixelOffset(R.dimen.gap_small);
            layoutParams.leftMargin = layoutParams.rightMargin = -margin;
            layoutParams.bottomMargin = margin;
            layoutParams.topMargin = margin;
            v.setLayoutParams(layoutParams);
            return new ViewHolder(mList, v);
        }

        @Override
        public void onBindViewHolder(PageRecyclerView.ItemHolder holder, int position) {
            // Blank cells are not bound, so the cast to ListItem only runs on cells that were
            // created as ListItem.
            if(getItemViewType(position) != VIEW_TYPE_BLANK){
                refreshItem((ListItem) holder.itemView, position);
            }
        }
    }

    MyAdapter mAdapter;

    /**
     * Shared instance from GlobalData; the listener below tells it apart from other data objects
     * by reference equality.
     */
    StructHome mStructHome = GlobalData.getInstance().getStructHome();
    /**
     * Ignores every result except a success from mStructHome.
     */
    private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
        @Override
        public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String msg) {
            if(struct == mStructHome){
                if(result == StructStatusBase.StructResult.Success){
                    refresh();
                }
            }
        }
    };


    public ScrollerCourse(Context context) {
        this(context, null);
    }

    public ScrollerCourse(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollerCourse(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context){
        View view = inflate(context, R.layout.layout_course, this);

        initControls(view);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The listener is registered before any request, so a result from that request reaches it;
        // refresh then shows whatever data is already present.
        mStructHome.addOnResultListener(mOnResultListener);

        if(mStructHome.isLazy()){
            mStructHome.request();
        }

        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {

        // Removed before super so a detached view no longer refreshes on results.
        mStructHome.removeOnResultListener(mOnResultListener);

        super.onDetachedFromWindow();
    }

    private void initControls(View view) {

        mList = (PageRecyclerView) view.findViewById(R.id.list);
        mArrowLeft = (ImageView) view.findViewById(R.id.arrow_left);
        mArrowRight = (ImageView) view.findViewById(R.id.arrow_right);
        mPage = (TextView) view.findViewById(R.id.page);
        mCount = (TextView) view.findViewById(R.id.count);

        mList.setHasFixedSize(true);
        // The decoration below treats each page of eight items as four columns of two, filled
        // column by column.
        mList.setLayoutManager(new PageRecyclerView.PageGridLayoutManager(getContext(), 4, 2, 0));

        mAdapter = new MyAdapter(mList);
        mList.setAdapter(mAdapter);
        mList.setOnPageChangeListener(new PageRecyclerView.OnPageChangeListener() {

            @Override
            public void onPageChange(int currentPage, int nextPage) {
                // The indicator is set to the page being moved to, not the one being left.
                resetPage(nextPage);
            }
        });
        // Pads the first and last columns of each page so the four columns sit centered on screen
        mList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
                // Screen width and tile width are read again on every call, so a change in
                // resources or display is picked up.
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                int width = wm.getDefaultDisplay().getWidth();

                int itemwidth = getResources().getDimensionPixelOffset(R.dimen.list_item_width) +
                        2 * getResources().getDimensionPixelOffset(R.dimen.gap_normal) +
                        2 * getResources().getDimensionPixelSize(R.dimen.gap_neg_small);

                // Example: width 1920 and itemwidth 400 give (1920 - 1600) / 2 = 160. Item 9 (9 %
                // 8 = 1) gets a 160 left inset, item 14 (14 % 8 = 6) a 160 right inset.
                int margin = (width - 4 * itemwidth)/2;
                if(itemPosition % 8 == 0 || itemPosition % 8 ==  1){
                    outRect.set(margin, 0, 0, 0);
                }else if(itemPosition % 8 == 6 || itemPosition % 8 ==  7){
                    outRect.set(0, 0, margin, 0);
                }else{
                    outRect.set(0, 0, 0, 0);
                }

            }
        });


    }

    /**
     * The label is 1-based and shows 0 when there are no items. The left arrow is hidden on page 0
     * and the right arrow on the last page. For example, page index 2 of 3 pages shows "3", a left
     * arrow and no right arrow.
     */
    private void resetPage(int page){
        if(mAdapter != null){
            mPage.setText(String.valueOf(mAdapter.getRealCount() == 0 ? 0 : (page + 1)));
            mArrowLeft.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
            mArrowRight.setVisibility((page + 1) >= mList.getPageCount() ? View.INVISIBLE :
                    View.VISIBLE);
        }
    }

    protected String getCountString(int count) {
        return getResources().getString(R.string.list_count, count);
    }

    /**
     * Notifies the adapter first, then updates the count label and indicator for the list's
     * current page.
     */
    private void refresh(){
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
            if(mCount != null)
                mCount.setText(getCountString(mAdapter.getRealCount()));
            resetPage(mList.getCurrentPage());
        }
    }

    /**
     * Returns zero by default, which leaves the grid empty with page label 0 until a subclass
     * overrides it.
     */
    protected int getItemCount(){
        return 0;
    }

    /**
     * Fill hook for a visible, non-blank tile; it does nothing by default.
     */
    protected void refreshItem(ListItem list, int position) {

    }

    class ViewHolder extends PageRecyclerView.ItemHolder{

        public ViewHolder(PageRecyclerView recyclerView, View itemView) {
            super(recyclerView, itemView);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            super.onFocusChange(v, hasFocus);

            // Scales the focused tile to 105% and brings it to the front so it draws over its
            // neighbours. forceLayout makes the list lay out again after the child order changes.
            if(hasFocus){
                ViewCompat.animate(v).scaleX(1.05f).scaleY(1.05f).start();
                v.bringToFront();
                mList.forceLayout();
            }else{
                ViewCompat.animate(v).scaleX(1.0f).scaleY(1.0f).start();
            }
        }

    }

}
