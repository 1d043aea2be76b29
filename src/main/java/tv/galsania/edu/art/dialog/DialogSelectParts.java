/*
 * Shows a paged grid, anchored to the bottom, of the episodes of the StructCourse passed in, so
 * the user can pick one. The adapter adds one "updating" cell when the total episode count is
 * higher than the released count, and renders PageAdapter's blank type as empty views. Page
 * changes update the page number and arrows, and forward moves record which child held focus so
 * resetFocus can move focus back after the list gets it. Clicking an episode stores its position
 * in mIndex and closes the dialog; callers read it through getIndex().
 */
package tv.galsania.edu.art.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructCourse;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.widget.PageRecyclerView;
import tv.galsania.edu.art.widget.PageRecyclerView.ItemHolder;
import tv.galsania.edu.art.widget.PageRecyclerView.PageAdapter;
import tv.galsania.edu.art.widget.PageRecyclerView.PageGridLayoutManager;

public class DialogSelectParts extends Dialog {

    PageRecyclerView mList;
    TextView mPage;
    TextView mCount;
    ImageView mArrowLeft;
    ImageView mArrowRight;
    StructCourse mStructCourse;
    PageAdapter mAdapter;
    /**
     * Stays -1 until an episode is clicked, then holds that cell's position.
     */
    int mIndex = -1;

    private PageGridLayoutManager mPageGridLayoutManager;
    /**
     * Index among the list's current child views of the child that had focus at the last forward
     * page change; -1 until then, which resetFocus treats the same as 0.
     */
    private int position = -1;

