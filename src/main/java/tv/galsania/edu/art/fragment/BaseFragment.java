/*
 * Base fragment that reports each page view to StatisticHelper, starting it on resume and ending
 * it on pause.
 */
package tv.galsania.edu.art.fragment;

import roboguice.fragment.RoboFragment;

import tv.galsania.edu.art.umeng.StatisticHelper;

/**
 * 功能描述：基础Fragment
 */
public class BaseFragment extends RoboFragment {

	@Override
	public void onResume() {
		super.onResume();
		StatisticHelper.onPageStart(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatisticHelper.onPageEnd(this);
	}

}
