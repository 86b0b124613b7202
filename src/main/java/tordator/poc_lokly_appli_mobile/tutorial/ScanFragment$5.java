package tordator.poc_lokly_appli_mobile.tutorial;

import android.content.DialogInterface;

/**
 * Dialog button that only closes the dialog; no device is chosen.
 */
final class ScanFragment$5 implements DialogInterface.OnClickListener {
final ScanFragment fragment;

ScanFragment$5(ScanFragment fragment) {
    this.fragment = fragment;
}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
