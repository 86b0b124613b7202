/*
 * Keeps the add-container size seek bar at 100 MB or more and shows the chosen size in the dialog,
 * rounded down to a multiple of 10.
 */
package tordator.poc_lokly_appli_mobile.fragments;

import android.widget.SeekBar;
import android.widget.TextView;

import tordator.lokly_appli_mobile.R;

final class SizeSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final MainFragment mf;
    final TextView sizeInMBText;
    
    SizeSeekBarListener( MainFragment mf, TextView textView )
    {
        this.mf = mf;
        this.sizeInMBText = textView;
    }
    
    @Override
    public void onStopTrackingTouch( SeekBar seekBar )
    {
    }

    @Override
    public void onStartTrackingTouch( SeekBar seekBar )
    {
    }

    @Override
    public void onProgressChanged(SeekBar bar, int size, boolean fromUser )
    {
        if (size < 100)
        {
            // Dragging below 100 snaps the bar back, and setProgress calls this method again with
            // 100.
            bar.setProgress(100);
            size = 100;
        }
        // The rounding affects the display only: a progress of 157 shows as 150, while
        // AddContainerPositiveListener still sends 157.
        int val = 10 * ( size / 10 );
        this.sizeInMBText.setText( this.mf.getContext().getString( R.string.size_in_mb ) + " " + String
                .valueOf( val ) );
    }
}
