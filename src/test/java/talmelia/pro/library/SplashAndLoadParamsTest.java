/*
 * Drives the launcher activity SplashAndLoadParams under Robolectric and checks what it leaves
 * behind: the next activity it starts, the AppUtils statics it fills, the stored device id, and
 * the parameter it takes from view links. launch() always runs the full setup, and the tests then
 * pump the main looper with waitFor until the splash finishes. Network, token and broadcast tests
 * change Robolectric shadows or the FirebaseInstanceId.failures counter before launching, so the
 * activity meets those conditions on its first check.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.google.firebase.iid.FirebaseInstanceId;

import talmelia.pro.library.commons.AppUtils;

public class SplashAndLoadParamsTest extends TestSupport {
    /**
     * setup() takes the activity through create, start, resume and becoming visible, so loading
     * has already begun when the controller is returned.
     */
    private static ActivityController<SplashAndLoadParams> launch(Intent intent) {
        return Robolectric.buildActivity(SplashAndLoadParams.class, intent).setup();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void launchOpensTheMainScreenAndStoresTheDeviceId() {
        SplashAndLoadParams splash = launch(launcher()).get();
        // Waiting for isFinishing lets the background loading and the hand-over complete before
        // the started intent is read.
        waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainScreen_Integrated.class.getName(), next.getComponent().getClassName());
        assertTrue(AppUtils.paramsLoaded);
        String stored = splash.getSharedPreferences("talmelia", Context.MODE_PRIVATE).getString("device_id", "");
        assertFalse(stored.isEmpty());
        assertEquals(stored, AppUtils.deviceId);
        // The location name and longitude come from the server's reply; the 1e-9 delta only
        // absorbs floating-point rounding.
        assertEquals("Austin, TX", AppUtils.ipLocationName);
        assertEquals(-97.7431, AppUtils.ipLongitude, 1e-9);
    }

    @Test
    public void withoutNetworkItSaysSoAndRetries() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // The current network is saved so it can be restored below; with no active network the
        // splash must show its message and keep trying instead of finishing.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashAndLoadParams splash = launch(launcher()).get();
        // Moving the looper clock three seconds gives the splash time to check, show its status
        // and schedule further tries while the network is still missing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("No Internet connection...", ((TextView) splash.findViewById(ViewIds.statusMessageText)).getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(ViewIds.statusMessageLayout).getVisibility());
        assertFalse(splash.isFinishing());
        // The network comes back without a relaunch, so the pending retry in the same activity has
        // to complete the load.
        shadowOf(cm).setActiveNetworkInfo(network);
        waitFor(splash::isFinishing);
    }

    @Test
    public void aFailedTokenRequestIsAskedAgain() {
        // One failure makes the first token request fail; the status must then show the waiting
        // text, and the launch must still reach the main screen through a later request.
        FirebaseInstanceId.failures = 1;
        SplashAndLoadParams splash = launch(launcher()).get();
        assertTrue(((TextView) splash.findViewById(ViewIds.statusMessageText)).getText().toString().startsWith("Waiting for Google"));
        waitFor(splash::isFinishing);
        assertEquals(MainScreen_Integrated.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viewLinksSetTheLaunchParameter() {
        // Each launch overwrites the static launchLinkParam: a path under /l/ keeps only its last
        // segment, a delete-account link keeps the whole URI, and any other link clears it to "",
        // which is why the last case checks for "" rather than the previous value.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/l/abc123")));
        assertEquals("abc123", AppUtils.launchLinkParam);
        String delete = "https://vendor.example/account/delete_account?u=7";
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(delete)));
        assertEquals(delete, AppUtils.launchLinkParam);
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/other")));
        assertEquals("", AppUtils.launchLinkParam);
    }

    @Test
    public void tokenServiceForwardsOnlyNonEmptyTokens() {
        List<String> received = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("localNotificationType") + "=" + intent.getStringExtra("notificationParamStr"));
            }
        }, new IntentFilter("cProServiceResponse"));
        DeviceIdListenerService service = Robolectric.setupService(DeviceIdListenerService.class);
        service.onNewToken("");
        service.onNewToken(null);
        // LocalBroadcastManager delivers through the main looper, so nothing reaches the receiver
        // until the looper is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
        service.onNewToken("tok42");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A non-empty token arrives as one broadcast whose type extra is device_id and whose
        // parameter extra is the token.
        assertEquals(List.of("device_id=tok42"), received);
    }
}
