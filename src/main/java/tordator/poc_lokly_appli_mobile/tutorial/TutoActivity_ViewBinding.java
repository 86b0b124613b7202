/*
 * Binds TutoActivity's FrameLayout to fragmentContainer and sends clicks on the import_settings
 * view to goToImport through a debouncing listener. unbind undoes both and may run only once.
 */
package tordator.poc_lokly_appli_mobile.tutorial;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;

import tordator.lokly_appli_mobile.R;

public class TutoActivity_ViewBinding implements Unbinder {
  private TutoActivity target;

  private View importSettingsView;

  public TutoActivity_ViewBinding(final TutoActivity target, View source) {
    this.target = target;

    View view;
    // A required view: when the layout has no such id, Butter Knife throws instead of leaving the
    // field null.
    target.fragmentContainer = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.container, "field 'fragmentContainer'", FrameLayout.class);
    view = butterknife.internal.Utils.findRequiredView(source, R.id.import_settings, "method 'goToImport'");
    importSettingsView = view;
    // Butter Knife's debouncing listener drops extra clicks that arrive in quick succession, so
    // one tap starts the scan once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.goToImport(v);
      }
    });
  }

  @Override
  public void unbind() {
    TutoActivity target = this.target;
    // A second unbind throws, because target was already nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fragmentContainer = null;

    // Removing the listener drops the inner class's reference to the activity.
    importSettingsView.setOnClickListener(null);
    importSettingsView = null;
  }
}
