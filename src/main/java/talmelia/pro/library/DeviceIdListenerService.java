package talmelia.pro.library;

import android.content.Intent;

import b.q.a.a_2;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Forwards a new device token as a local "cProServiceResponse" broadcast of type "device_id". Null
 * or empty tokens are dropped.
 */
public class DeviceIdListenerService extends FirebaseMessagingService
{
    @Override
    public void q(String dtoken)
    {
        super.q(dtoken);

        if (dtoken == null)
        {
            return;
        }

        String instanceID = dtoken;

        if (instanceID != null && instanceID.length() > 0)
        {
            Intent broadcastIntent = new Intent("cProServiceResponse");
            broadcastIntent.putExtra("localNotificationType", "device_id");
            broadcastIntent.putExtra("notificationParamStr", instanceID);
            a_2.b(this).d(broadcastIntent);
        }

    }
}
