package tordator.poc_lokly_appli_mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.LoklyDevice;
import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.AppRun;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private LoklyDevice device;

    @Before
    public void setUp() {
        device = Host.install(RuntimeEnvironment.getApplication());
        WelcomeActivity.autoScanEnabled = false;
    }

    @After
    public void tearDown() {
        AppRun.end();
        device.remove();
    }

    @Test
    public void scanConnectsToTheBondedLoklyAndOpensTheMainScreen() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Spinner devices = activity.findViewById(R.id.sp_bluetoothList);
        assertEquals(LoklyDevice.NAME, ((BluetoothDevice) devices.getSelectedItem()).getName());

        activity.clickInsideScan(activity.findViewById(R.id.scan_button));
        AppRun.until("the connection", () -> ContainerManager.instance != null && ContainerManager.instance.connected);

        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
