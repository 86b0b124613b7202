/*
 * Wraps one process-wide android.hardware.Camera behind a singleton, which init() must create
 * before getInstance() returns anything but null. Callers open the driver on a surface, start the
 * preview, and then request frames and focus passes through a Handler. Each request is one-shot
 * and answers with a message, so the handler's owner keeps the loop going by asking again. The
 * framing rectangle, in screen pixels, is scaled into preview coordinates to crop each frame for
 * decoding.
 */
package me.taldevex.lib.qrmodule.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Owns the camera for the QR scanner: the driver on the preview surface, the preview, one-shot
 * preview frames and autofocus requests, the flash, and the framing rectangle, the centred square
 * the scanner shows on screen and decodes from.
 */
public final class CameraManager {
    /** Message that carries a preview frame to the decode thread: obj the data, arg1, arg2 its size. */
    public static final int PREVIEW_FRAME = 106;
    /** Message that asks for the next autofocus. */
    public static final int AUTO_FOCUS = 100;
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    private static CameraManager instance;

    private final Context context;
    private Camera camera;
    private boolean previewing;

    private CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Later calls keep the first context, because a second init does not replace the instance.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new CameraManager(context);
        }
    }

    public static CameraManager getInstance() {
        return instance;
    }

    /**
     * Opens the default camera only once; while it stays open, further calls return without
     * binding the new holder.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
            camera.setPreviewDisplay(holder);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            // Clearing the reference after release lets openDriver open the camera again.
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Drops any frame request still waiting, so no PREVIEW_FRAME arrives after the preview
            // stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** Hands the next preview frame to handler. */
    public void requestPreviewFrame(final Handler handler) {
        // Does nothing when the camera is closed or not previewing, so a stopped scanner receives
        // no frame.
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    // The size is read from the current parameters when the frame arrives and
                    // travels as arg1 and arg2, so the receiver can build a luminance source from
                    // the raw bytes.
                    Camera.Size size = cam.getParameters().getPreviewSize();
                    handler.obtainMessage(PREVIEW_FRAME, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    /** Focuses, then asks handler for the next autofocus a little later. */
    public void requestAutoFocus(final Handler handler) {
        if (camera != null && previewing) {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera cam) {
                    // Rescheduled whether focusing succeeded or not; focusing repeats only if the
                    // handler answers AUTO_FOCUS by calling requestAutoFocus again.
                    handler.sendEmptyMessageDelayed(AUTO_FOCUS, AUTO_FOCUS_INTERVAL_MS);
                }
            });
        }
    }

    public void flashOn() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void flashOff() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /** The square the scanner shows: 3/5 of the screen width, centred, a third down the rest. */
    public Rect getFramingRect() {
        Point screen = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
        // For a 1080 by 1920 screen the side is 648, left is 216 and top is (1920 - 648) / 3 =
        // 424, which gives the rectangle 216,424 to 864,1072.
        int side = screen.x * 3 / 5;
        int left = (screen.x - side) / 2;
        int top = (screen.y - side) / 3;
        return new Rect(left, top, left + side, top + side);
    }

    /** The luminance of a portrait preview frame, cropped to the framing rectangle. */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Point screen = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
        Rect frame = getFramingRect();
        // Maps screen pixels to frame pixels per axis, multiplying before dividing. With a 720 by
        // 1280 frame and the rectangle above, the crop runs from 144,282 to 576,714, a 432 square,
        // and each division truncates.
        Rect crop = new Rect(frame.left * width / screen.x, frame.top * height / screen.y,
                frame.right * width / screen.x, frame.bottom * height / screen.y);
        // The last argument leaves the image unmirrored.
        return new PlanarYUVLuminanceSource(data, width, height, crop.left, crop.top, crop.width(), crop.height(), false);
    }
}
