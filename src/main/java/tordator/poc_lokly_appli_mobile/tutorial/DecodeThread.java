/*
 * Runs a background looper thread whose DecodeHandler decodes camera frames using the ZXing hints
 * built in the constructor. run prepares the looper, creates the handler on this thread, then
 * releases a one-shot latch. getHandler waits on that latch, so a caller on another thread gets
 * the handler only after run has created it.
 */
package tordator.poc_lokly_appli_mobile.tutorial;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

final class DecodeThread extends Thread {
  private final QRScanActivity activity;
  private final Hashtable<DecodeHintType, Object> hints;
  private Handler handler;
  private final CountDownLatch handlerLatch;

  DecodeThread(QRScanActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet, ResultPointCallback resultPointCallback) {

    this.activity = activity;
    // Counted down exactly once in run, after the handler exists.
    handlerLatch = new CountDownLatch(1);

    hints = new Hashtable<DecodeHintType, Object>(3);

    // With a null or empty list, the default is the 8 one-dimensional formats plus QR and Data
    // Matrix, for 10 formats in all.
    if (decodeFormats == null || decodeFormats.isEmpty()) {
      decodeFormats = new Vector<BarcodeFormat>();
      decodeFormats.addAll(BarcodeFormats.ONE_D_FORMATS);
	    decodeFormats.addAll(BarcodeFormats.QR_CODE_FORMATS);
	    decodeFormats.addAll(BarcodeFormats.DATA_MATRIX_FORMATS);
    }
    hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

    if (characterSet != null) {
      hints.put(DecodeHintType.CHARACTER_SET, characterSet);
    }
    // Hashtable rejects null values, so the callback must be non-null, unlike the character set
    // above.
    hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
  }

  Handler getHandler() {
    try {
      handlerLatch.await();
    } catch (InterruptedException ie) {
      // interrupted: return the handler as it is
    }
    return handler;
  }

  @Override
  public void run() {
    // The Handler binds to the current thread's looper, so prepare must come first; countDown
    // comes before loop because loop blocks until quit.
    Looper.prepare();
    handler = new DecodeHandler(activity, hints);
    handlerLatch.countDown();
    Looper.loop();
  }

}
