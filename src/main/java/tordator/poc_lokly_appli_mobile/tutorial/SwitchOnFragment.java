/*
 * Shows the switch-on step of the tutorial with one Next button that calls
 * TutoActivity.navigateNext, which moves from this step to PDFFragment. It hides the back arrow
 * when its view is created. The host must implement FragmentListener, but the listener is only
 * stored between attach and detach and never called here.
 */
package tordator.poc_lokly_appli_mobile.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils.ButtonState;
import tordator.poc_lokly_appli_mobile.widgets.ActionButton;

public final class SwitchOnFragment extends android.support.v4.app.Fragment
{

	private FragmentListener listener;
	private View view;
	private ActionButton activeButton;

	public static SwitchOnFragment newInstance()
	{

		SwitchOnFragment fragment = new SwitchOnFragment();

		Bundle args = new Bundle();

		// The bundle stays empty; newInstance takes no parameters to store.
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_switch_on_lokly, container, false);
		ButterKnife.bind(SwitchOnFragment.this, view);

		activeButton = (ActionButton) view.findViewById(R.id.active_ble);
		// The button shows the NEXT state, and its click handler below performs that navigation.
		activeButton.setStatus(ButtonState.NEXT);
		activeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((TutoActivity) getActivity()).navigateNext();
			}
		});
		((TutoActivity) getActivity()).setBackVisible(false);
		return view;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// A host without the interface fails here at attach time with a RuntimeException.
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
	public void onDetach()
	{
		super.onDetach();
		// Clearing the reference on detach keeps the fragment from holding on to the activity.
		listener = null;
	}
}
