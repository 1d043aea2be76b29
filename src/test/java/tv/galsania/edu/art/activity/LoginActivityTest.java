/*
 * Tests the password and weixin-scan logins of the login screen and how its pages scroll under the
 * remote. Each test starts from the splash screen and lets eight seconds of app time pass so that
 * the home screen opens. It then clicks the profile tile to reach the login screen; mMain and
 * mLogin hold those two activities. logIn fills in the login page and submits it, and
 * assertProfileShows waits both for the login screen to close and for the home profile tile to
 * show the expected nick.
 */
package tv.galsania.edu.art.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.dialog.PayTestSupport;
import tv.galsania.edu.art.service.Phone;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;
import tv.galsania.edu.art.widget.ScrollerLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class LoginActivityTest {

    /**
     * Home screen, kept so that its profile tile can be read after a login.
     */
    private Activity mMain;
    private Activity mLogin;

    @Before
    public void setUp() {
        AppHost.backend();
        GlobalData.getInstance().clearAllData();
        AppHost.launch(StartActivity.class, null);
        // Moves the app clock far enough for the splash screen to start the home screen, which
        // follow then returns.
        AppHost.advance(8000);
        mMain = AppHost.follow();
        AppHost.settle();
        mMain.findViewById(R.id.profile).performClick();
        mLogin = AppHost.follow();
    }

    /**
     * Fills in the phone and password fields of the login page and clicks its login button, as a
     * viewer would.
     */
    private void logIn(String phone, String password) {
        View page = mLogin.findViewById(R.id.page_login);
        ((EditText) page.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) page.findViewById(R.id.login_password)).setText(password);
        page.findViewById(R.id.login).performClick();
    }

    private void assertProfileShows(final String nick) {
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                TextView shown = (TextView) mMain.findViewById(R.id.profile).findViewById(R.id.nick);
                // Both conditions must hold, because the screen closing alone would not prove that
                // the tile was refreshed with the new user's nick.
                return mLogin.isFinishing() && nick.equals(shown.getText().toString());
            }
        }));
    }

    @Test
    public void passwordLoginClosesTheScreenAndTheProfileTileShowsTheNick() {
        logIn("13800000000", "123456");
        assertProfileShows("Little Painter");
    }

    @Test
    public void wrongPasswordShowsTheBackendsMessage() {
        logIn("13800000000", "000000");
        final TextView tip = (TextView) mLogin.findViewById(R.id.page_login).findViewById(R.id.tip);
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return "Wrong password".equals(tip.getText().toString());
            }
        }));
        // A failed login must leave no user session id stored.
        assertEquals(null, DataStore.getInstance().getUserSessionId());
    }

    @Test
    public void weixinScanLogsInTheSessionThatShowedTheQrcode() {
        mLogin.findViewById(R.id.page_login).findViewById(R.id.login_weixin).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return dialog.findViewById(R.id.qrcode).getVisibility() == View.VISIBLE;
            }
        }));
        // This is the session the QR code was shown for. The backend completes the scan for that
        // session with a second phone number, so the tile must then show that other user's nick.
        String session = GlobalData.getInstance().getSessionInfo().getSessionId();
        assertTrue(AppHost.backend().completeWeixinScan(session, "13900000000"));
        assertProfileShows("Piano Kid");
    }

    @Test
    public void closingTheScanDialogDuringACheckEndsThePolling() {
        mLogin.findViewById(R.id.page_login).findViewById(R.id.login_weixin).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Number of loginstatus checks served so far, taken as the baseline.
        int checks = PayTestSupport.served("user/login/loginstatus");
        // The first check goes out, and the viewer closes the dialog while the backend is still
        // answering it.
        synchronized (AppHost.backend()) {
            // Both steps run while the backend object is locked, so the back press closes the
            // dialog while the check started at 2000 ms is still in flight.
            AppHost.advance(2000);
            Ui.press(dialog.getWindow(), KeyEvent.KEYCODE_BACK);
        }
        assertFalse(dialog.isShowing());
        // Waits for the check that was in flight to be served, then takes a fresh baseline so that
        // only later checks are counted.
        PayTestSupport.awaitServed("user/login/loginstatus", checks);
        checks = PayTestSupport.served("user/login/loginstatus");
        // Six seconds of app time pass one second at a time. If polling were still running, checks
        // would be added and the count would differ.
        for (int i = 0; i < 6; i++) {
            AppHost.advance(1000);
            AppHost.settle();
        }
        assertEquals(checks, PayTestSupport.served("user/login/loginstatus"));
    }

    @Test
    public void leftDuringTheScrollToRegisterBringsTheLoginPageBack() {
        View loginPage = mLogin.findViewById(R.id.page_login);
        ScrollerLayout pages = (ScrollerLayout) loginPage.getParent();
        loginPage.findViewById(R.id.login).requestFocus();
        Ui.press(mLogin, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(mLogin.findViewById(R.id.page_register).hasFocus());
        // No frame has been drawn yet, so the scroll to the register page is still running.
        Ui.press(mLogin, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(loginPage.hasFocus());
        View decor = mLogin.getWindow().getDecorView();
        // Each frame is drawn to a bitmap-backed canvas the size of the window, because drawing is
        // what moves the scroll along. Twenty frames 50 ms apart give it one second of app time.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            decor.draw(canvas);
            AppHost.advance(50);
        }
        // Page 0 at scroll position 0 shows the scroll was turned back to the login page instead
        // of finishing on the register page.
        assertEquals(0, pages.currentPage());
        assertEquals(0, pages.getScrollX());
        assertTrue(loginPage.hasFocus());
    }
}
