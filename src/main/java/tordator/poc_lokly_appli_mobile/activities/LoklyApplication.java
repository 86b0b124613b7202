/*
 * Holds process-wide statics: the application context and a media player set in onCreate, a
 * vibrator fetched on request, and an active flag that activities toggle. stopAlerts silences
 * whichever of the player and vibrator exist.
 */
package tordator.poc_lokly_appli_mobile.activities;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class LoklyApplication extends Application {

    static Context appContext;
    static MediaPlayer mediaPlayer;
    static Vibrator vibrator;
    /**
     * Set by ErrorActivity in onResume and cleared in onPause.
     */
    private static boolean active;

    public static boolean isActive() {
        return active;
    }

    public static void activate() {
        LoklyApplication.active = true;
    }

    public static void deactivate() {
        LoklyApplication.active = false;
    }

    /**
     * Recreates the player if it is null, so callers always get an instance.
     */
    public static MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        return mediaPlayer;
    }

    public static Vibrator initVibrator() {
        // Needs onCreate to have set appContext first. The vibrator is kept so that stopAlerts can
        // cancel it later.
        return vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void stopAlerts() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // Calling reset after stop returns the player to idle, so it can be given a new source
            // before the next alert.
            mediaPlayer.reset();
        }
        if (vibrator != null)
            vibrator.cancel();
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        mediaPlayer = new MediaPlayer();
    }
}
