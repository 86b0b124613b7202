/*
 * Callback through which fragments receive a KeyEntry to show as a list item.
 */
package tordator.poc_lokly_appli_mobile.fragments;

import tordator.poc_lokly_appli_mobile.KeyEntry;

public interface FileItemCallback
{
	void onItemSelected( KeyEntry item );
}
