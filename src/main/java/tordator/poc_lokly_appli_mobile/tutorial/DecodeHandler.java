package tordator.poc_lokly_appli_mobile.tutorial;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;

import me.taldevex.lib.qrmodule.camera.CameraManager;

final class DecodeHandler extends Handler
{

	private static final String TAG = "c";
	private final QRScanActivity activity;
	private final MultiFormatReader decoder;

	DecodeHandler(QRScanActivity activity, Hashtable<DecodeHintType, Object> hints)
	{
		decoder = new MultiFormatReader();
		this.decoder.setHints(hints);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message)
	{
		switch (message.what)
		{
		case CameraManager.PREVIEW_FRAME:
			decode((byte[]) message.obj, message.arg1, message.arg2);
			break;
		case 107:
			// Code 107 quits this thread's looper, which ends DecodeThread.run.
			Looper.myLooper().quit();
			break;
		}
	}

	/**
	 * Decode the data within the viewfinder rectangle, and time how long it took. For efficiency,
	 * reuse the same reader objects from one decode to the next.
	 *
	 * @param data   The YUV preview frame.
	 * @param width  The width of the preview frame.
	 * @param height The height of the preview frame.
	 */
	private void decode(byte[] data, int width, int height)
	{
		long start = System.currentTimeMillis();

		Result rawResult = null;
		byte[] rotatedData = new byte[data.length];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				// Rotates the frame 90 degrees clockwise, so pixel (x, y) lands at row x, column
				// height-1-y. With width 4 and height 3, pixel (0, 0) goes to index 0*3+3-0-1 = 2.
				// Only width*height bytes are written; the rest of rotatedData stays zero.
				rotatedData[x * height + height - y - 1] = data[x + y * width];
			}
		}

		// Width and height are swapped to match the rotated buffer.
		int tmp = width;
		width = height;
		height = tmp;

		PlanarYUVLuminanceSource source = CameraManager.getInstance().buildLuminanceSource(rotatedData, width, height);

		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

		try
		{
			rawResult = decoder.decodeWithState(bitmap);
		}
		catch (NotFoundException re)
		{
			// no barcode in this frame
		}
		finally
		{
			// This runs after every attempt, whether a result came back or NotFoundException was thrown.
			decoder.reset();
		}

		Handler handler;
		// No result sends code 103. A result sends code 102 with the result object and the
		// "barcode_bitmap" bundle.
		if (rawResult == null)
		{
			handler = activity.decodeHandler;
			Message message = Message.obtain(handler, 103);
			message.sendToTarget();
		}
		else
		{
			long end = System.currentTimeMillis();
            Log.d(TAG, "Found barcode ("+(end-start)+" ms):\n"+rawResult.toString());

			handler = activity.decodeHandler;
			Message message = Message.obtain(handler, 102, rawResult);

			Bundle bundle = new Bundle();
			bundle.putParcelable("barcode_bitmap", Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
					source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
			message.setData(bundle);
			message.sendToTarget();
		}

	}
}
