/*
 * Abstract paged grid list that shows the data struct a subclass returns from getStruct.
 * onViewCreated sets up the PageRecyclerView and adapter, registers a result listener on the
 * struct and calls resetData. resetData picks the loading, error, empty or content state and
 * requests data when the struct is lazy, and each struct result runs it again. refreshData tells
 * the adapter about new items and defers the update while the list scrolls. Subclasses fill each
 * ListItem in refreshItem and may override getItemCount, onEmpty and getCountString, while the
 * page number and arrows follow the current page.
 */
package tv.galsania.edu.art.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.PagesStructBase;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.widget.ListBlankItem;
import tv.galsania.edu.art.widget.ListItem;
import tv.galsania.edu.art.widget.LoadingView;
import tv.galsania.edu.art.widget.PageRecyclerView;

/**
 * 功能描述：列表（基类）
 */
public abstract class BaseListFragment extends BaseFragment {
	@InjectView(R.id.loading)
	LoadingView mLoading;
	@InjectView(R.id.content)
	View mContent;
	@InjectView(R.id.list)
	PageRecyclerView mList;
	@InjectView(R.id.page)
	TextView mPage;
	@InjectView(R.id.arrow_left)
	ImageView mArrowLeft;
	@InjectView(R.id.arrow_right)
	ImageView mArrowRight;
	@InjectView(R.id.count)
	TextView mCount;

	@Inject
	LayoutInflater mInflater;

	/**
	 * Adapter item count at the last applied update; refreshData compares against it to choose
	 * between a range insert and a full rebind.
	 */
	private int mOldCount;

	PageRecyclerView.PageAdapter mAdapter;

