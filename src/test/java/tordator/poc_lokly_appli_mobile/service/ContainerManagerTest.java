/*
 * Checks that ContainerManager turns frames from the device into broadcasts, one action per
 * EventType. setUp sets the device's battery to 30 and registers one receiver for every EventType
 * name, collecting each intent in received; last then picks the newest intent whose "TYPE" extra
 * equals the type's code. The test connects, waits for the container list and battery broadcasts,
 * checks their values, then opens container 1 and waits for the mount status.
 */
package tordator.poc_lokly_appli_mobile.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.LoklyDevice;
import tordator.poc_lokly_appli_mobile.AppRun;
import tordator.poc_lokly_appli_mobile.service.ContainerManager.EventType;

@RunWith(RobolectricTestRunner.class)
public class ContainerManagerTest {
    private LoklyDevice device;
    /**
     * Filled by the receiver on every broadcast, in order of arrival, and read only through last.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        device = Host.install(app);
        // Set before any connection, so the first battery level reported is 30.
        device.battery = 30;
        IntentFilter filter = new IntentFilter();
        for (EventType type : EventType.values()) {
            filter.addAction(type.name());
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        AppRun.end();
        device.remove();
    }

    private Intent last(EventType type) {
        Intent last = null;
        for (Intent intent : received) {
            // The receiver takes every action, so intents are told apart by the TYPE extra; a
            // later match replaces an earlier one, which makes the newest win.
            if (intent.getIntExtra("TYPE", 0) == type.code) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void deviceFramesBecomeTheirBroadcasts() {
        ContainerManager manager = AppRun.connect(device);
        AppRun.until("the container list", () -> last(EventType.CONTAINER_LIST) != null);
        AppRun.until("the battery level", () -> last(EventType.BATTERY) != null);
        // The value sits in an extra named after the type; the default of -1 makes a missing extra
        // fail the check.
        assertEquals(30, last(EventType.BATTERY).getIntExtra(EventType.BATTERY.name(), -1));
        // The manager's own list holds container 1 as its first entry.
        assertEquals(1, manager.containers.get(0).id);

        manager.openContainer(1);
        AppRun.until("the mount status", () -> last(EventType.MOUNT_STATUS) != null);
        // After openContainer(1) the mount status extra is expected to be 1.
        assertEquals(1, last(EventType.MOUNT_STATUS).getIntExtra(EventType.MOUNT_STATUS.name(), -1));
    }
}
