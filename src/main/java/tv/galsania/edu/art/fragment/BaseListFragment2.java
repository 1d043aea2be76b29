/*
 * Abstract list that works like BaseListFragment but is built on a TvGridView with a plain
 * BaseAdapter. onViewCreated creates the adapter, registers a result listener on the subclass's
 * struct and calls resetData, which chooses the loading, error, empty or content state. Every
 * struct result runs resetData again. refreshData rebinds the whole grid each time, and the page
 * number and arrows are recomputed from the adapter count and the grid's items per page.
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
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.PagesStructBase;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.widget.ListItem;
import tv.galsania.edu.art.widget.LoadingView;
import tv.galsania.edu.art.widget.TvGridView;

/**
 * 功能描述：列表（基类）
 */
public abstract class BaseListFragment2 extends BaseFragment {
	@InjectView(R.id.loading)
	LoadingView mLoading;
	@InjectView(R.id.content)
	View mContent;
	@InjectView(R.id.list)
	TvGridView mList;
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

	private int mOldCount;

	MyAdapter mAdapter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list2, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		init();
		mList.setHasFixedHeight(true);
		mList.setOnPageChangeListener(new TvGridView.OnPageChangeListener() {

			@Override
			public void onPageChangeStart(int lastPage, int currentPage) {

			}

			@Override
			public void onPageChangeEnd(int lastPage, int currentPage) {
				// The indicator updates once the page change has ended, using the page now shown.
				resetPage(currentPage);
			}
		});
		// Registered before resetData so that a request started there calls back into resetData;
		// it is removed again in onDestroyView.
		getStruct().addOnResultListener(mOnResultListener);
		resetData(null);
	}

	@Override
	public void onDestroyView() {
		getStruct().removeOnResultListener(mOnResultListener);
		super.onDestroyView();
	}

	void init() {
		mAdapter = new MyAdapter();
		mList.setAdapter(mAdapter);
	}

	private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
		@Override
		public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String message) {
			resetData(message);
		}
	};

	/**
	 * Content is hidden first and shown only for a new, non-empty struct. Errors are shown only
	 * when no data exists, and lazy structs are requested with the loading view up; resetPage runs
	 * in every case.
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
	 * There is no insert tracking or scroll deferral here: the count text, the page indicator and
	 * every item are refreshed on each call.
	 */
	protected void refreshData() {
		if (mCount != null) {
			mCount.setText(getCountString(mAdapter.getCount()));
		}
		resetPage(mList.getCurrentPage());
		mAdapter.notifyDataSetChanged();
	}

	RecyclerView.ItemDecoration mItemDecoration = new RecyclerView.ItemDecoration() {

		@Override
		public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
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
		// Only a new PagesStructBase yields a count, otherwise the grid is empty; subclasses with
		// other data override this.
		return struct != null && struct.isNew() && struct instanceof PagesStructBase ? ((PagesStructBase) struct).getCurrentTotalCount() : 0;
	}

	protected void refreshItem(ListItem item, int position) {

	}

	protected String getCountString(int count) {
		return getString(R.string.list_count, count);
	}

	protected void resetPage() {
		// There is no scroll-state check here; the page comes straight from the grid.
		resetPage(mList.getCurrentPage());
	}

	private void resetPage(int page) {
		if (mAdapter != null) {
			mPage.setText(String.valueOf(mAdapter.getCount() == 0 ? 0 : page + 1));
			mArrowLeft.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
			// The right arrow shows while items remain past the current page. Example: with 8
			// items per page and 20 items, page 1 gives 16 < 20 and shows it, while page 2 gives
			// 24 and hides it.
			mArrowRight.setVisibility((page + 1) * mList.getPageItemCount() < mAdapter.getCount() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return getItemCount();
		}

		@Override
		public Object getItem(int position) {
			// Items are not exposed as objects; cells are filled by position in refreshItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ListItem gets its margins and focus animation only when created; recycled
			// views keep them and are just refilled below.
			if (convertView == null) {
				convertView = new ListItem(getActivity());
				int interval = getResources().getDimensionPixelOffset(R.dimen.gap_small);
				ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
						.WRAP_CONTENT);
				lp.leftMargin = lp.rightMargin = -interval;
				lp.bottomMargin = lp.topMargin = interval;
				// The margin params are wrapped in GridLayout.LayoutParams, carrying the minus
				// gap_small horizontal and plus gap_small vertical margins.
				convertView.setLayoutParams(new GridLayout.LayoutParams(lp));
				convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// The focused cell scales to 105% and returns to 100% when it loses focus;
						// it is not brought to front.
						if (hasFocus) {
							ViewCompat.animate(v).scaleX(1.05f).scaleY(1.05f).start();
						} else {
							ViewCompat.animate(v).scaleX(1.0f).scaleY(1.0f).start();
						}
					}
				});
			}
			refreshItem((ListItem) convertView, position);
			return convertView;
		}
	}
}
