/*
 * Calls toggleContainer on the ContainerView it was built with whenever its view is clicked.
 */
package tordator.poc_lokly_appli_mobile.widgets;

import android.view.View;

final class ExpandClickListener implements View.OnClickListener {
	
	final ContainerView containerView;
	
	ExpandClickListener(ContainerView containerView)
		{this.containerView = containerView;}
	
	@Override
	public void onClick(View view) {
		containerView.toggleContainer(); 
	}
}
