package tordator.poc_lokly_appli_mobile.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.issc.impl.LeService;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.LoklyDeviceManager;
import tordator.poc_lokly_appli_mobile.act_2_Nav_Lokly;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils;
import tordator.poc_lokly_appli_mobile.widgets.ActionButton;

/**
 * Tutorial step that waits for a device. Its host must be a TutoActivity that implements
 * FragmentListener.
 */
public class ScanFragment extends android.support.v4.app.Fragment {
  ActionButton actionButton;


  /**
   * Created at most once per instance, on the first attach.
   */
  LoklyDeviceManager bleManager;

  @BindView(R.id.bottom_info_tuto)
  TextView bottomTextview;
  /**
   * Vue
   */
  private View rootView;
  private FragmentListener listener;
  @BindView(R.id.tuto_imageview)
  ImageView stateImageview;
  @BindView(R.id.title_button_textview)
  TextView titleActionTextview;
  @BindView(R.id.top_info_tuto)
  TextView topTextview;

  /**
   * Clicks do nothing while the scan runs.
   */
  final View.OnClickListener blockViewClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
  };

  /**
   * Opens the container configuration for the one device found.
   */
  final View.OnClickListener nextListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          Intent nActivity = new Intent(getActivity(), act_2_Nav_Lokly.class);
          // Takes the first device in the manager's list; an empty list throws
          // IndexOutOfBoundsException.
          nActivity.putExtra("mDevice", (Parcelable) bleManager.getDevices().get(0));
          nActivity.putExtra("showContainerConfig", true);
          // The scan's manager lets go of the LE service, so act_2 holds the only session.
          bleManager.finalizeConnection();
          startActivity(nActivity);
      }
  };

  /**
   * Scans again. Throws NullPointerException once the service field has been cleared.
   */
  final View.OnClickListener rescanListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          bleManager.service.startScan();
      }
  };

  public ScanFragment() {
  }

  /**
   * Takes a fragment off its activity's screen.
   */
  static void removeFragment(ScanFragment fragment) {
      fragment.getFragmentManager().beginTransaction().remove(fragment).commit();
  }

  public static ScanFragment newInstance() {
    ScanFragment fragment = new ScanFragment();
    fragment.setArguments(new Bundle());
    return fragment;
  }

  @Override
  public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      rootView = inflater.inflate(R.layout.fragment_scan, container, false);

      // Valide la liaison "butterknife"
      ButterKnife.bind(this, rootView);

      actionButton = (ActionButton) rootView.findViewById(R.id.active_ble);
      actionButton.setStatus(BluetoothViewUtils.ButtonState.WAITING);
      // Clicks do nothing at first. The device dialog's connect button replaces this listener once
      // a device is picked.
      actionButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
          }
        });

      ((TutoActivity) getActivity()).setBackVisible(true);
      return rootView;
  }

  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);

    // The manager and receiver are set up only on the first attach. Because bleManager is already
    // set, a failed registration is never retried.
    if (bleManager == null) {
        bleManager = new LoklyDeviceManager(getActivity().getApplicationContext());
        try {
            // Register the activity's receiver for the BLE service broadcasts
            TutoActivity activity = (TutoActivity) getActivity();
            // If the host is not a TutoActivity, the ClassCastException is swallowed and no
            // receiver is registered. An earlier scan's receiver gives way to this one.
            if (activity.bleReceiver != null) {
                activity.unregisterReceiver(activity.bleReceiver);
            }
            activity.bleReceiver = new BleStateReceiver(activity);
            IntentFilter filter = new IntentFilter();
            filter.addAction(LeService.ACTION_BLE_STATE);
            activity.registerReceiver(activity.bleReceiver, filter);
            // Binding LeService starts the scan.
            bleManager.rebindService();
        } catch (Exception ex) {
        }
    }

    // A host that does not implement FragmentListener throws a RuntimeException on attach; the
    // message names OnFragmentInteractionListener.
    if (context instanceof FragmentListener) {
        listener = (FragmentListener) context;
    } else {
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

  }

  @Override
  public final void onDetach() {
      super.onDetach();
      // Cleared here so that no listener is held once this method has run.
      listener = null;
  }
}
