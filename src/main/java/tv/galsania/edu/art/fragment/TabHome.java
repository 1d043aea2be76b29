/*
 * Home tab that shows the StructHome from GlobalData in a ScrollerLayout, with a loading view for
 * the fetching and error states. A result listener added in onViewCreated and removed in
 * onDestroyView reruns resetData on each struct result. Selecting a page retargets downward focus
 * from the discount tab to that page.
 */
package tv.galsania.edu.art.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.base.StructStatusBase;
import tv.galsania.edu.art.struct.impl.StructHome;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.widget.LoadingView;
import tv.galsania.edu.art.widget.ScrollerLayout;

/**
 * 功能描述：首页
 */
public class TabHome extends BaseFragment {

	/**
	 * Taken from GlobalData in the same way as TabOther, so both tabs observe the struct returned
	 * there.
	 */
	StructHome mStructHome = GlobalData.getInstance().getStructHome();

	@InjectView(R.id.loading)
	LoadingView mLoading;
	@InjectView(R.id.scroll_layout)
	public ScrollerLayout mScrollLayout;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mScrollLayout.setOnPageListener(new ScrollerLayout.OnPageListener() {
			@Override
			public void onPageSelected(int i) {
				// Pressing down from the discount tab then moves to the selected page's child
				// view; nothing changes when the activity has no such tab.
				View tab = getActivity().findViewById(R.id.radio_discount);
				if (tab != null) {
					tab.setNextFocusDownId(mScrollLayout.getChildAt(i).getId());
				}
			}
		});
		mStructHome.addOnResultListener(mOnResultListener);
		resetData();
	}

	@Override
	public void onDestroyView() {
		mStructHome.removeOnResultListener(mOnResultListener);
		super.onDestroyView();
	}

	private void resetData() {
		// Lazy data is requested, and while fetching the loading view stays up. New data shows the
		// layout and an error shows the error view; any other state leaves the views as they are.
		if (mStructHome.isLazy()) {
			mStructHome.request();
			mScrollLayout.setVisibility(View.INVISIBLE);
			mLoading.setLoading();
		} else if (mStructHome.isFetching()) {
			mScrollLayout.setVisibility(View.INVISIBLE);
			mLoading.setLoading();
		} else if (mStructHome.isNew()) {
			mScrollLayout.setVisibility(View.VISIBLE);
			mLoading.setHidden();
		} else if (mStructHome.isError()) {
			mScrollLayout.setVisibility(View.INVISIBLE);
			mLoading.setError();
		}
	}

	private StructStatusBase.OnResultListener mOnResultListener = new StructStatusBase.OnResultListener() {
		@Override
		public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String message) {
			resetData();
		}
	};


}
