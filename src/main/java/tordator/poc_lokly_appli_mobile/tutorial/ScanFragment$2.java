package tordator.poc_lokly_appli_mobile.tutorial;

import android.view.View;

/**
 * Click listener with an empty body, so clicks are ignored.
 */
final class ScanFragment$2 implements View.OnClickListener {
final ScanFragment fragment;

ScanFragment$2(ScanFragment fragment) {
    this.fragment = fragment;
}

    @Override
    public final void onClick(View v) {
    }
}
