package tordator.poc_lokly_appli_mobile.tutorial;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import java.util.List;

import tordator.poc_lokly_appli_mobile.LoklyDeviceManager;
import tordator.poc_lokly_appli_mobile.act_2_Nav_Lokly;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils;

/**
 * Handles a device picked from a dialog. which indexes devices, so the list must be in the same
 * order as the dialog items.
 */
final class ScanFragment$6 implements DialogInterface.OnClickListener {
final ScanFragment fragment;
final List devices;

ScanFragment$6(ScanFragment fragment, List list) {
    this.fragment = fragment;
    devices = list;
}

    @Override
    public final void onClick(DialogInterface dialog, final int which) {
        dialog.dismiss();
        fragment.bleManager.setBluetoothDevice((BluetoothDevice) devices.get(which));
        // Connects as soon as a device is picked, then turns the button into Next.
        fragment.bleManager.connectToDevice();

        fragment.actionButton.setStatus(BluetoothViewUtils.ButtonState.NEXT);
        fragment.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanFragment temp = fragment;
                LoklyDeviceManager mManager = temp.bleManager;
                // Runs only while service is non-null. Exceptions from the two calls in the try
                // block are swallowed, and the field is nulled either way, so a second tap skips
                // this block.
                if(mManager.service != null)
                {
                    mManager.service.a(mManager.protocolCallback);
                    try {
                        mManager.service.a();
                        mManager.service.b();
                    } catch (Exception e) {

                    }
                    mManager.service = null;
                }

                // On lance l'affichage directe de la configuration des containers
                Intent intent = new Intent(fragment.d(), act_2_Nav_Lokly.class);
                // Passes the device picked in the dialog, captured through which.
                intent.putExtra("mDevice", (Parcelable) devices.get(which));
                intent.putExtra("showContainerConfig",true);
                fragment.a(intent);
            }
        });
    }
}
