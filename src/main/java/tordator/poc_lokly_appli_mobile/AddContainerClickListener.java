/*
 * Handles the confirm button of a dialog that creates a container. It reads the name from a text
 * view and the size from a seek bar, asks the activity to add the container, and shows an error
 * dialog if that fails. The input dialog is dismissed after every attempt, whether it succeeds or
 * fails, but a click does nothing when the bar's progress is below 10.
 */
package tordator.poc_lokly_appli_mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import tordator.lokly_appli_mobile.R;

/**
 * Ok button listener that adds a container with the entered name and size.
 */
final class AddContainerClickListener implements DialogInterface.OnClickListener {
    /**
     * The activity performs the add and also hosts the error dialog.
     */
    final act_2_Nav_Lokly activity;
    final SeekBar sizeBar;
    final TextView nameView;

    AddContainerClickListener(act_2_Nav_Lokly activity, SeekBar sizeBar, TextView nameView) {
        this.activity = activity;
        this.sizeBar = sizeBar;
        this.nameView =nameView;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Progress under 10 ends the click here: nothing is added and dismiss is not called from
        // this code.
        if(sizeBar.getProgress()>=10) {
            // The bar's progress is passed as the size in MB. A false result from the activity
            // leads to the error dialog below.
            if (!activity.addContainer(nameView.getText().toString(), sizeBar.getProgress())) {
                Log.d("btnAddContainer", "An issue occur during adding a container");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.create_container_error);
                builder.setCancelable(true);
                // The OK button has no action of its own; it only closes the error dialog.
                builder.setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                builder.show();
            }
            // This line runs after both success and failure, so the input dialog is closed in
            // either case once the size passed the check.
            dialog.dismiss();
        }

    }
}
