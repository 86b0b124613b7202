/*
 * Calls toggleContainer on the ContainerView it was built with whenever its view is clicked.
 */
package tordator.poc_lokly_appli_mobile.widgets;

import android.view.View;

final class TitleClickListener implements View.OnClickListener {
	
	final ContainerView containerView;
	
	TitleClickListener(ContainerView containerView)
		{this.containerView = containerView;}
	
	@Override
	public void onClick(View view) {
		containerView.toggleContainer(); 
	}
}
