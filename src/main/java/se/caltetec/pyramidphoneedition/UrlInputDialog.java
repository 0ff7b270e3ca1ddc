/*
 * Settings dialog shown over WebViewActivity. It edits the start URL, user name and password that
 * the activity keeps in shared preferences, and it shows the stored Firebase token. onCreate fills
 * the fields from the activity's getters. The login button writes the values back through the save
 * methods, clears the last visited URL and relaunches WebViewActivity with a RESTART extra. The
 * clear-cache button wipes the web view databases, the web view cache and downloaded files.
 */
package se.caltetec.pyramidphoneedition;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

public class UrlInputDialog extends Dialog implements android.view.View.OnClickListener {

    Activity activity;

    EditText urlInput;
    TextInputLayout urlInputTl;

    EditText userName;
    TextInputLayout userNameTl;

    EditText password;
    TextInputLayout passwordTl;

    TextView dialogTitle;

    EditText firebaseId;

    Button loginButton;
    Button clearCacheButton;

    /**
     * The host must be a WebViewActivity, because onCreate and clearCache cast it to that type.
     */
    public UrlInputDialog(Activity a) {
        super(a);
        this.activity = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.url_input_dialog);

        urlInput = findViewById(R.id.dialog_url);
        userName = findViewById(R.id.dialog_username);
        password = findViewById(R.id.dialog_password);
        firebaseId = findViewById(R.id.firebase_id);

        urlInputTl = findViewById(R.id.dialog_url_tl);
        userNameTl = findViewById(R.id.dialog_username_tl);
        passwordTl = findViewById(R.id.dialog_password_tl);

        dialogTitle = findViewById(R.id.dialog_title);
        loginButton = findViewById(R.id.dialog_login_button);
        clearCacheButton = findViewById(R.id.dialog_clearCache_button);

        dialogTitle.setText("Phone Edition Inställningar");
        urlInputTl.setHint("Phone edition url");
        userNameTl.setHint("Signatur");
        passwordTl.setHint("Lösenord");


        // Prefills the saved values; each getter returns an empty string when nothing is stored.
        urlInput.setText(((WebViewActivity) activity).getStartUrl());
        userName.setText(((WebViewActivity) activity).getUserName());
        password.setText(((WebViewActivity) activity).getPassword());


        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url;
                if (!urlInput.getText().toString().startsWith("http://") && !urlInput.getText().toString().startsWith("https://")) {
                    url = "https://" + urlInput.getText().toString();
                } else {
                    url = urlInput.getText().toString();
                }

                ((WebViewActivity) activity).saveUrl("");
                ((WebViewActivity) activity).saveStartUrl(url);

                ((WebViewActivity) activity).saveUserName(userName.getText().toString());
                ((WebViewActivity) activity).savePassword(password.getText().toString());
                dismiss();

                // WebViewActivity.onNewIntent checks for this RESTART extra before re-initialising
                // the main web view; the saveUrl("") call above makes getUrl fall back to the new
                // start URL.
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("RESTART", "RESTART");
                activity.startActivity(intent);
            }
        });

        clearCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCache();
            }
        });

        //hämta fb id från sharedprefs
        SharedPreferences fbPrefs = getContext().getSharedPreferences(MyFirebaseMessagingService.TAG, Context.MODE_PRIVATE);
        // Reads the token from the same preferences file and ID key that
        // WebViewActivity.getFireBaseId fills; a fixed message is shown when nothing is stored.
        String firebaseToken = fbPrefs.getString("ID", "Inget token hämtades.");
        firebaseId.setText(firebaseToken);
    }

    /**
     * Removes the two web view databases, clears the main fragment's web view cache including disk
     * files, then deletes downloaded files through CacheManager.
     */
    public void clearCache() {
        WebViewActivity context = (WebViewActivity) activity;
        context.deleteDatabase("webview.db");
        context.deleteDatabase("webviewCache.db");
        context.pagerAdapter.getMainFragment().webView.clearCache(true);
        new CacheManager().deleteDownloadedFiles(context);
    }

    @Override
    public void onClick(View v) {
       return;
    }
}
