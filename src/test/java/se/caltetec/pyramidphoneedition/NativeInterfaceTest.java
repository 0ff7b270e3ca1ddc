/*
 * Calls the NativeInterface methods as the page would and checks their effects on the activity and
 * the main web view. It covers back handling that asks the page which screen it shows, and the
 * login state showing or hiding the settings button. It also covers the theme color, app
 * information, credentials as JSON, and window.open choosing between a link tab and the browser.
 * Several calls post their work to the main thread, so each is followed by draining the looper.
 */
package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

/** The page's calls through NativeInterface. */
public class NativeInterfaceTest extends AppCase {

    @Test
    public void backOnTheMainTabAsksThePageThenLeavesOrGoesBack() {
        start();
        // An ordinary page element; afterwards back is handled by evaluating a script that makes
        // the page report its markup to findElementHomePage.
        page().findElement("<div class='ppedlg-other'>");
        idle();
        assertTrue(backPressed());
        assertTrue(web().getLastEvaluatedJavascript().contains("NativeInterface.findElementHomePage("));
        web().setCanGoBack(true);
        // On a page other than home, with history, the answer goes back one step and keeps the app
        // in front.
        page().findElementHomePage("<div class='ppedlg-order'>");
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // On the home page's markup the task moves to the background instead.
        page().findElementHomePage("<div class='ppedlg-phhome'>");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void loginStateShowsOrHidesTheSettingsButton() throws InterruptedException {
        start();
        activity.saveUserName("sig");
        // The page calls the bridge on a thread of its own; the script runs on the main thread.
        Thread bridge = new Thread(() -> page().findElement("<div class='ppedlg-phlogin'>"));
        bridge.start();
        bridge.join();
        // Nothing is evaluated until the looper runs, so the bridge posts its script rather than
        // running it on the calling thread.
        assertNull(web().getLastEvaluatedJavascript());
        idle();
        // The login page shows the settings button and fills the saved username into the page's
        // sign field.
        assertEquals(View.VISIBLE, activity.fab.getVisibility());
        assertEquals("document.getElementsByClassName('ppe-login-sign')[0].value = \"sig\";",
                web().getLastEvaluatedJavascript());
        // loginDone hides the settings button again.
        page().loginDone();
        idle();
        assertEquals(View.GONE, activity.fab.getVisibility());

        // While the settings button shows, back leaves the app even off the home page.
        page().logoutDone();
        idle();
        // logoutDone shows the button and resets the status bar to the default #6699cc.
        assertEquals(View.VISIBLE, activity.fab.getVisibility());
        assertEquals(Color.parseColor("#6699cc"), activity.getWindow().getStatusBarColor());
        page().findElementHomePage("<div class='ppedlg-order'>");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void themeColorFromThePageOrTheDefaultForBadInput() {
        start();
        // The three strings are read as red, green and blue and colour both the status bar and the
        // tab bar.
        page().setThemeColor(new String[]{"10", "20", "30"});
        assertEquals(Color.rgb(10, 20, 30), activity.getWindow().getStatusBarColor());
        assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) activity.tabLayout.getBackground()).getColor());
        // An array with only two entries, one of them not a number, falls back to the default
        // color.
        page().setThemeColor(new String[]{"10", "x"});
        assertEquals(Color.parseColor("#6699cc"), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void appInformationGoesToThePage() {
        start();
        assertEquals("1.3.2", page().getVersion());
        grant(Manifest.permission.CAMERA);
        // The first script reads a value from the page; feeding its callback "{}" makes the app
        // send its information.
        page().requestAppInformation();
        idle();
        assertEquals("SB_SYSSET_SCANCODESINGLE", web().getLastEvaluatedJavascript());
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("{}");
        // Whitespace is stripped so only the JSON content is compared; with camera permission
        // granted, every capability flag is true.
        String js = web().getLastEvaluatedJavascript().replaceAll("\\s", "");
        assertTrue(js, js.contains("Pyramid.NativeApp.sendAppInformation({\"app\":\"phone\","
                + "\"capabilities\":{\"scancodesupported\":true,\"signatureavailable\":true,"
                + "\"scancodeauthstatus\":true},\"os\":\"Android\",\"version\":\"1.3.2\"});"));
    }

    @Test
    public void credentialsGoToThePage() throws Exception {
        start();
        activity.saveUserName("sig");
        activity.savePassword("pw");
        // The token is read from the preferences named MyFirebaseMessagingService.TAG under the
        // key "ID".
        activity.getSharedPreferences(MyFirebaseMessagingService.TAG, 0).edit().putString("ID", "tok").commit();
        // DeviceName comes from the secure setting bluetooth_name.
        Settings.Secure.putString(activity.getContentResolver(), "bluetooth_name", "Pelles telefon");
        JSONObject json = new JSONObject(page().getCredentials());
        assertEquals("sig", json.getString("Sign"));
        assertEquals("pw", json.getString("Pass"));
        assertEquals("tok", json.getString("NotificationId"));
        assertEquals("Pelles telefon", json.getString("DeviceName"));
        // The model depends on the device, so only a non-empty value is checked.
        assertFalse(json.getString("DeviceModel").isEmpty());
        assertEquals("false", json.getString("DevApp"));
    }

    @Test
    public void windowOpenOpensInAppUrlsInALinkTabAndOthersInTheBrowser() {
        start();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page().windowOpen("/app/list?x=1", "_blank");
        idle();
        assertEquals(2, activity.pagerAdapter.getCount());
        assertEquals("Link", activity.pagerAdapter.getPageTitle(1));
        SecondTabFragment tab = (SecondTabFragment) activity.pagerAdapter.getItem(1);
        assertEquals("https://host/app/list?x=1", shadowOf(tab.webView).getLastLoadedUrl());

        page().windowOpen("www.example.org/x", "_blank");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.org/x", browser.getDataString());

        page().windowOpen("https://other.example.org/login", "_blank");
        assertEquals("https://other.example.org/login", nextStarted().getDataString());
        // A login address on another host goes to the browser, and another host still does after
        // the start URL becomes the bare host.
        activity.saveStartUrl("https://host");
        page().windowOpen("https://other.example.org/x", "_blank");
        assertEquals("https://other.example.org/x", nextStarted().getDataString());
    }
}
