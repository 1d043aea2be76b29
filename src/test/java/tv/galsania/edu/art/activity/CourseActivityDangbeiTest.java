package tv.galsania.edu.art.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.dialog.PayTestSupport;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.util.DataStore;
import tv.galsania.edu.art.util.GlobalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class CourseActivityDangbeiTest {

    private CourseActivity course;

    @Before
    public void openCourseLoggedIn() {
        GlobalData.getInstance().clearAllData();
        AppHost.backend();
        // The channel is set before the course page opens, so that Buy goes to the Dangbei pay
        // screen.
        DataStore.getInstance().setChannelString("dangbei2");
        final StructLogin login = new StructLogin();
        login.setLoginInfo("13800000000", "123456");
        login.request();
        // The login request runs in the background, and the session id appears only once its reply
        // has been handled.
        AppHost.runUntil(new AppHost.Condition() {
            public boolean done() {
                return DataStore.getInstance().getUserSessionId() != null;
            }
        });
        course = AppHost.launch(CourseActivity.class, new Intent().putExtra("id", "104"));
        // Waits until the course page holds freshly read course data before any test presses Buy.
        AppHost.runUntil(new AppHost.Condition() {
            public boolean done() {
                return course.mStructCourse.isNew();
            }
        });
    }

    /** Buys at the Dangbei pay screen; returns the order id it was given. */
    private String buyAndPay(boolean paid) {
        course.mBuy.performClick();
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        AppHost.runUntil(new AppHost.Condition() {
            public boolean done() {
                AppHost.advance(20); // the loading dialog's frames lift the layout barrier
                started[0] = shadowOf(course).getNextStartedActivityForResult();
                return started[0] != null;
            }
        });
        // runUntil gives up after 20 s and leaves the slot null, so this assertion names the
        // failure instead of a later null dereference.
        assertNotNull("no Dangbei pay screen", started[0]);
        Intent pay = started[0].intent;
        assertEquals(DangBeiPayActivity.class.getName(), pay.getComponent().getClassName());
        // The product id is built from the course id: course 104 gives course104, and the bare id
        // also travels in extra.
        assertEquals("course104", pay.getStringExtra("PID"));
        assertEquals("104", pay.getStringExtra("extra"));
        PayTestSupport.payAtDangbei(course, pay, paid);
        return pay.getStringExtra("order");
    }

    @Test
    public void unpaidLeavesCourseUnpaidAndPaidMakesItPlayable() {
        String order = buyAndPay(false);
        assertEquals(course.getString(R.string.pay_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("1", AppHost.backend().channelOrderStatus(order));
        assertEquals(0, course.mStructCourse.mBean.data.info.has_pay);

        buyAndPay(true);
        assertEquals(course.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
        // isNew alone can already hold from the first read, so the wait also needs the re-read
        // after payment to have finished.
        AppHost.runUntil(new AppHost.Condition() {
            public boolean done() {
                return course.mStructCourse.isNew() && !course.mStructCourse.isFetching();
            }
        });
        assertEquals("the re-read course is paid", 1, course.mStructCourse.mBean.data.info.has_pay);
        assertEquals(View.GONE, course.mBuy.getVisibility());
    }

    @Test
    public void unknownProductResultShowsUnknownProduct() {
        // Feeds the page a pay result directly, with back set to 3, without going through the pay
        // screen.
        Intent data = new Intent().putExtra("back", 3);
        course.onActivityResult(0, Activity.RESULT_OK, data);
        assertEquals(course.getString(R.string.unknow_pid), ShadowToast.getTextOfLatestToast());
    }
}
