package tv.galsania.edu.art.struct.base;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.MainActivity;
import tv.galsania.edu.art.service.Phone;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class StructBaseTest {

    @Test
    public void anExpiredSessionIsClearedAndTheTileShowsLoggedOut() {
        AppHost.backend();
        GlobalData.getInstance().clearAllData();
        // A session the backend no longer knows, as one left from an earlier run.
        DataStore.getInstance().putUserSessionId("u-expired");
        final MainActivity main = AppHost.launch(MainActivity.class, null);
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return DataStore.getInstance().getUserSessionId() == null;
            }
        }));
        TextView nick = (TextView) main.findViewById(R.id.profile).findViewById(R.id.nick);
        assertEquals("Not logged in", nick.getText().toString());
    }
}
