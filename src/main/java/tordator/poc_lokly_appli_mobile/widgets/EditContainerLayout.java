/*
 * A settings panel for one KeyContainer with three rows: rename, erase content and write
 * protection. The constructor inflates the layout, greys out the rename row for the container
 * whose id is 1, draws the write-protect checkbox from container.active and wires one shared click
 * handler to the three rows. Rename and erase are refused with a toast until container.loaded is
 * true. Rename opens RenameContainerDialog, and erase asks for confirmation before calling
 * ContainerManager. The write-protect toggle flips container.active, reopens the container if it
 * is selected, then clears the manager's container list and asks the ContainerView listener to
 * redraw its children.
 */
package tordator.poc_lokly_appli_mobile.widgets;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.KeyContainer;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;

public final class EditContainerLayout extends RelativeLayout {
    KeyContainer container;
    /**
     * May be null; the write-protect branch checks it before calling showChildren.
     */
    ContainerView listener;
    private LayoutInflater inflater;

    public EditContainerLayout(Context context, KeyContainer container, ContainerView listener) {
        super(context);
        this.container = container;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.edit_container_layout, this, true);

        // Container 1 keeps its rename row disabled and drawn in gray; the other rows stay as
        // inflated.
        if (this.container.id == 1) {
            this.findViewById(R.id.rename_layout).setEnabled(false);
            this.findViewById(R.id.rename_layout).setBackgroundColor(this.getContext().getColor(R.color.mdgray));
            ((TextView) this.findViewById(R.id.rename_textview)).setTextColor(this.getContext().getColor(R.color.dkgray));
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // One handler serves all three rows and dispatches on the id of the clicked view.
                switch (v.getId()) {
                    case R.id.rename_layout:
                        if (!EditContainerLayout.this.container.loaded) {
                            Toast.makeText(getContext(), R.string.you_need_to_mount_the_container_before,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        } else {
                            RenameContainerDialog dialog = new RenameContainerDialog(getContext(),
                                    EditContainerLayout.this.container, EditContainerLayout.this);

                            dialog.show();
                        }
                        break;
                    case R.id.format_layout:
                        if (!EditContainerLayout.this.container.loaded) {
                            Toast.makeText(getContext(), R.string.you_need_to_mount_the_container_before,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            // Both listeners are null here because the real handlers are attached
                            // after show().
                            builder.setTitle(R.string.do_you_want_to_erase_the_content_of_this_container);
                            builder.setMessage(R.string.are_you_sure);
                            builder.setPositiveButton(R.string.YES, null);
                            builder.setNegativeButton(R.string.NO, null);
                            final AlertDialog dialog1 = builder.create();

                            // With cancel and outside touches disabled, the dialog closes only
                            // through YES or NO.
                            dialog1.setCancelable(false);
                            dialog1.setCanceledOnTouchOutside(false);
                            dialog1.show();
                            // -1 and -2 are the DialogInterface ids of the positive and negative
                            // buttons. A plain View listener on a button replaces the dialog's own
                            // auto-dismiss, so each handler calls dismiss() itself.
                            dialog1.getButton(-1).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    ContainerManager.instance.connection.eraseContainerContent(EditContainerLayout.this.container);
                                    dialog1.dismiss();
                                }
                            });
                            dialog1.getButton(-2).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    dialog1.dismiss();
                                }
                            });
                        }
                        break;

                    case R.id.write_protect_layout:
                        // The icon is set to the state that active is about to take, before the
                        // flag flips below: a container that is not yet active gets the checked
                        // box.
                        if (!EditContainerLayout.this.container.active) {
                            ((ImageButton) EditContainerLayout.this.findViewById(R.id.write_protected_img_button))
                                    .setImageResource(R.drawable.icn_input_checkbox_check);
                        } else {
                            ((ImageButton) EditContainerLayout.this.findViewById(R.id.write_protected_img_button))
                                    .setImageResource(R.drawable.icn_input_checkbox);
                        }
                        EditContainerLayout.this.container.active = !EditContainerLayout.this.container.active;
                        // A selected container is closed by id, and after a 500 ms pause on the
                        // thread that delivered the click it is marked loaded, reselected and
                        // reopened by the same id.
                        if (EditContainerLayout.this.container.selected) {
                            ContainerManager.instance.onContainerClosed(EditContainerLayout.this.container.id);

                            try {
                                Thread.sleep(500);
                            } catch (Exception ignored) {
                            }

                            EditContainerLayout.this.container.loaded = true;
                            EditContainerLayout.this.container.updateSelected(true);
                            ContainerManager.instance.openContainer(EditContainerLayout.this.container.id);

                            Log.e("WRITEPROTECT", Integer.toString(EditContainerLayout.this.container.id));
                            ContainerManager.instance.connection.refreshContainers();
                        }
                        // Runs for every toggle, selected or not, and is followed by a redraw of
                        // the listener's children.
                        ContainerManager.instance.connection.clearContainers();
                        if (listener != null) {
                            listener.showChildren();
                        }
                        break;

                }
            }
        };
        // The initial icon mirrors active, checked when it is true.
        if (this.container.active)
            ((ImageButton) this.findViewById(R.id.write_protected_img_button))
                    .setImageResource(R.drawable.icn_input_checkbox_check);
        else
            ((ImageButton) this.findViewById(R.id.write_protected_img_button))
                    .setImageResource(R.drawable.icn_input_checkbox);

        this.findViewById(R.id.rename_layout).setOnClickListener(clickListener);
        this.findViewById(R.id.format_layout).setOnClickListener(clickListener);
        this.findViewById(R.id.write_protect_layout).setOnClickListener(clickListener);
    }

    @Override
    protected final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Only swaps the reference. The click handler reads this field when a row is tapped, so later
     * taps act on the new container, while the rename row state and the checkbox icon drawn in the
     * constructor stay as they were.
     */
    public final void setContainer(KeyContainer container) {
        this.container = container;
    }
}
