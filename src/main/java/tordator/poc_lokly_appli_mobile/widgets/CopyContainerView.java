/*
 * Inflates a container row with a radio button for choosing a copy target. Every change to the
 * radio's checked state goes through the overridden setSelected to the StateChangeListener,
 * together with the container set by setContainer.
 */
package tordator.poc_lokly_appli_mobile.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.KeyContainer;
import tordator.poc_lokly_appli_mobile.activities.StateChangeListener;

/**
 * Create view to see a container where user can select a container
 */
public final class CopyContainerView extends LinearLayout {

	private KeyContainer container;
	
	private RadioButton copyRadio;
	
    private StateChangeListener callback;

    public CopyContainerView(Context context, StateChangeListener callback) {
        super(context);
        this.callback = callback;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.container_copy_expandable_relative_layout, this, true);

        copyRadio = (RadioButton)findViewById(R.id.radio_btn_copy);
        // A user tap and a call to setChecked both land here, whenever the checked state actually
        // changes.
        copyRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				CopyContainerView.this.setSelected(isChecked);
			}
		});
    }


    public KeyContainer getContainer(){
        return container;
    }

	/**
	 * Overrides View.setSelected, so the callback receives the current container (null before
	 * setContainer) on any call to setSelected, including calls that are not from the radio.
	 */
	@Override
	public void setSelected(boolean isChecked)  {
		if(callback!=null)
			callback.onStateChanged(container, isChecked);
	}
	
	/**
	 * Calling this with the current state does nothing. A real change goes through the listener to
	 * the callback.
	 */
	public void setChecked(boolean isChecked)  {
		copyRadio.setChecked(isChecked);
	}
	
	/**
	 * The title keeps only its first letter in upper case, with a null or empty name using
	 * default_container_name. The rules icon is shown only for active containers.
	 */
	public void setContainer(KeyContainer container){
        this.container = container;
		String name = container.name;
        if(name==null || name.isEmpty())
            name = getContext().getString(R.string.default_container_name);
        ((TextView) findViewById(R.id.txt_title_container)).setText(name.substring(0,1).toUpperCase()+name.substring(1).toLowerCase());
		
		if(!container.active)
            findViewById(R.id.icon_file_rules).setVisibility(View.GONE);
		else
            findViewById(R.id.icon_file_rules).setVisibility(View.VISIBLE);
        
    }

}
