package tordator.poc_lokly_appli_mobile.tutorial;

import android.view.View;

import butterknife.Unbinder;

import tordator.lokly_appli_mobile.R;

/**
 * Connects the PDFActivity click handlers to their buttons: go_to_pdf_button to goToPdf and
 * import_settings to goToImport.
 */
public class PDFActivity_ViewBinding implements Unbinder {
  private PDFActivity target;

  private View goToPdfView;

  private View goToImportView;

  public PDFActivity_ViewBinding(final PDFActivity target, View source) {
    this.target = target;

    View view;
    view = butterknife.a.b.a(source, R.id.go_to_pdf_button, "method 'goToPdf'");
    goToPdfView = view;
    view.setOnClickListener(new butterknife.a.a() {
  @Override
  public void a(View p0) {
   target.goToPdf(p0);
  }
    });
    view = butterknife.a.b.a(source, R.id.import_settings, "method 'goToImport'");
    goToImportView = view;
    view.setOnClickListener(new butterknife.a.a() {
  @Override
  public void a(View p0) {
   target.goToImport(p0);
  }
    });
  }
}
