/*
 * Checks, under Robolectric's application and its default shared preferences, that TimeUtils gives
 * the disconnection delay in seconds from a setting in minutes, and prints byte counts with a
 * unit.
 */
package tordator.poc_lokly_appli_mobile.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    @Test
    public void disconnectionDelayIsTheSettingInMinutesWithTwoByDefault() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored, the delay is the default of 2 minutes, 2 × 60 = 120 seconds.
        assertEquals(120, TimeUtils.getDisconnectionDelay(context));

        // commit() writes at once, so the next read sees 90.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("settings_disconnection_delay", 90).commit();
        // 90 minutes stored gives 90 × 60 = 5400 seconds.
        assertEquals(5400, TimeUtils.getDisconnectionDelay(context));
    }

    @Test
    public void dataSizesUseTheUnitOfTheirRange() {
        assertEquals("1000 B", TimeUtils.formatDataSize(1000));
        assertEquals("1 KB", TimeUtils.formatDataSize(1536));
        // 1610612736 B is 1.5 × 1024³, so one decimal is expected here.
        assertEquals("1.5 GB", TimeUtils.formatDataSize(1610612736L));
    }
}
