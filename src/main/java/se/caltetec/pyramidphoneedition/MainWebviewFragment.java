/*
 * Hosts a web app in a WebView and links it to the native side in both directions. The page calls
 * the NativeInterface bridge to show or hide the activity's button, open signature and barcode
 * dialogs, report device capabilities, read stored credentials and open links. Results go back to
 * the page as script run with evaluateJavascript (sendSignature, sendBarcode, UrlStart,
 * requestAppInformation). myWebClient decides which URLs stay in the WebView, answers HTTP auth
 * once, and turns load, SSL and credential errors into dialogs that lead to UrlInputDialog. Some
 * state is shared across calls: dialogId from startSignature to sendSignature, imageUri and the
 * upload callbacks from openFileInput to onActivityResult, and customStartUri until the first
 * finished page.
 */
package se.caltetec.pyramidphoneedition;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaredrummler.android.device.DeviceName;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.caltetec.pyramidphoneedition.barcode.BarcodeDialog;

/**
 * Every part that calls getActivity() casts it to WebViewActivity, so this fragment only works
 * inside that activity.
 */
public class MainWebviewFragment extends Fragment {

    FirebaseCrashlytics crashlytics;
    /**
     * Read from the "shouldLogin" argument when the view is first built. Set to true when the page
     * reports a logout, or when saving the finished URL throws.
     */
    boolean login;
    /**
     * Cached so a later onCreateView returns the same view, WebView and loaded page instead of
     * inflating and loading again.
     */
    View rootView;
    WebView webView;
    RelativeLayout splashScreen;
    /**
     * Id taken from data[0] in startSignature and sent back as the first argument of
     * signatureFinished in sendSignature. Only one signature can be pending at a time.
     */
    int dialogId = 0;
    /**
     * Request code that onActivityResult matches to find the chooser started by openFileInput.
     */
    protected int mRequestCodeFilePicker = REQUEST_CODE_FILE_PICKER;
    /**
     * Pending upload callbacks. openFileInput answers any earlier one with null before storing a
     * new one, so no callback is left unanswered when it is replaced.
     */
    protected ValueCallback<Uri> mFileUploadCallbackFirst;
    protected ValueCallback<Uri[]> mFileUploadCallbackSecond;
    /**
     * Chooser callback from onShowFileChooser, stored before the permission request so that code
     * handling the permission result can still reach it.
     */
    public ValueCallback<Uri[]> filePathCallbackHolder;
    final protected static int REQUEST_CODE_FILE_PICKER = 51426;
    /**
     * file URI of the temp JPEG the camera writes to. onActivityResult uses it when the result
     * intent carries no data string.
     */
    Uri imageUri;
    /**
     * When set, onPageFinished passes it to the page through UrlStart once and then clears it.
     * getStartArguments also reads it.
     */
    Uri customStartUri;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();
        // The view is built only on the first call. Later calls skip the arguments, inflation and
        // WebView setup.
        if (rootView == null) {
            // Assumes the fragment was made by newInstance. Without arguments, getArguments()
            // returns null and this line throws.
            login = getArguments().getBoolean("shouldLogin");
            rootView = inflater.inflate(R.layout.main_webview_fragment, container, false);
            webView = rootView.findViewById(R.id.webviewactivity_wv);
            splashScreen = rootView.findViewById(R.id.splash_screen);
            // Must run after webView and splashScreen are found, because the setup uses both and
            // starts the first load.
            initWebView();
        }
        return rootView;
    }

    /**
     * The flag goes into the arguments Bundle, so it survives when the framework recreates the
     * fragment.
     */
    public static MainWebviewFragment newInstance(boolean shouldLogin) {
        MainWebviewFragment f = new MainWebviewFragment();
        Bundle args = new Bundle();
        args.putBoolean("shouldLogin", shouldLogin);
        f.setArguments(args);
        return f;
    }


    /**
     * Back handling is decided by the page. The script sends the outerHTML of the first element
     * with class ui-page-active to findElementHomePage, which either moves the task back or goes
     * back in history. The method returns true at once, while the choice is made later on the
     * bridge thread.
     */
    public boolean startBackWebView(){
        // evaluateJavascript exists from API 19. Older versions run the same script as a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("var x = document.getElementsByClassName('ui-page-active');NativeInterface.findElementHomePage(x[0].outerHTML);", null);
        } else {
            webView.loadUrl("javascript: " + "var x = document.getElementsByClassName('ui-page-active');NativeInterface.findElementHomePage(x[0].outerHTML);");
        }
        return true;
    }



    public class NativeInterface {

        @JavascriptInterface
        public void findElement(String element) {
            if(element.contains("ppedlg-phlogin")){
                if(((WebViewActivity)getActivity()).fab != null){
                    ((WebViewActivity)getActivity()).ShowFab();
                }
                // JSONObject.quote turns the user name into a quoted, escaped JavaScript string.
                // For example, a"b becomes "a\"b", so the value cannot end the assignment early.
                final String js = "document.getElementsByClassName('ppe-login-sign')[0].value = " + JSONObject.quote(((WebViewActivity)getActivity()).getUserName()) + ";";
                // WebView calls must be made on the UI thread, not on the bridge thread this
                // method runs on.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webView.evaluateJavascript(js, null);
                        } else {
                            webView.loadUrl("javascript: " + js);
                        }
                    }
                });


            }else{
                if(((WebViewActivity)getActivity()).fab != null) {
                    ((WebViewActivity)getActivity()).HideFab();
                }
            }
        }

        @JavascriptInterface
        public void findElementHomePage(String element) {

            // When the page shows the home dialog, or the button is visible, Back sends the app to
            // the background. In every other case it steps back in the WebView history.
            if(element.contains("ppedlg-phhome") || ((WebViewActivity)getActivity()).fab.getVisibility() == View.VISIBLE){
                // moveTaskToBack(true) moves the whole task to the background without finishing
                // the activity, so the page stays loaded.
                getActivity().moveTaskToBack(true);
            }else{
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.goBack();
                    }
                });
            }
        }

        @JavascriptInterface
        public void loginDone() {
            //HideFab
            if(((WebViewActivity)getActivity()).fab != null){
                ((WebViewActivity)getActivity()).HideFab();
            }
        }
        @JavascriptInterface
        public void logoutDone() {
            if(((WebViewActivity)getActivity()).fab != null){
                ((WebViewActivity)getActivity()).ShowFab();
            }
            login = true;
            ((WebViewActivity)getActivity()).resetThemeColor();

        }

        @JavascriptInterface
        public void setThemeColor(String[] themeJson) {
            ((WebViewActivity) getActivity()).setThemeColor(themeJson);
        }

        @JavascriptInterface
        public void startSignature(String[] data) {
            FragmentManager fm = getFragmentManager();
            dialogId = Integer.parseInt(data[0]);
            SignDialog dialog = new SignDialog();
            dialog.signature = data[1];
            dialog.name = data[2];
            dialog.date = data[3];
            dialog.show(fm, "dialog");
        }

        @JavascriptInterface
        public void startScan(String type, String targetId) {
            // Does nothing when the fragment is detached. Without camera permission it asks the
            // activity with request code 21, and the scan is not started again here once
            // permission is granted.
            if (getContext() != null) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    FragmentManager fm = getFragmentManager();
                    BarcodeDialog dialog = new BarcodeDialog();
                    dialog.type = type;
                    dialog.targetId = targetId;
                    dialog.show(fm, "dialog");
                } else {
                    ((WebViewActivity) getActivity()).requestAppPermissions(new
                                    String[]{Manifest.permission.CAMERA},
                            "Pyramid PhoneEdition behöver rättighter för att använda kameran",
                            21);
                }
            }
        }

        public void objCon(Object[] data) {
            getFragmentManager();
        }

        @JavascriptInterface
        public void requestAppInformation() {
            String scanCodeAuthStatus = "false";
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                scanCodeAuthStatus = "true";
            }

            try{
                final String finalScanCodeAuthStatus = scanCodeAuthStatus;
                // The outer post only queues a second post, so the script runs on a later pass of
                // the UI message loop. The try block covers the posting, not the code inside the
                // runnables.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Evaluates a bare page variable. The callback gets its value as
                                // JSON, so a null or undefined value arrives as the text "null".
                                final String js = "SB_SYSSET_SCANCODESINGLE";
                                webView.evaluateJavascript(js, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        final String version = getResources().getString(R.string.app_version);


                                        // Only the text "null" counts as unsupported. Any other
                                        // result, such as false or 0, gives "true".
                                        String scanCodeSupported = s.equals("null") ? "false" : "true";
                                        // The two flags are written without quotes, so the page
                                        // gets real true or false literals. The version is placed
                                        // inside quotes.
                                        final String appInformationJs =
                                                "try {\n" +
                                                        "Pyramid.NativeApp.sendAppInformation({\n" +
                                                        "  \"app\" : \"phone\",\n" +
                                                        "    \"capabilities\" : {\n" +
                                                        "    \"scancodesupported\" : " + scanCodeSupported + ",\n" +
                                                        "    \"signatureavailable\" : true,\n" +
                                                        "    \"scancodeauthstatus\" : " + finalScanCodeAuthStatus + "\n" +
                                                        "      },\n" +
                                                        "      \"os\" : \"Android\",\n" +
                                                        "      \"version\" : \"" + version + "\"\n" +
                                                        "     });\n" +
                                                        " } catch (e) {}\n";


                                        webView.evaluateJavascript(appInformationJs, null);
                                    }
                                });

                            }
                        });
                    }
                });
            }catch (Exception e){
                crashlytics.log(e.toString());
            }

        }

        @JavascriptInterface
        public String getVersion() {
            return getResources().getString(R.string.app_version);
        }

        @JavascriptInterface
        public String getCredentials() {
            JSONObject json = new JSONObject();
            try {
                json.put("Sign", ((WebViewActivity) getActivity()).getUserName());
                json.put("Pass", ((WebViewActivity) getActivity()).getPassword());
                json.put("NotificationId", ((WebViewActivity) getActivity()).getFireBaseId());
                json.put("DeviceName", Settings.Secure.getString(getActivity().getContentResolver(), "bluetooth_name"));
                json.put("DeviceModel", DeviceName.getDeviceName());
                json.put("DevApp", "false");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return json.toString();
        }

        @JavascriptInterface
        public void windowOpen(final String url, String target) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (openInApp(url)) {
                            URL parsedUrl = null;
                            try {
                                // A relative path such as /File/1 has no protocol, so new URL
                                // throws and parsedUrl stays null, which marks it for resolving
                                // below.
                                parsedUrl = new URL(url);
                            } catch (MalformedURLException ignored) {
                            }

                            try {
                                // Not an absolute url: resolve it against the start url
                                if (parsedUrl == null) {
                                    URL pstart = null;
                                    if (((WebViewActivity) getActivity()).getStartUrl() != null) {
                                        pstart = new URL(((WebViewActivity) getActivity()).getStartUrl().toLowerCase());
                                        // Keeps the start URL's protocol, host and port and uses
                                        // url as the file part. A port of -1 means none was given,
                                        // and none is written.
                                        parsedUrl = new URL(pstart.getProtocol(), pstart.getHost(), pstart.getPort(), url);
                                    }

                                    // Only changes the scheme when the rebuilt text has no "http"
                                    // in it. When there is no start URL, parsedUrl stays null
                                    // here; the NullPointerException is logged, and loadurl falls
                                    // back to the raw url.
                                    if (!parsedUrl.toString().contains("http") && pstart != null && pstart.toString().contains("https")) {
                                        parsedUrl = new URL("https", parsedUrl.getHost(), parsedUrl.getPort(), parsedUrl.getFile());
                                    } else if (!parsedUrl.toString().contains("http")) {
                                        parsedUrl = new URL("http", parsedUrl.getHost(), parsedUrl.getPort(), parsedUrl.getFile());
                                    }
                                }
                            } catch (NullPointerException ex) {
                                crashlytics.log(ex.toString());
                            }

                            // Falls back to the text exactly as the page sent it when no absolute
                            // URL could be built.
                            String loadurl = parsedUrl != null ? parsedUrl.toString() : url;
                            ((WebViewActivity) getActivity()).permissionIntent = 2;
                            ((WebViewActivity) getActivity()).dlUrl = loadurl;
                            ((WebViewActivity) getActivity()).requestAppPermissions(new
                                            String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    "Pyramid PhoneEdition behöver rättighter för att kunna spara filer på enheten",
                                    20);
                        } else {
                            String downloadUrl = null;
                            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                                downloadUrl = "http://" + url;
                            } else {
                                downloadUrl = url;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                            startActivity(intent);
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                }
            });


        }

        @JavascriptInterface
        public Object getStartArguments() throws JSONException {
            if(customStartUri != null){
                List<String> segs = customStartUri.getPathSegments();
                String path = customStartUri.getPath();
                Set<String> parms = customStartUri.getQueryParameterNames();
                String route = customStartUri.getFragment();

                JSONObject json = new JSONObject();
            }
            return "{}";
        }


    }

    /**
     * Removes newlines from the signature and posts signatureFinished(dialogId, 0, text) to the UI
     * thread, since the caller may be a dialog. For example, dialogId 7 and "ab\ncd" give
     * signatureFinished(7,0,"abcd").
     */
    public void sendSignature(final String signature) {
        String sign = signature.replace("\n", "");

        final String js = String.format(
                "try {\n" +
                        "Pyramid.NativeApp.signatureFinished(%d,%d,\"%s\");\n" +
                        "} catch(e) {\n" +
                        "}", dialogId, 0, sign);
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });

    }

    // Escapes a value for use inside a double-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // A null value becomes the text null. Callers put it inside quotes, so the page receives
        // the string "null", not JavaScript null.
        if (value == null) {
            return "null";
        }
        // Backslashes are escaped first, so the backslashes added by the later replacements are
        // not doubled. For example, a"b\ becomes a\"b\\. U+2028 and U+2029 end lines in older
        // JavaScript string literals, so they are escaped too.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * Sends a scan result to the page's scanResult function. Empty data sends nothing. A null data
     * throws at length() and is swallowed by the empty catch, so nothing is sent then either.
     */
    public void sendBarcode(String type, final String active, String data) {
        try {
            if(data.length() < 1){
                return;
            }
            // Newlines are removed before escaping, so "12\n34" arrives as "1234". Carriage
            // returns are still escaped by escapeJs.
            final String js = "try {\n" +
                    "Pyramid.NativeApp.scanResult(\"" + type + "\", \"" + active + "\", \"" + escapeJs(data.replace("\n", "")) + "\");\n" +
                    "} catch(e) {\n" +
                    "}";
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(js, null);
                }
            });
        } catch (Exception e) {

        }
    }


    /**
     * Sends the URI's path and fragment to runStartUrl together with a fixed options object. For
     * example, path /order/5 with fragment details gives runStartUrl("/order/5",{...},"details").
     * A missing fragment arrives as "null".
     */
    public void UrlStart(Uri url){
        String path = url.getPath();

        final String js = "try {\n" +
                "Pyramid.NativeApp.runStartUrl(\"" + escapeJs(path) + "\",{\"customer\":\"K1\", \"type\":\"S\"},\"" + escapeJs(url.getFragment()) +"\");\n" +
                "} catch(e) {\n" +
                "}";
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });

    }


    /**
     * The bridge is registered and JavaScript and DOM storage are turned on before loadUrl, so the
     * first page can use them. Session cookies are cleared first, and any exception from that is
     * ignored.
     */
    public void initWebView(){
        webView.addJavascriptInterface(new NativeInterface(), "NativeInterface");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        try{
            clearCookies(getActivity());
        }catch (Exception e){

        }


        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        // This is a static setting, so it applies to every WebView in the process, not just this
        // one.
        WebView.setWebContentsDebuggingEnabled(true);
        webView.setWebChromeClient(new myWebChromeClient());
        webView.setWebViewClient(new myWebClient());
        webView.loadUrl(((WebViewActivity)getActivity()).getUrl());

    }
    public void stopLoad(){
        webView.stopLoading();
    }

    /**
     * Stores the page's file chooser callback, marks the permission purpose as 1, and asks for
     * camera and storage access with code 21. Returning true tells the WebView the result will
     * come through that callback.
     */
    public class myWebChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            filePathCallbackHolder = filePathCallback;

            ((WebViewActivity)getActivity()).permissionIntent = 1;
            ((WebViewActivity)getActivity()).requestAppPermissions(new
                            String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    "Pyramid PhoneEdition behöver rättighter för att använda kameran",
                    21);

            return true;
        }

    }

    /**
     * mAuthCount counts HTTP auth challenges for this client and is reset only by OK in the
     * bad-credentials dialog. dialogShown stops repeat dialogs and keeps the page hidden behind
     * the splash.
     */
    public class myWebClient extends WebViewClient {

        private int mAuthCount;
        private boolean dialogShown;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Bitmap icon = null;
            // If the favicon asset cannot be opened, the method returns early: super is not called
            // and the splash is not shown for that load.
            try {
                icon = BitmapFactory.decodeStream(view.getContext().getAssets().open("favicon.ico"));
            } catch (IOException e) {
                //Error: no icon
                return;
            }
            super.onPageStarted(view, url, icon);
            // The page stays hidden behind the splash until onPageFinished swaps them back.
            splashScreen.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // While the credentials dialog is open, the splash stays up even after a page
            // finishes.
            if (!dialogShown) {
                splashScreen.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
            try {
                ((WebViewActivity) getActivity()).saveUrl(url);
            } catch (Exception ex) {
                login = true;
            }
            // The custom start URI is delivered once, after the first finished page. Clearing it
            // stops later loads from running it again.
            if (customStartUri != null) {
                UrlStart(customStartUri);
                customStartUri = null;
            }


        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // The first challenge is answered with the stored credentials and every later one is
            // cancelled. With a wrong password, the first attempt proceeds, the server challenges
            // again, the count reaches 2, and the request is cancelled.
            if (++mAuthCount > 1) {
                handler.cancel();
            } else {
                handler.proceed(((WebViewActivity) getActivity()).getUserName(),
                        ((WebViewActivity) getActivity()).getPassword());
            }

        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {

            super.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            // A 401 after at least one auth attempt hides the page behind the splash.
            if (mAuthCount > 0 && errorResponse.getStatusCode() == 401) {
                splashScreen.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }

            if (dialogShown)
                return;

            // The dialog appears only after the stored credentials were rejected more than once.
            // OK resets the count, so the next load tries the stored credentials again, then opens
            // UrlInputDialog, which cannot be closed by touching outside it.
            if (errorResponse.getStatusCode() == 401 && mAuthCount > 1 && !dialogShown) {
                dialogShown = true;
                AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                alert.setTitle(getString(R.string.check_your_username_password_and_url));
                alert.setMessage(getString(R.string.username_or_password_is_incorrect));
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogShown = false;
                        mAuthCount = 0;
                        splashScreen.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                        dialog.dismiss();
                        UrlInputDialog inputDialog = new UrlInputDialog(getActivity());
                        inputDialog.setCanceledOnTouchOutside(false);
                        inputDialog.show();
                    }
                });
                // Cancel and dismiss both clear the flag. Dismiss also fires after OK, so the flag
                // is cleared however the dialog closes.
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogShown = false;
                    }
                });
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogShown = false;
                    }
                });
                alert.show();
            }
            Log.e("onReceivedHttpError", "status code: " + errorResponse.getStatusCode());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Opens the dialer with the number filled in; the call is not placed.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            // Matches mailto: anywhere in the URL, not only at the start.
            if (url.contains("mailto:")) {
                // Launch the email message composer
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            String urlHelp = url;

            if (urlHelp.contains("http://")) {
                urlHelp = urlHelp.replaceFirst("http://", "");
            } else if (urlHelp.contains("https://")) {
                urlHelp = urlHelp.replaceFirst("https://", "");
            }

            String start = ((WebViewActivity) getActivity()).getStartUrl();

            if (start.contains("http://")) {
                start = start.replaceFirst("http://", "");
            } else if (start.contains("https://")) {
                start = start.replaceFirst("https://", "");
            }

            // Trace and file-view links open in a new tab through the pager adapter, not in this
            // WebView. These checks run before the host comparison, so they apply to any host.
            if (urlHelp.contains("/Trace/Trace/")) {
                ((WebViewActivity) getActivity()).addTab("Inspelning", false);
                ((WebViewActivity) getActivity()).pagerAdapter.addReplayFragment(url);

                return true;
            }

            if (urlHelp.contains("/File/Show/")) {
                ((WebViewActivity) getActivity()).addTab("Web", false);
                ((WebViewActivity) getActivity()).pagerAdapter.addReplayFragment(url);

                return true;
            }

            String host = Uri.parse(url).getHost();
            // Compares hosts without regard to case. A URL with no host is never treated as the
            // start host.
            boolean startHost = host != null && host.equalsIgnoreCase(Uri.parse(((WebViewActivity) getActivity()).getStartUrl()).getHost());

            //Kollar om man ligger på en proxy på startadressens värd
            if (startHost && (urlHelp.toLowerCase().contains(start) || urlHelp.toLowerCase().contains("login") || urlHelp.toLowerCase().contains("proxy"))) {
                crashlytics.log("Proxy login check in ShouldOverrideUrlLoading");
                return false;
            }

            // Links to other hosts, or to the start host outside the start address, open
            // externally. Returning true stops the WebView from loading them.
            if (!startHost || !urlHelp.contains(start)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            return false;

        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            // Requests for favicon.ico get an empty response instead of reaching the server. This
            // overload is used by API levels before 21, and here it matches main-frame requests
            // too.
            if(url.toLowerCase().contains("/favicon.ico")){
                try{
                    return new WebResourceResponse("image/png", null, null);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return null;
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            // The request overload answers only sub-resource requests whose path ends in
            // favicon.ico. A main-frame load of that path goes to the network.
            if(!request.isForMainFrame() && request.getUrl().getPath() != null && request.getUrl().getPath().endsWith("/favicon.ico")){
                try{
                    return new WebResourceResponse("image/png", null, null);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {

            // Asks the user about an invalid certificate. The positive button proceeds with this
            // load. The negative button hides the page and opens UrlInputDialog.
            final AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Ogiltigt SSL-certifikat");
            builder.setMessage("Vill du fortsätta ändå?");
            builder.setButton(AlertDialog.BUTTON_POSITIVE, "Ja", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    handler.proceed();
                }
            });
            builder.setButton(AlertDialog.BUTTON_NEGATIVE, "Nej", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    splashScreen.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    dialog.dismiss();
                    UrlInputDialog inputDialog = new UrlInputDialog(getActivity());
                    inputDialog.setCanceledOnTouchOutside(false);
                    inputDialog.show();

                }
            });
            builder.show();


        }


        /**
         * Replaces the WebView's own error page with about:blank, then shows the failing URL and
         * error code. OK hides the page and opens UrlInputDialog.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            webView.loadUrl("about:blank");
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle("Sidan kunde inte laddas");
            alertDialog.setMessage("Länken " + failingUrl + " gick inte att hitta.\nDen avslutades med felkod: " + errorCode);

            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    splashScreen.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    dialog.dismiss();
                    UrlInputDialog inputDialog = new UrlInputDialog(getActivity());
                    inputDialog.setCanceledOnTouchOutside(false);
                    inputDialog.show();
                }
            });
            alertDialog.show();

        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame errors are logged; errors for sub-resources pass through silently.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (request.isForMainFrame()) {
                    Log.e("onReceivedError", error.toString());
                    crashlytics.log(error.toString());

                }
            }
            // From API 23, the default implementation forwards main-frame errors to the
            // four-argument overload above, which shows the dialog.
            super.onReceivedError(view, request, error);
        }
    }

    public boolean openInApp(String path) throws MalformedURLException {
        String root = ((WebViewActivity) getActivity()).getStartUrl().toLowerCase();
        URL url = new URL(root);
        URL filePath = null;

        try {
            filePath = new URL(path);
            // An absolute URL without a host, such as one using the file scheme, is kept in the
            // app.
            if (filePath.getHost() == null || filePath.getHost().isEmpty()) {
                return true;
            }
        } catch (MalformedURLException e) {
            crashlytics.log(e.toString());
        }



        if (root.contains("http://")) {
            root = root.replace("http://", "");
        } else {
            root = root.replace("https://", "");
        }

        // When path could not be parsed, it is assumed to be on the start host. Otherwise the
        // hosts are compared without regard to case.
        boolean startHost = filePath == null || filePath.getHost().equalsIgnoreCase(url.getHost());
        if (startHost && (path.toLowerCase().contains(root) || path.toLowerCase().contains("login") || path.toLowerCase().contains("proxy"))) {
            return true;
        } else if (startHost && path.contains(url.getPath())) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Answers any earlier pending callbacks with null, stores the new ones, and shows a chooser
     * with any openable file plus a camera capture into a new temp JPEG. If the Pictures folder
     * cannot be created, it returns without a chooser while the new callbacks stay stored.
     */
    protected void openFileInput(final ValueCallback<Uri> fileUploadCallbackFirst, final ValueCallback<Uri[]> fileUploadCallbackSecond) throws IOException {

        if (mFileUploadCallbackFirst != null) {
            mFileUploadCallbackFirst.onReceiveValue(null);
        }
        mFileUploadCallbackFirst = fileUploadCallbackFirst;

        if (mFileUploadCallbackSecond != null) {
            mFileUploadCallbackSecond.onReceiveValue(null);
        }
        mFileUploadCallbackSecond = fileUploadCallbackSecond;


        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("*/*");

        // The empty string turns the File into its path text before it is wrapped again.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "");
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdir();
        }
        if (!success) {
            crashlytics.log("Couldn't create folder: openFileInput");
            return;
        }


        // Creates a file with a unique name, pic<random>.jpg. Failing to create it throws
        // IOException to the caller.
        File imagePath = File.createTempFile("pic", ".jpg", folder);
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imagePath));
        imageUri = Uri.fromFile(imagePath);


        Intent chooserIntent = Intent.createChooser(galleryIntent, "Välj en åtgärd");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        // The chooser is started only while the fragment is attached, because
        // startActivityForResult needs a host.
        if (isAdded()) {
            startActivityForResult(chooserIntent, mRequestCodeFilePicker);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        if (requestCode == mRequestCodeFilePicker) {
            if (resultCode == getActivity().RESULT_OK) {
                if (mFileUploadCallbackFirst != null) {
                    // A camera capture writes to EXTRA_OUTPUT and usually returns no data string,
                    // so imageUri stands for the photo.
                    if (data == null || data.getDataString() == null) {
                        mFileUploadCallbackFirst.onReceiveValue(imageUri);
                    } else {
                        mFileUploadCallbackFirst.onReceiveValue(data.getData());
                        mFileUploadCallbackFirst = null;
                    }

                } else if (mFileUploadCallbackSecond != null) {
                    Uri[] results = null;
                    try {
                        // Check that the response is a good one
                        if (data == null || data.getDataString() == null) {
                            results = new Uri[]{imageUri};
                        } else {
                            String dataString = data.getDataString();
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    } catch (Exception ex) {

                    }
                    Uri picture = null;

                    if (results != null) {
                        picture = results[0];
                    }

                    if (picture != null) {
                        try {
                            // The image is decoded, re-encoded if large, and saved again, so the
                            // page receives a MediaStore content URI rather than the original one.
                            Bitmap bitmap = compressImage(picture);
                            results = new Uri[]{getImageUri(getContext(), bitmap)};

                        } catch (FileNotFoundException ex) {
                            results = null;
                            ex.printStackTrace();

                        }
                    } else {
                        results = null;
                    }


                    // A null array tells the page that no file was chosen.
                    mFileUploadCallbackSecond.onReceiveValue(results);
                    mFileUploadCallbackSecond = null;
                }
            } else { //When user pressed back button, we need to reset these callbacks to null to be able to reuse.
                if (mFileUploadCallbackFirst != null) {
                    mFileUploadCallbackFirst.onReceiveValue(null);
                    mFileUploadCallbackFirst = null;
                } else if (mFileUploadCallbackSecond != null) {
                    mFileUploadCallbackSecond.onReceiveValue(null);
                    mFileUploadCallbackSecond = null;
                }
            }
        }
    }

    /**
     * Decodes the whole image. Bitmaps of 10,000,000 bytes or more are re-encoded as JPEG at
     * quality 50 and decoded again, keeping the same pixel size. For example, 2000 by 1250 pixels
     * at 4 bytes each is exactly 10,000,000 bytes, so it is re-encoded.
     */
    public Bitmap compressImage(Uri uri) throws FileNotFoundException {

        InputStream in = getActivity().getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap.getByteCount() >= 10000000) {
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            Bitmap.createScaledBitmap(bitmap, 10, 10, true);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outstr);
            byte[] b = outstr.toByteArray();
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        }

        return bitmap;
    }

    /**
     * Adds the bitmap to the device image gallery with the title "Title" and returns the content
     * URI that insertImage gives as text.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 1, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }


    /**
     * Removes only session cookies; persistent cookies stay. From API 22 removal is asynchronous
     * with no callback, and flush writes the result to storage. Older versions use
     * CookieSyncManager, which is the only use of context.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }


}
