/*
 * Drives the main web view's WebViewClient and WebChromeClient directly, as WebView would, and
 * checks how the app responds. It covers the splash between page start and finish, and the empty
 * icon reply. It also covers the last finished URL becoming the next start URL, one automatic auth
 * answer before cancel, and the SSL, 401 and load-error dialogs that lead to settings. Link
 * routing by scheme, host and path, the start link handed to the page once, and the file chooser's
 * result are covered too.
 */
package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The main web view's clients: loading, login and load errors, link routing, the start link and
 * file inputs.
 */
public class MainWebClientTest extends AppCase {

    /**
     * Log of the fake auth handler's calls, appended in order, so one string shows both the
     * credentials used and the sequence.
     */
    private String answered = "";

    /**
     * Clicks a button on the newest AlertDialog and drains the looper so the click's effects, such
     * as opening settings, have happened.
     */
    private void clickOn(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    /**
     * The settings dialog must be the newest dialog, and an outside tap must leave it open.
     */
    private void assertSettingsOpenOutsideTapKept() {
        assertTrue(dialog() instanceof UrlInputDialog);
        assertFalse(shadowOf(dialog()).isCancelableOnTouchOutside());
    }

    @Test
    public void splashWhileLoadingAndFinishedPageLoadsAtNextStart() {
        start();
        WebView view = main().webView;
        assertEquals(START, web().getLastLoadedUrl());
        // onPageStarted hides the web view behind the splash; onPageFinished swaps them back.
        client().onPageStarted(view, START + "/next", null);
        assertEquals(View.VISIBLE, main().splashScreen.getVisibility());
        assertEquals(View.GONE, view.getVisibility());
        client().onPageFinished(view, START + "/next");
        assertEquals(View.GONE, main().splashScreen.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());

        // Favicon requests are answered with an image/png response that carries no data.
        WebResourceResponse icon = client().shouldInterceptRequest(view, START + "/favicon.ico");
        assertEquals("image/png", icon.getMimeType());
        assertNull(icon.getData());

        // Although start writes START again, the new activity loads the last finished URL, so that
        // URL takes precedence.
        start();
        assertEquals(START + "/next", web().getLastLoadedUrl());
    }

    @Test
    public void authIsAnsweredOnceThenA401OpensSettings() {
        start();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answered += username + ":" + password + ";";
            }

            @Override
            public void cancel() {
                answered += "cancel;";
            }
        };
        activity.saveUserName("sig");
        activity.savePassword("pw");
        client().onReceivedHttpAuthRequest(main().webView, handler, "host", "realm");
        // The second request for the same host is cancelled, giving "sig:pw;" then "cancel;".
        client().onReceivedHttpAuthRequest(main().webView, handler, "host", "realm");
        assertEquals("sig:pw;cancel;", answered);

        // An HTTP 401 opens a dialog titled with the username, password and URL message; its
        // neutral button opens settings.
        client().onReceivedHttpError(main().webView, null,
                new WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", null, null));
        assertEquals(activity.getString(R.string.check_your_username_password_and_url),
                shadowOf(dialog()).getTitle().toString());
        clickOn(DialogInterface.BUTTON_NEUTRAL);
        assertSettingsOpenOutsideTapKept();
    }

