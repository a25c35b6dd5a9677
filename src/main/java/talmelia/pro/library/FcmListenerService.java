/*
 * Turns Firebase data messages into an in-app notice, a system notification or a local broadcast,
 * depending on the params value. Messages without a title key are dropped. A params value with
 * fewer than six "::" parts either shows a styled in-app message for message_type 14 to 19 or
 * posts a notification that opens MainScreen_Integrated. Six or more parts are rejoined and
 * broadcast as MessageReceived. Token handling is inherited from DeviceIdListenerService.
 */
package talmelia.pro.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import talmelia.pro.library.commons.AppUtils;

import java.util.Arrays;
import java.util.Map;

public class FcmListenerService extends DeviceIdListenerService
{
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        super.onMessageReceived(message);

        String from = message.getFrom();

        Map data = message.getData();

        if (!data.containsKey("title"))
        {
            return;
        }

        String title = data.containsKey("title") ? data.get("title").toString() : "New cPro Message";
        String body = data.containsKey("body") ? data.get("body").toString() : "Please check your email for details.";
        String info = data.containsKey("params") ? data.get("params").toString() : "";

        String[] parts;

        // Empty params split into a single part and so take this branch; "a::b::c::d::e::f" splits
        // into six parts and goes to the broadcast below.
        if ("".equals(info) || info.split("::").length <6)
        {
            // A params value like "message_type:15" yields "15". Types outside 14 to 19 show
            // nothing at all, and any other short params value posts a system notification.
            if (info.startsWith("message_type:"))
            {
                String messageType = info.replaceFirst("message_type:", "");

                // only messageTypes 14 to 19 required spannable strings.
                String[] spannableTypes = new String[]{"14", "15", "16", "17", "18", "19"};

                if (Arrays.asList(spannableTypes).contains(messageType))
                {
                    try
                    {
                        SpannableString spanTitle = new SpannableString(title + "\n" + body);
                        // Title and body are joined by a newline and styled separately: for title
                        // "Hi" and body "there", the title span covers 0 to 2 and the body span 3
                        // to 8, skipping the newline.
                        spanTitle.setSpan(new TypefaceSpan("sans-serif-medium"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanTitle.setSpan(new TypefaceSpan("sans-serif"), title.length() + 1, title.length() + 1 + body.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        AppUtils.showMessage(getApplicationContext(), spanTitle, true);
                    }
                    catch (Exception ignored)
                    {

                    }
                }
            }
            else
            {
                Intent intent = new Intent(this, MainScreen_Integrated.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing MainScreen_Integrated to the front
                // instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Channels are required from Android 8.0. Creating the same channel id again is
                // allowed and keeps the existing channel's user settings.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                            new NotificationChannel("cpro_messages", "cPro messages", NotificationManager.IMPORTANCE_DEFAULT));
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "cpro_messages")
                        .setContentTitle(title)
                        .setContentText(body)

                        .setSmallIcon(Drawables.notification_icon)
                        .setContentIntent(pendingIntent);

                Notification notification = notificationBuilder.build();

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                // A random id of up to 1000000 lets separate notifications stand side by side; two
                // equal ids would replace one another.
                int messageId = (int)Math.ceil(Math.random() * 1000000);
                notificationManager.notify(messageId, notification);
            }
        }
        else
        {
            parts = info.split("::");
            String sender = parts[0];
            String subject = parts[1];
            String text = parts[2];
            String cat = parts[3];
            String subCat = parts[4];
            String postingId = parts[5];

            // Only the first five parts are forwarded, joined with AppUtils.separator; postingId
            // and any parts past the sixth are not sent.
            String payload = sender + AppUtils.separator + subject + AppUtils.separator + text + AppUtils.separator + cat + AppUtils.separator + subCat;

            Intent intent = new Intent("MessageReceived");
            intent.putExtra("msg_components", payload);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

}
