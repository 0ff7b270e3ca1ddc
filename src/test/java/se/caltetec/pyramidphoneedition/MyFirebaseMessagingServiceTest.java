/*
 * Checks the messaging service against the running activity. A new token is stored so that
 * getCredentials reports it later. A received message is posted as a notification whose id depends
 * on whether the activity is in front: 0 while it is resumed, 1010 after it is paused. A data-only
 * message gets placeholder title and body texts, and both notifications shown open
 * WebViewActivity.
 */
package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Push notifications and the token. */
public class MyFirebaseMessagingServiceTest extends AppCase {

    /**
     * setupService creates the service, so its onCreate has run before any call below.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    private Notification posted(int id) {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void newTokenIsStoredAndSentToThePage() throws Exception {
        // The token arrives before the activity starts, so getCredentials must read it from
        // storage.
        service.onNewToken("tok-1");
        start();
        assertEquals("tok-1", new JSONObject(page().getCredentials()).getString("NotificationId"));
    }

    @Test
    public void messageInFrontIsPostedAndOpensTheApp() {
        start();
        Bundle data = new Bundle();
        // The gcm.n.* keys give the RemoteMessage a notification part with this title, body and
        // sound; without them the message is data-only.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Ny order");
        data.putString("gcm.n.body", "Order 7 väntar");
        data.putString("gcm.n.sound2", "default");
        service.onMessageReceived(new RemoteMessage(data));
        Notification notification = posted(0);
        assertEquals("Ny order", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Order 7 väntar", notification.extras.getString(Notification.EXTRA_TEXT));
        // From Android O the channel plays the sound: NotificationCompat leaves none on the notification.
        assertEquals("Default", notification.getChannelId());
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // While the activity is in front, only id 0 is used.
        assertNull(posted(1010));
    }

    @Test
    public void dataOnlyMessageInTheBackgroundGetsPlaceholders() {
        start();
        // Pausing the activity reports the app as in the background through PeApplication, which
        // switches the notification id to 1010.
        controller.pause();
        Bundle data = new Bundle();
        data.putString("order", "7");
        service.onMessageReceived(new RemoteMessage(data));
        Notification notification = posted(1010);
        // A message with only data fields gets the literal texts "Title" and "Body".
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(posted(0));
    }
}
