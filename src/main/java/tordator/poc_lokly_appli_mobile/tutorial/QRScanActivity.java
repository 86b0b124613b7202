/*
 * Runs a camera preview for barcode scanning with a square indicator sized to the display, a flash
 * toggle, a back button and an optional beep. The camera is opened by startCamera, either from
 * onResume when the preview surface still exists or from surfaceCreated once it appears.
 * surfaceReady records which case applies, and surfaceDestroyed clears it. startCamera builds a
 * ScanHandler only when none exists. onPause stops the preview, ends the handler's decode thread,
 * turns the flash off, closes the camera and drops the handler, so each resume starts a fresh one.
 */
package tordator.poc_lokly_appli_mobile.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;

import java.io.IOException;
import java.util.Vector;

import me.taldevex.lib.qrmodule.InactivityTimer;
import me.taldevex.lib.qrmodule.camera.CameraManager;
import me.taldevex.lib.qrmodule.view.ViewfinderView;

import tordator.lokly_appli_mobile.R;

public class QRScanActivity extends Activity implements SurfaceHolder.Callback {
    ViewfinderView viewfinderView;
    ScanHandler decodeHandler;
    InactivityTimer inactivityTimer;
    boolean flashOn;
    ImageView flashButton;
    boolean resumed;
    ImageView scanIndicator;
    MediaPlayer beepPlayer;
    boolean beepEnabled;
    private boolean surfaceReady;
    private Vector<BarcodeFormat> formats;
    private String characterSet;
    /**
     * Rewinds the beep after each playback so the same prepared player can be started again from
     * the beginning.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mp) {
            mp.seekTo(0);
        }
    };

    /**
     * If opening the camera throws, no handler is created and no scanning happens until the next
     * resume or surface creation.
     */
    private void startCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.getInstance().openDriver(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } catch (RuntimeException re) {
            re.printStackTrace();
            return;
        }

        // An existing handler is kept, so a second call while it is alive does not start a second
        // decode handler.
        if (this.decodeHandler == null) {
            this.decodeHandler = new ScanHandler(this, this.formats, this.characterSet);
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.setContentView(R.layout.activity_qrscan);

        ((ImageView) findViewById(R.id.back_btn))
                .setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.preferences_blue));
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        flashButton = (ImageView) findViewById(R.id.flash_btn);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is picked from the state before the flip: turning the flash on shows
                // ic_flash_on, and turning it off shows ic_flash_off.
                if (flashOn) {
                    CameraManager.getInstance().flashOff();
                } else {
                    CameraManager.getInstance().flashOn();
                }
                flashButton.setImageResource(flashOn ? R.drawable.ic_flash_off_white_36dp : R.drawable.ic_flash_on_white_36dp);
                flashOn = !flashOn;
            }
        });

        // This is initialised in onCreate, before onResume, surfaceCreated or the flash button can
        // call CameraManager.getInstance().
        CameraManager.init(this.getApplication());

        this.scanIndicator = (ImageView) this.findViewById(R.id.scan_indicator);
        this.viewfinderView = (ViewfinderView) this.findViewById(R.id.viewfinder_view);
        this.viewfinderView.setVisibility(View.VISIBLE);
        this.scanIndicator.setX(this.viewfinderView.getX());
        this.scanIndicator.setY(this.viewfinderView.getY());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point(display.getWidth(), display.getHeight());

        // Example for a 1080×1920 display: the square is 1080*3/5 = 648, the side margin is
        // (1080-648)/2 = 216, and the top gap is (1920-648)/3 = 424.
        final int SQUARE_SIZE = size.x * 3 / 5;
        final int margin = (size.x - SQUARE_SIZE) / 2;
        // The vertical gap is a third of the leftover height, not half, so the square sits above
        // the centre of the screen.
        final int sMargin = (size.y - SQUARE_SIZE) / 3;
        Rect rect = new Rect(margin, sMargin, (margin + SQUARE_SIZE), (sMargin + SQUARE_SIZE));

        ViewGroup.LayoutParams params = scanIndicator.getLayoutParams();
        params.width = SQUARE_SIZE;
        params.height = SQUARE_SIZE;
        // This replaces the position copied from the viewfinder above, placing the indicator at
        // the square's top-left corner.
        this.scanIndicator.setX(margin);
        this.scanIndicator.setY(sMargin);
        scanIndicator.setLayoutParams(params);

        this.surfaceReady = false;

        inactivityTimer = new InactivityTimer(this);
    }

    @Override
    protected void onDestroy() {
        // The inactivity timer and the beep player live for the whole activity and are released
        // only here.
        inactivityTimer.cancel();
        if (beepPlayer != null) {
            beepPlayer.release();
            beepPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            if (this.decodeHandler != null) {
                // Stop the preview and the decode thread, then drop pending messages
                ScanHandler handler = this.decodeHandler;
                handler.state = ScanHandler.ScanState.DONE;
                CameraManager.getInstance().stopPreview();
                // The decode thread is sent message 107 and then joined, so it has ended before
                // the camera is closed below. An interrupt during the wait is ignored.
                Message.obtain(handler.decodeThread.getHandler(), 107).sendToTarget();
                try {
                    handler.decodeThread.join();
                } catch (InterruptedException e) {
                }
                // Messages 102 and 103 still queued on this handler are removed, because the
                // handler is discarded on the next line.
                handler.removeMessages(102);
                handler.removeMessages(103);
                this.decodeHandler = null;
            }

            // The flag is reset together with the flash, so after a resume the toggle starts from
            // off.
            if (flashOn) {
                flashOn = false;
                CameraManager.getInstance().flashOff();
            }

            CameraManager.getInstance().closeDriver();
        } catch (Exception e) {

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        SurfaceView surface = (SurfaceView) findViewById(R.id.preview_view);
        surface.setVisibility(View.VISIBLE);

        SurfaceHolder surfaceHolder = surface.getHolder();

        if (this.surfaceReady) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            this.startCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            // On older platform versions the camera preview needs a push-buffer surface; newer
            // ones set this themselves.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        this.formats = null;
        this.characterSet = null;
        this.beepEnabled = true;

        AudioManager audioService = (AudioManager) this
                .getSystemService(Context.AUDIO_SERVICE);
        // The beep is used only in normal ringer mode, so in silent or vibrate mode no player is
        // created.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            this.beepEnabled = false;
        }

        // Set up the beep player
        if (this.beepEnabled && (this.beepPlayer == null)) {
            // The volume keys then control the music stream, which is the one the beep plays on.
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // The player is created once and kept across resumes until onDestroy releases it.
            this.beepPlayer = new MediaPlayer();
            this.beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.beepPlayer.setOnCompletionListener(this.beepCompletionListener);
            AssetFileDescriptor file = this.getResources().openRawResourceFd(R.raw.beep);
            try {
                this.beepPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // The descriptor can be closed once setDataSource has taken it.
                file.close();
                // The beep plays at one tenth of full volume on both channels.
                this.beepPlayer.setVolume(0.10f, 0.10f);
                this.beepPlayer.prepare();
            } catch (IOException ex) {
                // If the raw resource cannot be read or prepared, the player is dropped and
                // scanning runs silently. A later resume tries again, because the player is still
                // null.
                this.beepPlayer = null;
            }
        }

        this.resumed = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps a repeated surfaceCreated from opening the camera a second time.
        if (!this.surfaceReady) {
            this.surfaceReady = true;
            this.startCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume waits for surfaceCreated instead of using a surface that no
        // longer exists.
        this.surfaceReady = false;
    }
}
