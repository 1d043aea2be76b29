/*
 * Shows a paged grid of items from a StructBase over the application's shared background, with a
 * title, a total count, a page number and left and right arrows. onCreateEvent wires a
 * PageRecyclerView to a paged grid layout manager and to MyAdapter, whose counts and item views
 * come from the overridable getItemCount and refreshItem hooks. resetData turns the struct's state
 * into the loading view and calls refreshData. refreshData tells the adapter about count changes,
 * or postpones that through mNeedRefreshData until scrolling stops. resetPage keeps the page label
 * and arrows in line with the current page.
 */
package tv.galsania.edu.art.activity;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import roboguice.context.event.OnCreateEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.app.EduApplication;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.widget.ListBlankItem;
import tv.galsania.edu.art.widget.ListItem;
import tv.galsania.edu.art.widget.LoadingView;
import tv.galsania.edu.art.widget.PageRecyclerView;

@ContentView(R.layout.activity_list)
public class BaseListActivity extends BaseActivity {
	private MyAdapter mAdapter;
	/**
	 * Set when the count changed mid-scroll; the scroll listener then refreshes once the list goes
	 * idle.
	 */
	private boolean mNeedRefreshData;
	/**
	 * Adapter item count last reported to the adapter, used to tell appended items apart from
	 * other changes.
	 */
	private int mOldCount;

	@InjectView(R.id.bg) View mBg;
	@InjectView(R.id.title) TextView mTitle;
	@InjectView(R.id.count) TextView mCount;
	@InjectView(R.id.page) TextView mPage;
	@InjectView(R.id.list) PageRecyclerView mList;
	@InjectView(R.id.arrow_left) ImageView mArrowLeft;
	@InjectView(R.id.arrow_right) ImageView mArrowRight;
	@InjectView(R.id.loading) LoadingView mLoading;

