package tordator.poc_lokly_appli_mobile.tutorial;

import android.support.v4.app.Fragment;

/**
 * NoNetworkFragment calls this once the network is available.
 */
public interface FragmentListener
{
	/**
	 * Called by a fragment to notify the activity about it.
	 *
	 * @param fragment The fragment sending the notification.
	 */
	void onFragmentAttached(Fragment fragment);
}
