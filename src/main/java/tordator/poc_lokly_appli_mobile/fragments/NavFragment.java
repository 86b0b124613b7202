package tordator.poc_lokly_appli_mobile.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.ChannelControl;
import tordator.poc_lokly_appli_mobile.KeyContainer;
import tordator.poc_lokly_appli_mobile.KeyEntry;
import tordator.poc_lokly_appli_mobile.activities.MainActivity;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;
import tordator.poc_lokly_appli_mobile.widgets.FileItemLayout;

/**
 * Lists the entries under one KeyEntry passed as the "file" argument. Entries that arrive before
 * the list layout exists are queued.
 */
public class NavFragment extends Fragment implements FileItemCallback
{
	private static final String ARG_PARAM1 = "file";
	
	private TextView pathText;
	
	/**
	 * Every entry of this folder, whether its view was added or not yet. They are replayed in
	 * arrival order each time listLayout is created.
	 */
	private List< KeyEntry > pendingItems = new ArrayList< KeyEntry >();
	
	public String tag;
	
	private KeyEntry file;
	private View rootView;
	private LinearLayout listLayout;
	private ChannelControl manager;
	
	public NavFragment()
	{
		// Required empty public constructor
	}
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment NavFragment.
	 */
	public static NavFragment newInstance( KeyEntry file )
	{
		NavFragment fragment = new NavFragment();
		Bundle args = new Bundle();
		args.putSerializable( ARG_PARAM1, file );
		fragment.setArguments( args );
		fragment.tag = fragment.toString();
		return fragment;
	}
	
	@Override
	public void onAttach( Context activity )
	{
		super.onAttach( activity );
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		if ( getArguments() != null )
		{
			file = ( KeyEntry ) getArguments().getSerializable( ARG_PARAM1 );
		}
		manager = ContainerManager.instance;
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Inflate the layout for this fragment
		rootView = inflater.inflate( R.layout.fragment_nav, container, false );
		listLayout = ( LinearLayout ) rootView.findViewById( R.id.layout_nav_fragment );
		// Replays the entries now that listLayout is set; each replay keeps its entry again.
		List< KeyEntry > entries = new ArrayList< KeyEntry >( pendingItems );
		pendingItems.clear();
		for ( KeyEntry item : entries )
		{
			onItemSelected( item );
		}
        // Fallback path when no container matches or parsing fails.
        String pathName = file.path + "/";

        try
        {
            pathText = ( TextView ) rootView.findViewById( R.id.path_nav_textview );
            for ( KeyContainer kc : ContainerManager.instance.containers )
            {
                // The first character of file.path is read as the container id, so only
                // single-digit ids match. E.g. "3/docs" becomes container 3's name plus "/docs/".
                // A non-digit first character throws and the fallback path is kept.
                if ( kc.id == Integer.valueOf( file.path.substring( 0, 1 ) ) )
                {
                    pathName = kc.name + file.path.substring( 1, file.path.length() ) + "/";
                }
            }
        }
        catch ( Exception e )
        {

        }
        pathText.setText( pathName );

		return rootView;
	}
	
	/**
	 * Makes this fragment the callback target, so new entries are added to its list.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		( ( MainActivity ) getActivity() ).callbackFragment = this;
		
	}
	
	@Override
	public final void onItemSelected( KeyEntry item )
	{
		// If listLayout is not created yet, addView throws; either way the entry is kept for
		// onCreateView.
		try
		{
			
			FileItemLayout fileItemLayout = new FileItemLayout( getActivity(), false );
			fileItemLayout.setFileDirectoryItem( item );
			fileItemLayout.setCallback( manager );
            listLayout.addView( fileItemLayout );
            pendingItems.add( item );
		}
		catch ( Exception e )
		{
			pendingItems.add( item );
		}
	}
}
