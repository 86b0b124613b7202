package tordator.poc_lokly_appli_mobile;

import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import tordator.lokly_appli_mobile.R;

/**
 * Listener of the container size seek bar.
 */
final class SizeSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final act_2_Nav_Lokly activity;
    final TextView sizeView;

    SizeSeekBarListener(act_2_Nav_Lokly activity, TextView sizeView) {
        this.activity = activity;
        this.sizeView = sizeView;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, int progress, final boolean fromUser) {
        // Values under 100 are pushed back to 100, and the label shows 100 too. Example: a drag to
        // 40 shows 100.
        if(progress < 100) {
            seekBar.setProgress(100);
            progress = 100;
        }
        sizeView.setText(activity.getString(R.string.size_in_mb) + " " + String.valueOf(progress));
        Log.d("onProgressChanged", "Value of : " + String.valueOf(progress));
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {

    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {

    }
}
