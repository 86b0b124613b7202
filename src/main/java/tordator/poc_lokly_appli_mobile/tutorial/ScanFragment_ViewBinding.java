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

    target.stateImageview = butterknife.a.b.a(view, R.id.tuto_imageview, "field 'stateImageview'", ImageView.class);
    target.topTextview = butterknife.a.b.a(view, R.id.top_info_tuto, "field 'topTextview'", TextView.class);
    target.bottomTextview = butterknife.a.b.a(view, R.id.bottom_info_tuto, "field 'bottomTextview'", TextView.class);
    target.titleActionTextview = butterknife.a.b.a(view, R.id.title_button_textview, "field 'titleActionTextview'", TextView.class);
  }
}
