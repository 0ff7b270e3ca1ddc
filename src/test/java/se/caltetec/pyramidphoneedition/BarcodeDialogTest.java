/*
 * Checks the barcode path from page to dialog and back. The page's startScan opens BarcodeDialog
 * under the tag "dialog", and a decoded result becomes a script call on the main web view, after
 * which the dialog is dismissed. An empty text sends no script. Without camera permission,
 * startScan requests it with code 21.
 */
package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;

import se.caltetec.pyramidphoneedition.barcode.BarcodeDialog;

/** Scanning a code for the page. */
public class BarcodeDialogTest extends AppCase {

    /** What the camera hands the scanner: a QR code holding text, decoded by zxing. */
    private static BarcodeResult scanned(String text) throws Exception {
        // zxing encodes the text as a 120 by 120 matrix; each cell becomes one opaque black or
        // white pixel in row-major order, so index i is x = i % 120, y = i / 120 (index 245 is x
        // 5, y 2).
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        int[] pixels = new int[120 * 120];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % 120, i / 120) ? 0xff000000 : 0xffffffff;
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(120, 120, pixels)));
        // Decoding the drawn image gives a real zxing Result; no source data is attached, and
        // barcodeResult reads only the text.
        return new BarcodeResult(new QRCodeReader().decode(image), null);
    }

    private BarcodeDialog scan() {
        page().startScan("QR", "field1");
        idle();
        // The dialog is shown under the tag "dialog", so it can be found once the posted show has
        // run.
        return (BarcodeDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void scannedCodeGoesToThePageAndTheDialogCloses() throws Exception {
        start();
        grant(Manifest.permission.CAMERA);
        BarcodeDialog dialog = scan();
        dialog.barcodeResult(scanned("ART-1234"));
        idle();
        // The type, field id and text are quoted into a call wrapped in try/catch, so a page
        // without Pyramid.NativeApp raises nothing.
        assertEquals("try {\nPyramid.NativeApp.scanResult(\"QR\", \"field1\", \"ART-1234\");\n} catch(e) {\n}",
                web().getLastEvaluatedJavascript());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void emptyDataSendsNothingAndNoCameraPermissionAsksForIt() {
        start();
        grant(Manifest.permission.CAMERA);
        // A result whose text is empty must leave the web view without any evaluated script.
        scan().barcodeResult(new BarcodeResult(new Result("", null, null, BarcodeFormat.QR_CODE), null));
        idle();
        assertNull(web().getLastEvaluatedJavascript());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        page().startScan("QR", "field1");
        // 21 is the request code the camera permission request uses.
        assertEquals(21, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