    @Test
    public void sslErrorAsksAndLoadErrorShowsBlank() {
        start();
        // Only proceed is overridden, so "proceed" appears in the log only when the positive
        // button is chosen.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answered = "proceed";
            }
        };
        client().onReceivedSslError(main().webView, handler, null);
        assertEquals("Ogiltigt SSL-certifikat", shadowOf(dialog()).getTitle().toString());
        clickOn(DialogInterface.BUTTON_POSITIVE);
        assertEquals("proceed", answered);

        client().onReceivedSslError(main().webView, handler, null);
        // The negative button opens settings instead of proceeding.
        clickOn(DialogInterface.BUTTON_NEGATIVE);
        assertSettingsOpenOutsideTapKept();

        // A failed load replaces the page with about:blank and shows a dialog whose neutral button
        // also opens settings.
        client().onReceivedError(main().webView, -2, "fail", START + "/x");
        assertEquals("about:blank", web().getLastLoadedUrl());
        assertEquals("Sidan kunde inte laddas", shadowOf(dialog()).getTitle().toString());
        clickOn(DialogInterface.BUTTON_NEUTRAL);
        assertSettingsOpenOutsideTapKept();
    }

    @Test
    public void linksAreRoutedByKind() {
        start();
        WebView view = main().webView;
        // tel: and mailto: links are taken over (true) and start a dial or mail intent carrying
        // the link.
        assertTrue(client().shouldOverrideUrlLoading(view, "tel:0701234567"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        assertTrue(client().shouldOverrideUrlLoading(view, "mailto:a@b.se"));
        assertEquals("mailto:a@b.se", nextStarted().getDataString());

        // Same-host pages stay in the web view (false), both under the start URL and, as
        // /proxy/login shows, a login path outside it; nothing is started for them.
        assertFalse(client().shouldOverrideUrlLoading(view, START + "/page"));
        assertFalse(client().shouldOverrideUrlLoading(view, "https://host/proxy/login"));
        assertNull(nextStarted());

        // Other hosts open in the browser, even when their address holds login or the start address.
        for (String other : new String[]{"https://other.example.org/x", "https://other.example.org/login?r=host/app"}) {
            assertTrue(client().shouldOverrideUrlLoading(view, other));
            Intent browser = nextStarted();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(other, browser.getDataString());
        }

        // The main tab leaves the pager's window at the second link tab, so this comes last.
        assertTrue(client().shouldOverrideUrlLoading(view, START + "/Trace/Trace/1"));
        // A Trace path opens a tab titled "Inspelning" and a File/Show path one titled "Web"; a
        // count of 3 means the first tab stays open.
        assertEquals("Inspelning", activity.pagerAdapter.getPageTitle(1));
        assertTrue(client().shouldOverrideUrlLoading(view, START + "/File/Show/2"));
        assertEquals("Web", activity.pagerAdapter.getPageTitle(2));
        assertEquals(3, activity.pagerAdapter.getCount());
    }

    @Test
    public void startLinkGoesToThePageOnceAfterTheFirstLoad() {
        // The launch intent's path and fragment are handed to runStartUrl after the first finished
        // page.
        start(START, new Intent(Intent.ACTION_VIEW, Uri.parse("https://host/app/order?id=7#details")));
        client().onPageFinished(main().webView, START);
        idle();
        String js = web().getLastEvaluatedJavascript();
        assertTrue(js, js.contains("Pyramid.NativeApp.runStartUrl(\"/app/order\","));
        assertTrue(js, js.contains(",\"details\");"));

        // A marker script shows that the next finished page evaluates nothing new, so the start
        // link is sent only once.
        main().webView.evaluateJavascript("other();", null);
        client().onPageFinished(main().webView, START + "/next");
        idle();
        assertEquals("other();", web().getLastEvaluatedJavascript());
    }

    @Test
    public void fileInputOffersGalleryAndCameraThenHandsBackTheImageOrNull() throws Exception {
        start();
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Uri[]> handed = new ArrayList<>();
        ValueCallback<Uri[]> callback = handed::add;
        web().getWebChromeClient().onShowFileChooser(main().webView, callback, null);
        // The chooser wraps a GET_CONTENT intent and offers camera capture as an extra initial
        // intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Parcelable[] camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) camera[0]).getAction());

        // A real 8 by 8 PNG is written so the picked file has content; it is returned as a file:
        // URI, but the page receives a content: URI.
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(1, handed.size());
        assertEquals(1, handed.get(0).length);
        assertEquals("content", handed.get(0)[0].getScheme());

        web().getWebChromeClient().onShowFileChooser(main().webView, callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick still answers the callback, with null, so handed grows to 2.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, handed.size());
        assertNull(handed.get(1));
    }
}
