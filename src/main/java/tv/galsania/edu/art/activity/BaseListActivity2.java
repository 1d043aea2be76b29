/*
 * Shows the same kind of paged item list as BaseListActivity, but on a TvGridView with a plain
 * BaseAdapter. The struct from getStruct is watched for results between onCreateEvent and the
 * destroy event, and each result re-runs resetData with the reported reason. resetData drives the
 * loading view and refreshData, which always redraws the whole adapter. resetPage derives the page
 * label and arrows from the page size and the item count, and the item count comes from the
 * struct's current total.
 */
package tv.galsania.edu.art.activity;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.app.EduApplication;
import tv.galsania.edu.art.struct.base.PagesStructBase;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.widget.ListItem;
import tv.galsania.edu.art.widget.LoadingView;
import tv.galsania.edu.art.widget.TvGridView;

@ContentView(R.layout.activity_list2)
public class BaseListActivity2 extends BaseActivity {
	private MyAdapter mAdapter;
	private boolean mNeedRefreshData;
	private int mOldCount;

	@InjectView(R.id.bg) View mBg;
	@InjectView(R.id.title) TextView mTitle;
	@InjectView(R.id.count) TextView mCount;
	@InjectView(R.id.page) TextView mPage;
	@InjectView(R.id.list) TvGridView mList;
	@InjectView(R.id.arrow_left) ImageView mArrowLeft;
	@InjectView(R.id.arrow_right) ImageView mArrowRight;
	@InjectView(R.id.loading) LoadingView mLoading;

	/**
	 * Every struct result, success or failure, goes through resetData; the reason becomes the
	 * error text when nothing is loaded.
	 */
	private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
		@Override
		public void onResult(StructStatusBase sender, StructStatusBase.StructResult result, String reason) {
			resetData(reason);
		}
	};

	protected void onCreateEvent(@Observes OnCreateEvent onCreate) {
		mBg.setBackgroundDrawable(((EduApplication) getApplicationContext()).getBackgroundDrawable());

		init();
		mList.setHasFixedHeight(true);
		mList.setOnPageChangeListener(new TvGridView.OnPageChangeListener() {
			@Override
			public void onPageChangeStart(int last, int current) {}

			@Override
			public void onPageChangeEnd(int last, int current) {
				resetPage(current);
			}
		});
		// getStruct must return non-null here, as it is used without a check; the listener is
		// removed again in onDestroyListEvent.
		getStruct().addOnResultListener(mOnResultListener);
		resetData(null);
	}

	private void onDestroyListEvent(@Observes OnDestroyEvent onDestroy) {
		getStruct().removeOnResultListener(mOnResultListener);
	}

	/**
	 * Creates the adapter; resetPage does nothing until this has run.
	 */
	void init() {
		mAdapter = new MyAdapter();
		mList.setAdapter(mAdapter);
	}

	StructBase getStruct() { return null; }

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
	 * Unlike the recycler version, it keeps no old count and always notifies a full data change.
	 */
	protected void refreshData() {
		if(mCount != null) {
			mCount.setText(getCountString(mAdapter.getCount()));
		}
		resetPage(mList.getCurrentPage());

		mAdapter.notifyDataSetChanged();
	}

	protected void setHeadline(int res) {
		if(mTitle != null) {
			mTitle.setText(res);
		}
	}

	protected int getItemCount() {
		StructBase s = getStruct();
		// Zero unless the struct is a PagesStructBase in the new state, so lazy, failed or other
		// structs show an empty grid.
		return s == null || !s.isNew() || !(s instanceof PagesStructBase)  ? 0 : ((PagesStructBase) s).getCurrentTotalCount();
	}
	protected void refreshItem(ListItem item, int position) {}
	protected String getCountString(int count) { return getString(R.string.list_count, count); }


	protected void resetPage() {
		resetPage(mList.getCurrentPage());
	}
	private void resetPage(int page) {
		if(mAdapter != null) {
			mPage.setText(String.valueOf(mAdapter.getCount() == 0 ? 0 : page + 1));
			mArrowLeft.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
			// The right arrow hides once this page reaches the end: with 8 items per page, page 0
			// hides it for 8 items and shows it for 9.
			mArrowRight.setVisibility((page + 1) * mList.getPageItemCount() >= mAdapter.getCount() ? View.INVISIBLE : View.VISIBLE);
		}
	}

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are built once and reused; refreshItem runs for both new and recycled views to
			// fill in the data for that position.
			if(convertView == null) {
				convertView = new ListItem(BaseListActivity2.this);
				int gap = getResources().getDimensionPixelOffset(R.dimen.gap_small);
				ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT,
						ViewGroup.MarginLayoutParams.WRAP_CONTENT);
				lp.leftMargin = lp.rightMargin = -gap;
				lp.bottomMargin = lp.topMargin = gap;
				// Wrapping the margins in GridLayout params carries the negative side margins and
				// the small vertical gaps into the grid.
				convertView.setLayoutParams(new GridLayout.LayoutParams(lp));
				convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus) {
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
