/*
 * Main screen that shows a device's key containers as ContainerView widgets and lets the user add
 * new ones. onCreate and onResume each start a Timer that polls the session's free space behind a
 * wait dialog, then refresh the add section once a non-negative value arrives. onResume also makes
 * this fragment the activity's callback, requests the container list and shows or hides the
 * external container. Incoming containers pass through addContainer into containerViews, keyed by
 * id, and file entries arrive through onItemSelected. The add button opens a settings dialog whose
 * listener classes share this fragment's button, handler and timeout runnable.
 */
package tordator.poc_lokly_appli_mobile.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.ChannelControl;
import tordator.poc_lokly_appli_mobile.KeyContainer;
import tordator.poc_lokly_appli_mobile.KeyEntry;
import tordator.poc_lokly_appli_mobile.activities.MainActivity;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;
import tordator.poc_lokly_appli_mobile.utils.NameInputFilter;
import tordator.poc_lokly_appli_mobile.widgets.ContainerView;

public class MainFragment extends Fragment implements FileItemCallback
{
	public String tag;
    private TextView containersCountText;
    private View rootView;
    ImageButton addContainerButton;
    private LinearLayout containersLayout;
	ChannelControl manager;
    private LinearLayout externalInfoLayout;
    private LinearLayout externalLayout;
    private Button ejectButton;
    /**
     * Views keyed by container id. A repeated id overwrites its entry, and clearContainers empties
     * the layout but not this map.
     */
    public Map < Integer, ContainerView > containerViews = new HashMap < Integer, ContainerView >();
	
	/**
	 * Written by AddContainerPositiveListener on each add request, which posts timeoutRunnable
	 * through this handler.
	 */
	public Handler handler;
	public Runnable timeoutRunnable;
    /**
     * Reassigned on each pollFreeSpace call. Each polling task stops its own timer through a
     * captured reference, not through this field.
     */
    private Timer timer;
	private String firstParam;
	private String secondParam;
	
	public MainFragment()
	{
		// Required empty public constructor
	}
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment MainFragment.
	 */
	public static MainFragment newInstance()
	{
		MainFragment fragment = new MainFragment();
		Bundle args = new Bundle();
		
		fragment.setArguments( args );
		// The tag is the new instance's own toString value.
		fragment.tag = fragment.toString();
		return fragment;
	}
	
	public final void hideOptionsExcept( int containerId )
	{
		for ( ContainerView containerView : containerViews.values() )
		{
			// Only views whose options panel is open are touched, so already-collapsed containers
			// and containerId itself are left as they are.
			if ( containerView.getContainer().id != containerId && containerView.optionsView != null )
			{
				containerView.optionsView.setVisibility( View.GONE );
				LinearLayout optionslayout = ( LinearLayout ) containerView.findViewById( R.id.container_options_layout );
				optionslayout.removeAllViews();
				containerView.optionsView = null;
				containerView.findViewById( R.id.container_options_layout ).setVisibility( View.GONE );
			}
		}
	}
	
	public final void addContainer( KeyContainer container )
	{
		// Re-enables the button that the add dialog disabled when it was clicked.
		addContainerButton.setEnabled( true );
		ContainerView containerView = new ContainerView( getActivity() );
		containerView.setCallback( manager );
		containerView.setMainFragment( MainFragment.this );
		containerView.setContainer( container );
		// Id 1 is the external container. It goes into externalLayout, where the eject button
		// finds it as containerViews.get(1), and every other id goes into the main list.
		if ( container.id != 1 )
		{
			containersLayout.addView( containerView );
		}
		else
		{
			externalLayout.addView( containerView );
		}
		containerViews.put( container.id, containerView );
		// Refreshes the count text and the add section's visibility after each insertion.
		updateAddButton();
	}
	
