/*
 * Shows a full-screen camera scanner for one code, then passes the decoded text with type and
 * targetId to the main web view fragment and closes itself. It reaches that fragment through
 * WebViewActivity's pager adapter. onCreateView arms a single decode, and onResume and onPause
 * start and stop the camera with the fragment's lifecycle. type and targetId are passed through
 * unchanged, so they carry whatever was set before a result arrives.
 */
package se.caltetec.pyramidphoneedition.barcode;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import se.caltetec.pyramidphoneedition.R;
import se.caltetec.pyramidphoneedition.WebViewActivity;

/**
 * BarcodeDialog scans one code with the camera and hands its text to the main web view fragment,
 * which sends it to the page for the field targetId.
 */
public class BarcodeDialog extends DialogFragment implements BarcodeCallback {
    public String type;
    public String targetId;
    private DecoratedBarcodeView barcodeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.barcode_dialog, container, false);
        barcodeView = view.findViewById(R.id.barcode_scanner);
        // decodeSingle registers this dialog as the callback for one decode only; the camera
        // itself runs only between onResume and onPause.
        barcodeView.decodeSingle(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Without this the dialog window keeps its default wrapped size; MATCH_PARENT in both
            // directions makes the scanner fill the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * Casts the host to WebViewActivity, so this dialog works only inside that activity;
     * dismissing right after the hand-over ends the scan.
     */
    @Override
    public void barcodeResult(BarcodeResult result) {
        ((WebViewActivity) getActivity()).pagerAdapter.getMainFragment().sendBarcode(type, targetId, result.getText());
        dismiss();
    }
}
