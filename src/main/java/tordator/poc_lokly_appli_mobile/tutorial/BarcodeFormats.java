package tordator.poc_lokly_appli_mobile.tutorial;

import com.a.a.a_2;

import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Fixed groups of barcode formats. DecodeThread joins the 1D, QR and Data Matrix groups when no
 * formats are given.
 */
final class BarcodeFormats {
  static final Vector<a_2> PRODUCT_FORMATS;
  static final Vector<a_2> ONE_D_FORMATS;
  static final Vector<a_2> QR_CODE_FORMATS;
  static final Vector<a_2> DATA_MATRIX_FORMATS;

  static {
    // A capacity of 5 holds the four product formats.
    PRODUCT_FORMATS = new Vector<a_2>(5);
    PRODUCT_FORMATS.add(a_2.UPC_A);
    PRODUCT_FORMATS.add(a_2.UPC_E);
    PRODUCT_FORMATS.add(a_2.EAN_13);
    PRODUCT_FORMATS.add(a_2.EAN_8);

    // The capacity is the product formats plus four more: 4 + 4 = 8.
    ONE_D_FORMATS = new Vector<a_2>(PRODUCT_FORMATS.size() + 4);
    ONE_D_FORMATS.addAll(PRODUCT_FORMATS);
    ONE_D_FORMATS.add(a_2.CODE_39);
    ONE_D_FORMATS.add(a_2.CODE_93);
    ONE_D_FORMATS.add(a_2.CODE_128);
    ONE_D_FORMATS.add(a_2.ITF);

    QR_CODE_FORMATS = new Vector<a_2>(1);
    QR_CODE_FORMATS.add(a_2.QR_CODE);

    DATA_MATRIX_FORMATS = new Vector<a_2>(1);
    DATA_MATRIX_FORMATS.add(a_2.DATA_MATRIX);
  }

  private static final Pattern COMMA = Pattern.compile(",");
}
