/*
 * Dialog button listener whose click only dismisses the dialog it belongs to.
 */
package tordator.poc_lokly_appli_mobile;

import android.content.DialogInterface;

/**
 * Button listener that only dismisses the dialog.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {
    final act_2_Nav_Lokly activity;

    DismissClickListener(act_2_Nav_Lokly activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
