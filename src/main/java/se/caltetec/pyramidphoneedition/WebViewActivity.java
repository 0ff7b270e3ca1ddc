/*
 * Hosts web content in a tabbed pager that cannot be swiped, with a main web view fragment at
 * index 0 and extra link tabs added after permission checks. Settings live in separate
 * SharedPreferences files that UrlInputDialog reads and writes. That dialog opens on resume when
 * no start URL is saved, or from the floating button. requestAppPermissions and the
 * onRequestPermissionsResult callback both end, on success, in startIntentAfterPermission, which
 * acts on permissionIntent and dlUrl. The back key either steps the main web view back or closes
 * the current extra tab.
 */
package se.caltetec.pyramidphoneedition;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends AppCompatActivity {
    public static final String TAG = "WEBVIEWACTIVITY";

    TabLayout tabLayout;
    public MyPagerAdapter pagerAdapter;
    CustomViewPager viewPager;

    /**
     * Selects what startIntentAfterPermission does once permissions are granted: 1 opens the main
     * fragment's file input, 2 adds a link tab for dlUrl, and any other value does nothing.
     */
    public int permissionIntent = 0;
    /**
     * URL handed to the new SecondTabFragment when permissionIntent is 2.
     */
    public String dlUrl;

    //Fab används för att komma till instllningar
    FloatingActionButton fab;

    private UrlInputDialog dialog;

    /**
     * Data URI of the launching intent, passed to the main fragment at the end of onCreate; it
     * stays null when the intent carries none.
     */
    public Uri customStartUri;

    public FirebaseCrashlytics crashlytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any NullPointerException while reading the intent data is swallowed, which leaves
        // customStartUri null.
        try {
            if (getIntent() != null) {
                customStartUri = getIntent().getData();
            }
        } catch (NullPointerException ex) {
            //do nothing
        }

        setContentView(R.layout.activity_web_view);

        // Firebase must be initialised before the Crashlytics instance is fetched.
        FirebaseApp.initializeApp(this);
        crashlytics = FirebaseCrashlytics.getInstance();

        getSupportActionBar().hide();
        fab = findViewById(R.id.settings_fab);

        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewPager = findViewById(R.id.viewpager);
        // With paging disabled, pages change only through tab selection and code that calls
        // setCurrentItem.
        viewPager.setPagingEnabled(false);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //catcha attt vi  befinner oss på en sida
                try {
                    // Any exception from stopping the main fragment's load is ignored, so the
                    // settings dialog still opens.
                    pagerAdapter.getMainFragment().stopLoad();
                } catch (Exception ex) {
                    //do nothing
                }
                showSettingsDialogue();

            }
        });

        // The adapter must exist before addTab, which calls pagerAdapter.addTabPage. The tab and
        // the main fragment are then added, so both lists start with the main web view at index 0.
        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        String tabName = "Web";
        addTab(tabName, true);
        pagerAdapter.addFragment(0, tabName);

        viewPager.setAdapter(pagerAdapter);
        // Pager and tab strip are linked both ways: a page change selects its tab, and selecting
        // or reselecting a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        // getMainFragment reads index 0, so this line depends on the addFragment call above.
        pagerAdapter.getMainFragment().customStartUri = customStartUri;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // UrlInputDialog's login button relaunches this activity with a RESTART extra; if the main
        // fragment already has a web view, initWebView is run on it again.
        if (intent != null && intent.getStringExtra("RESTART") != null) {
            //laddar om hela appen

            if (pagerAdapter.getMainFragment().webView != null) {
                pagerAdapter.getMainFragment().initWebView();
            }
        }

        if (intent != null) {
            try {
                intent.getData();
            } catch (NullPointerException ex) {
                //do nothing för nu
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with PeApplication.activityStopped in onPause.
        PeApplication.activityStarted();

        String startUrl = getStartUrl();
        // getStartUrl returns "" when nothing is saved, so the first start shows the dialog.
        // Outside taps cannot dismiss it, and a resume shows it again, unless it still shows, until
        // a URL is saved.
        if ((startUrl == null || startUrl.isEmpty()) && (dialog == null || !dialog.isShowing())) {
            dialog = new UrlInputDialog(this);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PeApplication.activityStopped();
    }

    @Override
    protected void onDestroy() {
        // Downloaded files are deleted through the application context before the activity is
        // destroyed.
        new CacheManager().deleteDownloadedFiles(getApplicationContext());
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    //knapp logic. Läs
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // On the first tab, back is passed to the main fragment's startBackWebView; on any
            // other tab, that tab is closed. Either way true consumes the event, while other keys
            // and any exception fall through to the default handling.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                //hantering av back knapp.
                if (viewPager.getCurrentItem() == 0) {
                    //om vi befinner oss i första fliken
                    MainWebviewFragment mainFr = (MainWebviewFragment) pagerAdapter.getItem(0);
                    mainFr.startBackWebView();
                } else {
                    //om vi inte befinner oss i första fliken
                    pagerAdapter.removeFragment(viewPager.getCurrentItem());
                    viewPager.getAdapter().notifyDataSetChanged();
                    // Wakes any thread waiting on the pager's monitor; notify needs that lock,
                    // hence the synchronized block.
                    synchronized (viewPager) {
                        viewPager.notify();
                    }
                }
                return true;
            }
        } catch (Exception ex) {
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
    Följande metod är anropad implicit vid svar i någon av fönstren som "requestAppPermissions()" öpnnar.
    Vilket fönster och vilket anrop avgörs av requestcodet vilket är en int i metoden requestAppPermissions()
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Grant results are 0 for granted and -1 for denied, so the sum is 0 only when every entry
        // is granted: {0, 0} sums to 0 and {0, -1} to -1. An empty array also sums to 0, so the
        // length check keeps it from counting as granted.
        boolean granted = false;
        int sum = 0;
        for (int i : grantResults) {
            sum += i;
        }
        if (grantResults.length > 0 && sum == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }
        if (granted) {
            startIntentAfterPermission();
        } else {
            //Permission DENIED ändra inte setningen, används för att öppna inställningar
            String message = "";
            // Request code 20 gets the file saving message and 21 the camera message; any other
            // code shows an empty message.
            if (requestCode == 20) {
                message = "Utan rättighter kan inga filer sparas på enheten.";
            } else if (requestCode == 21) {
                message = "Utan rättighter kan inte kameran användas.";
            }

            // The indefinite Snackbar's action opens this app's system details page in a new task
            // that stays out of history and recents, where the user can grant permissions by hand.
            Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE).setAction("Enable", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                }
            }).show();
        }
    }

    /**
     * Runs once all requested permissions are granted, either directly from requestAppPermissions
     * or from onRequestPermissionsResult. addTab must run before addReplayFragment, because that
     * method selects the tab at the new last index. Exceptions are only printed.
     */
    public void startIntentAfterPermission() {
        //kommer endast köras då man gjort rätt anrop av den andra metoden nedan.
        try {
            if (permissionIntent == 1) {
                ((MyPagerAdapter) viewPager.getAdapter()).getMainFragment().openFileInput(null, ((MyPagerAdapter) viewPager.getAdapter()).getMainFragment().filePathCallbackHolder);
            }
            else if (permissionIntent == 2) {
                addTab("Link", false);
                pagerAdapter.addReplayFragment(dlUrl);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Metoden som kollar om appen har tillgång till enhetens funktioner.
     * Meddelar metoden "onRequestPermissionsResult()" samt "startIntentAfterPermission" via requestCodet oavsett om ibeviljats.
     * metoden kontrollerar också om den behöver visa förklaring till användaren.
     */
    public void requestAppPermissions(final String[] requestedPermissions,
                                      String rationale, final int requestCode) {
        // checkSelfPermission gives 0 for granted and -1 for denied, so any denied permission
        // makes sum negative. For example, two permissions with one denied sum to -1 and trigger a
        // request. reason becomes true if the system asks for a rationale for any one of them.
        boolean reason = false;
        int sum = 0;
        for (String p : requestedPermissions) {
            sum += ContextCompat.checkSelfPermission(this, p);
            reason = reason || ActivityCompat.shouldShowRequestPermissionRationale(this, p);
        }

        if (sum != PackageManager.PERMISSION_GRANTED) {
            // With a rationale, the request waits until the user taps the Snackbar action;
            // otherwise it is made at once. The answer arrives in onRequestPermissionsResult with
            // the same requestCode.
            if (reason) {
                Snackbar.make(findViewById(android.R.id.content),
                        rationale,
                        Snackbar.LENGTH_INDEFINITE).setAction("Bevilja",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(WebViewActivity.this,
                                        requestedPermissions,
                                        requestCode);
                            }
                        }).show();
            } else {
                ActivityCompat.requestPermissions(this,
                        requestedPermissions,
                        requestCode);
            }
        } else {
            startIntentAfterPermission();
        }
    }

    /**
     * Keeps myFragments, tabTitles and mNumOfTabs in step by hand; index 0 holds the main web view
     * fragment that getMainFragment casts to.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        private List<String> tabTitles = new ArrayList<>();
        /**
         * Page count reported to the pager; it must match the size of myFragments, because getItem
         * indexes that list directly.
         */
        int mNumOfTabs = 0;
        private List<Fragment> myFragments = new ArrayList<>();

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public MainWebviewFragment getMainFragment() {
            return (MainWebviewFragment) myFragments.get(0);
        }

        /**
         * Appends a new MainWebviewFragment created with true and counts it.
         */
        public void addFragment(int pos, String Tag) {
            mNumOfTabs += 1;
            myFragments.add(MainWebviewFragment.newInstance(true));
        }

        /**
         * After the fragment is removed, the pager is notified and moved to the first page, and
         * then the title and tab at the same index are dropped. Falling to one page hides the tab
         * strip: with pages 0 and 1, removing 1 takes mNumOfTabs from 2 to 1 and the strip
         * disappears.
         */
        public void removeFragment(int index) {
            myFragments.remove(index);
            mNumOfTabs -= 1;
            if (mNumOfTabs == 1) {
                //vi har enbart en tab kvar
                tabLayout.setVisibility(View.GONE);
            }
            notifyDataSetChanged();
            viewPager.setCurrentItem(0);
            tabTitles.remove(index);
            tabLayout.removeTabAt(index);
            notifyDataSetChanged();
        }

        public void addTabPage(String tabTitle) {
            tabTitles.add(tabTitle);
            notifyDataSetChanged();
        }

        public void addReplayFragment(String dlUrl) {
            mNumOfTabs += 1;
            // The tab strip becomes visible as soon as a second page exists.
            if (mNumOfTabs == 2) {
                //vi har flera än en tab siuerbar
                tabLayout.setVisibility(View.VISIBLE);
            }
            myFragments.add(SecondTabFragment.newInstance(dlUrl));
            notifyDataSetChanged();
            // Moves to the new page. Its tab must already exist at index mNumOfTabs - 1; otherwise
            // getTabAt returns null and the select call fails.
            viewPager.setCurrentItem(mNumOfTabs - 1);
            TabLayout.Tab tab = tabLayout.getTabAt(mNumOfTabs - 1);
            tab.select();
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return myFragments.get(position);
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // A fragment no longer in myFragments reports POSITION_NONE, so the pager destroys its
            // page after notifyDataSetChanged; the others report their current list index.
            int index = myFragments.indexOf(object);
            if (index == -1) {
                return POSITION_NONE;
            } else {
                return index;
            }
        }
    }

    /**
     * Each setting uses its own preferences file with a key of the same name; apply updates memory
     * at once and writes to disk asynchronously.
     */
    public void saveUserName(String username) {
        SharedPreferences usernamePrefs = getSharedPreferences("USER_NAME", MODE_PRIVATE);
        SharedPreferences.Editor editor = usernamePrefs.edit();
        editor.putString("USER_NAME", username);
        editor.apply();
    }

    /**
     * Returns an empty string when nothing has been saved.
     */
    public String getUserName() {
        SharedPreferences usernamePrefs = getSharedPreferences("USER_NAME", MODE_PRIVATE);
        return usernamePrefs.getString("USER_NAME", "");
    }

    public void savePassword(String password) {
        SharedPreferences userPassPrefs = getSharedPreferences("USER_PASS", MODE_PRIVATE);
        SharedPreferences.Editor editor = userPassPrefs.edit();
        editor.putString("USER_PASS", password);
        editor.apply();
    }

    public String getPassword() {
        SharedPreferences userPassPrefs = getSharedPreferences("USER_PASS", MODE_PRIVATE);
        return userPassPrefs.getString("USER_PASS", "");
    }

    public void saveStartUrl(String startUrl) {
        SharedPreferences startUrlPrefs = getSharedPreferences("START_URL", MODE_PRIVATE);
        SharedPreferences.Editor editor = startUrlPrefs.edit();
        editor.putString("START_URL", startUrl);
        editor.apply();
    }

    public String getStartUrl() {
        SharedPreferences startUrlPrefs = getSharedPreferences("START_URL", MODE_PRIVATE);
        return startUrlPrefs.getString("START_URL", "");
    }

    public void saveUrl(String url) {
        SharedPreferences lastVisitedPrefs = getSharedPreferences("WEBVIEW_LASTVISITED", MODE_PRIVATE);
        SharedPreferences.Editor editor = lastVisitedPrefs.edit();
        editor.putString("LAST_VISITED_URL", url);
        editor.apply();
    }

    /**
     * Falls back to the start URL when the stored last visited URL is missing, empty or
     * about:blank; UrlInputDialog saves an empty URL to force that fallback.
     */
    public String getUrl() {
        SharedPreferences lastVisitedPrefs = getSharedPreferences("WEBVIEW_LASTVISITED", MODE_PRIVATE);
        String result = lastVisitedPrefs.getString("LAST_VISITED_URL", "");
        //om vi inte kommer vidare från en sida
        if (result == null
                || result.isEmpty()
                || result.equalsIgnoreCase("about:blank")) {
            //vi returnerar brandens första sida
            result = getStartUrl();
        }
        return result;
    }

    /**
     * Uses the same preferences file and ID key that UrlInputDialog displays. When the stored
     * value is empty, the current instance ID token is fetched and cached there.
     */
    public String getFireBaseId() {
        SharedPreferences IDPrefs = getSharedPreferences(MyFirebaseMessagingService.TAG, MODE_PRIVATE);
        String result = IDPrefs.getString("ID", "");
        if (result.isEmpty()) {
            //detta är en viktig nåmman man skall aldrig komma hit
            result = FirebaseInstanceId.getInstance().getToken();
            SharedPreferences.Editor editor = IDPrefs.edit();
            editor.putString("ID", result);
            editor.apply();
        }
        return result;
    }

    /*
     * Visar inställningsdialogen.
     * */
    private void showSettingsDialogue() {
        // Unlike the dialog shown from onResume, this one closes on an outside tap.
        dialog = new UrlInputDialog(WebViewActivity.this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /* metoderna för custom tabview*/
    public void ShowFab() {
        // Posting to the main looper lets callers on any thread change the button's visibility.
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                fab.setVisibility(View.VISIBLE);
            }
        });
    }

    public void HideFab() {
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                fab.setVisibility(View.GONE);
            }
        });
    }

    public void setThemeColor(String[] colorKeys) {
        int color;

        // colorKeys[0], [1] and [2] are parsed as red, green and blue, so {"40","80","120"} gives
        // Color.rgb(40, 80, 120). Any failure, such as a short array or a null or non-numeric
        // entry, falls back to the default colour.
        try {
            color = (Color.rgb(Integer.parseInt(colorKeys[0]),
                    Integer.parseInt(colorKeys[1]),
                    Integer.parseInt(colorKeys[2])));
        } catch (Exception ex) {
            color = Color.parseColor("#6699cc");
        }

        // Both the status bar and the tab strip take the colour.
        getWindow().setStatusBarColor(color);
        tabLayout.setBackgroundColor(color);
    }

    public void resetThemeColor() {
        // Only the status bar is reset; the tab strip keeps the last colour set by setThemeColor.
        int color = Color.parseColor("#6699cc");
        getWindow().setStatusBarColor(color);
    }

    /**
     * Adds only the tab and its title; the fragment itself is added separately through addFragment
     * or addReplayFragment. Main web view tabs get the phone edition icon, and all others the
     * internet icon.
     */
    public void addTab(String title, boolean isPhoneEdition) {
        TabLayout.Tab tab = tabLayout.newTab();
        if (isPhoneEdition) {
            tab.setIcon(getResources().getDrawable(R.drawable.ic_icon_phone_edition_90px));
        }else{
            tab.setIcon(getResources().getDrawable(R.drawable.ic_icon_internet_90px));
        }
        tabLayout.addTab(tab);
        pagerAdapter.addTabPage(title);
    }
}
