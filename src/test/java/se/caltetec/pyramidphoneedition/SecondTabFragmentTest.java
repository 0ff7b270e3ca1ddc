/*
 * Opens link tabs through the main client's shouldOverrideUrlLoading, checks the tab bar and pager
 * around them, and drives the tab web view's download listener. A download is queued with
 * DownloadManager into the public Downloads folder as the name plus ".tmp". On
 * ACTION_DOWNLOAD_COMPLETE the file is moved into files/download, offered through a chooser with a
 * content URI, and the tab is closed. A name outside the folder fails with a toast, and missing
 * storage permission leads to a request with code 20.
 */
package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Link tabs: opening and closing them, and their downloads. */
public class SecondTabFragmentTest extends AppCase {

    /**
     * A Trace path on the main web view opens a link tab at pager index 1.
     */
    private SecondTabFragment openTab() {
        client().shouldOverrideUrlLoading(main().webView, START + "/Trace/Trace/5");
        idle();
        return (SecondTabFragment) activity.pagerAdapter.getItem(1);
    }

    /**
     * Back on the main tab means one page, one tab, item 0 selected and the tab bar hidden.
     */
    private void assertBackOnTheMainTab() {
        assertEquals(1, activity.pagerAdapter.getCount());
        assertEquals(1, activity.tabLayout.getTabCount());
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(View.GONE, activity.tabLayout.getVisibility());
    }

    /**
     * The name is sent quoted in a Content-Disposition attachment header, with a content length of
     * 3.
     */
    private void download(SecondTabFragment tab, String name) {
        shadowOf(tab.webView).getDownloadListener().onDownloadStart(START + "/file/7", "agent",
                "attachment; filename=\"" + name + "\"", "application/pdf", 3);
    }

    private DownloadManager downloads() {
        return activity.getSystemService(DownloadManager.class);
    }

    @Test
    public void linkTabLoadsItsUrlAndCloseOrBackReturnsToTheMainTab() {
        start();
        SecondTabFragment tab = openTab();
        assertEquals(START + "/Trace/Trace/5", shadowOf(tab.webView).getLastLoadedUrl());
        assertEquals(2, activity.tabLayout.getTabCount());
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.tabLayout.getVisibility());
        tab.getView().findViewById(R.id.btnCloseTab).performClick();
        assertBackOnTheMainTab();

        openTab();
        // Back on a link tab closes it and reports the key as handled.
        assertTrue(backPressed());
        assertBackOnTheMainTab();
    }

    @Test
    public void finishedDownloadIsMovedIntoTheAppAndOffered() throws Exception {
        start();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SecondTabFragment tab = openTab();
        download(tab, "report.pdf");
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        File tmp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf.tmp");
        assertEquals(tmp.getPath(), shadowOf(shadowOf(downloads()).getRequest(0)).getDestination().getPath());

        // The queued request writes no file here, so the temp file is created before the
        // completion broadcast.
        tmp.getParentFile().mkdirs();
        Files.write(tmp.toPath(), "PDF".getBytes(StandardCharsets.UTF_8));
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        File moved = new File(activity.getFilesDir(), "download/report.pdf");
        assertEquals("PDF", new String(Files.readAllBytes(moved.toPath()), StandardCharsets.UTF_8));
        // The temp file is gone, so it was moved rather than copied.
        assertFalse(tmp.exists());

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Öppna med", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser's view intent points at the moved file through the MyFileProvider authority
        // and keeps the download's MIME type.
        assertEquals("content://se.caltetec.pyramidphoneedition.MyFileProvider/download/report.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        // Offering the file also closes the link tab.
        assertBackOnTheMainTab();
    }

    @Test
    public void nameOutsideTheDownloadFolderFailsAndNoPermissionAsksForIt() {
        start();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The name ".." would leave the download folder, so the completion ends with the "Download
        // Failed" toast.
        download(openTab(), "..");
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals("Download Failed", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        download(openTab(), "report.pdf");
        // Storage permission is requested with code 20, and the request count stays at 1, so
        // nothing new was queued.
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(1, shadowOf(downloads()).getRequestCount());
    }

    @Test
    public void fileNameIsReadQuotedOrNotOrElseFromTheUrl() {
        start();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadListener listener = shadowOf(openTab().webView).getDownloadListener();
        // An unquoted filename is read as is; an empty header falls back to the URL's last
        // segment, list.pdf.
        listener.onDownloadStart(START + "/file/7", "agent", "attachment; filename=report.pdf", "application/pdf", 3);
        listener.onDownloadStart(START + "/files/list.pdf", "agent", "", "application/pdf", 3);
        assertEquals("report.pdf.tmp", shadowOf(shadowOf(downloads()).getRequest(0)).getDestination().getLastPathSegment());
        assertEquals("list.pdf.tmp", shadowOf(shadowOf(downloads()).getRequest(1)).getDestination().getLastPathSegment());
    }

    @Test
    public void longPressOnAnImageOffersItsDownload() {
        start();
        SecondTabFragment tab = openTab();
        // A long press on an image gives an IMAGE_TYPE hit with the image's URL.
        shadowOf(tab.webView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, START + "/img.png"));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        tab.onCreateContextMenu(menu, tab.webView, null);
        MenuItem item = menu.getItem(0);
        assertEquals("Download the Image", item.getTitle());
        // Choosing the menu item queues the image URL itself with DownloadManager.
        menu.performItemAction(item, 0);
        assertEquals(START + "/img.png", shadowOf(shadowOf(downloads()).getRequest(0)).getUri().toString());
    }
}
