/*
 * The host's part under Robolectric (see README): what Android itself would hand the app. It
 * registers the "AndroidKeyStore" stand-in, lets the media player play the app's sounds, declares
 * the phone's Bluetooth LE feature, binds LeService as the system would, and bonds the Lokly
 * stand-in to the phone's Bluetooth adapter.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.issc.impl.LeService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Host {
    private Host() {
    }

    /** Sets up the host for app and returns the bonded Lokly, with a USB drive plugged in. */
    public static LoklyDevice install(Application app) {
        AndroidKeyStoreProvider.install();
        // Every source is reported as 600000 ms long with no preparation delay, whatever the file,
        // while the platform player takes both from the media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LeService service = Robolectric.setupService(LeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LeService.class), service.onBind(null));
        LoklyDevice device = new LoklyDevice();
        device.plugUsb();
        device.bond(app);
        return device;
    }
}
