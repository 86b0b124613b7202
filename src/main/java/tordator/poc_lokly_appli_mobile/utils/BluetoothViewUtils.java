/*
 * Defines the scan presets and status states the screens use, and applies them to views found by
 * id inside a layout passed in. showOverlay builds an android.resource URI for a raw video, chosen
 * by preset, and plays it on the layout's VideoView in a loop, showing the cover image only for
 * the configuration preset. updateBluetoothStatus first resets the autolock icon and message text,
 * then changes the status image, its animated background and the texts according to a ButtonState.
 * Neither method keeps state between calls: each call works only on the views it is handed.
 */
package tordator.poc_lokly_appli_mobile.utils;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import tordator.lokly_appli_mobile.R;

/**
 * Utility methods for Bluetooth View management
 */
public final class BluetoothViewUtils {
    /**
     * Scan presets
     */
    public static final class ScanPreset {
        /**
         * Configuration peripheral preset
         */
        public static final int CONFIGURATION = 1;

        /**
         * Normal peripheral preset
         */
        public static final int NORMAL = 2;

        /**
         * Transfer preset
         */
        public static final int TRANSFERT = 3;

        /**
         * Error preset
         */
        @SuppressWarnings("unused")
        public static final int ERROR = 4;
        /**
         * Values
         */
        private static final int[] VALUES = new int[]{CONFIGURATION, NORMAL, TRANSFERT, ERROR};

        /**
         * get Values
         */
        public static int[] values() {
            // Returns a copy, so a caller that writes into the array cannot change VALUES for
            // everyone else.
            return VALUES.clone();
        }

        /**
         * Instantiation
         */
        @SuppressWarnings("WeakerAccess")
        protected ScanPreset(){}
    }

