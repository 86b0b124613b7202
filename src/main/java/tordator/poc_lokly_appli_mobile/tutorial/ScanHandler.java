/*
 * Runs on the UI thread and drives the QR scan loop for QRScanActivity together with DecodeThread.
 * The constructor starts the decode thread and the camera preview, and the SUCCESS seed lets
 * restartPreview request the first frame and autofocus. A no-result message sets PREVIEW and
 * requests another frame for the decode handler, so frames are decoded one at a time. A success
 * message beeps, vibrates, returns the text as the activity result and finishes.
 */
package tordator.poc_lokly_appli_mobile.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

import me.taldevex.lib.qrmodule.camera.CameraManager;
import me.taldevex.lib.qrmodule.view.ViewfinderResultListener;

import tordator.lokly_appli_mobile.R;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public final class ScanHandler extends Handler
{
	private static final String TAG = ScanHandler.class.getSimpleName();
	private final QRScanActivity activity;
	final DecodeThread decodeThread;
	/**
	 * Holds one of the ScanState constants: PREVIEW while a frame is out for decoding, SUCCESS at
	 * start and after a decode.
	 */
	int state;

	public ScanHandler(QRScanActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet)
	{
		this.activity = activity;
		decodeThread = new DecodeThread(activity, decodeFormats, characterSet,
				new ViewfinderResultListener(activity.viewfinderView));
		decodeThread.start();
		// restartPreview acts only in SUCCESS, so this seed is what lets the first frame request
		// go out.
		state = ScanState.SUCCESS;

		// Start ourselves capturing previews and decoding.
		CameraManager.getInstance().startPreview();
		restartPreview();
	}

	@Override
	public void handleMessage(Message message)
	{
		switch (message.what)
		{
		case 101:
			Log.d(TAG, "Got restart preview message");
			restartPreview();
			break;

		case 102:
			Log.d(TAG, "Got decode succeeded message");
			state = ScanState.SUCCESS;
			Bundle bundle = message.getData();
			if (bundle != null)
			{
				bundle.getParcelable("barcode_bitmap");
			}
			Result rawResult = (Result) message.obj;
			activity.inactivityTimer.onActivity();
			if (activity.beepEnabled && activity.beepPlayer != null)
			{
				activity.beepPlayer.start();
			}
			if (activity.resumed)
			{
				((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200L);
			}
			activity.scanIndicator.setBackground(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.scan_found));
			String text = rawResult.getText();
			// An empty text returns RESULT_CANCELED with no intent; any other text goes back in
			// the "result" extra, which TutoActivity reads for request code 200.
			if (text.equals(""))
			{
				activity.setResult(Activity.RESULT_CANCELED);
			}
			else
			{
				Intent resultIntent = new Intent();
				Bundle extras = new Bundle();
				extras.putString("result", text);
				resultIntent.putExtras(extras);
				activity.setResult(Activity.RESULT_OK, resultIntent);
			}
			activity.finish();
			break;

		case CameraManager.AUTO_FOCUS:
			// Autofocus is asked again only while in PREVIEW, so no new request goes out after a
			// successful decode.
			if (state == ScanState.PREVIEW)
			{
				CameraManager.getInstance().requestAutoFocus(this);
			}
			break;

		case 103:
			// Nothing decoded: ask the decode thread for a new frame
			state = ScanState.PREVIEW;
			// getHandler blocks until the decode thread has created its handler, so the frame is
			// never aimed at a null target once that thread runs.
			CameraManager.getInstance().requestPreviewFrame(this.decodeThread.getHandler());
			break;

		case 104:
			Log.d(TAG, "Got return scan result message");
			// The sender must put the result Intent in obj.
			activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
			activity.finish();
			break;

		case 105:
			Log.d(TAG, "Got product query message");
			// The sender must put a URL string in obj; it is opened with a view intent.
			String url = (String) message.obj;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			activity.startActivity(intent);
			break;
		}
	}

	private void restartPreview()
	{
		// Restarting only from SUCCESS means a second restart message, arriving while a frame is
		// already out, does not request a second frame.
		if (state == ScanState.SUCCESS)
		{
			state = ScanState.PREVIEW;
			CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandler());
			CameraManager.getInstance().requestAutoFocus(this);
			activity.viewfinderView.clearResultBitmap();
		}
	}

	static final class ScanState
	{

		public static final int PREVIEW = 1, SUCCESS = 2, DONE = 3;
		private static final int[] VALUES = { PREVIEW, SUCCESS, DONE };

		protected ScanState()
		{
		}
	}
}