	protected void onCreateEvent(@Observes OnCreateEvent onCreate) {
		mBg.setBackgroundDrawable(((EduApplication) getApplicationContext()).getBackgroundDrawable());

		mList.setLayoutManager(new PageRecyclerView.PageGridLayoutManager(this, 4, 2, 0));
		mList.setHasFixedSize(true);
		mAdapter = new MyAdapter(mList);
		mList.setAdapter(mAdapter);
		mList.setOnPageChangeListener(new PageRecyclerView.OnPageChangeListener() {
			@Override
			public void onPageChange(int currentPage, int nextPage) {
				resetPage(nextPage);
			}
		});
		mList.setOnScrollListener(new RecyclerView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if(newState == RecyclerView.SCROLL_STATE_IDLE && mNeedRefreshData) {
					refreshData();
					resetPage();
				}
			}
		});
		mList.addItemDecoration(new RecyclerView.ItemDecoration(){
			@Override
			public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
				// Centre the 4-column grid by padding the outer columns of each page
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				// Outer padding is half the screen width left after four columns, each made of the
				// item width, two normal gaps and two negative small gaps; for example, a 1920 px
				// screen with 420 px per column gives (1920 - 1680) / 2 = 120 px.
				int width = wm.getDefaultDisplay().getWidth();
				int gap =  (width - (getResources().getDimensionPixelOffset(R.dimen.list_item_width) +
					getResources().getDimensionPixelOffset(R.dimen.gap_normal) * 2 +
					getResources().getDimensionPixelSize(R.dimen.gap_neg_small) * 2) * 4) / 2;
				// Within each eight-item page, positions 0 and 1 take the left padding and 6 and 7
				// the right padding, the outer pair on each side, while the rest get none.
				if(itemPosition % 8 == 0 || itemPosition % 8 == 1) {
					outRect.set(gap, 0, 0, 0);
				} else if(itemPosition % 8 == 6 || itemPosition % 8 == 7) {
					outRect.set(0, 0, gap, 0);
				} else {
					outRect.set(0, 0, 0, 0);
				}
			}
		});
		// Runs once with no error text, so the struct's starting state is shown or requested.
		resetData(null);
	}

	StructBase getStruct() { return null; }

	/**
	 * Maps the struct state to the loading view. Lazy data shows the spinner and is requested. An
	 * error shows only when nothing is loaded, so earlier items stay visible. New data either
	 * hides the loader or shows empty, then refreshes the list. With getStruct returning null, as
	 * here, nothing happens.
	 */
	void resetData(String error) {
		StructBase s = getStruct();
		if(s != null) {
			if(s.isLazy()) {
				mLoading.setLoading();
				s.request();
			} else if(s.isError()) {
				if(s.isEmpty()) {
					mLoading.setError(error);
				}
			} else if(s.isNew()) {
				if(s.isEmpty()) {
					mLoading.setEmpty();
				} else {
					mLoading.setHidden();
				}
				refreshData();
			} else if(s.isEmpty()) {
				mLoading.setEmpty();
			}
			resetPage();
		}
	}

	/**
	 * Updates the count label and the page, then notifies the adapter of any size change and
	 * returns how many items were appended. For example, going from 8 to 12 items while idle
	 * inserts the range 8 to 11 and returns 4. A shrink triggers a full refresh and returns 0, and
	 * any change mid-scroll is deferred and returns 0.
	 */
	protected int refreshData() {
		if(mCount != null) {
			mCount.setText(getCountString(mAdapter.getRealCount()));
		}
		resetPage(mList.getCurrentPage());

		int count = mAdapter.getItemCount();
		int added = 0;
		if(count == mOldCount) {
		} else if(mList.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
			mNeedRefreshData = true;
		} else {
			if(count > mOldCount) {
				added = count - mOldCount;
				mAdapter.notifyItemRangeInserted(mOldCount, count - mOldCount);
			} else {
				mAdapter.notifyDataSetChanged();
			}

			mNeedRefreshData = false;
			mOldCount = count;
		}

		return added;
	}

	protected void setHeadline(int res) {
		if(mTitle != null) {
			mTitle.setText(res);
		}
	}

	protected int getItemCount() { return 0; }
	protected void refreshItem(ListItem item, int position) {}
	protected String getCountString(int count) { return getString(R.string.list_count, count); }

	/**
	 * Skipped while scrolling, since the current page is still changing then; the page-change
	 * listener covers that case.
	 */
	protected void resetPage() {
		if(mList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
			resetPage(mList.getCurrentPage());
		}
	}
	private void resetPage(int page) {
		if(mAdapter != null) {
			// The page label is 1-based and shows 0 for an empty list; the right arrow hides on
			// the last page, for example page index 2 of 3 pages.
			mPage.setText(String.valueOf(mAdapter.getRealCount() == 0 ? 0 : page + 1));
			mArrowLeft.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
			mArrowRight.setVisibility(page + 1 >= mList.getPageCount() ? View.INVISIBLE : View.VISIBLE);
		}
	}

	protected void refresh(int position) {
		if(mAdapter != null) {
			mAdapter.notifyItemChanged(position);
		}
	}

	/**
	 * Takes its real item count from the activity's getItemCount; cells of the blank view type are
	 * never bound with data.
	 */
	class MyAdapter extends PageRecyclerView.PageAdapter {
		public MyAdapter(PageRecyclerView view) {
			super(view);
		}

		@Override
		public int getRealCount() {
			return BaseListActivity.this.getItemCount();
		}

		@Override
		public PageRecyclerView.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View item;
			if(viewType == VIEW_TYPE_BLANK) {
				item = new ListBlankItem(BaseListActivity.this);
			} else {
				item = new ListItem(BaseListActivity.this);
			}
			int gap = getResources().getDimensionPixelOffset(R.dimen.gap_small);
			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Negative side margins pull neighbouring items together by the small gap on each
			// side, while the top and bottom keep that gap.
			lp.leftMargin = lp.rightMargin = -gap;
			lp.bottomMargin = lp.topMargin = gap;
			item.setLayoutParams(lp);

			return new ViewHolder(mList, item);
		}

		@Override
		public void onBindViewHolder(PageRecyclerView.ItemHolder holder, int position) {
			if(getItemViewType(position) != VIEW_TYPE_BLANK) {
				refreshItem((ListItem) holder.itemView, position);
			}
		}
	}

	class ViewHolder extends PageRecyclerView.ItemHolder {
		public ViewHolder(PageRecyclerView parent, View itemView) {
			super(parent, itemView);
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			super.onFocusChange(v, hasFocus);
			if(hasFocus) {
				// The focused item grows by 5% and moves to the front so it draws over its
				// overlapping neighbours; forceLayout marks the list for layout after that child
				// reorder.
				ViewCompat.animate(v).scaleX(1.05f).scaleY(1.05f).start();
				v.bringToFront();
				mList.forceLayout();
			} else {
				ViewCompat.animate(v).scaleX(1.0f).scaleY(1.0f).start();
			}
		}
	}
}