	@Override
	public final void onItemSelected( final KeyEntry entry )
	{
		// Runs on the UI thread because it changes views.
		getActivity().runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// entry.path starts with the container id before the first colon, e.g. "3:..."
					// gives 3. A non-numeric prefix or an id with no view throws, and the empty
					// catch drops the entry.
					int id = Integer.parseInt( entry.path.split( ":" )[ 0 ] );
					
					containerViews.get( id ).addItem( entry.path, entry, false );
					
					containerViews.get( id ).getContainer().updateSelected( false );
					containerViews.get( id ).refreshColors();
				}
				catch ( Exception e )
				{
				
				}
			}
		} );
	}
	
	public final void setExternalVisible( boolean visible )
	{
		// Showing only acts when the info layout is not already visible, so a repeated call adds
		// no second external view. Element 0 of the session's containers list is added, and it
		// lands in externalLayout only if its id is 1.
		if ( visible && externalInfoLayout.getVisibility() != View.VISIBLE )
		{
			externalInfoLayout.setVisibility( View.VISIBLE );
			addContainer( ContainerManager.instance.containers.get( 0 ) );
		}
		else if ( !visible )
		{
			// Hiding removes the external views but keeps the id 1 entry in containerViews.
			externalInfoLayout.setVisibility( View.GONE );
			externalLayout.removeAllViews();
		}
	}
	
	public final void clearContainers()
	{
		addContainerButton.setEnabled( true );
		// Only the main list is emptied; externalLayout and containerViews keep their contents.
		containersLayout.removeAllViews();
		updateAddButton();
	}
	
	/**
	 * The add section is shown only while fewer than tordator.poc_lokly_appli_mobile.ContainerManager.maxContainers are used and more than
	 * 100 MB is free. Exactly 100 MB free hides it. With no ContainerManager instance nothing
	 * changes.
	 */
	public final void updateAddButton()
	{
        if (ContainerManager.instance != null) {
            int availableSpace = ContainerManager.instance.connection.getFreeSpaceMB();
            int usedContainers = ContainerManager.instance.getStatus();
            // For example, if maxContainers were 5, with 3 used and 250 MB free the text reads
            // "3/5" plus the containers string. When the section is hidden, the count text keeps
            // its previous value.
            if (usedContainers < tordator.poc_lokly_appli_mobile.ContainerManager.maxContainers && availableSpace > 100) {
                containersCountText.setText(usedContainers + "/" + tordator.poc_lokly_appli_mobile.ContainerManager.maxContainers + " " + getActivity().getString(R.string.containers));

                rootView.findViewById(R.id.layout_add_container).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.layout_add_container).setVisibility(View.GONE);
            }
        }
	}
	
	@Override
	public void onAttach( Context context )
	{
		super.onAttach( context );
	}

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the empty Bundle that newInstance sets, both reads give null.
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }

        // The manager is read once here, so a later replacement of ContainerManager.instance is
        // not seen by this fragment.
        manager = ContainerManager.instance;
        pollFreeSpace();
    }

    /** Shows the wait dialog and polls, on a new Timer, until the device reports its free space. */
    private void pollFreeSpace() {
        timer = new Timer();
        final Timer pollTimer = timer;
        // The wait dialog is not cancelable, so only the polling task below dismisses it.
        final android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(getContext());
        b.setCancelable(false);
        LayoutInflater adbInflater = (((Activity) getContext()).getLayoutInflater());
        View dialogView = adbInflater.inflate(R.layout.waiting_connect, null);
        b.setView(dialogView);
        final AlertDialog waitDialog = b.show();

        // Built once so the timer thread can hand updateAddButton, which changes views, to the
        // activity's UI thread.
        final Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                updateAddButton();
            }
        };

        // Poll until the device reports its free space, then refresh the add button
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Without a session there is nothing to wait for, and onResume finishes the
                // activity.
                if (ContainerManager.instance == null) {
                    waitDialog.dismiss();
                    pollTimer.cancel();
                    return;
                }
                // A negative value means the free space is not known yet. The task reruns every
                // 100 ms, with no limit, until the value is zero or more.
                int availableSpace = ContainerManager.instance.connection.getFreeSpaceMB();
                if (availableSpace >= 0)
                {
                    waitDialog.dismiss();
                    // Detached meanwhile, the fragment has no screen left to refresh.
                    Activity activity = getActivity();
                    if (activity != null)
                        activity.runOnUiThread(refreshRunnable);
                    // Stops this task and its timer's thread, ending the polling.
                    cancel();
                    pollTimer.cancel();
                }
            }
        }, 0, 100);
    }

	
	@Override
	public View onCreateView(  LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Inflate the layout for this fragment
		rootView = inflater.inflate( R.layout.fragment_main, container, false );
        addContainerButton = ( ImageButton ) rootView.findViewById( R.id.btn_add_container );
        containersCountText = ( TextView ) rootView.findViewById( R.id.nb_containers_textview );
        externalInfoLayout = ( LinearLayout ) rootView.findViewById( R.id.infos_files_external );
        externalLayout = ( LinearLayout ) rootView.findViewById( R.id.external_layout );
        ejectButton = ( Button ) rootView.findViewById( R.id.eject_button_external );
        ejectButton.setOnClickListener( new View.OnClickListener()
		{
            @Override
            public void onClick(  View view )
			{
                // The eject button acts on the external container view stored under id 1, and
                // toggles it only while that container is loaded.
                ContainerView containerView = containerViews.get( 1 );

                if ( containerView.getContainer().loaded )
				{
                    containerView.toggleContainer();
                }
            }
        } );

        addContainerButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so repeated taps cannot open more dialogs. The dialog listeners
                // and addContainer re-enable it, while the toast and not-connected paths leave it
                // disabled.
                addContainerButton.setEnabled(false);

                // A null manager passes this test but fails the next one and ends at the toast.
                // The settings dialog opens only when the manager is connected and isReady returns
                // false.
                if (MainFragment.this.manager == null || MainFragment.this.manager.isConnected())
                {
                    if (MainFragment.this.manager != null && !MainFragment.this.manager.isReady())
                    {
                        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                        b.setTitle(R.string.please_select_settings_for_new_container);

                        b.setCancelable(false);

                        LayoutInflater adbInflater = (((Activity) getContext()).getLayoutInflater());
                        View dialogView = adbInflater.inflate(R.layout.add_container, null);
                        b.setView(dialogView);

                        final EditText labelText = (EditText) dialogView.findViewById(R.id.editTextContainerLabel);

                        InputFilter filter = new InputFilter.LengthFilter(10);
                        // Labels must pass NameInputFilter and are capped at 10 characters.
                        labelText.setFilters(new InputFilter[]{new NameInputFilter(), filter});

                        final SeekBar seekBarSizeInMB = (SeekBar) dialogView.findViewById(R.id.seekBarSizeInMB);
                        // The range runs from 0 to the free space in MB. SizeSeekBarListener lifts
                        // anything below 100 back to 100, the starting value set next.
                        seekBarSizeInMB.setMax(MainFragment.this.manager.getFreeSpaceMB());
                        seekBarSizeInMB.getProgressDrawable().setColorFilter(getContext().getColor(R.color.preferences_blue), PorterDuff.Mode.SRC_IN);
                        seekBarSizeInMB.setProgress(100);


                        b.setPositiveButton(getString(R.string.add), new AddContainerPositiveListener(MainFragment.this, seekBarSizeInMB, labelText));
                        b.setOnCancelListener(new AddContainerCancelListener(MainFragment.this));
                        b.setNegativeButton(R.string.cancel, new AddContainerNegativeListener(MainFragment.this));
                        // This overrides the earlier setCancelable(false), so a back press cancels
                        // the dialog and AddContainerCancelListener re-enables the button.
                        b.setCancelable(true);
                        final AlertDialog dialog = b.create();

                        final TextView sizeInMBText = (TextView) dialogView.findViewById(R.id.textViewSizeInMB);
                        // Starts the label at 100 to match the initial progress, because the
                        // listener is attached only after setProgress and was not called for it.
                        sizeInMBText.setText(getContext().getString(R.string.size_in_mb) + " " + 100);

                        seekBarSizeInMB.setOnSeekBarChangeListener(new SizeSeekBarListener(MainFragment.this, sizeInMBText));
                        dialog.show();
                        return;
                    }
                    // Reached when the manager is null or isReady returns true.
                    Toast.makeText(getContext().getApplicationContext(), R.string.container_cant_be_added_too_much_container, Toast.LENGTH_SHORT).show();
                }
            }
        } );
		containersLayout = ( LinearLayout ) rootView.findViewById( R.id.layout_main_fragment );
		return rootView;
	}
	
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );
	}
	
	@Override
	public void onViewStateRestored( Bundle savedInstanceState )
	{
		super.onViewStateRestored( savedInstanceState );
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

        // Polls again on every resume, so on first display both onCreate and onResume start a
        // timer and a wait dialog.
        pollFreeSpace();
		if ( ContainerManager.instance != null )
		{
			( ( MainActivity ) getActivity() ).callbackFragment = this;
			ContainerManager.instance.fotaPending = false;

			// Requests the container list again on every resume.
			ContainerManager.instance.connection.refreshContainers();
			if ( ContainerManager.instance.externalPresent )
			{
                setExternalVisible( true );
            }
            else
			{
				setExternalVisible( false );
			}
        }
		else
		{
			// Without a session the screen has nothing to show, so the activity is closed.
			getActivity().finish();
			
		}
		
	}
}