    public DialogSelectParts(Context context, StructCourse struct) {
        super(context, R.style.Dialog);
        mStructCourse = struct;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_list_parts);
        setCancelable(true);

        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.gravity = Gravity.BOTTOM;
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attr);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setWindowAnimations(R.style.dialog_animstyle);

        mPage = (TextView) findViewById(R.id.page);
        mCount = (TextView) findViewById(R.id.count);
        mArrowLeft = (ImageView) findViewById(R.id.arrow_left);
        mArrowRight = (ImageView) findViewById(R.id.arrow_right);
        mList = (PageRecyclerView) findViewById(R.id.list);
        mPageGridLayoutManager = new PageGridLayoutManager(getContext(), 1, 6, 0);
        mList.setLayoutManager(mPageGridLayoutManager );
        mList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
                // Every item gets the same gap_small inset on all four sides, so two neighbouring
                // cells end up twice that gap apart.
                int s = getContext().getResources().getDimensionPixelOffset(R.dimen.gap_small);
                outRect.set(s, s, s, s);
            }
        });

        mAdapter = new MyAdapter(mList);
        mList.setAdapter(mAdapter);
        mList.setHasFixedSize(true);

        mList.setOnPageChangeListener(new PageRecyclerView.OnPageChangeListener() {
            @Override
            public void onPageChange(int currentPage, int nextPage) {
                // nextPage is the destination page, so the number and the arrows follow it before
                // the scroll ends.
                resetPage(nextPage);
                // Only a move forward, or staying on the same page, records the focused child; a
                // backward move keeps the earlier value of position.
                if(nextPage >= currentPage){//向右划
                    for (int i = 0; i < mList.getChildCount(); i++) {
                        View view = mList.getChildAt(i);
                        if(view.hasFocus()){
                            position = i;
                            break;
                        }
                    }
                }
            }
        });

        mList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // resetFocus runs 300 ms after the list itself takes focus and passes focus on
                    // to one of its children.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetFocus();
                        }
                    } ,300);

                }
            }
        });

        refreshData();
    }

    /**
     * Bound to the thread that creates the dialog; only the focus listener posts to it.
     */
    Handler handler = new Handler();

    private void resetFocus(){
        if(mList.getAdapter() != null){
            // Goes back one page of six from the remembered child; under one page the first child
            // takes focus.
            View view = mList.getChildAt(position >= 6 ? position - 6 : 0);
            if(view != null){
                view.requestFocus();
            }
        }
    }

    //设置集数文本
    protected String getCountString(String count){
        // course_part_count is a format string with one argument, the episode count text.
        return getContext().getString(R.string.course_part_count, count);
    }

    /**
     * Called from onCreate after the adapter is set, so resetPage can update the labels. It writes
     * the total episode count and matches the page labels to the list's current page.
     */
    protected void refreshData() {
        if (null != mCount) {
            mCount.setText(getCountString(mStructCourse.mBean.data.info.total_episode));
        }

        resetPage(mList.getCurrentPage());
    }

    /**
     * Zero when there is no course or it has no current result; otherwise the number of released
     * videos.
     */
    protected int getItemCount() {
        return mStructCourse != null && mStructCourse.isNew() ? mStructCourse.mBean.data.video_list.size() : 0;
    }

    /**
     * Refreshes only when the list is idle; during a scroll the page-change listener updates the
     * labels.
     */
    protected void resetPage() {
        if (mList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE)
            resetPage(mList.getCurrentPage());
    }

    /**
     * The page number is shown from 1, or as 0 when the list is empty, and each arrow hides at its
     * end. E.g. with 3 pages, page 0 shows "1" with only the right arrow and page 2 shows "3" with
     * only the left arrow.
     */
    private void resetPage(int page) {
        if (null != mAdapter) {
            mPage.setText(String.valueOf(mAdapter.getRealCount() == 0 ? 0 : (page + 1)));
            mArrowLeft.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
            mArrowRight.setVisibility((page + 1 >= mList.getPageCount()) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public int getIndex() {
        return mIndex;
    }

    private class MyAdapter extends PageAdapter {
        public static final int VIEW_TYPE_UPDATING = 1;

        public MyAdapter(PageRecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public int getRealCount() {
            // Released episodes plus one updating cell; e.g. 8 videos with total_episode "12" and
            // update_episode 8 gives 9.
            return DialogSelectParts.this.getItemCount() + (isUpdating() ? 1 : 0);
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view;
            if (viewType == VIEW_TYPE_BLANK) {
                view = new View(getContext());
            } else if (viewType == VIEW_TYPE_UPDATING) {
                view = inflater.inflate(R.layout.item_updating, parent, false);
            } else {
                view = inflater.inflate(R.layout.item_part, parent, false);
            }
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // Each cell is half the screen width after taking the side distance off both sides;
            // e.g. a 1920 px screen with a 60 px distance gives (1920 − 120) / 2 = 900 px.
            int width = windowManager.getDefaultDisplay().getWidth() - getContext().getResources().getDimensionPixelSize(R.dimen.dialog_xuanji_pagerlist_distance) * 2;
            view.setLayoutParams(new ViewGroup.LayoutParams(width / 2, ViewGroup.LayoutParams.WRAP_CONTENT));

            return new ViewHolder(mList, view, viewType);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            int viewType = getItemViewType(position);
            // Only episode cells read from video_list; blank and updating cells stay as they were
            // inflated.
            if (viewType == VIEW_TYPE_BLANK || viewType == VIEW_TYPE_UPDATING) {
            } else {
                StructCourse.StructBean.DataBean.VideoBean bean = mStructCourse.mBean.data.video_list.get(position);
                ViewHolder vh = (ViewHolder) holder;
                // Titles are numbered from 1, e.g. position 0 named "Intro" shows "1.Intro".
                vh.title.setText(String.valueOf(position + 1) + "." + bean.name);
                vh.duration.setText(getContext().getString(R.string.course_part_duration, bean.duration));
                ((ViewHolder) holder).promotion.setVisibility(((mStructCourse.mBean.data.info.has_pay == 0 && bean.if_free == 1) || bean.is_new || mStructCourse.mBean.data.info.is_test) ? View.VISIBLE : View.INVISIBLE);
                if (!"free".equals("free") || DataStore.getInstance().getFreeId() != Integer.parseInt(mStructCourse.mBean.data.info.tvid)) {
                    // The badge image follows a priority: free on an unpaid course first, then
                    // new, then limited for a test course.
                    if (mStructCourse.mBean.data.info.has_pay == 0 && bean.if_free == 1) {
                        ((ViewHolder) holder).promotion.setImageResource(R.drawable.ic_promotion_free);
                    } else if (bean.is_new) {
                        ((ViewHolder) holder).promotion.setImageResource(R.drawable.ic_promotion_update);
                    } else if (mStructCourse.mBean.data.info.is_test) {
                        ((ViewHolder) holder).promotion.setImageResource(R.drawable.ic_promotion_limited);
                    }
                }

                // Focus goes to the cell at position 0 and is cleared from every other cell as it
                // binds, including recycled holders that are bound again.
                if (position == 0) {
                    vh.itemView.requestFocus();
                } else {
                    vh.itemView.clearFocus();
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The updating cell sits right after the last released episode; every other position
            // keeps PageAdapter's type.
            return isUpdating() && position == DialogSelectParts.this.getItemCount() ? VIEW_TYPE_UPDATING : super.getItemViewType(position);
        }

        boolean isUpdating() {
            // total_episode is text and is parsed here; the course counts as updating when that
            // total is higher than update_episode.
            return ((mStructCourse.isNew() && Integer.parseInt(mStructCourse.mBean.data.info.total_episode) > mStructCourse.mBean.data.info.update_episode));
        }
    }

    private class ViewHolder extends ItemHolder implements View.OnClickListener {
        TextView title;
        TextView duration;
        TextView watchers;
        ImageView promotion;
        View hide;

        public ViewHolder(PageRecyclerView recyclerView, View view, int viewType) {
            super(recyclerView, view);
            title = (TextView) view.findViewById(R.id.title);
            duration = (TextView) view.findViewById(R.id.duration);
            watchers = (TextView) view.findViewById(R.id.watchers);
            promotion = (ImageView) view.findViewById(R.id.promotion);
            hide = view.findViewById(R.id.hide);
            // Updating and blank cells get no click listener, so only episode cells can set
            // mIndex.
            if (viewType == MyAdapter.VIEW_TYPE_UPDATING ||
                    viewType == PageAdapter.VIEW_TYPE_BLANK)
                return;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The holder's position becomes the chosen index, which callers read through
            // getIndex() after the dialog closes.
            mIndex = this.getPosition();
            DialogSelectParts.this.dismiss();
        }
    }
}
