/*
 * A dialog without a title bar for renaming a KeyContainer. Input passes NameInputFilter and then
 * a 10-character length filter. The change button sends the new name through ContainerManager's
 * connection only when getStatus() is above 0, then refreshes the container list, sets the badge
 * flag through TimeUtils and closes. At status 0 or below the tap does nothing and the dialog
 * stays open. Cancel just dismisses the dialog.
 */
package tordator.poc_lokly_appli_mobile.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.KeyContainer;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;
import tordator.poc_lokly_appli_mobile.utils.NameInputFilter;
import tordator.poc_lokly_appli_mobile.utils.TimeUtils;

public final class RenameContainerDialog extends Dialog {
    private KeyContainer container;
    private EditContainerLayout containerView;
    private Context context;

    public RenameContainerDialog(Context context, KeyContainer container,
                                 EditContainerLayout containerView) {
        super(context, R.style.DialogTheme);
        this.context = context;
        this.container = container;
        this.containerView = containerView;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rename_container);

        Button changeButton = (Button) findViewById(R.id.buttonChangeNameContainer);
        Button cancelButton = (Button) findViewById(R.id.buttonCancelNameContainer);
        final EditText input = (EditText) findViewById(R.id.editTextContainerLabel);

        // Filters run in array order, so characters rejected by NameInputFilter never count toward
        // the 10-character cap.
        input.setFilters(new InputFilter[]{new NameInputFilter(), new InputFilter.LengthFilter(10)});

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (ContainerManager.instance.getStatus() > 0) {
                    ContainerManager.instance.connection.
                            renameContainer(container, input.getText().toString());
                    ContainerManager.instance.connection.refreshContainers();
                    TimeUtils.setBadgeDisplayed(getContext(), true);
                    dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dismiss();
            }
        });
    }
}
