/*
 * Shows help by loading a PDF through an online document viewer page in a WebView, and hides the
 * active_ble button that the activity_help layout contains.
 */
package tordator.poc_lokly_appli_mobile.tutorial;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import tordator.lokly_appli_mobile.R;

public class HelpActivity extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading in onResume rather than onCreate reloads the viewer each time the activity comes
        // back to the front.
        WebView pdfContainer = (WebView) findViewById(R.id.pdf_webview);

        findViewById(R.id.active_ble).setVisibility(View.GONE);
        //Bypass PDF Download for external pdf url
        pdfContainer.getSettings().setJavaScriptEnabled(true);
        pdfContainer.loadUrl("https://docs.google.com/viewer?url=https://s1.q4cdn.com/806093406/files/doc_downloads/test.pdf");
    }

}
