/*
 * Renders text as a QR code bitmap: the Builder collects colours, size, margin, error-correction
 * level, an optional logo and an optional label, and build() copies them into a QrRenderer before
 * drawing. ZXing encodes the content into a BitMatrix, which is painted pixel by pixel in
 * foreground and background colours. A logo, if present, is scaled and centred on top of the code
 * with the chosen alpha and blend mode. A non-empty label makes build() return a taller bitmap
 * with the code at the top and centred text underneath.
 */
package me.taldevex.lib.qrmodule.encoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public final class QrRenderer {
    int background;
    Bitmap logo;
    int foreground;
    int logoSize;
    String content;
    int margin;
    String label;
    ErrorCorrectionLevel errorCorrection;
    int size;
    PorterDuff.Mode logoMode;
    int alpha;

    private QrRenderer(Builder builder) {
        this.margin = builder.margin;
        this.size = builder.size;
        this.foreground = builder.foreground;
        this.background = builder.background;
        this.content = builder.content;
        this.errorCorrection = builder.errorCorrection;
        this.logo = builder.logo;
        this.logoSize = builder.logoSize;
        this.alpha = builder.alpha;
        this.logoMode = builder.logoMode;
        this.label = builder.label;
    }

    public static final class Builder {
        public int background;
        public Bitmap logo;
        public int foreground;
        public int logoSize;
        public String content;
        public int margin;
        public String label;
        public ErrorCorrectionLevel errorCorrection;
        public int size;
        int alpha;
        public PorterDuff.Mode logoMode;

        /**
         * Defaults give black modules on white, a two-module quiet zone, opaque logo drawing with
         * normal SRC_OVER blending and the lowest error-correction level; content, size and logo
         * have no default.
         */
        public Builder() {
            this.foreground = Color.BLACK;
            this.background = Color.WHITE;
            this.margin = 2;
            this.alpha = 255;
            this.errorCorrection = ErrorCorrectionLevel.L;
            this.logoMode = PorterDuff.Mode.SRC_OVER;
        }

        /**
         * Sets the logo paint back to fully opaque; returns the builder so calls can be chained.
         */
        public final Builder resetAlpha() {
            this.alpha = 255;
            return this;
        }

        public final Bitmap build() throws WriterException {
            QrRenderer qrRenderer = new QrRenderer(this);
            // The hints fix UTF-8 for the content and pass through the error-correction level and
            // the quiet-zone margin, which ZXing counts in modules rather than pixels.
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, qrRenderer.errorCorrection);
            hints.put(EncodeHintType.MARGIN, qrRenderer.margin);
            BitMatrix bitMatrix = new MultiFormatWriter().encode(qrRenderer.content, BarcodeFormat.QR_CODE, qrRenderer.size, qrRenderer.size, hints);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // Pixels are stored row by row, so module (x, y) sits at index y * width + x in the
            // array handed to setPixels.
            int[] pixels = new int[(width * height)];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[(y * width) + x] = bitMatrix.get(x, y) ? qrRenderer.foreground : qrRenderer.background;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, width, 0, 0, width, height);
            if (qrRenderer.logo != null && qrRenderer.logoSize > 0) {
                Bitmap sourceLogo = Bitmap.createBitmap(qrRenderer.logo);
                // Drawing from a mutable ARGB_8888 copy means the caller's logo bitmap is never
                // touched by the render.
                Bitmap logo = sourceLogo.copy(Bitmap.Config.ARGB_8888, true);
                // createBitmap hands back the caller's own logo when it is immutable.
                if (sourceLogo != qrRenderer.logo) {
                    sourceLogo.recycle();
                }
                int logoWidth = logo.getWidth();
                int logoHeight = logo.getHeight();
                // The logo keeps its aspect ratio: with logoSize 80 and a 200x100 logo, targetSize
                // is 80 * 100 / 200 = 40.
                int targetSize = qrRenderer.logoSize * logoHeight / logoWidth;
                // Centring uses the requested size: for size 400, left = (400 - 80) / 2 = 160 and
                // top = (400 - 40) / 2 = 180.
                int left = (qrRenderer.size - qrRenderer.logoSize) / 2;
                int top = (qrRenderer.size - targetSize) / 2;
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                paint.setAlpha(qrRenderer.alpha);
                // The blend mode controls how logo pixels combine with the QR modules under them;
                // SRC_OVER simply paints over them.
                paint.setXfermode(new PorterDuffXfermode(qrRenderer.logoMode));
                Canvas canvas = new Canvas(bmp);
                Rect bounds = new Rect(0, 0, logoWidth, logoHeight);
                canvas.translate(left, top);
                canvas.drawBitmap(logo, bounds, new Rect(0, 0, qrRenderer.logoSize, targetSize), paint);
            }

            // A null or empty label returns the plain code.
            if (TextUtils.isEmpty(qrRenderer.label)) {
                return bmp;
            }

            // The labeled bitmap is half again as tall as the code: for size 400 it is 400x600,
            // and text begins at 400 * 9 / 8 = 450, just under the code.
            Bitmap labeledBitmap = Bitmap.createBitmap(qrRenderer.size, qrRenderer.size * 3 / 2, Bitmap.Config.ARGB_8888);
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(qrRenderer.foreground);
            textPaint.setTextSize(20.0f);
            textPaint.setAntiAlias(true);
            // Text wraps within the code width, centred, in 20-pixel type drawn in the foreground
            // colour.
            StaticLayout staticLayout = new StaticLayout(qrRenderer.label, textPaint, qrRenderer.size, Layout.Alignment.ALIGN_CENTER, 1.4f, 0.2f, false);
            Canvas canvas = new Canvas(labeledBitmap);
            canvas.drawColor(qrRenderer.background);
            canvas.drawBitmap(bmp, 0.0f, 0.0f, null);
            canvas.translate(0.0f, (float) ((qrRenderer.size * 9) / 8));
            staticLayout.draw(canvas);
            return labeledBitmap;
        }
    }
}
