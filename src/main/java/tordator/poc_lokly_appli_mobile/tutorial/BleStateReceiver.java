/*
 * Reacts to LeService BLE state broadcasts while TutoActivity shows a ScanFragment, redrawing that
 * fragment's image, texts and action button for each state. When several devices are found, it
 * shows a single-choice dialog of device names. Choosing a device connects through the fragment's
 * LoklyDeviceManager and turns the button into Next, which tears down the manager's service and
 * opens act_2_Nav_Lokly for that device. Cancel finalizes the connection and removes the fragment.
 */
package tordator.poc_lokly_appli_mobile.tutorial;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.support.v4.content.ContextCompat;
import android.widget.ArrayAdapter;

import com.issc.impl.LeService;

import java.util.List;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.LoklyDeviceManager;
import tordator.poc_lokly_appli_mobile.act_2_Nav_Lokly;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils.ButtonState;

final class BleStateReceiver extends BroadcastReceiver
{
	final TutoActivity activity;

	BleStateReceiver(TutoActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// The fragment check must pass before the cast below, because every branch writes to
		// ScanFragment fields; broadcasts that arrive while another fragment is shown are dropped.
		if (intent.getAction().equalsIgnoreCase(LeService.ACTION_BLE_STATE) && activity.currentFragment instanceof ScanFragment)
		{
			final ScanFragment fragment = (ScanFragment) activity.currentFragment;
			LeService.BleState ble = (LeService.BleState) intent.getSerializableExtra("BLESTATE");

			// Any state not named in a case leaves the fragment as it is.
			switch (ble)
			{
			case SCANNING:
				fragment.stateImageview.setImageDrawable(ContextCompat.getDrawable(fragment.getActivity(), R.drawable.img_config_search));
				fragment.bottomTextview.setText("");
				fragment.topTextview.setText(R.string.scanning_text);
				fragment.titleActionTextview.setText(R.string.please_wait);
				fragment.actionButton.setStatus(ButtonState.WAITING);
				fragment.actionButton.setOnClickListener(fragment.blockViewClickListener);
				break;
			case SEVERAL_FOUND:
				// The dialog listeners below capture this list, and the adapter index they receive
				// is used to look up a device in it.
				@SuppressWarnings("MismatchedQueryAndUpdateOfCollection") final List<BluetoothDevice> devices = fragment.bleManager.getDevices();
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

				builder.setTitle(fragment.getResources().getString(R.string.select_device_list));
				final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(fragment.getActivity(), android.R.layout.select_dialog_singlechoice);

				// Fill the adapter with the names of the found devices
				for (BluetoothDevice device : devices)
				{
					// Names are added in list order, so the position the user picks in the dialog
					// is the same index into devices.
					arrayAdapter.add(device.getName());
				}

				builder.setNegativeButton(fragment.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Cancel ends the connection attempt and takes the scan step off screen.
						fragment.bleManager.finalizeConnection();
						ScanFragment.removeFragment(fragment);
					}
				});

				builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

						dialog.dismiss();
						// This stores the chosen device in the manager before connectToDevice,
						// which works on that stored device.
						fragment.bleManager.setBluetoothDevice(devices.get(which));
						fragment.bleManager.connectToDevice();
						fragment.actionButton.setStatus(ButtonState.NEXT);
						fragment.actionButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								LoklyDeviceManager mManager = fragment.bleManager;
								// Runs only while service is non-null; the field is nulled either
								// way, so a second tap skips this block.
								if (mManager.service != null)
								{
									// The callback is detached before disconnect and close; an
									// exception from either call is swallowed, so the field is
									// still nulled and navigation still goes ahead.
									mManager.service.removeListener(mManager.protocolCallback);
									try
									{
										mManager.service.disconnect();
										mManager.service.close();
									}
									catch (Exception e)
									{
									}
									mManager.service = null;
								}
								// Opens the container configuration for the device picked in the
								// dialog.
								Intent intent = new Intent(fragment.getActivity(), act_2_Nav_Lokly.class);
								// BluetoothDevice is Parcelable, so the chosen device itself
								// travels in the "mDevice" extra.
								intent.putExtra("mDevice", (Parcelable) devices.get(which));
								intent.putExtra("showContainerConfig", true);
								fragment.startActivity(intent);
							}
						});
					}
				});
				builder.show();
				break;
			// A single device was found, so the button goes straight to the fragment's next step
			// with no dialog.
			case FOUND:
				fragment.stateImageview.setImageDrawable(ContextCompat.getDrawable(fragment.getActivity(), R.drawable.img_config_foundone));
				fragment.bottomTextview.setText("");
				fragment.topTextview.setText(R.string.lokly_found);
				fragment.titleActionTextview.setText(R.string.next);
				fragment.actionButton.setStatus(ButtonState.NEXT);
				fragment.actionButton.setOnClickListener(fragment.nextListener);
				break;
			// The button becomes a retry that uses the fragment's rescan listener.
			case NOT_FOUND:
				fragment.stateImageview.setImageDrawable(ContextCompat.getDrawable(fragment.getActivity(), R.drawable.img_config_foundnone));
				fragment.bottomTextview.setText(R.string.lokly_not_found);
				fragment.topTextview.setText(R.string.lokly_found_none);
				fragment.actionButton.setStatus(ButtonState.RESCAN);
				fragment.titleActionTextview.setText(R.string.scan_retry);
				fragment.actionButton.setOnClickListener(fragment.rescanListener);
				break;
			}
		}

	}
}
