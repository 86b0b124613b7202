/*
 * Fills ScanFragment's four annotated image and text fields from its inflated view, and nulls them
 * again in unbind, which may run only once.
 */
package tordator.poc_lokly_appli_mobile.tutorial;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import tordator.lokly_appli_mobile.R;

public class ScanFragment_ViewBinding implements Unbinder {
  private ScanFragment target;

  public ScanFragment_ViewBinding(ScanFragment target, View view) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is not of the given class. The quoted
    // field name appears in that error.
    target.stateImageview = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.tuto_imageview, "field 'stateImageview'", ImageView.class);
    target.topTextview = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.top_info_tuto, "field 'topTextview'", TextView.class);
    target.bottomTextview = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.bottom_info_tuto, "field 'bottomTextview'", TextView.class);
    target.titleActionTextview = butterknife.internal.Utils.findRequiredViewAsType(view, R.id.title_button_textview, "field 'titleActionTextview'", TextView.class);
  }

  @Override
  public void unbind() {
    // The target is held in a local so the field can be cleared first, and its views are still
    // reachable for nulling.
    ScanFragment target = this.target;
    // A null target means unbind already ran, so a second call fails instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.stateImageview = null;
    target.topTextview = null;
    target.bottomTextview = null;
    target.titleActionTextview = null;
  }
}
