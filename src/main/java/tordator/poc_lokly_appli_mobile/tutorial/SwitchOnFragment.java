package tordator.poc_lokly_appli_mobile.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.a.g;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils.ButtonState;
import tordator.poc_lokly_appli_mobile.widgets.ActionButton;

/**
 * The tutorial step after the network check.
 */
public final class SwitchOnFragment extends g
{

	private FragmentListener listener;
	private View view;
	private ActionButton activeButton;

	public static SwitchOnFragment newInstance()
	{

		SwitchOnFragment fragment = new SwitchOnFragment();

		Bundle args = new Bundle();

		fragment.a(args);
		return fragment;
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container)
	{
		view = inflater.inflate(R.layout.fragment_switch_on_lokly, container, false);
		ButterKnife.bind(SwitchOnFragment.this, view);

		activeButton = (ActionButton) view.findViewById(R.id.active_ble);
		// NEXT calls navigateNext, which from SwitchOnFragment shows PDFFragment.
		activeButton.setStatus(ButtonState.NEXT);
		activeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((TutoActivity) d()).navigateNext();
			}
		});
		((TutoActivity) d()).setBackVisible(false);
		return view;
	}

	@Override
	public void a(Context context)
	{
		super.a(context);
		// The host must implement FragmentListener; any other host makes attaching throw.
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
	public void p()
	{
		super.p();
		// The listener is dropped here so that this fragment keeps no hold on the host.
		listener = null;
	}
}
