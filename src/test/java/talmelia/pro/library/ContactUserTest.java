/*
 * Exercises the screen for messaging a listing's poster under Robolectric. Tests sign in through
 * the app's own login, open the screen with the extras a listing viewer passes, and then click
 * buttons or feed raw touch events. They then check the message the stub server recorded, or
 * whether the activity is finishing and with which result code. Sending needs an account, so the
 * send tests call signIn before open. The press helper waits for its dialog by tag, because dialog
 * fragments are added after the click that shows them.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stubserver.MessageEndpoints;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.PullDownScrollView;

public class ContactUserTest extends TestSupport {
    /** Signs in through the app's login against the stub server (off the main thread, as the app does). */
    static void signIn(String user, String password) throws InterruptedException {
        // Shared AppUtils state is reset first, so an account left over from an earlier test
        // cannot make the display-name check pass on its own.
        AppUtils.initDefaults();
        // join blocks the test thread until the background login returns, so the assertion below
        // reads the account that this login set.
        Thread login = new Thread(() -> AppUtils.login(RuntimeEnvironment.getApplication(), user, password));
        login.start();
        login.join();
        assertEquals(user, AppUtils.account.displayName);
    }

    /** The dialog shown under this tag; presses its button (OK or Cancel). */
    static void press(FragmentActivity activity, String tag, int button) {
        // Polling until the tag resolves keeps the cast and getDialog call below from running
        // before the fragment has been committed.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) alert.getDialog()).getButton(button).performClick();
        // Called with an always-true condition after an action, as the tests do before reading
        // that action's effects.
        waitFor(() -> true);
    }

    /** ContactUser as the listing viewer opens it. */
    static ContactUser open(int userId) {
        // The extras match what the listing viewer sends. user_id chooses the poster, and
        // posting_id, short_title and message_type reappear in the stored message.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactUser.class)
                .putExtra("user_id", userId).putExtra("first_name", "Oscar").putExtra("posting_id", "p6001")
                .putExtra("short_title", "Road bike").putExtra("cat_subcat", "sss::bik").putExtra("message_type", "4");
        // setup carries the activity through create, start and resume, so its views exist and its
        // click listeners are attached.
        return Robolectric.buildActivity(ContactUser.class, intent).setup().get();
    }

    @Test
    public void aMessageReachesThePosterAndTheScreenClosesWithOk() throws Exception {
        signIn("nadia", "nadia061");
        ContactUser screen = open(1063);
        // The first send happens with the input still empty.
        screen.findViewById(ViewIds.send_button).performClick();
        waitFor(() -> true);
        // alert:2 is the tag of the dialog shown after a message is accepted, so its absence here
        // shows that empty text produced no send.
        assertNull("empty text is not sent", screen.getSupportFragmentManager().findFragmentByTag("alert:2"));
        ((EditText) screen.findViewById(ViewIds.message_input)).setText("Is the bike still for sale? & 100%");
        screen.findViewById(ViewIds.send_button).performClick();
        // The message is sent and accepted, and pressing OK on that dialog is what closes the
        // screen.
        press(screen, "alert:2", DialogInterface.BUTTON_POSITIVE);

        // The newest entry in poster 1063's inbox is this message. t and p echo message_type and
        // short_title, r is built around posting_id p6001, and u, e and n come from the signed-in
        // account.
        List<Map<String, String>> inbox = MessageEndpoints.messagesTo("1063");
        Map<String, String> message = inbox.get(inbox.size() - 1);
        assertEquals("Is the bike still for sale? & 100%", message.get("m"));
        assertEquals("1061", message.get("u"));
        assertEquals("4", message.get("t"));
        assertEquals("Road bike", message.get("p"));
        assertEquals("https://localhost/l/p6001/", message.get("r"));
        assertEquals("nadia@example.com", message.get("e"));
        assertEquals("nadia", message.get("n"));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aRefusedMessageKeepsTheScreenOpenWithTheReasonAndRecordsNothing() throws Exception {
        signIn("nadia", "nadia061");
        // The listener is registered before the send, so any recordEvent or recordCoinAction
        // broadcast the refusal produced would be captured.
        List<String> recorded = CProListingDisplayTest.localBroadcasts("recordEvent", "recordCoinAction");
        // The stub server refuses messages to user 1062.
        ContactUser screen = open(1062);
        ((EditText) screen.findViewById(ViewIds.message_input)).setText("Hello");
        screen.findViewById(ViewIds.send_button).performClick();
        // A refusal shows alert:0, whose message text carries the reason the server returned.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("alert:0") != null);
        assertEquals("This user can't be contacted.", ((android.widget.TextView) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("alert:0")).getDialog().findViewById(android.R.id.message)).getText().toString());
        press(screen, "alert:0", DialogInterface.BUTTON_POSITIVE);
        // Dismissing the refusal leaves the screen open, so the user can still change the text or
        // leave.
        assertFalse(screen.isFinishing());
        assertTrue(recorded.isEmpty());
    }

    @Test
    public void thePostersAvatarLoadsFromThePhotoHost() {
        ContactUser screen = open(1063);
        // User 1063 has a photo, so the avatar card becomes visible with a drawable loaded. User
        // 1062 has none, so the card is hidden with GONE.
        waitFor(() -> screen.findViewById(ViewIds.avatar_card).getVisibility() == View.VISIBLE);
        assertTrue(((ImageView) screen.findViewById(ViewIds.avatar_image)).getDrawable() != null);
        ContactUser noPhoto = open(1062);
        waitFor(() -> noPhoto.findViewById(ViewIds.avatar_card).getVisibility() == View.GONE);
    }

    @Test
    public void theCloseButtonAndAPullDownDismiss() throws Exception {
        ContactUser closed = open(1063);
        // Closing with the button still reports RESULT_OK to the caller.
        closed.findViewById(ViewIds.close_button).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(closed).getResultCode());

        ContactUser pulled = open(1063);
        PullDownScrollView pull = pulled.findViewById(ViewIds.pull_down_view);
        long t = SystemClock.uptimeMillis();
        // A press at y = 100 followed by a move to y = 150 drags the message card down by the 50
        // px difference, and a drag that short does not dismiss.
        pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        pull.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 150, 0));
        assertEquals(50f, pulled.findViewById(ViewIds.message_card).getTranslationY(), 0.5f);
        assertFalse(pulled.isFinishing());
        // The dismiss threshold is 20% of the larger screen dimension below the press point, and
        // far lies one pixel past it. For a larger dimension of 800, far = 100 + 160 + 1 = 261.
        int far = 100 + (int) (Math.max(AppUtils.screenWidth, AppUtils.screenHeight) * 0.2f) + 1;
        pull.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, far, 0));
        assertTrue(pulled.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pulled).getResultCode());

        // a drag that starts on scrolled content pulls only from where the content reaches its top
        ContactUser scrolled = open(1063);
        PullDownScrollView scroll = scrolled.findViewById(ViewIds.pull_down_view);
        // onScrollChanged is protected on View, so reflection is used to report scroll offsets
        // without laying out real content.
        java.lang.reflect.Method scrollChanged = View.class.getDeclaredMethod("onScrollChanged", int.class, int.class, int.class, int.class);
        scrollChanged.setAccessible(true);
        // The content is reported scrolled to y = 40, so the move from 100 to 140 scrolls the
        // content rather than pulling the card.
        scrollChanged.invoke(scroll, 0, 40, 0, 0);
        scroll.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        scroll.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 140, 0));
        // The content is then reported back at the top. The move to 150 is the first one seen at
        // the top and becomes the pull's origin, so the move to 160 translates the card by 160 -
        // 150 = 10.
        scrollChanged.invoke(scroll, 0, 0, 0, 40);
        scroll.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 150, 0));
        scroll.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 10, 160, 0));
        assertEquals(10f, scrolled.findViewById(ViewIds.message_card).getTranslationY(), 0.5f);
    }
}
