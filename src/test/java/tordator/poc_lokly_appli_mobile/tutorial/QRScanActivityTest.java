/*
 * Feeds QRScanActivity preview frames built in the test and checks that a frame with no code keeps
 * it scanning while a frame with a QR code ends it with the code's text. startScanner fires the
 * preview surface's callbacks, which start the camera, and then reads the private camera field of
 * the CameraManager singleton by reflection. frame draws a white portrait image with the code
 * inside the framing square, which squareIn scales from screen pixels to frame pixels, and then
 * rotates it into the landscape layout the camera delivers.
 */
package tordator.poc_lokly_appli_mobile.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;

import me.taldevex.lib.qrmodule.camera.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.Host;
import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.AppRun;

@RunWith(RobolectricTestRunner.class)
public class QRScanActivityTest {

    /** Starts the scanner and its camera the way the surface does, and returns the camera. */
    private static Camera startScanner(QRScanActivity activity) throws Exception {
        // Under Robolectric the holder is a FakeSurfaceHolder, and calling surfaceCreated on each
        // registered callback stands for the surface appearing.
        SurfaceHolder holder = ((SurfaceView) activity.findViewById(R.id.preview_view)).getHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reflection on the private field named camera; a rename of that field in CameraManager
        // breaks this lookup.
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(CameraManager.getInstance());
    }

    /**
     * A preview frame, landscape as the camera gives it, whose portrait view shows a white scene
     * with text as a QR code inside the scanner's square, or nothing when text is null.
     */
    private static byte[] frame(Camera.Size size, String text) throws Exception {
        // width and height are the landscape preview size; the portrait buffer has rows height
        // bytes wide and width rows.
        int width = size.width;
        int height = size.height;
        byte[] portrait = new byte[width * height];
        // 0xFF is white in the luminance plane, and the code's dark modules are written as 0.
        Arrays.fill(portrait, (byte) 0xFF);
        if (text != null) {
            // The portrait frame is height wide; the square is scaled from the screen to it.
            Rect crop = squareIn(height, width);
            // The code is drawn 10 pixels smaller than the square, which leaves a 5-pixel margin
            // on each side, matching the +5 offsets below.
            int side = Math.min(crop.width(), crop.height()) - 10;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) {
                        // Row crop.top + 5 + y and column crop.left + 5 + x in the portrait
                        // buffer, whose rows are height bytes long.
                        portrait[(crop.top + 5 + y) * height + crop.left + 5 + x] = 0;
                    }
                }
            }
        }
        // Sized for a YUV 4:2:0 frame: the luminance plane fills the first width * height bytes
        // and the chroma bytes stay zero.
        byte[] data = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rotates the image: landscape pixel (x, y) takes the portrait pixel at row x,
                // column height - 1 - y; with a 640 by 480 preview, landscape (0, 0) reads
                // portrait row 0, column 479.
                data[x + y * width] = portrait[x * height + height - y - 1];
            }
        }
        return data;
    }

    private static Rect squareIn(int width, int height) {
        // The framing rectangle is in screen pixels, so each edge is scaled by the target size
        // over the screen size.
        Rect frame = CameraManager.getInstance().getFramingRect();
        android.graphics.Point screen = new android.graphics.Point();
        ((android.view.WindowManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
        // Multiplies before dividing so that integer division loses less: a left edge of 100 on a
        // 480-pixel-wide screen, scaled to a width of 240, becomes 100 * 240 / 480 = 50.
        return new Rect(frame.left * width / screen.x, frame.top * height / screen.y,
                frame.right * width / screen.x, frame.bottom * height / screen.y);
    }

    @Test
    public void aPreviewFrameWithACodeEndsTheScanWithItsText() throws Exception {
        Host.install(RuntimeEnvironment.getApplication());
        ActivityController<QRScanActivity> controller = Robolectric.buildActivity(QRScanActivity.class).setup();
        QRScanActivity activity = controller.get();
        Camera device = startScanner(activity);
        Camera.Size size = device.getParameters().getPreviewSize();
        ShadowCamera camera = shadowOf(device);

        // A blank frame decodes to nothing, so the activity must keep running and return to the
        // PREVIEW state to ask for the next frame.
        camera.invokePreviewCallback(frame(size, null));
        AppRun.until("the next frame request", () -> !activity.isFinishing() && activity.decodeHandler.state == ScanHandler.ScanState.PREVIEW);
        // Waits and then runs the main looper, so that a late finish would still show up in the
        // check below.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // This frame holds a real code, and its text must come back in the result extra with
        // RESULT_OK.
        camera.invokePreviewCallback(frame(size, "keys of LOKLY-0042"));
        AppRun.until("the decoded code", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("keys of LOKLY-0042", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }
}
