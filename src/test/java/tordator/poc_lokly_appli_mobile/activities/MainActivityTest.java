package tordator.poc_lokly_appli_mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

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
import tordator.poc_lokly_appli_mobile.ContainerStore;
import tordator.poc_lokly_appli_mobile.KeyContainer;
import tordator.poc_lokly_appli_mobile.widgets.ContainerView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private LoklyDevice device;
    private final byte[] docsKey = new byte[32];

    @Before
    public void setUp() {
        device = Host.install(RuntimeEnvironment.getApplication());
        Arrays.fill(docsKey, (byte) 7);
        device.holdContainer(2, "Docs", 0, 500, docsKey).root.files.put("report.pdf", 4096);
        new ContainerStore().saveContainers(LoklyDevice.NAME, new ArrayList<>(Arrays.asList(
                new KeyContainer(1, "EXTERNAL USB", false, 0, 0, new byte[32], LoklyDevice.NAME),
                new KeyContainer(2, "Docs", false, 0, 500, docsKey, LoklyDevice.NAME))));
        AppRun.connect(device);
    }

    @After
    public void tearDown() {
        AppRun.end();
        device.remove();
    }

    @Test
    public void listsTheContainersTheUsbDriveAndTheBattery() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.until("the container list", () -> activity.timerFragment.containerViews.containsKey(2));
        ContainerView docs = activity.timerFragment.containerViews.get(2);
        assertEquals("Docs", ((TextView) docs.findViewById(R.id.txt_title_container)).getText().toString());
        assertEquals("1/5 containers", ((TextView) activity.findViewById(R.id.nb_containers_textview)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_add_container).getVisibility());
        assertTrue(activity.timerFragment.containerViews.containsKey(1));
        AppRun.until("the battery level", () -> shadowOf(((ImageButton) activity.findViewById(R.id.battery_status_imageview))
                .getDrawable()).getCreatedFromResId() == R.drawable.icn_battery_4);
    }
}
