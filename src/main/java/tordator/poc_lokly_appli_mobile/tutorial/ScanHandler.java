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

import com.a.a.a_2;
import com.a.a.p;

import java.util.Vector;

import tordator.lokly_appli_mobile.R;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public final class ScanHandler extends Handler
{
	private static final String TAG = me.taldevex.lib.qrmodule.b.a.class.getSimpleName();
	private final QRScanActivity activity;
	final DecodeThread decodeThread;
	int state;

	public ScanHandler(QRScanActivity activity, Vector<a_2> decodeFormats, String characterSet)
	{
		this.activity = activity;
		decodeThread = new DecodeThread(activity, decodeFormats, characterSet,
				new me.taldevex.lib.qrmodule.view.a(activity.viewfinderView));
		decodeThread.start();
		// The state starts at SUCCESS because restartPreview acts only from SUCCESS; otherwise the
		// first preview would never start.
		state = ScanState.SUCCESS;

		// Start ourselves capturing previews and decoding.
		me.taldevex.lib.qrmodule.a.c.a().c();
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
			QRScanActivity act = activity;
			p rawResult = (p) message.obj;
			act.inactivityTimer.a();
			if (act.playBeep && act.mediaPlayer != null)
			{
				act.mediaPlayer.start();
			}
			if (act.vibrate)
			{
				((Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200L);
			}
			act.scanFrameView.setBackground(android.support.v4.b.a_2.a(act, R.drawable.scan_found));
			String text = rawResult.a;
			// An empty scan is reported as RESULT_CANCELED, so TutoActivity decodes only non-empty
			// text.
			if (text.equals(""))
			{
				act.setResult(Activity.RESULT_CANCELED);
			}
			else
			{
				Intent resultIntent = new Intent();
				Bundle extras = new Bundle();
				extras.putString("result", text);
				resultIntent.putExtras(extras);
				act.setResult(Activity.RESULT_OK, resultIntent);
			}
			act.finish();
			break;

		case 100:
			// Code 100 is acted on only while in PREVIEW, so no new request goes out after a
			// successful decode.
			if (state == ScanState.PREVIEW)
			{
				me.taldevex.lib.qrmodule.a.c.a().b(this);
			}
			break;

		case 103:
			// Nothing decoded: ask the decode thread for a new frame
			state = ScanState.PREVIEW;
			me.taldevex.lib.qrmodule.a.c.a().a(this.decodeThread.getHandler());
			break;

		case 104:
			Log.d(TAG, "Got return scan result message");
			activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
			activity.finish();
			break;

		case 105:
			Log.d(TAG, "Got product query message");
			String url = (String) message.obj;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			activity.startActivity(intent);
			break;
		}
	}

	private void restartPreview()
	{
		// A repeated code 101 while already previewing does nothing.
		if (state == ScanState.SUCCESS)
		{
			state = ScanState.PREVIEW;
			me.taldevex.lib.qrmodule.a.c.a().a(decodeThread.getHandler());
			me.taldevex.lib.qrmodule.a.c.a().b(this);
			activity.viewfinderView.a();
		}
	}

	/**
	 * Integer scan states. PREVIEW is used while frames are being decoded; SUCCESS is used before
	 * the first preview and after a decode.
	 */
	static final class ScanState
	{

		public static final int PREVIEW = 1, SUCCESS = 2, DONE = 3;
		private static final int[] VALUES = { PREVIEW, SUCCESS, DONE };

		protected ScanState()
		{
		}
	}
}
