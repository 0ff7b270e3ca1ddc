/*
 * Drives the settings dialog through the activity that AppCase sets up. Each test calls start()
 * and opens the dialog with the activity's fab, then reads or edits the dialog's EditText fields
 * and clicks its buttons. The assertions check the stored settings and the restart Intent that
 * login starts. They also check the token read from MyFirebaseMessagingService's preferences and
 * the files and database that clearing the cache removes.
 */
package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import java.io.File;

/** The settings dialog: saving, opening it from the button, clearing the cache. */
public class UrlInputDialogTest extends AppCase {

    /**
     * Reads an EditText's current text from the dialog returned by dialog(), so that dialog must
     * hold a view with the given id.
     */
    private String field(int id) {
        return ((EditText) dialog().findViewById(id)).getText().toString();
    }

    /**
     * The fab click is followed by idle() before the test looks up anything in the dialog.
     */
    private void openSettings() {
        activity.fab.performClick();
        idle();
    }

    @Test
    public void loginSavesSettingsAndReloadsTheMainViewWithTheNewUrl() {
        start();
        activity.saveUserName("old");
        // Reports a finished page below START before settings are opened; the url field is still
        // expected to show START, not the visited page.
        client().onPageFinished(main().webView, START + "/visited");
        openSettings();
        assertEquals(START, field(R.id.dialog_url));
        assertEquals("old", field(R.id.dialog_username));

        ((EditText) dialog().findViewById(R.id.dialog_url)).setText("newhost/pe");
        ((EditText) dialog().findViewById(R.id.dialog_username)).setText("sig");
        ((EditText) dialog().findViewById(R.id.dialog_password)).setText("pw");
        dialog().findViewById(R.id.dialog_login_button).performClick();
        assertFalse(dialog().isShowing());
        assertEquals("https://newhost/pe", activity.getStartUrl());
        assertEquals("sig", activity.getUserName());
        assertEquals("pw", activity.getPassword());

        // Login starts an Intent to WebViewActivity with a RESTART extra; feeding it to
        // controller.newIntent shows that the new start url is then loaded.
        Intent restart = nextStarted();
        assertEquals("RESTART", restart.getStringExtra("RESTART"));
        assertEquals(WebViewActivity.class.getName(), restart.getComponent().getClassName());
        controller.newIntent(restart);
        assertEquals("https://newhost/pe", web().getLastLoadedUrl());
    }

    @Test
    public void settingsButtonOpensDialogWithTheStoredToken() {
        start();
        openSettings();
        assertTrue(dialog().isShowing());
        assertTrue(shadowOf(dialog()).isCancelableOnTouchOutside());
        // With no token stored, the field shows this fixed text.
        assertEquals("Inget token hämtades.", field(R.id.firebase_id));

        // Stores ID under the preferences named by MyFirebaseMessagingService.TAG; reopening the
        // dialog shows the field is read from there when it opens.
        activity.getSharedPreferences(MyFirebaseMessagingService.TAG, 0).edit().putString("ID", "tok").commit();
        openSettings();
        assertEquals("tok", field(R.id.firebase_id));
    }

    @Test
    public void clearCacheDeletesDatabasesCacheAndDownloads() throws Exception {
        start();
        File downloaded = new File(activity.getFilesDir(), "download/report.pdf");
        downloaded.getParentFile().mkdirs();
        downloaded.createNewFile();
        activity.openOrCreateDatabase("webview.db", 0, null).close();

        openSettings();
        dialog().findViewById(R.id.dialog_clearCache_button).performClick();
        assertFalse(activity.getDatabasePath("webview.db").exists());
        assertTrue(web().didClearCacheIncludeDiskFiles());
        assertFalse(downloaded.exists());

        // Recreates the file so the destroy step is checked on its own: tearing the activity down
        // also deletes it.
        downloaded.createNewFile();
        controller.pause().stop().destroy();
        assertFalse(downloaded.exists());
    }
}
