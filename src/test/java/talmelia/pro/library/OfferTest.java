/*
 * Tests for the contact panel that sends an offer or a reply to a poster, run against the stub
 * MessageEndpoints. open builds the panel from the intent extras for one poster and posting, and
 * type fills the message and amount fields and taps send. fading reads the feedback line, and
 * signInPaid signs in through ContactUserTest and then marks the subscription as paid. A test
 * asserts either on the feedback text, on a dialog shown by its fragment tag, or on the last
 * message in the poster's stub inbox.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talmelia.pro.library.ContactUserTest.press;
import static talmelia.pro.library.ContactUserTest.signIn;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stubserver.MessageEndpoints;
import talmelia.pro.library.commons.AppUtils;

public class OfferTest extends TestSupport {
    /** The contact panel, reached by its intent, for this poster and posting. */
    static Offer_cPro open(String posterId, String postingId, String catSubcat) {
        // cat_subcat decides the kind of panel. In these tests, "sss::bik" sends an offer that may
        // carry an amount, and "jjj::dev" gives a reply panel titled "Reply to Oscar.".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Offer_cPro.class)
                .putExtra("posters_photo_url", "https://localhost/ff/1063/1063").putExtra("posters_first_name", "Oscar")
                .putExtra("poster_id", posterId).putExtra("posting_id", postingId).putExtra("cat_subcat", catSubcat)
                .putExtra("short_title", "Road bike").putExtra("listing_url", "https://localhost/l/" + postingId + "/")
                .putExtra("img_server_ip", "localhost").putExtra("re_offer", "0");
        return Robolectric.buildActivity(Offer_cPro.class, intent).setup().get();
    }

    static void type(Offer_cPro panel, String message, String amount) {
        ((EditText) panel.findViewById(ViewIds.messageInput)).setText(message);
        ((EditText) panel.findViewById(ViewIds.offerAmount)).setText(amount);
        panel.findViewById(ViewIds.sendButton).performClick();
        // This lets the work queued by the send click run before the caller checks the result.
        waitFor(() -> true);
    }

    static String fading(Offer_cPro panel) {
        return ((TextView) panel.findViewById(ViewIds.fadingMessage)).getText().toString();
    }

    static void signInPaid(String user, String password) throws InterruptedException {
        signIn(user, password);
        // Without this, the signed-in account is treated as unpaid and send shows the subscription
        // dialog instead, as theChecksStopTheSend shows.
        AppUtils.account.subscriptionStatus = 1;
    }

    @Test
    public void thePostersLevelAndPhotoShow() {
        Offer_cPro panel = open("1063", "p6101", "sss::bik");
        waitFor(() -> panel.findViewById(ViewIds.levelText).getVisibility() == View.VISIBLE);
        // The level text spans two lines: the level number, then its title.
        assertEquals("level 4\nwizard", ((TextView) panel.findViewById(ViewIds.levelText)).getText().toString());
        waitFor(() -> panel.findViewById(ViewIds.posterPhoto).getVisibility() == View.VISIBLE);
        // Once the poster's photo is visible, the default photo is GONE.
        assertEquals(View.GONE, panel.findViewById(ViewIds.defaultPhoto).getVisibility());
        assertEquals("Oscar", ((TextView) panel.findViewById(ViewIds.posterName)).getText().toString());
    }

    @Test
    public void anOfferIsCheckedThenDeliveredAndThePanelCloses() throws Exception {
        signInPaid("nadia", "nadia061");
        Offer_cPro panel = open("1063", "p6102", "sss::bik");
        // In this category, an amount alone with an empty message is enough to pass the checks.
        type(panel, "", "250");
        // Confirming the dialog tagged "alert:2" is what actually sends the message.
        press(panel, "alert:2", DialogInterface.BUTTON_POSITIVE);
        List<Map<String, String>> inbox = MessageEndpoints.messagesTo("1063");
        // The newest message in poster 1063's inbox is the one just sent. Its fields are i for the
        // amount, t for the kind (3 for an offer), u for the sender's id (1061 for this account),
        // r for the listing url and n for the sender's name.
        Map<String, String> offer = inbox.get(inbox.size() - 1);
        assertEquals("250", offer.get("i"));
        assertEquals("3", offer.get("t"));
        assertEquals("1061", offer.get("u"));
        assertEquals("https://localhost/l/p6102/", offer.get("r"));
        assertEquals("Nadia", offer.get("n"));
        // The posting id is recorded in recentContacts after a send, and that record drives the
        // cooling-off check below.
        assertTrue(AppUtils.recentContacts.containsKey("p6102"));
        waitFor(panel::isFinishing);

        Offer_cPro reply = open("1063", "p6103", "jjj::dev");
        assertEquals("Reply to Oscar.", ((TextView) reply.findViewById(ViewIds.titleText)).getText().toString());
        type(reply, "I can start on Monday, see my profile.", "");
        press(reply, "alert:2", DialogInterface.BUTTON_POSITIVE);
        inbox = MessageEndpoints.messagesTo("1063");
        assertEquals("I can start on Monday, see my profile.", inbox.get(inbox.size() - 1).get("m"));
        // A reply is stored with kind 4 and its text in m.
        assertEquals("4", inbox.get(inbox.size() - 1).get("t"));
    }

    @Test
    public void aBlockedContactIsRefusedAndTheScreenSaysSo() throws Exception {
        signInPaid("nadia", "nadia061");
        // The inbox size is taken first so the test can show that nothing was added.
        int before = MessageEndpoints.messagesTo("1062").size();
        Offer_cPro panel = open("1062", "p6104", "sss::bik");
        type(panel, "Would you take 200 for it?", "");
        // Poster 1062 has blocked this user. The send is refused, the feedback says so, and the
        // send button stays visible for another try.
        waitFor(() -> fading(panel).startsWith("Sorry. The poster has blocked you"));
        assertEquals(View.VISIBLE, panel.findViewById(ViewIds.sendButton).getVisibility());
        assertEquals(before, MessageEndpoints.messagesTo("1062").size());

        Offer_cPro other = open("1002", "p6105", "sss::bik");
        type(other, "Would you take 200 for it?", "");
        // Poster 1002 is blocked by this user, which produces a different message.
        waitFor(() -> fading(other).startsWith("You have blocked all contacts with this poster."));
    }

    @Test
    public void theChecksStopTheSend() throws Exception {
        signIn("nadia", "nadia061");
        Offer_cPro unpaid = open("1063", "p6106", "sss::bik");
        type(unpaid, "Is it still available today?", "");
        // When signed in but unpaid, sending shows the fragment tagged "subscription:1703" and
        // sends nothing.
        assertNotNull(unpaid.getSupportFragmentManager().findFragmentByTag("subscription:1703"));
        assertEquals(View.VISIBLE, unpaid.findViewById(ViewIds.sendButton).getVisibility());

        AppUtils.account.subscriptionStatus = 1;
        Offer_cPro self = open("1061", "p6107", "sss::bik");
        type(self, "Is it still available today?", "");
        // Poster id 1061 is the user's own id, so the send is refused.
        assertEquals("Sorry. You can't contact yourself...", fading(self));

        Offer_cPro tooShort = open("1063", "p6108", "sss::bik");
        type(tooShort, "Hi there", "");
        // "Hi there" counts as too short, and with no amount the panel asks for a message or an
        // offer.
        assertTrue(fading(tooShort).startsWith("Please enter either a message to the seller"));
        Offer_cPro shortReply = open("1063", "p6109", "jjj::dev");
        type(shortReply, "Hi there", "300");
        // On the reply panel the amount 300 does not count, so the short message alone is refused.
        assertEquals("Please enter a message to the poster.", fading(shortReply));

        // recentContacts values are in epoch seconds. A contact 45 seconds ago triggers the
        // cooling-off dialog "alert:1" instead of sending.
        AppUtils.recentContacts.put("p6110", (int) (System.currentTimeMillis() / 1000) - 45);
        Offer_cPro cooling = open("1063", "p6110", "sss::bik");
        type(cooling, "Is it still available today?", "");
        assertNotNull(cooling.getSupportFragmentManager().findFragmentByTag("alert:1"));
        assertEquals(View.VISIBLE, cooling.findViewById(ViewIds.sendButton).getVisibility());
    }

    @Test
    public void signingInFromThePanelResumesTheSend() throws Exception {
        AppUtils.initDefaults();
        Offer_cPro panel = open("1063", "p6111", "sss::bik");
        type(panel, "Can I see it this weekend?", "");
        // After initDefaults, send opens SignUpLogin for a result instead of sending.
        Intent signIn = shadowOf(panel).getNextStartedActivityForResult().intent;
        assertEquals("talmelia.pro.library.SignUpLogin", signIn.getComponent().getClassName());
        assertEquals(1714, signIn.getIntExtra("success_return_code", 0));
        signInPaid("nadia", "nadia061");
        // The result's return_code "1714" matches success_return_code, so the panel resumes the
        // held send and asks for confirmation with "alert:2".
        shadowOf(panel).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("return_code", "1714"));
        press(panel, "alert:2", DialogInterface.BUTTON_POSITIVE);
        List<Map<String, String>> inbox = MessageEndpoints.messagesTo("1063");
        assertEquals("Can I see it this weekend?", inbox.get(inbox.size() - 1).get("m"));
    }

    @Test
    public void thePurchaseInfoButtonOpensThePageInFullWebView() {
        Offer_cPro panel = open("1063", "p6112", "sss::bik");
        panel.findViewById(ViewIds.purchaseInfoButton).performClick();
        Intent page = shadowOf(panel).getNextStartedActivity();
        assertEquals(FullWebView.class.getName(), page.getComponent().getClassName());
        FullWebView view = Robolectric.buildActivity(FullWebView.class, page).setup().get();
        // The purchase page is loaded over http from the image server host.
        assertEquals("http://localhost/purchase.php", shadowOf((WebView) view.findViewById(ViewIds.web_view_full)).getLastLoadedUrl());
        view.findViewById(ViewIds.back_button).performClick();
        assertTrue(view.isFinishing());
        // Back closes only the web view; the panel stays open.
        assertFalse(panel.isFinishing());
    }
}
