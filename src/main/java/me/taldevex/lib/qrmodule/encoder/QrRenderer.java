package me.taldevex.lib.qrmodule.encoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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

        public Builder() {
            this.foreground = -16777216;
            this.background = -1;
            this.margin = 2;
            this.alpha = 255;
            this.errorCorrection = ErrorCorrectionLevel.L;
            this.logoMode = PorterDuff.Mode.SRC_OVER;
        }

        public final Builder resetAlpha() {
            this.alpha = 255;
            return this;
        }

        public final Bitmap build() throws WriterException {
            MultiFormatWriter multiFormatWriter;
            String characterSet;
            BitMatrix bitMatrix;
            int i;
            int i2;
            int[] iArr;
            QrRenderer qrRenderer = new QrRenderer(this);
            Hashtable hashtable = new Hashtable();
            hashtable.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hashtable.put(EncodeHintType.ERROR_CORRECTION, qrRenderer.errorCorrection);
            hashtable.put(EncodeHintType.MARGIN, Integer.valueOf(qrRenderer.margin));
            multiFormatWriter = new MultiFormatWriter();
            characterSet = qrRenderer.content;
            BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;
            int i3 = 0;
            bitMatrix = multiFormatWriter.encode(characterSet, barcodeFormat, qrRenderer.size, qrRenderer.size, hashtable);
            i = bitMatrix.getWidth();
            i2 = bitMatrix.getHeight();
            iArr = new int[(i * i2)];

            while (i3 < i2) {
                for (int i4 = 0; i4 < i; i4++) {
                    iArr[(i3 * i) + i4] = bitMatrix.get(i4, i3) ? qrRenderer.foreground : qrRenderer.background;
                }
                i3++;
            }
            Bitmap bmp = Bitmap.createBitmap(i, i2, Bitmap.Config.ARGB_8888);
            bmp.setPixels(iArr, 0, i, 0, 0, i, i2);
            if (qrRenderer.logo != null && qrRenderer.logoSize > 0) {
                Bitmap sourceLogo = Bitmap.createBitmap(qrRenderer.logo);
                Bitmap logo = sourceLogo.copy(Bitmap.Config.ARGB_8888, true);
                // createBitmap hands back the caller's own logo when it is immutable.
                if (sourceLogo != qrRenderer.logo) {
                    sourceLogo.recycle();
                }
                int with = logo.getWidth();
                int height = logo.getHeight();
                int targetSize = qrRenderer.logoSize * height / with;
                int left = (qrRenderer.size - qrRenderer.logoSize) / 2;
                int top = (qrRenderer.size - targetSize) / 2;
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                paint.setAlpha(qrRenderer.alpha);
                paint.setXfermode(new PorterDuffXfermode(qrRenderer.logoMode));
                Canvas canvas = new Canvas(bmp);
                Rect bounds = new Rect(0, 0, with, height);
                canvas.translate((float) left, (float) top);
                canvas.drawBitmap(logo, bounds, new Rect(0, 0, qrRenderer.logoSize, targetSize), paint);
            }

            if (TextUtils.isEmpty(qrRenderer.label)) {
                return bmp;
            }

            Bitmap labeledBitmap = Bitmap.createBitmap(qrRenderer.size, qrRenderer.size * 3 / 2, Bitmap.Config.ARGB_8888);
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(qrRenderer.foreground);
            textPaint.setTextSize(20.0f);
            textPaint.setAntiAlias(true);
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
