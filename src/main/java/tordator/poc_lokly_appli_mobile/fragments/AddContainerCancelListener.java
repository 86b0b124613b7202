/*
 * Re-enables the main fragment's add-container button when the add-container dialog is cancelled,
 * so a back press leaves the button usable again.
 */
package tordator.poc_lokly_appli_mobile.fragments;

import android.content.DialogInterface;

final class AddContainerCancelListener implements DialogInterface.OnCancelListener
{
    final MainFragment mf;
    
    AddContainerCancelListener( MainFragment mf )
    {
        this.mf = mf;
    }
    
    @Override
    public void onCancel( DialogInterface dialog )
    {
        this.mf.addContainerButton.setEnabled( true );
    }
}
