/*
 * Robolectric tests of signing in through an external sign-in app on the "yunguan" channel. A
 * logged-out page for course 105 is opened, and then either a click on buy or a direct
 * TopLoginUtil.login call must start the sign-in activity for result with request code 2. The
 * tests hand results back through ShadowActivity.receiveResult: a refusal, a result signed with
 * the shared client secret, and one with no signature. Session state is read from DataStore and
 * matched to a phone through the test backend. A final broadcast from the sign-in app must log the
 * user out again.
 */
package tv.galsania.edu.art.toppay;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import host.AppHost;
import tv.galsania.edu.art.activity.CourseActivity;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class TopLoginUtilTest {

    /** Clicks buy while logged out and returns the sign-in app's request that TopLoginUtil starts. */
    private static Intent signInRequest(final CourseActivity course) {
        course.findViewById(tv.galsania.edu.art.R.id.buy).performClick();
        return startedSignIn(course);
    }

    /** The sign-in app's request that TopLoginUtil.login starts from the course page. */
    private static Intent startedSignIn(final CourseActivity course) {
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Each check first advances the app's clock by 20 before looking, so a start the app
        // schedules for later is still reached.
        AppHost.runUntil(new AppHost.Condition() {
            public boolean done() {
                AppHost.advance(20);
                // Reading a started activity consumes it, so the second signInRequest in a test
                // sees only what its own click started.
                started[0] = shadowOf(course).getNextStartedActivityForResult();
                return started[0] != null;
            }
        });
        assertNotNull("the sign-in app was not started", started[0]);
        assertEquals(2, started[0].requestCode);
        assertEquals("com.ods.sso.AccountSignInSetActivity", started[0].intent.getComponent().getClassName());
        return started[0].intent;
    }

    private static CourseActivity loggedOutYunguanCourse() {
        GlobalData.getInstance().clearAllData();
        AppHost.backend();
        // The channel is stored before CourseActivity launches. These tests expect it to route
        // buying through the sign-in app.
        DataStore.getInstance().setChannelString("yunguan");
        final CourseActivity course = AppHost.launch(CourseActivity.class, new Intent().putExtra("id", "105"));
        // Waits until buy is shown, so the click in signInRequest lands on a visible button.
        AppHost.runUntil(new AppHost.Condition() {
            public boolean done() {
                return course.findViewById(tv.galsania.edu.art.R.id.buy).isShown();
            }
        });
        return course;
    }

    @Test
    public void refusalLeavesLoggedOutAndSignedInResultLogsIn() {
        final CourseActivity course = loggedOutYunguanCourse();

        Intent request = signInRequest(course);
        // Both results in this test are delivered with result code 3, so the extras alone decide
        // the outcome. Here the "invalid_request" error must leave no session.
        shadowOf(course).receiveResult(request, 3, new Intent().putExtra("error", "invalid_request"));
        AppHost.settle();
        assertNull(DataStore.getInstance().getUserSessionId());

        request = signInRequest(course);
        // What the sign-in app answers, signed with the client secret both sides share.
        long time = request.getLongExtra("time_stamp", 0);
        Intent result = new Intent().putExtra("error", "correct").putExtra("access_token", "at1")
                .putExtra("open_id", "top-open-1").putExtra("client_id", "YOUR_CLIENT_ID")
                .putExtra("server_nonce", "n1").putExtra("phone", "13700000000").putExtra("time_stamp", time);
        // The signature covers the same seven name/value pairs the result carries, appended in
        // this order and keyed with the shared secret.
        result.putExtra("sig", new Encrypt.SignatureUtil("YOUR_CLIENT_SECRET").append("error", "correct")
                .append("access_token", "at1").append("open_id", "top-open-1").append("client_id", "YOUR_CLIENT_ID")
                .append("server_nonce", "n1").append("phone", "13700000000").append("time_stamp", time).signature());
        shadowOf(course).receiveResult(request, 3, result);
        AppHost.runUntil(new AppHost.Condition() {
            public boolean done() {
                return DataStore.getInstance().getUserSessionId() != null;
            }
        });
        // The new session maps on the backend to the phone sent in the result, which shows that
        // the app logged in as that account.
        assertEquals("13700000000", AppHost.backend().userOf(DataStore.getInstance().getUserSessionId()));

        // The sign-in app reports the account signed out: the receiver logs the user out.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.jalroria.AIOS.SSO.login_change_broad")
                .putExtra("status", "exit"));
        AppHost.settle();
        assertNull(DataStore.getInstance().getUserSessionId());
    }

    @Test
    public void aResultWhoseSignatureDoesNotVerifyIsReportedAsAFailure() {
        final CourseActivity course = loggedOutYunguanCourse();
        // null means the listener has not been called. FALSE after settle shows it was called with
        // false, not merely left silent.
        final Boolean[] heard = new Boolean[1];
        course.mTopLoginUtil.login(course, new TopLoginUtil.TopLoginListener() {
            public void onResult(boolean success) {
                heard[0] = success;
            }
        });
        // login is called directly instead of through a click, so the listener under test is the
        // one passed here.
        Intent request = startedSignIn(course);
        // The sign-in app answers "correct" with no signature over what it returns.
        shadowOf(course).receiveResult(request, 3, new Intent().putExtra("error", "correct")
                .putExtra("access_token", "at1").putExtra("open_id", "top-open-1").putExtra("client_id", "YOUR_CLIENT_ID")
                .putExtra("server_nonce", "n1").putExtra("phone", "13700000000")
                .putExtra("time_stamp", request.getLongExtra("time_stamp", 0)));
        AppHost.settle();
        assertEquals(Boolean.FALSE, heard[0]);
        assertNull(DataStore.getInstance().getUserSessionId());
    }
}
