/*
 * Exercises the options screen, act_8_Options, through its OptionsFragment. A test taps a
 * preference the way its list does, then answers the dialog that appears or checks the activity
 * that starts. Covered are the disconnection delay picker and the language switch, seen on a newly
 * built WelcomeActivity. Also covered are the version, help and add-a-Lokly entries, the
 * authenticity check with a LoklyServer, leaving bootloader mode from SettingsActivity, and the
 * export, delete and reset choosers that open act_9_Manage_Keys. open must run before tap, since
 * tap reads the fragment that open finds.
 */
package tordator.poc_lokly_appli_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.LoklyDevice;
import standin.LoklyServer;
import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.activities.WelcomeActivity;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;
import tordator.poc_lokly_appli_mobile.tutorial.HelpActivity;
import tordator.poc_lokly_appli_mobile.utils.TimeUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Kept so tearDown can restore it after the language test switches the app to French.
     */
    private final Locale locale = Locale.getDefault();
    private LoklyDevice device;
    private act_8_Options settings;
    private OptionsFragment options;

    @Before
    public void setUp() {
        device = Host.install(RuntimeEnvironment.getApplication());
        // Keeps WelcomeActivity from scanning on its own when a test builds it.
        WelcomeActivity.autoScanEnabled = false;
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        device.remove();
    }

    private void open() {
        // Builds the activity through create, start and resume. The main looper then runs so the
        // fragment is attached before it is looked up under android.R.id.content.
        settings = Robolectric.buildActivity(act_8_Options.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        options = (OptionsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a preference of the settings screen, as its list does. */
    private void tap(String key) {
        PreferenceScreen screen = options.getPreferenceScreen();
        // The first preference whose key matches gets the click at its position in the root
        // adapter. The looper then runs so the dialog or started activity it causes is there when
        // tap returns; an unknown key fails the test.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void theDelayIsStoredInMinutesAndTheLanguageAppliesOnTheNextWelcome() {
        Application app = RuntimeEnvironment.getApplication();
        open();
        tap("settings_disconnection_delay");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) picker.findViewById(R.id.custom_picker)).setValue(1);
        // Minutes typed into the minute field, still focused when OK is tapped.
        NumberPicker minutePicker = (NumberPicker) picker.findViewById(R.id.custom_picker2);
        minutePicker.performClick();
        EditText minutes = (EditText) minutePicker.getChildAt(0);
        minutes.setText("30");
        // OK must also take the typed minutes: hours 1 and minutes 30 give 90 minutes, which the
        // delay getter returns as 90 × 60 = 5400 seconds.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90 * 60, TimeUtils.getDisconnectionDelay(app));

        // setValue on a ListPreference does not call its change listener, so the listener is
        // called by hand for the app's reaction and setValue then stores the choice.
        options.findPreference("settings_language").getOnPreferenceChangeListener()
                .onPreferenceChange(options.findPreference("settings_language"), "fr");
        ((android.preference.ListPreference) options.findPreference("settings_language")).setValue("fr");
        // A WelcomeActivity built after the change shows the French text.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("Rechercher un autre Lokly", ((Button) welcome.findViewById(R.id.search_other_lokly)).getText().toString());
    }

    @Test
    public void versionHelpAndAddALoklyLeadWhereTheySay() {
        open();
        assertEquals("1.0", options.findPreference("settings_version").getSummary().toString());
        tap("settings_help");
        Intent help = new Intent(settings, HelpActivity.class);
        // filterEquals compares action, data, type, class and categories but not extras, so any
        // start of HelpActivity from the settings screen matches.
        assertTrue(started(help));
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // Opened this way, the help screen hides its active_ble view.
        assertEquals(View.GONE, helpScreen.findViewById(R.id.active_ble).getVisibility());
        tap("settings_add_lokly");
        // Adding a Lokly leads to the system Bluetooth settings.
        assertTrue(started(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));
    }

    /**
     * Drains the queue of activities the settings screen started and reports whether one matches.
     * The intents it reads are consumed, so a second call sees only what was started after the
     * first.
     */
    private boolean started(Intent expected) {
        for (Intent intent = shadowOf(settings).getNextStartedActivity(); intent != null;
             intent = shadowOf(settings).getNextStartedActivity()) {
            if (intent.filterEquals(expected)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void authenticityChecksBothChipsWithTheServer() throws Exception {
        LoklyServer server = new LoklyServer(new int[]{1, 2, 0, 0}, new int[]{1, 2, 0, 0}, 1);
        try {
            server.register(device);
            server.serve(RuntimeEnvironment.getApplication());
            // The host chip's secret is replaced after registration, so the host check fails while
            // the device chip still passes.
            device.host.secret = new byte[16];
            AppRun.connect(device);
            open();
            tap("settings_authenticity");
            AppRun.until("the device verdict", () -> ShadowToast.showedToast(settings.getString(R.string.authentic_device_processor)));
            AppRun.until("the host verdict", () -> ShadowToast.showedToast(settings.getString(R.string.caution_not_authentic_host_processor)));
        } finally {
            // Ends the app's run and stops the server whether or not the verdicts arrived.
            AppRun.end();
            server.stop();
        }
    }

    @Test
    public void startApplicationBringsTheChipsOutOfBootloaderMode() {
        device.host.bootloader = device.device.bootloader = true;
        AppRun.connect(device);
        // Here the mode switch is on SettingsActivity, not on the options screen.
        SettingsActivity modes = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppRun.click(modes, R.string.application_mode);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Done only when the host has left bootloader mode, the container manager exists and has
        // reconnected, and the manager no longer reports bootloader mode.
        AppRun.until("the application mode", () -> !device.host.bootloader && ContainerManager.instance != null
                && ContainerManager.instance.connected && !LoklyDeviceManager.isHostInBootloaderMode());
        AppRun.end();
    }

    @Test
    public void exportClearsTheBadgeAndOffersTheBondedLoklys() {
        // The badge flag is set before the screen opens, so the export entry shows the badge icon.
        TimeUtils.setBadgeDisplayed(RuntimeEnvironment.getApplication(), true);
        open();
        assertEquals(R.drawable.icn_action_exp_badge, shadowOf(options.findPreference("settings_export").getIcon()).getCreatedFromResId());
        tap("settings_export");
        // Tapping export clears the flag at once.
        assertFalse(TimeUtils.isBadgeDisplayed(settings));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the one bonded Lokly; the key screen gets its name in the KsbFq545 extra.
        shadowOf(chooser).clickOnItem(0);
        Intent export = shadowOf(settings).getNextStartedActivity();
        assertEquals(act_9_Manage_Keys.class.getName(), export.getComponent().getClassName());
        assertEquals(LoklyDevice.NAME, export.getStringExtra("KsbFq545"));
    }

    @Test
    public void deleteAndResetOpenTheKeyScreenWithNoSessionOpen() {
        open();
        // Delete and reset go through the same chooser to the same key screen; AppRun.connect
        // never runs in this test, so no session is open.
        for (String pref : new String[]{"settings_delete", "settings_reset"}) {
            tap(pref);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            Intent keys = shadowOf(settings).getNextStartedActivity();
            assertEquals(act_9_Manage_Keys.class.getName(), keys.getComponent().getClassName());
            assertEquals(LoklyDevice.NAME, keys.getStringExtra("KsbFq545"));
        }
    }
}
