/*
 * Tests WebViewActivity's first screen and its storage-permission flow on the AppCase fixture.
 * start(null, null) is expected to give one Web tab and a settings dialog that an outside tap
 * cannot cancel, while the other tests use the plain start(). The permission tests call
 * requestAppPermissions with code 20 and feed results back through onRequestPermissionsResult with
 * that same code. They then read the snackbar's text and action views after idle().
 */
package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class WebViewActivityTest extends AppCase {

    @Test
    public void firstStartShowsOneWebTabAndSettingsThatAnOutsideTapKeeps() {
        // With both arguments null the settings dialog opens by itself and is not cancelable by an
        // outside tap, unlike the one the fab opens.
        start(null, null);
        assertEquals(1, activity.tabLayout.getTabCount());
        assertEquals(1, activity.pagerAdapter.getCount());
        assertEquals("Web", activity.pagerAdapter.getPageTitle(0));
        assertTrue(activity.pagerAdapter.getItem(0) instanceof MainWebviewFragment);
        assertEquals(View.VISIBLE, activity.fab.getVisibility());
        assertTrue(dialog() instanceof UrlInputDialog);
        assertTrue(dialog().isShowing());
        assertFalse(shadowOf(dialog()).isCancelableOnTouchOutside());
        assertEquals("Phone Edition Inställningar",
                ((TextView) dialog().findViewById(R.id.dialog_title)).getText().toString());
    }

    /**
     * The single permission that both permission tests request; its first entry is also the one
     * given the rationale flag.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Calls idle() before the lookup so that the snackbar's text is read by id only after that
     * call.
     */
    private String snackbar(int id) {
        idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void deniedPermissionOffersTheAppSettings() {
        start();
        activity.requestAppPermissions(STORAGE, "Behövs", 20);
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial with no rationale flag gives an "Enable" action that opens this app's details
        // page in the system settings, named by a package: uri.
        activity.onRequestPermissionsResult(20, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Utan rättighter kan inga filer sparas på enheten.", snackbar(R.id.snackbar_text));
        assertEquals("Enable", snackbar(R.id.snackbar_action));
        activity.findViewById(R.id.snackbar_action).performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:se.caltetec.pyramidphoneedition", settings.getDataString());
    }

    @Test
    public void rationaleAsksFirstAndAGrantRunsTheFollowUp() {
        start();
        // With the rationale flag set, requestAppPermissions shows the given message in a snackbar
        // first, and the request with code 20 is checked after its action is clicked.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // permissionIntent 2 with dlUrl set is the follow-up here: after the grant, a second page
        // titled "Link" is added, taking the adapter from 1 to 2 pages.
        activity.permissionIntent = 2;
        activity.dlUrl = START + "/doc";
        activity.requestAppPermissions(STORAGE, "Behövs för filer", 20);
        assertEquals("Behövs för filer", snackbar(R.id.snackbar_text));
        assertEquals("Bevilja", snackbar(R.id.snackbar_action));
        activity.findViewById(R.id.snackbar_action).performClick();
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(20, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, activity.pagerAdapter.getCount());
        assertEquals("Link", activity.pagerAdapter.getPageTitle(1));
    }
}
