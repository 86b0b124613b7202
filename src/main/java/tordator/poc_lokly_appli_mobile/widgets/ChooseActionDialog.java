/*
 * Shows a titleless dialog with four action buttons wired in onCreate. Each button click opens the
 * act_9_Manage_Keys activity with an action extra and the key name given to the constructor, then
 * closes the dialog. Any other click only closes the dialog.
 */
package tordator.poc_lokly_appli_mobile.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.act_9_Manage_Keys;

/**
 * Dialog to choose an action to do on a container
 */
public final class ChooseActionDialog extends Dialog implements
		android.view.View.OnClickListener {

	public ChooseActionDialog(Context context, String keyName) {
		super(context);
		this.context = context;
		this.keyName = keyName;
	}

	@Override
	public final void onClick(View v) {
		Intent i;
		// The four cases differ only in the value stored under "HjdflK"; every one of them puts
		// keyName under "KsbFq545".
		switch (v.getId()) {
		case R.id.btn_export:
			i = new Intent(context, act_9_Manage_Keys.class);
			i.putExtra("HjdflK", "KsbFq542");
			i.putExtra("KsbFq545", keyName);
			break;
		case R.id.btn_import:
			i = new Intent(context, act_9_Manage_Keys.class);
			i.putExtra("HjdflK", "KsbFq541");
			i.putExtra("KsbFq545", keyName);
			break;
		case R.id.btn_reset:
			i = new Intent(context, act_9_Manage_Keys.class);
			i.putExtra("HjdflK", "KsbFq546");
			i.putExtra("KsbFq545", keyName);
			break;
		case R.id.btn_delete:
			i = new Intent(context, act_9_Manage_Keys.class);
			i.putExtra("HjdflK", "KsbFq543");
			i.putExtra("KsbFq545", keyName);
			break;
		// Any id without its own case builds no intent, so the dialog closes and nothing starts.
		default:
			dismiss();
			return;
		}
		dismiss();
		context.startActivity(i);
		dismiss();
	}


	public String keyName;

	public Context context;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_action_dialog_layout);
		// A zero-color drawable makes the window background fully transparent, so only the
		// layout's own views are visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		findViewById(R.id.btn_export).setOnClickListener(this);
		findViewById(R.id.btn_import).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		findViewById(R.id.btn_reset).setOnClickListener(this);
	}

}
