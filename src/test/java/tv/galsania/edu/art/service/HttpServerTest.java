/*
 * Robolectric tests that drive the TV's built-in HTTP server the way a phone would. setUp resets
 * global data, launches MainActivity and builds the HttpServer service from the start intent
 * MainActivity recorded. Each test then decodes a QR code the TV shows with Phone.scan and submits
 * a form to the page that code names. The checks look at the returned HTML, at the nick on the
 * profile tile, or at the broadcasts the application sent. tearDown destroys the service
 * controller that setUp created.
 */
package tv.galsania.edu.art.service;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.MainActivity;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class HttpServerTest {

    /**
     * Built anew in each setUp from the recorded start intent and destroyed in tearDown, so no
     * test inherits another's server.
     */
    private ServiceController<HttpServer> mServer;
    private MainActivity mMain;

    @Before
    public void setUp() {
        AppHost.backend();
        // GlobalData is a process-wide singleton, so it is cleared before MainActivity launches
        // and each test starts from the same state.
        GlobalData.getInstance().clearAllData();
        mMain = AppHost.launch(MainActivity.class, null);
        // This must come after the launch: it reads the service intents MainActivity recorded, and
        // without them it throws AssertionError.
        mServer = startHttpServer();
        AppHost.settle();
    }

    @After
    public void tearDown() {
        mServer.destroy();
    }

    /** Android creates the service MainActivity started; Robolectric only records the intent. */
    public static ServiceController<HttpServer> startHttpServer() {
        Intent intent;
        // Each getNextStartedService call consumes one recorded intent in start order. Intents for
        // other services are passed over and dropped, and null means none matched.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(HttpServer.class.getName())) {
                // create() then startCommand(0, 1) runs onCreate and onStartCommand with the
                // recorded intent, with start id 1 as for a first start.
                return Robolectric.buildService(HttpServer.class, intent).create().startCommand(0, 1);
            }
        }
        throw new AssertionError("MainActivity started no HttpServer");
    }

    @Test
    public void phoneLoginPageLogsTheTvIn() throws Exception {
        String url = Phone.scan((ImageView) mMain.findViewById(R.id.profile).findViewById(R.id.qrcode));
        String page = Phone.open(url, "phone=13800000000&password=123456");
        assertTrue(page, page.contains("logged in"));
        final TextView nick = (TextView) mMain.findViewById(R.id.profile).findViewById(R.id.nick);
        // The nick changes only after the page has answered, so the test waits for it instead of
        // asserting at once. The result of runUntil is asserted, so a condition that never holds
        // fails the test.
        assertTrue(AppHost.runUntil(new AppHost.Condition() {
            @Override
            public boolean done() {
                return "Little Painter".equals(nick.getText().toString());
            }
        }));
    }

    @Test
    public void wrongPasswordOnThePhoneShowsTheMessageThere() throws Exception {
        String url = Phone.scan((ImageView) mMain.findViewById(R.id.profile).findViewById(R.id.qrcode));
        String page = Phone.open(url, "phone=13800000000&password=000000");
        assertTrue(page, page.contains("Wrong password"));
    }

    @Test
    public void barragePageBroadcastsTheText() throws Exception {
        // This is a fresh view, not one from the layout. The test relies on setQrcodeBarrage
        // giving it a BitmapDrawable that Phone.scan can read.
        ImageView qr = new ImageView(mMain);
        HttpServer.setQrcodeBarrage(mMain, qr);
        // The text is encoded as UTF-8 form data, so the space goes as "+" and the plus as "%2B".
        // Sent raw, the "+" would decode as a second space.
        Phone.open(Phone.scan(qr), "barrage=" + java.net.URLEncoder.encode("好听 +1", "UTF-8"));
        Intent sent = null;
        // Keeps the last SEND_BARRAGE broadcast out of everything the application sent during the
        // test.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("tv.galsania.edu.art.SEND_BARRAGE".equals(i.getAction())) {
                sent = i;
            }
        }
        assertEquals("好听 +1", sent.getStringExtra("barrage"));
    }
}
