/*
 * Attaches PDFActivity's go_to_pdf_button and import_settings views to its goToPdf and goToImport
 * methods, and detaches them again in unbind, which may run only once.
 */
package tordator.poc_lokly_appli_mobile.tutorial;

import android.view.View;

import butterknife.Unbinder;

import tordator.lokly_appli_mobile.R;

public class PDFActivity_ViewBinding implements Unbinder {
  private PDFActivity target;

  private View goToPdfView;

  private View goToImportView;

  public PDFActivity_ViewBinding(final PDFActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the layout lacks the id, and the description string names the
    // method in that error.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.go_to_pdf_button, "method 'goToPdf'");
    goToPdfView = view;
    // The debouncing listener drops a second click that arrives before the first has been handled.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
  @Override
  public void doClick(View p0) {
   target.goToPdf(p0);
  }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.import_settings, "method 'goToImport'");
    goToImportView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
  @Override
  public void doClick(View p0) {
   target.goToImport(p0);
  }
    });
  }

  @Override
  public void unbind() {
    // The null target marks bindings already cleared, so a second unbind throws instead of
    // touching listeners that are already gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;
    goToPdfView.setOnClickListener(null);
    goToPdfView = null;
    goToImportView.setOnClickListener(null);
    goToImportView = null;
  }
}
