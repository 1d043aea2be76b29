/*
 * Inflates tab_about and, once the view exists, writes the app's own version name into it.
 */
package tv.galsania.edu.art.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;

/**
 * 功能描述：关于 (About tab: shows the app's version name)
 */
public class TabAbout extends BaseFragment {

	/**
	 * Injected view. super.onViewCreated runs below before mVersion is read.
	 */
	@InjectView(R.id.version)
	TextView mVersion;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_about, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			mVersion.setText(getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the label keeps its text from the layout, and only a stack trace is
			// printed.
			e.printStackTrace();
		}
	}
}
