/*
 * Tests what happens when the link to the Lokly drops while MainActivity is open. MainActivity
 * starts ErrorActivity for a result, a countdown runs with an alarm sound, and a notification
 * takes over while that screen is paused. The session is restored when the Lokly comes back, or
 * released when the countdown ends or the user finishes. Each test connects through AppRun and
 * builds MainActivity, then calls loseTheLink, which drops the link, waits for the countdown and
 * builds ErrorActivity from the intent MainActivity started. playing tells which raw sound the
 * shared media player was last given.
 */
package tordator.poc_lokly_appli_mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import standin.Host;
import standin.LoklyDevice;
import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.AppRun;
import tordator.poc_lokly_appli_mobile.LoklyDeviceManager;
import tordator.poc_lokly_appli_mobile.activities.LoklyApplication;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {
    private LoklyDevice device;
    private MainActivity main;

    @Before
    public void setUp() {
        device = Host.install(RuntimeEnvironment.getApplication());
        AppRun.connect(device);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppRun.end();
        device.remove();
    }

    /** The link drops: the countdown starts and the main screen opens ErrorActivity. */
    private ActivityController<ErrorActivity> loseTheLink() {
        device.leave();
        // Both must hold: the container manager sees the link gone, and the alarm has started.
        AppRun.until("the countdown", () -> !ContainerManager.instance.connected && LoklyDeviceManager.alarmPlaying);
        // Reads the start-for-result that MainActivity issued and builds the error screen from
        // that intent, extras included.
        Intent error = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        return Robolectric.buildActivity(ErrorActivity.class, error).setup();
    }

    private static boolean playing(String sound) {
        Context app = RuntimeEnvironment.getApplication();
        // Compares data sources, so this tells which sound was set on the player, not whether it
        // is still heard.
        return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + sound))
                .equals(shadowOf(LoklyApplication.getMediaPlayer()).getDataSource());
    }

    @Test
    public void theCountdownRunsUntilTheLoklyComesBack() {
        ActivityController<ErrorActivity> controller = loseTheLink();
        ErrorActivity error = controller.get();
        assertTrue(playing("discrete_alarm"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 5 seconds the timer reads 00:01:5x, which fits a two-minute countdown: 120 − 5
        // leaves 1:55.
        assertTrue(((TextView) error.findViewById(R.id.timer_textview)).getText().toString().startsWith("00:01:5"));
        NotificationManager notifications = (NotificationManager) error.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is shown while the error screen is in front.
        assertEquals(0, shadowOf(notifications).size());

        // With the screen paused, 85 more seconds, 90 in all, bring notification 11 and the switch
        // to the closing alarm.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(85));
        assertNotNull(shadowOf(notifications).getNotification(11));
        assertTrue(playing("closing_alarm"));
        controller.resume();

        // Continue, then the device's return, lets the screen reconnect and finish with RESULT_OK.
        error.clickInsideContinue(null);
        device.comeBack();
        AppRun.until("the reconnection", error::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(error).getResultCode());
        assertTrue(ContainerManager.instance.connected);
    }

    @Test
    public void anHourLongCountdownKeepsTheClosingAlarmForItsEnd() {
        // A stored delay of 61, kept in minutes, makes the countdown far longer, so 35 seconds in,
        // the discrete alarm is still the one set.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("settings_disconnection_delay", 61).commit();
        loseTheLink();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        assertTrue(playing("discrete_alarm"));
    }

    @Test
    public void theNotificationsFinishStopsTheCountdown() throws Exception {
        ActivityController<ErrorActivity> controller = loseTheLink();
        controller.pause();
        // Three seconds after the pause the notification is up; its second action is the finish
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        NotificationManager notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(11);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.finish_inf), notification.actions[1].title.toString());

        // Firing that action removes the notification and puts the manager back in its first-start
        // state. Three more seconds show that the countdown does not post it again.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(11));
        assertTrue(LoklyDeviceManager.getInstance().isFirstStart());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(notifications).getNotification(11));
    }

    @Test
    public void theEndOfTheCountdownReleasesTheSession() {
        ErrorActivity error = loseTheLink().get();
        // 121 seconds is past the two-minute countdown: the container manager is gone and the
        // error screen closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertNull(ContainerManager.instance);
        assertTrue(error.isFinishing());
    }

    @Test
    public void finishReleasesTheSession() {
        ErrorActivity error = loseTheLink().get();
        // Finish closes with RESULT_CANCELED and the session is released later, hence the wait;
        // MainActivity, given that result, finishes too.
        error.clickInsideFinish(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(error).getResultCode());
        AppRun.until("the released session", () -> LoklyDeviceManager.getInstance().service == null);
        shadowOf(main).receiveResult(new Intent(main, ErrorActivity.class), Activity.RESULT_CANCELED, new Intent());
        assertTrue(main.isFinishing());
    }
}
