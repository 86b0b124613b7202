/*
 * Passes each candidate point reported by the ZXing decoder into the viewfinder's
 * possibleResultPoints set, which the view's next onDraw consumes.
 */
package me.taldevex.lib.qrmodule.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class ViewfinderResultListener implements ResultPointCallback {
    private final ViewfinderView viewfinder;

    public ViewfinderResultListener(ViewfinderView viewfinderView) {
        this.viewfinder = viewfinderView;
    }

    @Override
    public final void foundPossibleResultPoint(ResultPoint r) {
        this.viewfinder.possibleResultPoints.add(r);
    }
}
