/*
 * First tutorial step, shown while Bluetooth is off. Its button, given the SCAN_OFF look, asks the
 * system to enable Bluetooth and does nothing when the adapter is already on. Creating the view
 * also hides the TutoActivity back button, so the host must be a TutoActivity. Each resume titles
 * the screen as step 0 of 3.
 */
package tordator.poc_lokly_appli_mobile.tutorial;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils;
import tordator.poc_lokly_appli_mobile.widgets.ActionButton;

/**
 * A Fragment activation button BLE
 */
public class NoBLEFragment extends android.support.v4.app.Fragment {

    private View rootView;
    private ActionButton bleButton;

    public NoBLEFragment() {
    }

    public static NoBLEFragment newInstance() {
        NoBLEFragment fragment = new NoBLEFragment();
        // The arguments Bundle stays empty; nothing is read from it later.
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_no_ble, container, false);

        // Valide la liaison "butterknife"
        ButterKnife.bind(this, rootView);
        bleButton = (ActionButton) rootView.findViewById(R.id.active_ble);
        bleButton.setStatus(BluetoothViewUtils.ButtonState.SCAN_OFF);
        bleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A null adapter, as on a device without Bluetooth, is handled like one that is
                // off and triggers the enable request.
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                   // nothing
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // This is started through the activity, not the fragment, so the result for
                    // request code 2 goes to the host activity's onActivityResult.
                    getActivity().startActivityForResult(enableBtIntent, 2);
                }
            }
        });

        ((TutoActivity) getActivity()).setBackVisible(false);

        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // This is set on every resume so the title comes back when this step returns to the front:
        // the configuration string followed by " 0/3".
        getActivity().setTitle(getActivity().getString(R.string.configuration) + " 0/3");
    }

}
