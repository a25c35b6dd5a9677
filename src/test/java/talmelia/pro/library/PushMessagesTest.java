/*
 * Drives the messaging service with fake remote messages and checks where each kind ends up.
 * Pushes are routed to an in-app alert, a toast, a system notification, or nowhere. The push
 * helper builds the data map, hands it to the service and then drains the main looper, so every
 * assertion sees the result of work the service posted to the main thread. A separate case checks
 * that a new token is forwarded over a local broadcast.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import talmelia.pro.library.commons.AlertDialogFragment;

public class PushMessagesTest extends TestSupport {
    /**
     * Takes alternating keys and values, so an odd count would fail on keyValues[i + 1]; e.g.
     * push("title", "T", "body", "B") gives the map {title=T, body=B}.
     */
    private static void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            data.put(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage("push-sender", data));
        // Idling runs the tasks the service queued on the main looper; without it, toasts, dialogs
        // and notifications would not exist yet when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void chatMessageReachesTheMainScreenAsAnAlert() {
        ActivityController<MainScreen_Integrated> controller = Robolectric.buildActivity(MainScreen_Integrated.class).setup();
        try {
            // The params value is split on "::"; with a main screen running, the second and third
            // fields become the dialog body.
            push("title", "New message", "params", "Maria::About the bike::Is it still for sale?::sss::bia::70001");
            AlertDialogFragment alert = (AlertDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("message");
            TextView body = alert.getDialog().findViewById(android.R.id.message);
            // The two fields are joined by a blank line, and the test also expects that no
            // notification is posted for this message.
            assertEquals("About the bike\n\nIs it still for sale?", body.getText().toString());
            assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void messageTypes14To19ShowInTheAppAndOthersAreDropped() {
        // Type 12 lies outside the shown range, so no toast is expected; this relies on
        // Robolectric starting each test with no toast recorded.
        push("title", "Coins", "body", "You earned 5 coins", "params", "message_type:12");
        assertNull(ShadowToast.getLatestToast());
        push("title", "Coins", "body", "You earned 5 coins", "params", "message_type:15");
        // An in-range type is shown as a toast with the title and body on separate lines, again
        // with no notification.
        assertEquals("Coins\nYou earned 5 coins", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void otherTitledPushPostsANotificationThatOpensTheMainScreen() {
        // A push without a title is expected to be dropped entirely.
        push("body", "no title: dropped");
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        // A titled push whose params are not a chat message falls through to a notification on the
        // "cpro_messages" channel, and that channel must also exist.
        push("title", "Saved search", "body", "3 new listings", "params", "a::b");
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("cpro_messages", notification.getChannelId());
        assertTrue(notifications().getNotificationChannel("cpro_messages") != null);
        assertEquals("Saved search", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3 new listings", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        // The content PendingIntent must be an activity intent carrying FLAG_IMMUTABLE, and it
        // must target the main screen.
        assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        assertEquals(MainScreen_Integrated.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theMessagingServiceAlsoForwardsNewTokens() {
        List<String> tokens = new ArrayList<>();
        // The token arrives as a local broadcast with action "cProServiceResponse", and the token
        // sits in the "notificationParamStr" extra.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        tokens.add(intent.getStringExtra("notificationParamStr"));
                    }
                }, new IntentFilter("cProServiceResponse"));
        Robolectric.setupService(FcmListenerService.class).onNewToken("tok-fcm");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("tok-fcm"), tokens);
    }
}
