package tordator.poc_lokly_appli_mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.issc.util.LogUtil;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.utils.TimeUtils;

final class DeviceManager$21 implements Runnable {
    final DeviceManager this$0;

    DeviceManager$21(DeviceManager manager) {
        this.this$0 = manager;
    }

    @Override
    public final void run() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.this$0.context);
        builder.setTitle(R.string.change_the_temporary_timer);
        builder.setCancelable(false);
        LayoutInflater inflater = ((Activity)this.this$0.context).getLayoutInflater();
        final View view = inflater.inflate(R.layout.modify_timer, null);
        builder.setView(view);
        final SeekBar bar = (SeekBar)view.findViewById(R.id.seekBarTimerValue);
        bar.setProgress(TimeUtils.getDelaySeconds(this.this$0.context) / 60);
        bar.setMax(24);
        final TextView timerText = (TextView)view.findViewById(R.id.textViewTimerValue);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timerText.setText(String.valueOf(progress) + DeviceManager$21.this.this$0.context.getString(R.string.minute));
                Log.d("onProgressChanged", "Min of : " + String.valueOf(progress));
            }
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) { }
        });
        builder.setPositiveButton(R.string.change, null);
        builder.setNegativeButton(R.string.cancel, null);
        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(-1).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View clicked) {
                DeviceManager$21.this.this$0.stopAlarm();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(DeviceManager$21.this.this$0.context).edit();
                editor.putInt("settings_disconnection_delay", bar.getProgress());
                editor.apply();
                editor.commit();
                if(bar.getProgress() > 0) {
                    DeviceManager$21.this.this$0.sendTimerValue(bar.getProgress() * 60);
                    dialog.dismiss();
                    DeviceManager.disconnectTimer.cancel();
                    DeviceManager.disconnectTimer = new CountDownTimer((long)(bar.getProgress() * 60 * 1000), 1000L) {

                        @Override
                        public final void onFinish() {
                            try {
                                DeviceManager.alarmPlaying = false;
                                DeviceManager$21.this.this$0.finalizeConnection();
                                if (DeviceManager$21.this.this$0.listener != null) {
                                    DeviceManager$21.this.this$0.listener.onTimerChanged("");
                                }

                                DeviceManager$21.this.this$0.saveFirstStart(true);
                                DeviceManager$21.this.this$0.shutdownDevice();
                                if (DeviceManager$21.this.this$0.context instanceof Activity) {
                                    ((Activity)DeviceManager$21.this.this$0.context).finish();
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            LogUtil.d("Too late");
                        }
                        @Override
                        public final void onTick(long millisUntilFinished) {
                            long seconds = millisUntilFinished / 1000L;
                            long[] parts = TimeUtils.toHoursMinutesSeconds(seconds);
                            long hours = parts[0];
                            long minutes = parts[1];
                            long secs = parts[2];
                            if(minutes == 0L && secs == 30L) {
                                DeviceManager$21.this.this$0.stopAlarm();
                                DeviceManager.access$3000(DeviceManager$21.this.this$0);
                            }

                            if(DeviceManager$21.this.this$0.listener != null) {
                                DeviceManager.remainingTime = String.format(DeviceManager$21.this.this$0.context.getString(R.string.timer_format), new Object[]{hours, minutes, secs});
                                DeviceManager$21.this.this$0.listener.onTimerChanged(String.format(DeviceManager$21.this.this$0.context.getString(R.string.timer_format), new Object[]{hours, minutes, secs}));
                            }

                            LogUtil.d("seconds remaining: " + seconds);
                        }
                    };
                    DeviceManager.disconnectTimer.start();
                }
                else {
                    ((Activity)DeviceManager$21.this.this$0.context).runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {
                            LogUtil.d("Timer need to be greater than 1 min");
                        }
                    });
                }
            }
        });
        dialog.getButton(-2).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View clicked) {
                dialog.dismiss();
            }
        });
    }
}
