package me.taldevex.lib.qrmodule.view;

import com.a.a.r;
import com.a.a.s;

public final class ViewfinderResultListener implements s {
    private final ViewfinderView viewfinder;

    public ViewfinderResultListener(ViewfinderView viewfinderView) {
        this.viewfinder = viewfinderView;
    }

    @Override
    public final void a(r r) {
        this.viewfinder.possibleResultPoints.add(r);
    }
}
