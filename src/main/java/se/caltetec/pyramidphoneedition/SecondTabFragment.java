/*
 * Shows a second WebView tab for a URL passed in through the fragment arguments, and handles file
 * and image downloads started from that page. File downloads go through DownloadManager to a
 * ".tmp" file in the public Downloads folder. When the download completes, the onComplete receiver
 * copies the file into app-private storage and offers to open it through the FileProvider. The
 * download listener and the receiver share fileNameHolder and mimeTypeHolder. The receiver is
 * registered when a download starts and unregistered in onPause. The close button removes this tab
 * from WebViewActivity's pager.
 */
package se.caltetec.pyramidphoneedition;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//* SecondTabFragment is used for the second tab in the app containing webcontent not accessible in the main tab.
public class SecondTabFragment extends Fragment {

    /**
     * Cached root view. onCreateView inflates and configures everything only while this is null. A
     * later call returns the same view, and the WebView keeps its page.
     */
    View v;
    WebView webView;
    private Button btnCloseTab;
    /**
     * Set by the download listener and read by onComplete to choose the content type for the
     * viewer intent.
     */
    String mimeTypeHolder;
    /**
     * Last path segment of the download's file name. It names both the ".tmp" file in Downloads
     * and the final copy in app storage.
     */
    String fileNameHolder;
    BroadcastReceiver onComplete = null;
    FirebaseCrashlytics crashlytics;

    @SuppressLint("JavascriptInterface")
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        crashlytics = FirebaseCrashlytics.getInstance();

