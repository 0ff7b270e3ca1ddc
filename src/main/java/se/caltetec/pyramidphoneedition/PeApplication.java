package se.caltetec.pyramidphoneedition;

import android.app.Application;

/**
 * The application class. WebViewActivity tells it when it comes to the front (onResume) and when
 * it leaves it (onPause), so that MyFirebaseMessagingService can pick the notification to post.
 */
public class PeApplication extends Application {

    private static boolean activityVisible;

    public static boolean isApplicationOnBackground() {
        return !activityVisible;
    }

    public static void activityStarted() {
        activityVisible = true;
    }

    public static void activityStopped() {
        activityVisible = false;
    }
}