	/**
	 * Set when a count change arrived while the list was scrolling; the idle scroll callback then
	 * runs refreshData, which clears it.
	 */
	private boolean mNeedRefreshData;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// init must come first, because the listeners and resetData below use mList and mAdapter.
		init();
		mList.setHasFixedSize(true);
		mList.setOnPageChangeListener(new PageRecyclerView.OnPageChangeListener() {
			@Override
			public void onPageChange(int currentPage, int nextPage) {
				resetPage(nextPage);
			}
		});
		mList.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					if (mNeedRefreshData) {
						refreshData();
						resetPage();
					}
				}
			}
		});
		// Registered before resetData, so that a request started there reports back into
		// resetData; it is removed again in onDestroyView.
		getStruct().addOnResultListener(mOnResultListener);
		resetData(null);
	}

	@Override
	public void onDestroyView() {
		// Unregistered here so that results arriving after the view is destroyed no longer reach
		// resetData and the injected views.
		getStruct().removeOnResultListener(mOnResultListener);
		super.onDestroyView();
	}

	void init() {
		// The list uses a PageGridLayoutManager with arguments 4, 2, 0, plus mItemDecoration,
		// which pads positions 0, 1, 6 and 7 of each group of eight.
		mList.setLayoutManager(new PageRecyclerView.PageGridLayoutManager(getActivity(), 4, 2, 0));
		mAdapter = new MyAdapter(mList);
		mList.setAdapter(mAdapter);
		mList.addItemDecoration(mItemDecoration);
	}

	private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
		@Override
		public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String message) {
			resetData(message);
		}
	};

	/**
	 * Content is hidden first and shown again only when the struct is new and not empty. A lazy
	 * struct starts a request with the loading view up, and an error is shown only when no data is
	 * present. A new struct refreshes the adapter, and any other empty state calls onEmpty. The
	 * page indicator is updated in every case.
	 */
	void resetData(String message) {
		StructBase struct = getStruct();
		if (struct != null) {
			mContent.setVisibility(View.INVISIBLE);
			if (struct.isLazy()) {
				mLoading.setLoading();
				struct.request();
			} else if (struct.isError()) {
				if (struct.isEmpty()) {
					mLoading.setError(message);
				}
			} else if (struct.isNew()) {
				if (struct.isEmpty()) {
					onEmpty();
				} else {
					mLoading.setHidden();
					mContent.setVisibility(View.VISIBLE);
				}
				refreshData();
			} else if (struct.isEmpty()) {
				onEmpty();
			}
			resetPage();
		}
	}

	protected void onEmpty() {

	}

	abstract StructBase getStruct();

	/**
	 * Returns how many items were appended by a range insert, otherwise 0. Example: with mOldCount
	 * 8 and 16 items while idle, items 8 to 15 are inserted and 8 is returned. The same change
	 * during a scroll returns 0 and leaves mOldCount at 8 until the idle callback retries.
	 */
	protected int refreshData() {
		if (mCount != null) {
			mCount.setText(getCountString(mAdapter.getRealCount()));
		}
		resetPage(mList.getCurrentPage());
		int newCount = mAdapter.getItemCount();
		int count = 0;
		// With an unchanged count the contents may still differ, so all items are rebound.
		if (newCount == mOldCount) {
			mAdapter.notifyDataSetChanged();
		} else if (mList.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
			// defer the update until scrolling stops
			mNeedRefreshData = true;
		} else {
			if (newCount > mOldCount) {
				mAdapter.notifyItemRangeInserted(mOldCount, newCount - mOldCount);
				count = newCount - mOldCount;
			} else {
				// A shrinking count cannot be described as an insert, so the whole set is rebound.
				mAdapter.notifyDataSetChanged();
			}
			mNeedRefreshData = false;
			mOldCount = newCount;
		}
		return count;
	}

	RecyclerView.ItemDecoration mItemDecoration = new RecyclerView.ItemDecoration() {

		@Override
		public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
			// interval is half the width left over after four item widths. Example: on a
			// 1920-pixel display with item_width 400, interval is (1920 - 1600) / 2 = 160.
			// Positions 0 and 1 of each group of eight get 160 on the left, 6 and 7 get 160 on the
			// right, and the rest get none.
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			int item_width = getResources().getDimensionPixelOffset(R.dimen.list_item_width) +
							 getResources().getDimensionPixelOffset(R.dimen.gap_normal) * 2 +
							 getResources().getDimensionPixelSize(R.dimen.gap_neg_small) * 2;
			int interval = (width - item_width * 4) / 2;
			if (itemPosition % 8 == 0 || itemPosition % 8 == 1) {
				outRect.set(interval, 0, 0, 0);
			} else if (itemPosition % 8 == 6 || itemPosition % 8 == 7) {
				outRect.set(0, 0, interval, 0);
			} else {
				outRect.set(0, 0, 0, 0);
			}
		}
	};

	protected int getItemCount() {
		StructBase struct = getStruct();
		// Counts only a struct that is in the new state and is a PagesStructBase; while it is
		// lazy, failed or of another type, the list reports 0 items.
		return struct != null && struct.isNew() && struct instanceof PagesStructBase ? ((PagesStructBase) struct).getCurrentTotalCount() : 0;
	}

	protected void refreshItem(ListItem item, int position) {

	}

	protected String getCountString(int count) {
		return getString(R.string.list_count, count);
	}

	protected void resetPage() {
		// Skipped while the list scrolls; the page-change listener sets the indicator from the
		// target page instead.
		if (mList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
			resetPage(mList.getCurrentPage());
		}
	}

	private void resetPage(int page) {
		if (mAdapter != null) {
			// Pages are shown 1-based, and as 0 when there are no real items. Example: page 0 of 3
			// shows 1, hides the left arrow and shows the right one.
			mPage.setText(String.valueOf(mAdapter.getRealCount() == 0 ? 0 : page + 1));
			mArrowLeft.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
			mArrowRight.setVisibility(page + 1 < mList.getPageCount() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Rebinds the item at position through onBindViewHolder; does nothing before init has created
	 * the adapter.
	 */
	protected void refresh(int position) {
		if (mAdapter != null) {
			mAdapter.notifyItemChanged(position);
		}
	}

	private class MyAdapter extends PageRecyclerView.PageAdapter {

		public MyAdapter(PageRecyclerView recyclerView) {
			super(recyclerView);
		}

		@Override
		public int getRealCount() {
			// The count comes from the fragment's getItemCount, so subclasses set the list size
			// there.
			return getItemCount();
		}


		@Override
		public PageRecyclerView.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			// view type -1 marks a blank filler item
			if (viewType == VIEW_TYPE_BLANK) {
				view = new ListBlankItem(getActivity());
			} else {
				view = new ListItem(getActivity());
			}
			// Horizontal margins are minus gap_small and vertical margins plus gap_small, for
			// filler and real items alike.
			int interval = getResources().getDimensionPixelOffset(R.dimen.gap_small);
			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
					.WRAP_CONTENT);
			lp.leftMargin = lp.rightMargin = -interval;
			lp.bottomMargin = lp.topMargin = interval;
			view.setLayoutParams(lp);
			return new ViewHolder(mList, view);
		}

		@Override
		public void onBindViewHolder(PageRecyclerView.ItemHolder holder, int position) {
			// Filler items are not ListItems and are never passed to refreshItem.
			if (getItemViewType(position) != VIEW_TYPE_BLANK) {
				refreshItem((ListItem) holder.itemView, position);
			}
		}

	}

	private class ViewHolder extends PageRecyclerView.ItemHolder {

		public ViewHolder(PageRecyclerView recyclerView, View view) {
			super(recyclerView, view);
		}


		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			super.onFocusChange(v, hasFocus);
			if (hasFocus) {
				// The focused item grows by 5%. bringToFront moves it last among the list's
				// children so it draws over its neighbours, and forceLayout marks the list to be
				// laid out again after that reordering.
				ViewCompat.animate(v).scaleX(1.05f).scaleY(1.05f).start();
				v.bringToFront();
				mList.forceLayout();
			} else {
				ViewCompat.animate(v).scaleX(1.0f).scaleY(1.0f).start();
			}
		}
	}

}
