/*
 * Opens SignDialog through the page's startSignature with an id, a text, a name and a date, draws
 * on the pad with synthetic touches and checks what reaches the page. Sending evaluates
 * signatureFinished with the id and a Base64 SVG, 700 by 350, that holds the name, the date, a
 * line and the scaled stroke, and then closes the dialog. The dialog holds sensor landscape while
 * open; cancel closes it without a script and restores full-sensor orientation.
 */
package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The signature dialog that the page opens. */
public class SignDialogTest extends AppCase {

    /**
     * Four events 20 ms apart go from (10,10) through (40,25) and (70,40) to (100,55), so the
     * stroke starts at 10,10 as the SVG check expects.
     */
    private static void draw(SignaturePad pad) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            pad.onTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], 10 + 30 * i, 10 + 15 * i, 0));
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private SignDialog open(String... data) {
        start();
        // The strings are, in order, the id, the text, the name and the date, as the checks on the
        // views show.
        page().startSignature(data);
        idle();
        return (SignDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void signatureIsSentToThePageAsScaledSvg() {
        SignDialog dialog = open("42", "Jag godkänner", "Anna Berg", "2026-12-17");
        View view = dialog.getView();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("Anna Berg", text(view, R.id.user_name));
        assertEquals("2026-12-17", text(view, R.id.date));
        assertEquals("Jag godkänner", text(view, R.id.textView));

        SignaturePad pad = view.findViewById(R.id.signature_pad);
        draw(pad);
        assertFalse(pad.isEmpty());
        // The delete button clears the drawn stroke, so the pad reads empty again.
        view.findViewById(R.id.tvDeleteSignature).performClick();
        assertTrue(pad.isEmpty());

        draw(pad);
        view.findViewById(R.id.sendOrderBtn).performClick();
        idle();
        // The group captures the Base64 text; 42 is the id passed to startSignature.
        Matcher sent = Pattern.compile("Pyramid\\.NativeApp\\.signatureFinished\\(42,0,\"([^\"]*)\"\\)")
                .matcher(web().getLastEvaluatedJavascript());
        assertTrue(sent.find());
        String svg = new String(Base64.decode(sent.group(1), Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(svg, svg.contains("width=\"700\"") && svg.contains("height=\"350\""));
        assertTrue(svg, svg.contains(">Anna Berg</text>") && svg.contains(">2026-12-17</text>"));
        // The fixed line runs from x 20.1 to 679.9 at y 227.5.
        assertTrue(svg, svg.contains("d=\"M20.1 227.5H679.9\""));
        assertTrue(svg, svg.contains("transform=\"scale(") && svg.contains("<path d=\"M10,10c"));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void cancelClosesWithoutSending() {
        SignDialog dialog = open("1", "t", "n", "d");
        dialog.getView().findViewById(R.id.tvCancelSignature).performClick();
        idle();
        assertFalse(dialog.isAdded());
        assertNull(web().getLastEvaluatedJavascript());
        // Cancel also gives the orientation back to the full sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
    }
}
