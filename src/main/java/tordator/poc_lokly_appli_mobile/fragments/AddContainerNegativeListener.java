/*
 * Handles the add-container dialog's negative button by dismissing the dialog and re-enabling the
 * add button that the click handler disabled.
 */
package tordator.poc_lokly_appli_mobile.fragments;

import android.content.DialogInterface;

final class AddContainerNegativeListener implements DialogInterface.OnClickListener
{
    final MainFragment mf;

    AddContainerNegativeListener( MainFragment mainFragment )
    {
        mf = mainFragment;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        dialog.dismiss();
        mf.addContainerButton.setEnabled( true );
    }
    
}
