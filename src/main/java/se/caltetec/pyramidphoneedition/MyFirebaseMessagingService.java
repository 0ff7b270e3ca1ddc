/*
 * Receives Firebase Cloud Messaging push messages and shows each one as a local notification that
 * opens WebViewActivity. onNewToken stores the device registration token in private preferences
 * under the name held in TAG. onMessageReceived takes the title, body and sound flag from the
 * message's notification payload. It builds one of two notifications: one for when the app is in
 * the foreground and one with a back stack for when it is in the background. The channels are
 * created on every message, before posting.
 */
package se.caltetec.pyramidphoneedition;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

//* MyFirebaseMessagingService is used to receive Push notifications from FCM and route to corrospoinding function in the app.
public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    public static String TAG = "FirebaseMessageService";
    private final String CHANNEL_ID = "PyramidPhoneEdition";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        // The token is stored under key "ID" in a preferences file named after TAG, so other code
        // must read it from that same file and key.
        final SharedPreferences sharedPrefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString("ID", token);
        edit.apply();

        Log.d(TAG, "Refreshed token: " + token);
    }

    /**
     * On API 26 and later this registers a high-importance channel with id CHANNEL_ID. Both
     * notifications built below post to the "Default" channel instead. Recreating an existing
     * channel with the same id does not duplicate it.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        createNotificationChannel();

        if (remoteMessage.getData().size() > 0) {
        }

        int iconResource;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The icon resource is used both as the small icon and, decoded to a bitmap, as the
            // large icon.
            iconResource = R.mipmap.launcher_new;
        } else {
            iconResource = R.mipmap.launcher;
        }

        // These placeholders remain only when the message has no notification payload, for example
        // a data-only message.
        String notificationTitle = "Title";
        String notificationBody = "Body";
        String notificationSound;
        
        if (remoteMessage.getNotification() != null) {
            notificationTitle = remoteMessage.getNotification().getTitle();
            notificationBody = remoteMessage.getNotification().getBody();
            notificationSound = remoteMessage.getNotification().getSound();
        }else{
            notificationSound = null;
        }

        // Direct callback for realtime notifications
        Intent i = new Intent(this, WebViewActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT means the intent can be fired once. CLEAR_TOP brings
        // an existing WebViewActivity forward instead of stacking a new one.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Default")
                .setSmallIcon(iconResource)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), iconResource))
                .setContentTitle(notificationTitle)
                .setContentText(notificationBody)
                .setAutoCancel(true)
                .setContentIntent(pi);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The "Default" channel must exist before notify() on API 26 and later, or the
        // notification is not shown there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "Default";
            String channelName = "Default channel";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Only the presence of a sound name matters here. Any non-null value switches on the
        // system default notification tone, not the named sound.
        if(notificationSound != null){
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        //Backgrund notification
        NotificationCompat.Builder mBuilderbackground = new NotificationCompat.Builder(this, "Default")
                .setSmallIcon(iconResource)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), iconResource))
                .setContentTitle(notificationTitle)
                .setContentText(notificationBody);

        Intent resultIntent = new Intent(this, WebViewActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // addParentStack builds the back stack declared for WebViewActivity, so pressing Back from
        // the opened screen follows that hierarchy.
        stackBuilder.addParentStack(WebViewActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilderbackground.setContentIntent(resPendingIntent);

        // The two cases use fixed ids, 1010 for background and 0 for foreground, so each new
        // message replaces the earlier notification with the same id instead of adding another.
        if(PeApplication.isApplicationOnBackground()){
            notificationManager.notify(1010, mBuilderbackground.build());
        }else{
            notificationManager.notify(0, mBuilder.build());
        }

    }
}
