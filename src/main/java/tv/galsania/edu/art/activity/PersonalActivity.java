/*
 * Runs the personal area as five pages in a ViewPager tied to a row of five radio buttons.
 * Focusing a radio checks it, and a checked change posts one deferred page switch to that button's
 * child index. Swiping to a page checks the matching radio, so tabs and pages stay in step.
 * Fragments are created lazily per position and cached in mFragments.
 */
package tv.galsania.edu.art.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import roboguice.context.event.OnCreateEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.app.EduApplication;
import tv.galsania.edu.art.fragment.BaseFragment;
import tv.galsania.edu.art.fragment.TabPersonalCourse;
import tv.galsania.edu.art.fragment.TabPersonalFavourite;
import tv.galsania.edu.art.fragment.TabPersonalMessage;
import tv.galsania.edu.art.fragment.TabPersonalOrder;
import tv.galsania.edu.art.fragment.TabPersonalProfile;
import tv.galsania.edu.art.widget.MyRadioButton;
import tv.galsania.edu.art.widget.MyRadioGroup;

@ContentView(R.layout.activity_personal)
public class PersonalActivity extends BaseFragmentActivity implements View.OnFocusChangeListener,
		MyRadioGroup.OnCheckedChangeListener {

	@InjectView(R.id.bg)
	View mBg;

	@InjectView(R.id.pages)
	ViewPager mPages;

	@InjectView(R.id.radios)
	MyRadioGroup mRadios;

	@InjectView(R.id.radio_profile)
	MyRadioButton mRadioProfile;
	@InjectView(R.id.radio_mycourse)
	MyRadioButton mRadioMyCourse;
	@InjectView(R.id.radio_favourite)
	MyRadioButton mRadioFavourite;
	@InjectView(R.id.radio_message)
	MyRadioButton mRadioMessage;
	@InjectView(R.id.radio_order)
	MyRadioButton mRadioOrder;

	/**
	 * Holds one fragment per page position, keyed 0 to 4, and is filled by getItem the first time
	 * each position is requested.
	 */
	SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

	private void onCreateEvent(@Observes OnCreateEvent onCreate) {
		mBg.setBackgroundDrawable(((EduApplication) getApplicationContext()).getBackgroundDrawable());
		mRadioProfile.setOnFocusChangeListener(this);
		mRadioMyCourse.setOnFocusChangeListener(this);
		mRadioFavourite.setOnFocusChangeListener(this);
		mRadioMessage.setOnFocusChangeListener(this);
		mRadioOrder.setOnFocusChangeListener(this);
		mRadios.setOnCheckedChangeListener(this);
		mRadioProfile.requestFocus();

		mPages.setAdapter(new FragmentStatePagerAdapter(this.getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				// Because the cached instance is returned, a position the pager asks for again
				// gets the same fragment object rather than a new one.
				Fragment f = mFragments.get(position);
				if (f == null) {
					f = createFragment(position);
					// createFragment returns null for a position outside 0 to 4, and such nulls
					// are not cached.
					if (f != null) {
						mFragments.put(position, f);
					}
				}

				return f;
			}

			@Override
			public int getCount() {
				// Must match the five cases in createFragment and onPageSelected and the number of
				// radio children.
				return 5;
			}

			Fragment createFragment(int position) {
				BaseFragment fragment = null;
				switch (position) {
				case 0:
					fragment = new TabPersonalProfile();
					break;
				case 1:
					fragment = new TabPersonalCourse();
					break;
				case 2:
					fragment = new TabPersonalFavourite();
					break;
				case 3:
					fragment = new TabPersonalMessage();
					break;
				case 4:
					fragment = new TabPersonalOrder();
					break;
				}
				return fragment;
			}
		});

		mPages.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the radio row in step when the page changes by swiping; position 2, for
				// example, checks radio_favourite.
				switch (position) {
				case 0:
					mRadios.check(R.id.radio_profile);
					break;
				case 1:
					mRadios.check(R.id.radio_mycourse);
					break;
				case 2:
					mRadios.check(R.id.radio_favourite);
					break;
				case 3:
					mRadios.check(R.id.radio_message);
					break;
				case 4:
					mRadios.check(R.id.radio_order);
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void onFocusChange(final View v, boolean hasFocus) {
		if (hasFocus) {
			// Focus alone selects the tab, so moving focus across the row switches pages without a
			// click.
			mRadios.check(v.getId());
			// Pops the focused radio to 105% over 150 ms, and the end action shrinks it back to
			// full size over another 150 ms. The inner call clears the end action so the shrink
			// does not trigger again.
			ViewCompat.animate(v).scaleX(1.05f).scaleY(1.05f).setDuration(150).withEndAction(new Runnable() {

				@Override
				public void run() {
					ViewCompat.animate(v).scaleX(1f).scaleY(1f).setDuration(150).withEndAction(null).start();
				}
			}).start();
		}
	}

	@Override
	public void onCheckedChanged(MyRadioGroup group, int checkedId) {
		// Removing any pending switch before posting means several quick check changes end in a
		// single setCurrentItem for the last checked button.
		mPages.removeCallbacks(mShowCheckedPage);
		mPages.post(mShowCheckedPage);
	}

	private Runnable mShowCheckedPage = new Runnable() {

		@Override
		public void run() {
			// Maps the checked id to its child position, so the radio order in the layout must
			// match the page order; the third radio selects page 2.
			mPages.setCurrentItem(mRadios.indexOfChild(mRadios.findViewById(mRadios.getCheckedRadioButtonId())));
		}
	};

}
