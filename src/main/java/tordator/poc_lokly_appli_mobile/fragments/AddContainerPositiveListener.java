/*
 * Handles the add-container dialog's positive button by sending a create-container command and
 * arming a timeout for the reply. For a size of at least 100 MB, it shows the wait dialog, stores
 * a new Handler and timeout runnable in the fragment, and asks the fragment's manager to create
 * the container. When the timeout fires, it reads the static per-command counter shared through
 * LoklyDeviceManager. A value of zero leads to an error dialog whose OK button re-enables the add
 * button. Any other value has one count taken off it.
 */
package tordator.poc_lokly_appli_mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.CommandCode;
import tordator.poc_lokly_appli_mobile.LoklyDeviceManager;
import tordator.poc_lokly_appli_mobile.activities.MainActivity;

final class AddContainerPositiveListener implements DialogInterface.OnClickListener
{
    final MainFragment mf;
    final SeekBar seekBarSizeInMB;
    final EditText labelText;

    AddContainerPositiveListener( MainFragment mainFragment, SeekBar seekBar, EditText editText )
    {
        this.mf = mainFragment;
        this.seekBarSizeInMB = seekBar;
        this.labelText = editText;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        // This mirrors the 100 MB floor that SizeSeekBarListener enforces. Below it, no command is
        // sent and this listener leaves the add button disabled.
        if (this.seekBarSizeInMB.getProgress() >= 100)
        {
            ((MainActivity)this.mf.getActivity()).showWaitDialog();
            // These public fields of the fragment are overwritten on each request, replacing any
            // earlier handler and timeout runnable.
            this.mf.handler = new Handler();
            // Reports a failure when the device has not answered the command before the timeout
            this.mf.timeoutRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        // The counter array is indexed by the command's code, so ADD_NEW_CONTAINER
                        // has its own slot.
                        if (LoklyDeviceManager.commandCounters[CommandCode.ADD_NEW_CONTAINER.code] == 0)
                        {
                            ((MainActivity)mf.getActivity()).hideWaitDialog();

                            // If the fragment has been detached by now, getActivity() returns
                            // null, the call throws, and the empty catch swallows the timeout.
                            mf.getActivity().runOnUiThread(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            AlertDialog.Builder b = new AlertDialog.Builder(mf.getContext());
                                            b.setTitle(R.string.error);
                                            b.setMessage(R.string.create_container_error);
                                            b.setPositiveButton(mf.getContext().getString( R.string.OK), new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mf.addContainerButton.setEnabled(true);
                                                }
                                            });
                                            // The error dialog is not cancelable, so closing it
                                            // with OK is what re-enables the add button.
                                            b.setCancelable(false);
                                            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    mf.addContainerButton.setEnabled(true);
                                                }
                                            });
                                            b.show();
                                        }
                                    }
                            );
                        }
                        // A counted response is used up by this command; none leaves it at zero.
                        else
                        {
                            LoklyDeviceManager.commandCounters[CommandCode.ADD_NEW_CONTAINER.code]--;
                        }
                    } catch (Exception e) {
                    }
                }
            };

            // The timeout grows with the requested size: 2000 ms plus 20 ms per MB. For example,
            // 100 MB gives 4000 ms and 500 MB gives 12000 ms.
            this.mf.handler.postDelayed(this.mf.timeoutRunnable, 2000 + (this.seekBarSizeInMB.getProgress() * 20));
            // The timeout is armed before the command is sent. If addContainer reports failure,
            // the wait dialog is hidden and a toast is shown, but the posted timeout is not
            // removed and still runs later.
            if (!this.mf.manager.addContainer(this.labelText.getText().toString(), this.seekBarSizeInMB.getProgress())) {
                ((MainActivity)this.mf.getActivity()).hideWaitDialog();
                Toast.makeText(this.mf.getContext().getApplicationContext(), R.string.an_issue_occur_during_adding_container, Toast.LENGTH_SHORT).show();
            }
            // Closes the settings dialog whether or not the send succeeded.
            dialog.dismiss();
        }
    }
}
