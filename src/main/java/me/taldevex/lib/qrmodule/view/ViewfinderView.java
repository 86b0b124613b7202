/*
 * Draws a scanning overlay around the framing rectangle supplied by CameraManager: a dimmed mask
 * outside it, a two-pixel border, a pulsing laser line, a hint text and dots for candidate points.
 * ViewfinderResultListener fills possibleResultPoints; each onDraw takes that set, swaps in an
 * empty one, draws those points large and the previous frame's points small and faded. Every frame
 * schedules a redraw of the frame area 100 ms later, so the animation keeps itself running. While
 * resultBitmap is non-null the bitmap is drawn in the frame and the loop stops.
 */
package me.taldevex.lib.qrmodule.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.Collection;
import java.util.HashSet;

import me.taldevex.lib.qrmodule.R;
import me.taldevex.lib.qrmodule.camera.CameraManager;

public final class ViewfinderView extends View {
    /**
     * One alpha per frame; at one frame per 100 ms the laser completes a full fade-in and fade-out
     * every 800 ms.
     */
    private static final int[] pulseAlphas = {0, 64, 128, 192, 255, 192, 128, 64};
    private final int maskColor;
    Collection<ResultPoint> possibleResultPoints;
    private String scanHint;
    private final int laserColor;
    private Bitmap resultBitmap;
    private final int resultColor;
    private final int frameColor;
    private final int resultPointColor;
    private Collection<ResultPoint> lastResultPoints;
    private final Paint paint;
    private int pulseIndex;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        final Resources resources = context.getResources();
        // Hint text is 15 scaled pixels, so it follows the user's font-size setting.
        this.paint.setTextSize(resources.getDisplayMetrics().scaledDensity * 15.0F);
        this.paint.setAntiAlias(true);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.maskColor = this.getContext().getResources().getColor(R.color.viewfinder_mask);
        this.resultColor = this.getContext().getResources().getColor(R.color.result_view);
        this.frameColor = this.getContext().getResources().getColor(R.color.viewfinder_frame);
        this.laserColor = this.getContext().getResources().getColor(R.color.viewfinder_laser);
        this.resultPointColor = this.getContext().getResources().getColor(R.color.possible_result_points);
        this.scanHint = context.getString(R.string.scan_hint);
        this.pulseIndex = 0;
        this.possibleResultPoints = new HashSet<>(5);
    }

    public final void clearResultBitmap() {
        this.resultBitmap = null;
        this.invalidate();
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        // Without a framing rectangle nothing is drawn and no redraw is scheduled, so drawing
        // resumes only after another invalidate.
        final Rect frame = CameraManager.getInstance().getFramingRect();
        if (frame == null) {
            return;
        }
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        this.paint.setColor(this.resultBitmap != null ? this.resultColor : this.maskColor);
        // The four rectangles surround the frame; right and bottom are treated as inclusive edges
        // (hence the + 1) so the mask stops just outside the frame.
        canvas.drawRect(0.0f, 0.0f, width, frame.top, this.paint);
        canvas.drawRect(0.0f, frame.top, frame.left, (frame.bottom + 1), this.paint);
        canvas.drawRect((frame.right + 1), frame.top, width, (frame.bottom + 1), this.paint);
        canvas.drawRect(0.0f, (frame.bottom + 1), width, height, this.paint);
        if (this.resultBitmap != null) {
            // setColor above also set the alpha from resultColor; forcing 255 draws the result
            // bitmap fully opaque.
            this.paint.setAlpha(255);
            canvas.drawBitmap(this.resultBitmap, frame.left, frame.top, this.paint);
            // Returning here skips postInvalidateDelayed, which halts the animation while a result
            // is shown.
            return;
        }

        this.paint.setColor(this.frameColor);
        canvas.drawRect(frame.left, frame.top, (frame.right + 1), (frame.top + 2), this.paint);
        canvas.drawRect(frame.left, (frame.top + 2), (frame.left + 2), (frame.bottom - 1), this.paint);
        canvas.drawRect((frame.right - 1), frame.top, (frame.right + 1), (frame.bottom - 1), this.paint);
        canvas.drawRect(frame.left, (frame.bottom - 1), (frame.right + 1), (frame.bottom + 1), this.paint);
        this.paint.setColor(this.laserColor);
        // Alpha must be set after setColor, because setColor replaces the alpha too.
        this.paint.setAlpha(ViewfinderView.pulseAlphas[this.pulseIndex]);
        this.pulseIndex = (this.pulseIndex + 1) % ViewfinderView.pulseAlphas.length;
        // With top 100 and height 300 the middle is 250, giving a laser bar three pixels tall from
        // 249 up to 252, inset from the border.
        final int middle = frame.height() / 2 + frame.top;
        canvas.drawRect((frame.left + 2), (middle - 1), (frame.right - 1), (middle + 2), this.paint);
        this.paint.setColor(Color.WHITE);
        // The hint sits a quarter of the frame height below it, 75 pixels for a 300-pixel frame.
        canvas.drawText(this.scanHint, frame.centerX(), (frame.bottom + frame.height() / 4), this.paint);
        final Collection<ResultPoint> possibleResultPoints = this.possibleResultPoints;
        final Collection<ResultPoint> lastResultPoints = this.lastResultPoints;
        // Both sets are captured in locals first, so points added after the swap land in the new
        // set and show on the next frame.
        if (possibleResultPoints.isEmpty()) {
            // With no new points, the previous frame's dots are still drawn faded this time, then
            // dropped.
            this.lastResultPoints = null;
        }
        else {
            this.possibleResultPoints = new HashSet<>(5);
            this.lastResultPoints = possibleResultPoints;
            this.paint.setAlpha(255);
            this.paint.setColor(this.resultPointColor);
            for (final ResultPoint point : possibleResultPoints) {
                // Point coordinates are relative to the frame, hence the offset by its left and
                // top.
                canvas.drawCircle((frame.left + point.getX()), (frame.top + point.getY()), 6.0f, this.paint);
            }
        }
        if (lastResultPoints != null) {
            this.paint.setAlpha(127);
            this.paint.setColor(this.resultPointColor);
            for (final ResultPoint point : lastResultPoints) {
                canvas.drawCircle((frame.left + point.getX()), (frame.top + point.getY()), 3.0f, this.paint);
            }
        }
        // Only the frame region is invalidated, so the mask outside is not redrawn by this loop.
        this.postInvalidateDelayed(100L, frame.left, frame.top, frame.right, frame.bottom);
    }
}
