package tv.galsania.edu.art.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.dialog.PayTestSupport;
import tv.galsania.edu.art.service.Phone;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructAddFavourite;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class PersonalActivityTest {

    private Activity mMain;

    @Before
    public void setUp() {
        // Signed in before the home screen starts, so its anonymous requests can't answer after the login.
        PayTestSupport.login("13800000000");
        mMain = AppHost.launch(MainActivity.class, null);
        finish(GlobalData.getInstance().getUserDetail());
    }

    private static void finish(final StructBase struct) {
        struct.request();
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return struct.isNew();
            }
        }));
    }

    private Activity openPersonal() {
        mMain.findViewById(R.id.profile).performClick();
        return AppHost.follow();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void logoutEndsTheSessionAndTheTileShowsLoggedOut() {
        final Activity personal = openPersonal();
        String session = DataStore.getInstance().getUserSessionId();
        personal.findViewById(R.id.logout).performClick();
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                TextView nick = (TextView) mMain.findViewById(R.id.profile).findViewById(R.id.nick);
                return personal.isFinishing() && "Not logged in".equals(nick.getText().toString());
            }
        }));
        assertNull(DataStore.getInstance().getUserSessionId());
        assertNull(AppHost.backend().userOf(session));
    }

    @Test
    public void favouritesTabListsTheFavouriteCourse() {
        finish(new StructAddFavourite("102"));
        final Activity personal = openPersonal();
        personal.findViewById(R.id.radio_favourite).performClick();
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return shows(personal.findViewById(R.id.pages), "Simple Line Drawing for Kids");
            }
        }));
    }
}
