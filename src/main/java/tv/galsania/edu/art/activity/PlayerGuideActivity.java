/*
 * Shows a full-screen guide image and closes on the first key press; the image is set on creation
 * and released through recycleView on destroy.
 */
package tv.galsania.edu.art.activity;

import android.view.KeyEvent;
import android.widget.ImageView;

import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.util.CommonMethod;

@ContentView(R.layout.activity_player_guide)
public class PlayerGuideActivity extends BaseActivity {

	@InjectView(R.id.image)
	ImageView mImage;

	private void onCreateEvent(@Observes OnCreateEvent onCreate) {
		CommonMethod.setViewImageResource(mImage, R.drawable.bg_player_guide);
	}

	private void onDestroyEvent(@Observes OnDestroyEvent onDestroy) {
		CommonMethod.recycleView(mImage);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, including back, finishes the screen and is reported as handled.
		finish();
		return true;
	}
}
