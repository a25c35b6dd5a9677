/*
 * Exercises coins: the Wallet screen, the broadcast protocol of CoinsRequestHandler,
 * CoinsPurchaseView with billing, and top-posting from MyPostings_cPro, all against CoinEndpoints.
 * Requests go out as local broadcasts ("CoinsServerRequest", "recordCoinAction"), and replies come
 * back as "CoinsServerResponse" with responseType and responseMessage. setUp installs a fresh
 * signed-out account and registers the handler. tearDown destroys every purchase screen the test
 * opened and unregisters the handler, so no receiver outlives its test.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.CoinEndpoints;
import talmelia.pro.library.account.AccountInfo;
import talmelia.pro.library.account.MyPostings_cPro;
import talmelia.pro.library.account.Wallet;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.BillingManager;
import talmelia.pro.library.commons.CoinsRequestHandler;

public class CoinsTest extends TestSupport {
    /**
     * GREY marks rewards that are cooling down or already passed, and BLACK marks rewards still to
     * earn.
     */
    static final int GREY = Color.parseColor("#aaaaaa"), BLACK = Color.BLACK;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void setUp() {
        AppUtils.account = new AccountInfo();
        // Cleared so each test builds its own billing client or runs with none.
        AppUtils.billingClient = null;
        CoinsRequestHandler.register(app());
    }

    @After
    public void tearDown() {
        for (org.robolectric.android.controller.ActivityController<CoinsPurchaseView> screen : opened)
            screen.pause().stop().destroy();
        CoinsRequestHandler.unregister(app());
    }

    static void signIn(String user, String password) throws InterruptedException {
        // Login runs on its own thread and is joined, so signIn returns only after the login has
        // finished.
        Thread login = new Thread(() -> AppUtils.login(app(), user, password));
        login.start();
        login.join();
    }

    static void send(Intent intent) {
        LocalBroadcastManager.getInstance(app()).sendBroadcast(intent);
    }

    static String text(Activity activity, int id) {
        // No-break spaces become plain spaces so the texts compare with ordinary strings.
        return ((TextView) activity.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    /** A reward row of the wallet: its label, reward, icon and countdown. */
    static LinearLayout row(Activity wallet, String label) {
        ViewGroup list = wallet.findViewById(ViewIds.rewardsList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each list child wraps the row as its first child: label at 0, reward at 1, countdown
            // at 3. Labels match by prefix, and a missing row fails the test.
            LinearLayout row = (LinearLayout) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            if (((TextView) row.getChildAt(0)).getText().toString().startsWith(label))
                return row;
        }
        throw new AssertionError("no row " + label);
    }

    static int rewardColor(Activity wallet, String label) {
        return ((TextView) row(wallet, label).getChildAt(1)).getCurrentTextColor();
    }

    static String countdown(Activity wallet, String label) {
        return ((TextView) row(wallet, label).getChildAt(3)).getText().toString();
    }

    static Wallet openWallet() {
        Wallet wallet = Robolectric.buildActivity(Wallet.class).setup().get();
        // A wallet counts as loaded once loadingView is GONE.
        waitFor(() -> wallet.findViewById(ViewIds.loadingView).getVisibility() == View.GONE);
        return wallet;
    }

    static String latestAlert() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog exists or the latest one was dismissed.
        return dialog == null || !dialog.isShowing() ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The purchase screens a test opened: destroyed after it, so that no test's screen hears the next one's broadcasts. */
    final List<org.robolectric.android.controller.ActivityController<CoinsPurchaseView>> opened = new ArrayList<>();

    CoinsPurchaseView openPurchase(Intent intent) {
        // The controller is kept so tearDown can destroy the screen.
        opened.add(Robolectric.buildActivity(CoinsPurchaseView.class, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    static Intent topPostIntent(int postingId) {
        // A price of 200 is what topPostingSpendsTheCoinsAndMovesThePostingUp subtracts. The
        // posting id is sent both as an int and as a String.
        return new Intent().putExtra("startingPage", "paid_topposting_message").putExtra("price", 200)
                .putExtra("i_posting", postingId).putExtra("posting_id", "" + postingId).putExtra("posting_center_id", "3");
    }

    @Test
    public void walletShowsTheBalanceTheRewardsWithTheirCooldownsAndTheLevel() throws Exception {
        signIn("keeper", "coins801");
        // The balance is read first because CoinEndpoints keeps it across tests. "pst" then adds
        // 10.
        int before = CoinEndpoints.coins("1801");
        send(new Intent("recordCoinAction").putExtra("actionCode", "pst"));
        waitFor(() -> CoinEndpoints.coins("1801") == before + 10);
        Wallet wallet = openWallet();
        assertEquals("Current balance:  " + (before + 10) + " cPro Coins", text(wallet, ViewIds.currentBalanceText));
        assertEquals("Pending balance:  20 cPro Coins", text(wallet, ViewIds.pendingBalanceText));
        // The remaining cooldown is shown in whole hours, so 23h or 24h depending on elapsed
        // seconds.
        assertTrue(countdown(wallet, "post a listing").matches("2[34]h"));
        assertEquals(GREY, rewardColor(wallet, "post a listing"));
        assertEquals(BLACK, rewardColor(wallet, "review a poster"));
        // level 2: the rewards up to level 3 are behind it, level 4 is still to earn
        assertEquals(GREY, rewardColor(wallet, "level 3"));
        assertEquals(BLACK, rewardColor(wallet, "level 4"));
    }

    @Test
    public void walletBuysCoinsReviewsSharesAndCloses() throws Exception {
        signIn("keeper", "coins801");
        Wallet wallet = openWallet();
        wallet.findViewById(ViewIds.buyCoinsButton).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult buy = shadowOf(wallet).getNextStartedActivityForResult();
        assertEquals(CoinsPurchaseView.class.getName(), buy.intent.getComponent().getClassName());
        assertEquals(9030, buy.requestCode);
        // The wallet reads the new balance from "coin_balance:" in the errorMessage extra of the
        // purchase result.
        shadowOf(wallet).receiveResult(buy.intent, Activity.RESULT_OK, new Intent().putExtra("errorMessage", "coin_balance:1234"));
        assertEquals("Current balance:  1234 cPro Coins", text(wallet, ViewIds.currentBalanceText));

        // Each reward row sets AppUtils.activeMode (1 for review, 2 for share) and returns to the
        // main screen.
        row(wallet, "review the app").getChildAt(0).performClick();
        assertEquals(MainScreen_Integrated.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, AppUtils.activeMode);
        row(wallet, "share the app").getChildAt(0).performClick();
        assertEquals(MainScreen_Integrated.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, AppUtils.activeMode);

        wallet.findViewById(ViewIds.closeButton).performClick();
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void walletParsesTheBalanceListAndSaysSoOnAFailure() {
        // The handler is unregistered so the replies below come only from this test.
        CoinsRequestHandler.unregister(app());
        org.robolectric.android.controller.ActivityController<Wallet> failing = Robolectric.buildActivity(Wallet.class).setup();
        Intent reply = new Intent("CoinsServerResponse");
        send(new Intent(reply).putExtra("responseType", "failed").putExtra("responseMessage", "failedObtainingAccountIdForPurchasing"));
        waitFor(() -> failing.get().findViewById(ViewIds.loadingView).getVisibility() == View.GONE);
        assertEquals("Unable to get your coin balance. Please try again in a few minutes.", latestAlert());
        // The failing wallet is destroyed so it does not consume the next reply.
        failing.pause().stop().destroy();
        Wallet wallet = Robolectric.buildActivity(Wallet.class).setup().get();
        // Worked numbers: shr was 5400 s (1.5 h) ago and shows "22h". cnt was 570 s (9.5 min) ago
        // and shows "50m". rev has no "#" and shows nothing.
        long now = System.currentTimeMillis() / 1000;
        // an e: item before any t: counts from 0; after "t:1000" it counts from now - 1000 (cnt: 570 s ago); an item without "#" is skipped
        send(new Intent(reply).putExtra("responseType", "x-balance")
                .putExtra("responseMessage", "cc:40,pc:5;e:shr#t:" + (now - 5400) + ";t:1000;e:cnt#t:430;e:rev"));
        waitFor(() -> wallet.findViewById(ViewIds.loadingView).getVisibility() == View.GONE);
        assertEquals("Current balance:  40 cPro Coins", text(wallet, ViewIds.currentBalanceText));
        assertEquals("Pending balance:  5 cPro Coins", text(wallet, ViewIds.pendingBalanceText));
        assertEquals("22h", countdown(wallet, "share the app"));
        assertEquals("50m", countdown(wallet, "contact a poster"));
        assertEquals("", countdown(wallet, "review a poster"));
    }

    @Test
    public void theHandlerAnswersBalancesAndRecordsEachActionOncePerCooldown() throws Exception {
        List<String> replies = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getStringExtra("responseType") + " " + intent.getStringExtra("responseMessage"));
            }
        }, new IntentFilter("CoinsServerResponse"));
        // Parameters that are empty ask for the plain "balance" reply.
        Intent balance = new Intent("CoinsServerRequest").putExtra("requestType", "getCoinsBalance").putExtra("parameters", "");
        send(balance);
        waitFor(() -> replies.size() == 1);
        // Signed out, the request fails with the account-id message.
        assertEquals("failed failedObtainingAccountIdForPurchasing", replies.get(0));

        signIn("spender", "coins802");
        int before = CoinEndpoints.coins("1802");
        send(new Intent("recordCoinAction").putExtra("actionCode", "rev"));
        waitFor(() -> CoinEndpoints.coins("1802") == before + 5);
        // A second "rev" inside its cooldown adds nothing, so the balance stays at before + 5.
        send(new Intent("recordCoinAction").putExtra("actionCode", "rev"));
        send(balance);
        waitFor(() -> replies.size() == 2);
        assertEquals("balance cc:" + (before + 5) + ",pc:0", replies.get(1));
        // Parameters of "x" turn the reply into x-balance, which adds a time and each recorded
        // action with its time.
        send(new Intent(balance).putExtra("parameters", "x"));
        waitFor(() -> replies.size() == 3);
        assertTrue(replies.get(2), replies.get(2).matches("x-balance cc:" + (before + 5) + ",pc:0;t:\\d+;e:rev#t:\\d+"));
    }

    @Test
    public void coinPacksListTheStoresSkusAndAnUnpaidPurchaseShowsTheError() throws Exception {
        signIn("saver", "coins803");
        // a client whose connection has dropped is connected once more before the packs are listed
        new BillingManager(app());
        // The client uses BillingManager's purchase listener, which the delivery test relies on.
        AppUtils.billingClient = BillingClient.newBuilder(app()).setListener(BillingManager.purchaseListener).build();
        CoinsPurchaseView view = openPurchase(new Intent().putExtra("startingPage", "purchase_coins"));
        // The purchase screen shows the account's 150 coins before any pack can be bought.
        waitFor(() -> text(view, ViewIds.topPostBalanceText).equals("150 cPro Coins"));
        Button pack = view.findViewById(ViewIds.skuContainer).findViewWithTag("coin_pack_2");
        assertEquals("$2.99", pack.getText().toString());
        assertTrue(!view.isFinishing());
        pack.performClick();
        waitFor(() -> latestAlert().equals("Unable to connect to Google Play Billing."));
        // Confirming the billing alert finishes the screen with RESULT_CANCELED.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(view::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
    }

    @Test
    public void aDeliveredPurchaseIsRefusedByTheCipherAndNeedsASignIn() throws Exception {
        Purchase purchase = new Purchase("GPA.8", "coin_pack_1", "token8", Purchase.PurchaseState.PURCHASED, System.currentTimeMillis(), false);
        openPurchase(new Intent().putExtra("startingPage", "purchase_coins"));
        BillingClient.deliverPurchases(List.of(purchase));
        // Delivered while signed out, the purchase only asks for a login.
        waitFor(() -> latestAlert().equals("Please login to your cPro account to complete your purchase."));

        signIn("saver", "coins803");
        openPurchase(new Intent().putExtra("startingPage", "purchase_coins"));
        BillingClient.deliverPurchases(List.of(purchase));
        // After sign-in, the purchase is refused, an alert is shown, and the balance stays at 150.
        waitFor(() -> latestAlert().equals("Server not responding. Please try again in a few minutes."));
        assertEquals(150, CoinEndpoints.coins("1803"));
    }

    @Test
    public void topPostingSpendsTheCoinsAndMovesThePostingUp() throws Exception {
        signIn("spender", "coins802");
        int before = CoinEndpoints.coins("1802");
        CoinsPurchaseView view = openPurchase(topPostIntent(7702));
        // "TOP-POST" appears only once the balance is known to cover the 200-coin price.
        waitFor(() -> text(view, ViewIds.primaryButton).equals("TOP-POST"));
        view.findViewById(ViewIds.primaryButton).performClick();
        waitFor(view::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        // The result carries topPostingOk "1", the coins drop by 200 and the posting is recorded
        // in toppedAt.
        assertEquals("1", shadowOf(view).getResultIntent().getStringExtra("topPostingOk"));
        assertEquals(before - 200, CoinEndpoints.coins("1802"));
        assertTrue(CoinEndpoints.toppedAt.containsKey("7702"));
    }

    @Test
    public void myPostingsTopsAPostingThatThenLeadsItsSearch() throws Exception {
        signIn("maria", "secret123");
        MyPostings_cPro list = Robolectric.buildActivity(MyPostings_cPro.class).setup().get();
        android.widget.ListView postings = list.findViewById(ViewIds.myPostingsList);
        waitFor(() -> postings.getAdapter() != null);
        int civic = 0;
        // Finds the row index of the posting by its title.
        while (!postings.getAdapter().getItem(civic).equals("2012 Honda Civic"))
            civic++;
        // A long-click opens the purchase screen for that posting's numeric id.
        postings.getOnItemLongClickListener().onItemLongClick(postings, null, civic, civic);
        org.robolectric.shadows.ShadowActivity.IntentForResult top = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(70003, top.intent.getIntExtra("i_posting", 0));
        CoinsPurchaseView view = openPurchase(top.intent);
        waitFor(() -> text(view, ViewIds.primaryButton).equals("TOP-POST"));
        view.findViewById(ViewIds.primaryButton).performClick();
        waitFor(view::isFinishing);
        android.widget.ListAdapter before = postings.getAdapter();
        // Forwarding the purchase result makes the list reload with a new adapter.
        shadowOf(list).receiveResult(top.intent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        waitFor(() -> postings.getAdapter() != before);

        // Fresh filters, so the query "2012" alone decides the results, and the topped posting
        // must lead them.
        AppUtils.searchSelection = new SearchFilters();
        org.robolectric.android.controller.ActivityController<MainScreen_Integrated> main = Robolectric.buildActivity(MainScreen_Integrated.class, new Intent().putExtra("query", "2012")).setup();
        waitFor(() -> ((TextView) main.get().findViewById(ViewIds.searchStatusText)).getText().toString().endsWith(" listings"));
        assertEquals("70003", main.get().resultIds.get(0));
        main.pause().stop().destroy();
    }

    @Test
    public void tooFewCoinsOfferTheCoinPacks() throws Exception {
        signIn("saver", "coins803");
        CoinsPurchaseView view = openPurchase(topPostIntent(7703));
        // With 150 coins against a price of 200, the primary button offers coin packs and the
        // wallet button is shown.
        waitFor(() -> text(view, ViewIds.primaryButton).equals("COIN PACKS"));
        assertEquals(View.VISIBLE, view.findViewById(ViewIds.walletButton).getVisibility());
        view.findViewById(ViewIds.primaryButton).performClick();
        waitFor(() -> view.findViewById(ViewIds.topPostPanel).getVisibility() == View.VISIBLE);
        // Pressing it changes panels without topping the posting.
        assertTrue(!CoinEndpoints.toppedAt.containsKey("7703"));
    }
}
