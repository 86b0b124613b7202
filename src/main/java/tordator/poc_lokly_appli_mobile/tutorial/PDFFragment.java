/*
 * Tutorial step that shows the PDF guide in a WebView through an online document viewer page and
 * offers a NEXT button. The button asks the host TutoActivity to move to the following step, so
 * this fragment must live in a TutoActivity or the click throws ClassCastException.
 */
package tordator.poc_lokly_appli_mobile.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils;
import tordator.poc_lokly_appli_mobile.widgets.ActionButton;

/**
 * A Fragment de PDFFragment HTML WebView
 */
public class PDFFragment extends android.support.v4.app.Fragment {
    /**
     * The arguments are an empty Bundle; the fragment reads nothing from them.
     */
    public static PDFFragment newInstance() {
        PDFFragment fragment = new PDFFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webKitPdf;

        // Inflate la vue Fragment
        View rootView = inflater.inflate(R.layout.fragment_pdf, container, false);

        webKitPdf = (WebView) rootView.findViewById(R.id.pdf_webview);
        // The PDF is not downloaded; the viewer page renders it and needs JavaScript to do so.
        webKitPdf.getSettings().setJavaScriptEnabled(true);
        webKitPdf.loadUrl("https://docs.google.com/viewer?url=https://s1.q4cdn.com/806093406/files/doc_downloads/test.pdf");

        // Affichage du bouton suivant
        ActionButton btn = (ActionButton) rootView.findViewById(R.id.active_ble);
        // The same active_ble button used by the other steps is switched to its NEXT look here.
        btn.setStatus(BluetoothViewUtils.ButtonState.NEXT);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TutoActivity) getActivity()).navigateNext();
            }
        });
        return rootView;
    }
}
