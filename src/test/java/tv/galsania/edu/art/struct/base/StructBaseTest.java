/*
 * Robolectric tests of the base class behind the app's request structs. The first stores a session
 * id the test backend does not know, launches MainActivity, waits for the app to drop the id and
 * checks that the profile tile reads logged out. The second puts two result listeners on a
 * StructUserDetail, one of which removes itself inside its own callback, and checks that the other
 * is still told exactly once.
 */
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
import tv.galsania.edu.art.struct.impl.StructUserDetail;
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
        // The id is cleared only after a backend reply, so the test waits for that instead of
        // checking right after the launch.
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return DataStore.getInstance().getUserSessionId() == null;
            }
        }));
        TextView nick = (TextView) main.findViewById(R.id.profile).findViewById(R.id.nick);
        assertEquals("Not logged in", nick.getText().toString());
    }

    @Test
    public void aListenerMayRemoveItselfWhileTheOthersAreTold() {
        AppHost.backend();
        final StructUserDetail detail = new StructUserDetail();
        final int[] told = new int[1];
        detail.addOnResultListener(new StructStatusBase.OnResultListener() {
            @Override
            public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String msg) {
                // Removing a listener while results are being delivered is the case under test.
                // The second listener's count shows whether the others were still reached.
                detail.removeOnResultListener(this);
            }
        });
        detail.addOnResultListener(new StructStatusBase.OnResultListener() {
            @Override
            public void onResult(StructStatusBase struct, StructStatusBase.StructResult result, String msg) {
                told[0]++;
            }
        });
        // Anonymous: the backend answers -1014, a result error.
        detail.request();
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return detail.isReturned();
            }
        }));
        // Exactly 1: the single result reached the second listener once, neither skipped nor
        // repeated.
        assertEquals(1, told[0]);
    }
}