        if (v == null) {
            // getArguments() is only set when the fragment is created through newInstance.
            // Otherwise this call throws on null.
            String url = getArguments().getString("URL");
            v = inflater.inflate(R.layout.second_fragment_layout, container, false);

            btnCloseTab = v.findViewById(R.id.btnCloseTab);
            btnCloseTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebViewActivity currentActivity = (WebViewActivity) getActivity();
                    // Removes the page at the pager's current position, then refreshes the
                    // adapter. notify() must be called while holding the viewPager monitor, or it
                    // throws IllegalMonitorStateException, so it sits inside the synchronized
                    // block to wake any thread waiting on the pager.
                    currentActivity.pagerAdapter.removeFragment(currentActivity.viewPager.getCurrentItem());
                    currentActivity.viewPager.getAdapter().notifyDataSetChanged();
                    synchronized (currentActivity.viewPager) {
                        currentActivity.viewPager.notify();
                    }
                }
            });

            webView = v.findViewById(R.id.secondfragment_wv);
            webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

            WebSettings webSettings = webView.getSettings();
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setAllowFileAccess(true);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setLoadWithOverviewMode(true);

            registerForContextMenu(webView);
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

                    // The completion receiver is registered on every download start and
                    // unregistered in onPause. It reads fileNameHolder and mimeTypeHolder, so a
                    // second download that starts before the first completes overwrites both
                    // values.
                    getActivity().registerReceiver(onComplete, new IntentFilter(
                            DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimeType);
                    // Sends the WebView's cookies and user agent with the request, so the server
                    // sees the same session that started the download.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookie);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Any MIME type containing "excel" is mapped to application/vnd.ms-excel for
                    // the viewer intent. Other types pass through unchanged.
                    if (mimeType.contains("excel")) {
                        mimeTypeHolder = "application/vnd.ms-excel";
                    } else {
                        mimeTypeHolder = mimeType;
                    }
                    // The filename follows the first '=', quoted or not. For example, attachment;
                    // filename="report.pdf" gives report.pdf. Without a '=' the name is guessed
                    // from the URL. getName() keeps only the last path segment.
                    fileNameHolder = new File(contentDisposition.contains("=")
                            ? contentDisposition.substring(contentDisposition.indexOf("=") + 1).replace("\"", "")
                            : URLUtil.guessFileName(url, contentDisposition, mimeType)).getName();

                    if (getContext() != null) {
                        // The file is enqueued only when storage write permission is already
                        // granted. Otherwise the activity is asked for permission with request
                        // code 20 and the download is dropped, so the user must start it again.
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileNameHolder + ".tmp");

                            DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                            manager.enqueue(request);

                            Toast.makeText(getActivity(), "Downloading file...", Toast.LENGTH_LONG).show();
                        } else {
                            ((WebViewActivity) getActivity()).requestAppPermissions(new
                                            String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    "Pyramid PhoneEdition behöver rättighter för att kunna spara filer på enheten.", 20);
                        }
                    }
                }
            });

            // Moves the finished download into app storage and offers to open it
            onComplete = new BroadcastReceiver() {

                @Override
                public void onReceive(Context ctxt, Intent intent) {
                    // Stays null unless the copy succeeds. It decides between opening the file and
                    // showing "Download Failed".
                    File output = null;
                    try {
                        File tmpFile = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS), fileNameHolder + ".tmp");
                        File outDir = new File(getContext().getFilesDir(), "download");
                        File target = new File(outDir, fileNameHolder);
                        // Canonical paths resolve ".." and links. A name such as "../x" resolves
                        // outside outDir, fails this prefix test and ends in the failure branch.
                        // The trailing separator also rejects sibling folders such as "download2".
                        if (!target.getCanonicalPath().startsWith(outDir.getCanonicalPath() + File.separator)) {
                            throw new IOException("Invalid file name: " + fileNameHolder);
                        }
                        // mkdir creates only the last folder level. It relies on getFilesDir()
                        // already existing.
                        if (!outDir.exists()) outDir.mkdir();
                        output = target;
                        try (InputStream in = new FileInputStream(tmpFile);
                             OutputStream out = new FileOutputStream(output)) {
                            copyFile(in, out);
                            out.flush();
                        }

                        // The temporary file in Downloads is removed only after a successful copy.
                        // If the copy throws, it is left in place.
                        tmpFile.delete();
                    } catch (Exception e) {
                        output = null;
                        Log.e("tag", "Failed to copy asset file: " + fileNameHolder, e);
                        crashlytics.log("failed to copy asset file");
                    }

                    if (output != null) {
                        // The authority must match the one the provider is declared with, and the
                        // file must lie in a path the provider exposes. Otherwise getUriForFile
                        // throws IllegalArgumentException.
                        Uri file = FileProvider.getUriForFile(
                                getContext(),
                                "se.caltetec.pyramidphoneedition.MyFileProvider",
                                output);

                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        // The grant flags let the chosen app read and write the content URI
                        // without any storage permission of its own.
                        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        viewIntent.setDataAndType(file, mimeTypeHolder);

                        Intent chooserIntent = Intent.createChooser(viewIntent, "Öppna med");
                        try {
                            getActivity().startActivity(chooserIntent);
                            // deleteOnExit only marks the file for deletion when the process's VM
                            // exits normally. It is not removed when the viewer closes.
                            output.deleteOnExit();
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(ctxt, "Download Failed", Toast.LENGTH_SHORT).show();
                    }

                    // A back key-down is sent to the activity after both success and failure, so
                    // the activity's back handling runs once each download has been handled.
                    getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                }

            };

            webView.setWebChromeClient(new myWebChromeClient());
            webView.setWebViewClient(new myWebClient());

            try {
                webView.loadUrl(url);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return v;
    }

    /**
     * Copies in 1024-byte chunks, writing only the bytes each read() returned, until read()
     * signals end of stream with -1. Neither stream is closed here; the caller's
     * try-with-resources does that.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Stores the URL under "URL", the key onCreateView reads.
     */
    public static SecondTabFragment newInstance (String url) {
        SecondTabFragment frag = new SecondTabFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onPause() {
        super.onPause();
        unsubReceiver();
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, for example on a pause with
     * no download started. That exception is swallowed, so this is harmless to call repeatedly.
     */
    public void unsubReceiver() {
        try {
            if (onComplete != null) {
                getActivity().unregisterReceiver(onComplete);
            }
        } catch (Exception e){
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        final WebView.HitTestResult webViewHitTestResult = webView.getHitTestResult();

        // The menu is offered only when the long-pressed element is an image or a linked image.
        // For these types getExtra() returns the image URL.
        if(webViewHitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                webViewHitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            menu.setHeaderTitle("Download Image");
            menu.add(0, 1, 0, "Download the Image").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    String downloadImageUrl = webViewHitTestResult.getExtra();

                    if(URLUtil.isValidUrl(downloadImageUrl)) {

                        // No destination is set, so DownloadManager uses its default location. The
                        // MIME type is always image/png, whatever the actual image format.
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadImageUrl));

                        request.allowScanningByMediaScanner();
                        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(downloadImageUrl));
                        request.setMimeType("image/png");
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                        downloadManager.enqueue(request);

                        // The toast appears as soon as the request is queued, before the download
                        // has actually finished.
                        Toast.makeText(getActivity(), "Image Downloaded Successfully.", Toast.LENGTH_LONG).show();
                    }

                    // Returning false leaves the click unconsumed, so normal menu handling
                    // continues.
                    return false;
                }
            });
        }
    }

    public class myWebChromeClient extends WebChromeClient {
    }

    /**
     * Setting a WebViewClient, even one that overrides nothing, makes the WebView load followed
     * links itself instead of handing them to an external browser.
     */
    public class myWebClient extends WebViewClient {

    }
}
