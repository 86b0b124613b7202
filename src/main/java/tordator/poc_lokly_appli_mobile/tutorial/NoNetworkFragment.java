/*
 * Shows the no-network step of the tutorial with a single button. The button opens Wi-Fi settings
 * while no network is available; otherwise it asks TutoActivity to update the network state. On
 * each resume it sets the step title and, if a network is available, notifies the listener, and
 * TutoActivity then swaps in SwitchOnFragment. The host must implement FragmentListener and must
 * be a TutoActivity.
 */
package tordator.poc_lokly_appli_mobile.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils.ButtonState;
import tordator.poc_lokly_appli_mobile.utils.TimeUtils;
import tordator.poc_lokly_appli_mobile.widgets.ActionButton;

public final class NoNetworkFragment extends android.support.v4.app.Fragment
{

	private FragmentListener listener;
	private View view;
	private ActionButton activeButton;

	/**
	 * The arguments bundle stays empty; it is set only so getArguments returns a bundle.
	 */
	public static NoNetworkFragment newInstance()
	{
		NoNetworkFragment fragment = new NoNetworkFragment();

		Bundle args = new Bundle();

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		view = inflater.inflate(R.layout.fragment_no_network, container, false);
		ButterKnife.bind(NoNetworkFragment.this, view);
		activeButton = (ActionButton) view.findViewById(R.id.active_ble);
		activeButton.setStatus(ButtonState.PARAMS);
		activeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The network is checked again at tap time, so the button either sends the user to
				// settings or re-runs the network update.
				if (!TimeUtils.isNetworkAvailable(getActivity()))
				{
					Intent intentOpenWifiSettings = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
					startActivity(intentOpenWifiSettings);
				}
				else
				{
					((TutoActivity) getActivity()).updateNetworkState(true);
				}
			}
		});

		((TutoActivity) getActivity()).setBackVisible(false);
		return view;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Fails at attach time when the host lacks the interface, rather than later in onResume
		// when listener is used.
		if (context instanceof FragmentListener)
		{
			listener = (FragmentListener) context;
		}
		else
		{
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getActivity().setTitle(getActivity().getString(R.string.configuration) + " 0/3");
		if (TimeUtils.isNetworkAvailable(getActivity()))
		{
			// Passing this fragment lets TutoActivity tell which step reported that the network is
			// available.
			listener.onFragmentAttached(NoNetworkFragment.this);
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// The listener is cleared here, so onResume relies on onAttach having run first.
		listener = null;
	}
}
