package tordator.poc_lokly_appli_mobile.tutorial;

import android.content.Context;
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
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils;
import tordator.poc_lokly_appli_mobile.widgets.ActionButton;

/**
 * Tutorial step that waits for a device. Its host must be a TutoActivity that implements
 * FragmentListener.
 */
public class ScanFragment extends android.support.v4.a.g {
  ActionButton actionButton;


  /**
   * Created at most once per instance, on the first attach.
   */
  LoklyDeviceManager bleManager;

  @BindView
  TextView bottomTextview;
  /**
   * Vue
   */
  private View rootView;
  private FragmentListener listener;
  @BindView
  ImageView stateImageview;
  @BindView
  TextView titleActionTextview;
  @BindView
  TextView topTextview;

  public ScanFragment() {
  }

  public static ScanFragment newInstance() {
    ScanFragment fragment = new ScanFragment();
    fragment.a(new Bundle());
    return fragment;
  }

  @Override
  public final View a(final LayoutInflater inflater,ViewGroup container) {
      rootView = inflater.inflate(R.layout.fragment_scan, container, false);

      // Valide la liaison "butterknife"
      ButterKnife.a(this, rootView);

      actionButton = (ActionButton) rootView.findViewById(R.id.active_ble);
      actionButton.setStatus(BluetoothViewUtils.ButtonState.WAITING);
      // Clicks do nothing at first. ScanFragment$6 replaces this listener once a device is picked
      // from the dialog.
      actionButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
          }
        });

      ((TutoActivity) d()).setBackVisible(true);
      return rootView;
  }

  @Override
  public final void a(Context context) {
    super.a(context);

    // The manager and receiver are set up only on the first attach. Because bleManager is already
    // set, a failed registration is never retried.
    if (bleManager == null) {
        bleManager = new LoklyDeviceManager(d().getApplicationContext());
        try {
            // Register the activity's receiver for the BLE service broadcasts
            TutoActivity activity = (TutoActivity) d();
            // If the host is not a TutoActivity, the ClassCastException is swallowed and no
            // receiver is registered.
            activity.bleReceiver = new TutoActivity$2(activity);
            IntentFilter filter = new IntentFilter();
            filter.addAction(LeService.a_4);
            activity.registerReceiver(activity.bleReceiver, filter);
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
  public final void p() {
      super.p();
      // Cleared here so that no listener is held once this method has run.
      listener = null;
  }
}
