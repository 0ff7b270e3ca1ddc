/*
 * Base for the app's Robolectric tests. start writes an optional start URL into the START_URL
 * preferences, builds WebViewActivity through its full setup and drains the main looper. The
 * helpers reach into the running app: the main fragment, its shadow web view, the NativeInterface
 * object the page would call, the web view client, the newest dialog, permission grants and
 * started intents. Each test can then drive the app as the page and the system would.
 */
package se.caltetec.pyramidphoneedition;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Starts WebViewActivity as the launcher does and reaches the parts the app joins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final String START = "https://host/app";
    ActivityController<WebViewActivity> controller;
    WebViewActivity activity;

    /** Starts the app with START saved as the start URL (null: nothing saved). */
    void start(String startUrl, Intent intent) {
        // commit writes synchronously, so the value is in place before setup runs the activity's
        // onCreate.
        if (startUrl != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("START_URL", 0).edit()
                    .putString("START_URL", startUrl).commit();
        }
        // setup runs the activity through create, start, resume and visible, as a real launch
        // would.
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    void start() {
        start(START, null);
    }

    /**
     * The main looper is paused, so posted work does not run by itself; tests call this after each
     * action whose effect is posted.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainWebviewFragment main() {
        return activity.pagerAdapter.getMainFragment();
    }

    ShadowWebView web() {
        return shadowOf(main().webView);
    }

    MainWebviewFragment.NativeInterface page() {
        // The object the fragment registered under the JavaScript name NativeInterface; calling
        // its methods does what a call from the page would do.
        return (MainWebviewFragment.NativeInterface) web().getJavascriptInterface("NativeInterface");
    }

    WebViewClient client() {
        return web().getWebViewClient();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    boolean backPressed() {
        // Sends only the key-down event; the result is what the activity's onKeyDown returns, true
        // when it handled back.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
