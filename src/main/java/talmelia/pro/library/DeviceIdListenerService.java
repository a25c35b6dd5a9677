/*
 * Forwards each new Firebase messaging token to the rest of the app as a local
 * "cProServiceResponse" broadcast of type "device_id", with the token in notificationParamStr.
 * Null and empty tokens are not sent.
 */
package talmelia.pro.library;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;

public class DeviceIdListenerService extends FirebaseMessagingService
{
    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        if (token == null)
        {
            return;
        }

        if (token != null && token.length() > 0)
        {
            Intent broadcastIntent = new Intent("cProServiceResponse");
            broadcastIntent.putExtra("localNotificationType", "device_id");
            broadcastIntent.putExtra("notificationParamStr", token);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }

    }
}
