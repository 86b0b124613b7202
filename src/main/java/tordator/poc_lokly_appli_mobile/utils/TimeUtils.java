package tordator.poc_lokly_appli_mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.activities.LoklyApplication;

/**
 * TimeUtils : Available time methods
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class TimeUtils {

    /**
     * HEX string
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Check if notification panel must be displayed for badge
     * @return True if must be displayed, false otherwise
     */
    public static boolean isBadgeDisplayed(Context context) {
        // The preferences file and the key share the name MustDisplayBadge; mode 0 is
        // MODE_PRIVATE. Returns false when the value was never set.
        SharedPreferences settings = context.getSharedPreferences("MustDisplayBadge", 0);
        return settings.getBoolean("MustDisplayBadge", false);
    }

    /**
     * Set whether the notification badge must be displayed
     */
    public static void setBadgeDisplayed(Context context, boolean value) {
        SharedPreferences settings = context.getSharedPreferences("MustDisplayBadge", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("MustDisplayBadge", value);
        editor.apply();
        //noinspection ApplySharedPref
        editor.commit();

        // Listeners are notified only when the badge is switched on.
        if(value) {
            context.sendBroadcast(new Intent("MustDisplayBadge"));
        }
    }

    /**
     * Check if network is available
     * @return True if network is available, false otherwise
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A connection that is still being set up counts as available; with no active network the
        // result is false.
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Get the disconnection delay setting
     * @return Delay in seconds
     */
    public static int getDisconnectionDelay(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The setting is stored in minutes with a default of 2 and returned in seconds, so the
        // default gives 120.
        return sharedPref.getInt("settings_disconnection_delay", 2) * 60;
    }

    /**
     * Split duration in seconds into hours, minutes and seconds
     * @param durationInSeconds Duration in seconds
     * @return long[] containing hours, minutes and seconds
     */
    public static long[] splitDuration(long durationInSeconds) {
        // Example: 3725 s gives {1, 2, 5}. Negative input gives non-positive parts, e.g. -3725
        // gives {-1, -2, -5}.
        long delta = durationInSeconds;
        long hours = delta / 60 / 60;
        delta -= hours * 60 * 60;
        long minutes = delta / 60;
        delta -= minutes * 60;
        long seconds = delta;
        return new long[]{hours, minutes, seconds};
    }

    /**
     * Get the disconnection time parts
     * @param context Context
     * @return long[] containing hours, minutes and seconds
     */
    public static long[] getDisconnectionTimeParts(Context context) {
        long disconnectionTime = getDisconnectionDelay(context);
        return TimeUtils.splitDuration(disconnectionTime);
    }

    /**
     * Format data size
     * @param size Data size
     */
    public static String formatDataSize(long size) {
        StringBuilder text = new StringBuilder();
        if(size < 1024) {
            text.append(size);
            text.append(" ");
            text.append(LoklyApplication.getAppContext().getString(R.string.data_b));
        }
        else if(size < 1024*1024) {
            // Integer division truncates, so 1536 bytes give "1" KB.
            long result = (size) / (1024);
            text.append(result);
            text.append(" ");
            text.append(LoklyApplication.getAppContext().getString(R.string.data_kb));
        }
        else if(size < 1024*1024*1024) {
            long result = (size) / (1024*1024);
            text.append(result);
            text.append(" ");
            text.append(LoklyApplication.getAppContext().getString(R.string.data_mb));
        }
        else if(size < 1024L*1024*1024*1024) {
            // 1073741824 is 1024^3, and the result is rounded to one decimal, so 1610612736 bytes
            // give "1.5" GB.
            float gbits = (float)(1073741824) ;
            float result = size / gbits;
            result = Math.round(result*10)/10f;
            text.append(result);
            text.append(" ");
            text.append(LoklyApplication.getAppContext().getString(R.string.data_gb));
        }
        else {
            long result = (size) / (1024L*1024*1024*1024);
            text = new StringBuilder();
            text.append(result);
            text.append(" ");
            text.append(LoklyApplication.getAppContext().getString(R.string.data_tb));
        }

        return text.toString();
    }

    /**
     * Get data as a hexadecimal string
     * @param input Data to be converted
     * @return Hexadecimal string
     */
    public static String toHex(byte[] input) {
        char[] hexChars = new char[input.length * 2];
        for ( int j = 0; j < input.length; j++ ) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes "FF"; the output has two
            // uppercase digits per byte.
            int v = input[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Get data from hexadecimal input string
     * @param s Hexadecimal string
     * @return Data
     */
    public static byte[] fromHex(String s) {
        // Expects an even length; with an odd length, charAt(i+1) throws
        // StringIndexOutOfBoundsException.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Print the first 48 bytes of a payload
     * @param payload Payload to be printed
     */
    public static void logPayload(byte[] payload) {
        StringBuilder builder = new StringBuilder();
        // The payload must hold at least 48 bytes, otherwise indexing throws
        // ArrayIndexOutOfBoundsException.
        for(int i = 0; i < 48; i+=1) {
            builder.append(String.format("%02X ", payload[i]));
        }
        Log.e("print payload", builder.toString());
    }
}
