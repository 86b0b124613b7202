package tordator.poc_lokly_appli_mobile.tutorial;

import android.view.View;

final class ScanFragment$4 implements View.OnClickListener {
final ScanFragment fragment;

ScanFragment$4(ScanFragment fragment) {
    this.fragment = fragment;
}

    @Override
    public final void onClick(View v) {
        // Throws NullPointerException once the service field has been cleared, as ScanFragment$6
        // does.
        fragment.bleManager.service.c();
    }
}
