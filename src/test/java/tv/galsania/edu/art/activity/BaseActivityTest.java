/*
 * Checks that page statistics are recorded only under the xiaomi channel. An activity is built
 * through setup and pause, and MiStatInterface's list of recorded pages must grow by exactly one
 * entry, BaseActivity's class name, or not grow at all.
 */
package tv.galsania.edu.art.activity;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.galsania.edu.art.util.DataStore;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void xiaomiChannelRecordsEachPageShown() {
        // The list is read through a static call and may hold pages from earlier tests, so only
        // the growth from here on is checked.
        int before = MiStatInterface.getRecordedPages().size();
        DataStore.getInstance().setChannelString("xiaomi");
        Robolectric.buildActivity(PlayerGuideActivity.class).setup().pause();

        assertEquals(before + 1, MiStatInterface.getRecordedPages().size());
        assertEquals(BaseActivity.class.getName(), MiStatInterface.getRecordedPages().get(before));
    }

    @Test
    public void otherChannelsRecordNothing() {
        int before = MiStatInterface.getRecordedPages().size();
        DataStore.getInstance().setChannelString("official");
        Robolectric.buildActivity(PlayerGuideActivity.class).setup().pause();

        assertEquals(before, MiStatInterface.getRecordedPages().size());
    }
}