    /**
     * Show video overlay for scan preset
     * @param c Context
     * @param preset Preset
     * @param element RelativeLayout
     */
    public static void showOverlay(Context c, int preset, RelativeLayout element) {
        StringBuilder videoPath = new StringBuilder();
        videoPath.append("android.resource://");
        videoPath.append(c.getPackageName());
        videoPath.append("/");

        // The cover image is shown for CONFIGURATION and hidden for every other known preset.
        ImageView coverView = element.findViewById(R.id.overlay);

        switch (preset) {
            case ScanPreset.CONFIGURATION:
            {
                coverView.setVisibility(View.VISIBLE);
                videoPath.append(R.raw.configuration);
                break;
            }
            case ScanPreset.NORMAL:
            {
                coverView.setVisibility(View.GONE);
                videoPath.append(R.raw.normal);
                break;
            }
            case ScanPreset.TRANSFERT:
            {
                coverView.setVisibility(View.GONE);
                videoPath.append(R.raw.transfert);
                break;
            }
            case ScanPreset.ERROR:
            {
                coverView.setVisibility(View.GONE);
                videoPath.append(R.raw.error);
                break;
            }
            // For an unknown preset no id is appended, so the URI ends at the slash and the cover
            // keeps whatever visibility it already had.
            default: break;
        }

        VideoView vid = element.findViewById(R.id.videoView);

        vid.setVideoURI(Uri.parse(videoPath.toString()));

        // Looping is set in the prepared callback because the MediaPlayer is only handed out once
        // the video is prepared.
        vid.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });

        // Called right away, before preparation; VideoView holds the start request and begins
        // playback once the video is prepared.
        vid.start();
    }

    /**
     * Update Bluetooth status views depending on the button state
     * @param c Context
     * @param inputRootView  Input layout
     * @param buttonState ButtonState
     */
    public static void updateBluetoothStatus(Context c, LinearLayout inputRootView, ButtonState buttonState) {
        //Get Bluetooth status view
        ImageButton bluetootStatusImageView = inputRootView.findViewById(R.id.bluetooth_status_imageview);
        TextView leScanTextView = inputRootView.findViewById(R.id.LEScanTextView);
        TextView messageTextView = inputRootView.findViewById(R.id.conf_bt_scan_message_textview);
        ImageButton autolockTextView = inputRootView.findViewById(R.id.autolock_status_imageview);

        // Every call first puts the autolock icon back to white, hides it and clears the message,
        // so each state starts from these defaults and only the timer states write a message.
        autolockTextView.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.icn_autolock_white));

        autolockTextView.setVisibility(View.GONE);
        messageTextView.setText("");

        // Update status image depending on current local Bluetooth state
        switch (buttonState) {
            // States that only break here leave the status image and the scan text as the previous
            // call left them, apart from the reset above.
            case PARAMS:
                break;
            case RESCAN:
                break;
            case UNLOCK:
                break;
            case NEXT:
                break;
            case DISCONNECTED:
                break;
            case CONNECTING:
                // The foreground image is cleared so it does not hide the animated background, and
                // the cast below needs the background set from ble_drawable to be an
                // AnimationDrawable, otherwise a ClassCastException is thrown.
                leScanTextView.setText("");
                bluetootStatusImageView.setImageDrawable(null);
                bluetootStatusImageView.setBackgroundResource(R.drawable.ble_drawable);
                ((AnimationDrawable)bluetootStatusImageView.getBackground()).start();
                leScanTextView.setText(c.getString(R.string.connection_in_progress));
                break;
            case DISCONNECTING:
                break;
            case CONNECTED:
                // A running background animation is stopped before the background is removed; the
                // instanceof test skips backgrounds that are not animations.
                bluetootStatusImageView.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.icn_bluetooth_anim3));
                if(bluetootStatusImageView.getBackground() != null && bluetootStatusImageView.getBackground() instanceof AnimationDrawable) {
                    if(((AnimationDrawable) bluetootStatusImageView.getBackground()).isRunning()) {
                        ((AnimationDrawable) bluetootStatusImageView.getBackground()).stop();
                    }
                }
                bluetootStatusImageView.setBackground(null);
                break;
            case ON:
                break;
            case OFF:
                // Only the foreground image changes here, so any background or animation set
                // earlier stays in place.
                bluetootStatusImageView.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.icn_bluetooth_nosignal_red));
                break;
            case SCAN_ON:
                // Same steps as CONNECTING: clear the image, start the animated background, then
                // show the scanning text.
                leScanTextView.setText("");
                bluetootStatusImageView.setImageDrawable(null);
                bluetootStatusImageView.setBackgroundResource(R.drawable.ble_drawable);
                ((AnimationDrawable)bluetootStatusImageView.getBackground()).start();
                leScanTextView.setText(c.getString(R.string.scanning));
                break;
            case SCAN_OFF:
                // Mirrors CONNECTED, with the not-scanning text added.
                bluetootStatusImageView.setImageDrawable(ContextCompat.getDrawable(c, R.drawable.icn_bluetooth_nosignal_white));
                if(bluetootStatusImageView.getBackground() != null && bluetootStatusImageView.getBackground() instanceof AnimationDrawable) {
                    if(((AnimationDrawable) bluetootStatusImageView.getBackground()).isRunning()) {
                        ((AnimationDrawable) bluetootStatusImageView.getBackground()).stop();
                    }
                }
                bluetootStatusImageView.setBackground(null);
                leScanTextView.setText(c.getString(R.string.not_scanning));
                break;
            case UNLOCKED:
                break;
            case WAITING:
                break;
            case TIMER_ON:
            {
                // Uses the error animation instead of ble_drawable and reveals the timer views;
                // the same cast rule as CONNECTING applies.
                bluetootStatusImageView.setImageDrawable(null);
                bluetootStatusImageView.setBackgroundResource(R.drawable.ble_error_drawable);
                ((AnimationDrawable)bluetootStatusImageView.getBackground()).start();
                inputRootView.findViewById(R.id.timer_textview).setVisibility(View.VISIBLE);
                inputRootView.findViewById(R.id.timer_layout).setVisibility(View.VISIBLE);

                autolockTextView.setVisibility(View.GONE);
                leScanTextView.setText(R.string.auto_lock_disconnected);
                messageTextView.setText(R.string.auto_lock_disconnected2);
            }
            // TIMER_ON has no break and runs into this case, whose break ends the switch, so
            // TIMER_UPDATE itself changes nothing beyond the reset at the top.
            case TIMER_UPDATE:
                break;
            case TIMER_FINISHED:
            {
                // This hides the status image, and no branch of this method sets it visible again.
                bluetootStatusImageView.setVisibility(View.GONE);
                inputRootView.findViewById(R.id.timer_textview).setVisibility(View.GONE);
                autolockTextView.setVisibility(View.GONE);
                inputRootView.findViewById(R.id.timer_layout).setVisibility(View.VISIBLE);

                leScanTextView.setText(R.string.auto_lock_finished);
                messageTextView.setText(R.string.auto_lock_finished2);
            }
            // This break sits after the block and ends the TIMER_FINISHED case.
            break;
            case ERROR:
                break;
            default:
                break;
        }
    }
    
    /**
     * ButtonState
     */
    public enum ButtonState {
        /**
         * Bluetooth off
         */
        OFF,
        /**
         * Bluetooth on
         */
        ON,
        /**
         * BLE scan on
         */
        SCAN_ON,
        /**
         * BLE scan off
         */
        SCAN_OFF,
        /**
         * BLE connected
         */
        CONNECTED,
        /**
         * BLE connecting
         */
        CONNECTING,
        /**
         * BLE disconnected
         */
        DISCONNECTED,
        /**
         * BLE disconnecting
         */
        DISCONNECTING,
        /**
         * New scan
         */
        RESCAN,
        /**
         * Unlock
         */
        UNLOCK,
        /**
         * Params
         */
        PARAMS,
        /**
         * Next step
         */
        NEXT,
        /**
         * Waiting
         */
        WAITING,
        /**
         * Lokly unlocked
         */
        UNLOCKED,
        /**
         * Timer on
         */
        TIMER_ON,
        /**
         * Timer update
         */
        TIMER_UPDATE,
        /**
         * Timer finished
         */
        TIMER_FINISHED,
        /**
         * Error
         */
        ERROR
    }
}
