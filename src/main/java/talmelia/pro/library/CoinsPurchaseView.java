/*
 * Runs a full-screen activity that lets the user buy coin packs through the Play Billing client or
 * spend coins to top-post a posting, using three overlay panels: coins, top-post (which holds the
 * purchase buttons) and message. onCreate reads the starting page and posting extras, registers a
 * local broadcast receiver and starts billing setup, then opens either the top-post or the message
 * panel. Balance, spend and top-post requests leave as local broadcasts, and their replies come
 * back through the same receiver, which updates the panels. Each panel opens and closes with a
 * two-stage fade and scale animation guarded by a busy flag. The final callback of each hide
 * animation decides whether to reopen another panel, show a thank-you alert or finish the
 * activity.
 */
package talmelia.pro.library;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AlertListener;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.BillingManager;
import talmelia.pro.library.commons.SearchStore;

import java.util.ArrayList;
import java.util.List;

public class CoinsPurchaseView extends FragmentActivity implements View.OnClickListener, AlertListener {
	/**
	 * Set once in onCreate from the "startingPage" extra. When the top-post panel hides,
	 * PURCHASE_COINS always finishes the activity, while TOPPOSTING_MESSAGE stays open if the
	 * message panel is still visible underneath.
	 */
	private enum Mode { 
		PURCHASE_COINS,
		TOPPOSTING_MESSAGE,
	}
	Mode mode;
	private enum Action {
		SHOW,
		HIDE
	}
	
	/**
	 * Length in ms of each animation stage. Show and hide each chain two stages, so a full
	 * transition takes about 500 ms.
	 */
	private static int animationDuration = 250;
	RelativeLayout closeButton;
	RelativeLayout coinsPanel;
	ScrollView coinsScroll;
	RelativeLayout topPostPanel;
	ScrollView topPostScroll;
	RelativeLayout messagePanel;
	ScrollView messageScroll;
	/**
	 * Set by onSkuClicked. onPurchaseCompleted treats the empty string as "no purchase started
	 * here" and then only refreshes the balance.
	 */
	public String pendingSku = "";
	/**
	 * Busy flag shared by the coins panel and the message panel animations. While it is true, a
	 * request to animate either panel is dropped, not queued.
	 */
	boolean coinsAnimating = false;
	/**
	 * Unlike coinsAnimating, a request that arrives while this is true is retried later through
	 * ShowHideTask.
	 */
	boolean topPostAnimating = false;
	/**
	 * True from requestBalance until onBalanceLoaded. It stops a panel opening from sending a
	 * duplicate request, and it makes the end of a show animation put the status row back into
	 * spinner mode.
	 */
	private boolean balanceRequested = false;
	private String coinBalance = "";
	private String otherBalance = "";
	/**
	 * Set by toggleCoinsPanel so that the hide animation opens the top-post panel instead of
	 * finishing the activity; reopenMessagePanel does the same for the message panel.
	 */
	private boolean reopenCoinsPanel = false;
	private boolean reopenMessagePanel = false;
	/**
	 * Set when a purchase started here completes and cleared each time the top-post panel is
	 * shown. The top-post hide animation consumes it to show the thank-you alert instead of
	 * finishing.
	 */
	public boolean purchaseCompleted = false;
	/**
	 * Set by the coins confirm button. It makes the coins panel hide end in finishWithResult
	 * (RESULT_OK) instead of finishActivity.
	 */
	boolean closeAfterPurchase = false;
	/**
	 * Passed to finishActivity when the top-post panel hides. The empty string means cancel
	 * without a message.
	 */
	private String errorText = "";
	/**
	 * Used when no "price" extra is given. updateButtons compares the balance against it, and
	 * sendCoinsSpent reports it.
	 */
	private int coinPrice = 200;
	/**
	 * Stays -1 when the "i_posting" extra is absent, and is sent as-is in the ForcedTopPost
	 * broadcast.
	 */
	private int postingId = -1;
	private String postingIdText = "";
	private String postingCenterId = "";
	// In-App purchase
    private boolean billingRetried = false;
    private ArrayList<SkuDetails> skuList = new ArrayList<>();
    private RelativeLayout skuContainer = null;
    CheckBox dontShowAgainBox;

   	@Override
   	protected void onResumeFragments() {
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
   	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// The three panel layouts are listeners themselves, so a tap that reaches a panel (and not
		// a child that handles the click) hides it.
		if(v.getId() == ViewIds.closeButton) finishActivity("");
		else if(v.getId() == ViewIds.coinsCancelButton || v.getId() == ViewIds.coinsPanel){
			animateCoinsPanel(Action.HIDE);
		} else if(v.getId() == ViewIds.coinsConfirmButton) {
			// The flag must be set before the hide starts, because it is read only in the hide
			// animation's final callback.
			closeAfterPurchase = true;
			if(dontShowAgainBox.isChecked())
				saveDontShowAgain();
			animateCoinsPanel(Action.HIDE);
		}else if(v.getId() == ViewIds.refreshBalanceButton) requestBalance();
		else if(v.getId() == ViewIds.coinsToggleButton) toggleCoinsPanel();
		else if(v.getId() == ViewIds.topPostCloseButton || v.getId() == ViewIds.topPostPanel) hideTopPostPanel();
		else if(v.getId() == ViewIds.messageCloseButton || v.getId() == ViewIds.messagePanel) hideMessagePanel();
		else if(v.getId() == ViewIds.primaryButton) onPrimaryButtonClick();
		else if(v.getId() == ViewIds.walletButton) openWallet();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.coinsPurchaseView);
		String startingPage = "";
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// Strings are null-checked and ints are read only after containsKey, so any missing
			// extra keeps its field default instead of becoming null or 0.
			if(extras.getString("startingPage") != null) startingPage = extras.getString("startingPage");
			if(extras.containsKey("price")) coinPrice = extras.getInt("price");
			if(extras.containsKey("i_posting")) postingId = extras.getInt("i_posting");
			if(extras.getString("posting_id") != null) postingIdText = extras.getString("posting_id");
			if(extras.getString("posting_center_id") != null) postingCenterId = extras.getString("posting_center_id");
		}
		closeButton = (RelativeLayout) findViewById(ViewIds.closeButton);
		closeButton.setOnClickListener(this);
		coinsPanel = (RelativeLayout) findViewById(ViewIds.coinsPanel);
		coinsScroll = (ScrollView) findViewById(ViewIds.coinsScroll);
		dontShowAgainBox = (CheckBox) findViewById(ViewIds.termsCheckBox);
		coinsPanel.setOnClickListener(this);
		((Button) findViewById(ViewIds.refreshBalanceButton)).setOnClickListener(this);
		((Button) findViewById(ViewIds.coinsCancelButton)).setOnClickListener(this);
		((Button) findViewById(ViewIds.coinsConfirmButton)).setOnClickListener(this);
		((Button) findViewById(ViewIds.coinsToggleButton)).setOnClickListener(this);
		topPostPanel = (RelativeLayout) findViewById(ViewIds.topPostPanel);
		topPostScroll = (ScrollView) findViewById(ViewIds.topPostScroll);
		topPostPanel.setOnClickListener(this);
		((Button) findViewById(ViewIds.topPostCloseButton)).setOnClickListener(this);
		skuContainer = (RelativeLayout) findViewById(ViewIds.skuContainer);
		((TextView) findViewById(ViewIds.topPostTermsText)).setMovementMethod(LinkMovementMethod.getInstance());
		messagePanel = (RelativeLayout) findViewById(ViewIds.messagePanel);
		messagePanel.setOnClickListener(this);
		messageScroll = (ScrollView) findViewById(ViewIds.messageScroll);
		((Button) findViewById(ViewIds.primaryButton)).setOnClickListener(this);
		((Button) findViewById(ViewIds.messageCloseButton)).setOnClickListener(this);
		((Button) findViewById(ViewIds.walletButton)).setOnClickListener(this);
		((TextView) findViewById(ViewIds.messageTermsText)).setMovementMethod(LinkMovementMethod.getInstance());
		// The receiver is registered before billing setup and the first panel, so replies to
		// requests sent from here on are not missed.
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("InAppMessage");
		iFilter.addAction("CompletedPurchase");
		iFilter.addAction("CoinsServerResponse");
		iFilter.addAction("ForcedTopPostFinishedOk");
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, iFilter);
		// setupBilling may itself finish the activity if billing cannot be set up. The panel below
		// still starts animating in that case.
		setupBilling();
		if(startingPage.equals("purchase_coins")){
			mode = Mode.PURCHASE_COINS;
			animateTopPostPanel(Action.SHOW);
		} else if(startingPage.equals("paid_topposting_message")){
			mode = Mode.TOPPOSTING_MESSAGE;
			animateMessagePanel(Action.SHOW);
		} else finishActivity("");
	}
	
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// LocalBroadcastManager delivers on the main thread, so this handler touches views and
        	// fields directly.
        	String action = intent.getAction();
        	if(action.equals("CoinsServerResponse")){
        		String responseType = intent.getStringExtra("responseType");
        		String responseMessage = intent.getStringExtra("responseMessage");
        		// responseType and responseMessage are dereferenced directly, so every
        		// CoinsServerResponse must carry both.
        		if(responseType.equals("failed")){
        			// For the three purchase-side failures, the message is stored and the top-post
        			// panel is hidden, so its hide animation finishes with that message. A
        			// spend-recording failure finishes at once. Other failure messages are
        			// ignored.
        			if(responseMessage.equals("failedObtainingAccountIdForPurchasing") || responseMessage.equals("failedRecordingPurchase") || responseMessage.equals("failedActivatingPurchase")){
        				errorText = "Connection error:::Please check your Internet connection and try again.";
        				hideTopPostPanel();
        			} else if(responseMessage.equals("failedRecordingSpentCoins")){
        				finishActivity("Connection error:::Please check your Internet connection and try again.");
        			}
        			return;
        		} else if(responseType.equals("balance")){
        			// Expects "cc:<coins>,pc:<other>" with a comma. For example, "cc:350,pc:20"
        			// calls onBalanceLoaded("350", "20").
        			String[] pcs = responseMessage.split(",");
        			onBalanceLoaded(pcs[0].replace("cc:", ""), pcs[1].replace("pc:", ""));
				} else if(responseType.equals("topPostingFinished")){
					onTopPostFinished(responseMessage);
				}
        	} else if(action.equals("ForcedTopPostFinishedOk")){
        		// The forced top-post reported success, so the spent coins are reported to the
        		// server next.
        		sendCoinsSpent();
        	}
            // These checks are separate ifs, not else-ifs. The early return above only skips them
            // for CoinsServerResponse, whose action cannot match them anyway.
            if(action.equals("InAppMessage")){
				String msg = intent.getStringExtra("message");
				if(msg.startsWith("error")){
					// Removes "error" and the colons after it. For example, "error:::Payment
					// declined" becomes "Payment declined". Messages without the prefix are
					// ignored.
					msg = msg.replaceFirst("error[:]+", "");
					showPurchaseError(msg);
				}
            }
			if(action.equals("CompletedPurchase")){
				String updatedBalance = intent.getStringExtra("updatedBalance");
				// The purchase reply carries only the coin balance, so onPurchaseCompleted sets
				// the other balance to "0".
				onPurchaseCompleted(updatedBalance);
			}
        }
    };
    
	/**
	 * Runs on the main looper and re-posts itself every 250 ms while a connection is in progress.
	 * If the client is not ready, it makes one reconnect attempt and re-checks. A second not-ready
	 * result finishes the activity. Once the client is ready, it queries owned purchases and then
	 * the SKU details that build the purchase buttons.
	 */
	private void setupBilling(){
		// The billing client is static in AppUtils and is created only if absent. If it is still
		// null after initialize, setup is abandoned.
		if(AppUtils.billingClient == null) BillingManager.initialize(this);
		if(AppUtils.billingClient == null) {
			finishActivity("In-App Setup Failed:::Unable to setup In-App purchasing...");
			return;
		}
		// This keeps polling for as long as the connecting flag stays set, and billingRetried is
		// left untouched.
		if(AppUtils.billingConnecting){
			(new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
				@Override
				public void run() {
					setupBilling();
				}
			}, 250);
			return;
		}
        if(!AppUtils.billingClient.isReady() && !billingRetried) {
        	billingRetried = true;
        	BillingManager.connectBilling();
        	(new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				setupBilling();
    			}
    		}, 250);
        	return;
        }
        if(!AppUtils.billingClient.isReady()) {
        	finishActivity("In-App Setup Failed:::Unable to setup In-App purchasing...");
        	return;
        }
		BillingManager.queryExistingPurchases();
		// Get available SKUs and rebuild the purchase buttons
		BillingManager.querySkuDetails(new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult,
					List<SkuDetails> skuDetailsList) {
				// The list is cleared and rebuilt on each response, so repeated responses do not
				// duplicate rows. A null list leaves an empty container.
				skuList.clear();
				// Extract responses
				if(skuDetailsList != null){
					for(SkuDetails skuDetails : skuDetailsList){
						skuList.add(skuDetails);
					}
				}
				buildSkuList();
			}
		});
	}

	private void sendCoinsSpent(){
		Intent intent = new Intent("CoinsServerRequest");
		intent.putExtra("requestType", "coinsSpent");
		// For example, price 200, posting "abc" and center "7" give "p=200<sep>i=abc<sep>c=7",
		// where <sep> is AppUtils.paramSeparator. The text posting id is sent, not the int one.
		String params = "p=" + String.valueOf(coinPrice) + AppUtils.paramSeparator + "i=" + postingIdText + AppUtils.paramSeparator + "c=" + postingCenterId;
		intent.putExtra("parameters", params);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void openWallet(){
		// Only broadcasts the request. This activity stays open with its panels as they are.
		Intent intent = new Intent("OpenWalletView");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void hideActionButtons(){
		((Button) findViewById(ViewIds.primaryButton)).setVisibility(View.INVISIBLE);
		((Button) findViewById(ViewIds.messageCloseButton)).setVisibility(View.INVISIBLE);
		((Button) findViewById(ViewIds.walletButton)).setVisibility(View.INVISIBLE);
		((TextView) findViewById(ViewIds.messageStatusText)).setVisibility(View.INVISIBLE);
	}
	
	private void showPurchaseError(String msg){
		// Alert code 3: confirming it makes onAlertResult hide the top-post panel.
		showAlert(3, "In-App Purchase Error", msg, true, false);
	}
	
	private void showAlert(int alertCode, String title, String message, boolean showConfirm, boolean showCancel){
		try {
	        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newMessageAlert(title, message, showConfirm, showCancel);
            // The tag "alert:<code>" is parsed back by onAlertResult. Any exception while showing
            // is swallowed, so no alert appears and no result callback follows.
            alertDialogFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + String.valueOf(alertCode));
        } catch (Exception e) {
		
		}
	}
	
	/**
	 * Rebuilds one row per entry in skuList. Each button's tag is the value of sku.getSku(), which
	 * onSkuClicked and setSkuButtonsEnabled match against.
	 */
	private void buildSkuList(){
		// Clears the previous rows so that a later SKU response replaces the buttons instead of
		// adding to them.
		skuContainer.removeAllViews();
		// Sku container
		LinearLayout skuColumn = new LinearLayout(this);
		skuColumn.setId(AppUtils.generateViewId());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        skuColumn.setOrientation(LinearLayout.VERTICAL);
        skuColumn.setGravity(Gravity.CENTER_VERTICAL);
        skuColumn.setLayoutParams(lp);
        skuContainer.addView(skuColumn);
		for(SkuDetails sku : this.skuList){
			LinearLayout skuHolder = new LinearLayout(this);
			skuHolder.setId(AppUtils.generateViewId());
			// The holder gets a "holder_" prefix so that its tag differs from the button's bare
			// SKU tag, which findViewWithTag looks up.
			skuHolder.setTag("holder_" + sku.getSku());
			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			skuHolder.setPadding(0, 0, 0, AppUtils.dpToPx(20));
			skuHolder.setOrientation(LinearLayout.HORIZONTAL);
			skuHolder.setGravity(Gravity.CENTER_VERTICAL);
			skuHolder.setLayoutParams(lp);
			skuColumn.addView(skuHolder);
			// Left-hand
			LinearLayout lhsHolder = new LinearLayout(this);
			lhsHolder.setId(AppUtils.generateViewId());
			// Weights 2 and 3 divide each row between the amount text on the left and the price
			// button on the right.
			LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
			lhsHolder.setOrientation(LinearLayout.HORIZONTAL);
			lhsHolder.setGravity(Gravity.CENTER_VERTICAL);
			lhsHolder.setLayoutParams(sideParams);
			skuHolder.addView(lhsHolder);
			// Right-hand
			LinearLayout rhsHolder = new LinearLayout(this);
			rhsHolder.setId(AppUtils.generateViewId());
			sideParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3);
			rhsHolder.setOrientation(LinearLayout.HORIZONTAL);
			rhsHolder.setGravity(Gravity.CENTER_VERTICAL);
			rhsHolder.setLayoutParams(sideParams);
			skuHolder.addView(rhsHolder);

			TextView coinsAmountText = new TextView(this);
			coinsAmountText.setId(AppUtils.generateViewId());
			RelativeLayout.LayoutParams amountParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			coinsAmountText.setLayoutParams(amountParams);
			coinsAmountText.setGravity(Gravity.RIGHT);
			coinsAmountText.setTextColor(Color.parseColor("#000000"));
			coinsAmountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			coinsAmountText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			amountParams.setMargins(0, 0, AppUtils.dpToPx(20), 0);
			// Removes the literal "cPro " from the store description and adds a plus sign, so a
			// description "cPro 500" shows as "+500".
			coinsAmountText.setText("+" + sku.getDescription().replace("cPro ", ""));
			lhsHolder.addView(coinsAmountText);
			
			CardView buttonHolder = new CardView(this);
			// The card is 100 by 42 dp with radius 21 dp, half the height, which gives it fully
			// rounded ends.
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(AppUtils.dpToPx(100), AppUtils.dpToPx(42));
			buttonHolder.setCardBackgroundColor(AppUtils.getAccentColor(this));
			buttonHolder.setRadius(AppUtils.dpToPx(21));
			rhsHolder.addView(buttonHolder, rlp);
		
			Button button = new Button(this);
			// The bare SKU id is the key that onSkuClicked and setSkuButtonsEnabled match.
			button.setTag(sku.getSku());
			button.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			button.setGravity(Gravity.CENTER);
			button.setAllCaps(false);
			button.setText(sku.getPrice());
			button.setTextColor(Color.parseColor("#ffffff"));
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			button.setBackground(ResourcesCompat.getDrawable(getResources(), Drawables.skuButtonBackground, null));
			buttonHolder.addView(button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSkuClicked(v);
				}
			});
		}
	}
	
	// Repeats the top-post panel animation request after a short delay while one is still running
	private class ShowHideTask extends AsyncTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {
			try {
			    Thread.sleep(100);
			} catch (Exception e){}
		    return params[0];
		}
		@Override
		public void onPostExecute(String result) {
			animateTopPostPanel("1".equals(result) ? Action.SHOW : Action.HIDE);
		}
	}
	
	private void onPrimaryButtonClick(){

    	// Branches on the label that updateButtons set: "TOP-POST" (compared in lower case) starts
    	// the top-post, and "COIN PACKS" opens the purchase panel.
    	String title = ((Button)findViewById(ViewIds.primaryButton)).getText().toString();
		if(title.toLowerCase().startsWith("top-post")){
			startTopPost();
		} else {
			animateTopPostPanel(Action.SHOW);
		}
	}
	
	private void onSkuClicked(View button){
		SkuDetails selectedSku = null;
		// Linear search by tag, where the last match wins. An unknown tag returns before the
		// buttons are disabled.
		for(SkuDetails sku : skuList){
			if(sku.getSku().equals(button.getTag().toString()))
				selectedSku = sku;
		}
		if(selectedSku == null) return;
		// Buttons are disabled before the flow starts so that a second tap cannot launch another
		// purchase. They are re-enabled on completion and whenever the top-post panel is shown or
		// hidden.
		setSkuButtonsEnabled(false);
		pendingSku = selectedSku.getSku();
		// Assign purchase params
		BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
				.setSkuDetails(selectedSku)
				.build();
		// Launch purchase flow
		AppUtils.billingClient.launchBillingFlow(this, purchaseParams).getResponseCode();
	}

	private void saveDontShowAgain(){
		// Sets the shared static flag, then persists it through SearchStore.
		AppUtils.dontShowAgain = true;
		SearchStore.saveSettings(this);
	}

	private void onPurchaseCompleted(String updatedBalance){
		// Always refreshes the balance. Only a purchase started here (non-empty pendingSku) closes
		// the panel and flags the completion for the thank-you alert.
		onBalanceLoaded(updatedBalance, "0");
		if(!"".equals(pendingSku)){
			setSkuButtonsEnabled(true);
			purchaseCompleted = true;
			hideTopPostPanel();
		}
	}
	
	private void toggleCoinsPanel(){
		// If the coins panel or message panel is open, it is hidden with a reopen flag set, so its
		// hide animation opens the top-post panel. Otherwise the top-post panel opens directly.
		if(coinsPanel.getVisibility() == View.VISIBLE){
			reopenCoinsPanel = true;
			animateCoinsPanel(Action.HIDE);
		} else if (messagePanel.getVisibility() == View.VISIBLE){
			reopenMessagePanel = true;
			animateMessagePanel(Action.HIDE);
		} else {
			animateTopPostPanel(Action.SHOW);
		}
	}

	private void onTopPostFinished(String result){
		// Expects at least three colon-separated fields, the second being the new balance. For
		// example, "ok:150:42" sets coinBalance to "150". Shorter results are ignored and the
		// activity stays open.
		String[] rcs = result.split(":");
		if(rcs.length >= 3){
			coinBalance = rcs[1];
			String id_posting = rcs[2];
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			// The extra is added after setResult but to the same Intent object, so the caller
			// still receives it.
			intent.putExtra("topPostingOk", "1");
			finish();
		}
	}

	@Override
   	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
    		// The back key closes the topmost open panel in the order coins, message, top-post,
    		// and finishes the activity when none is open. The key is always consumed.
    		if(coinsPanel.getVisibility() == View.VISIBLE)
    			animateCoinsPanel(Action.HIDE);
			else if(messagePanel.getVisibility() == View.VISIBLE)
    			hideMessagePanel();
    		else if(topPostPanel.getVisibility() == View.VISIBLE)
    			hideTopPostPanel();
    		else finishActivity("");
    		return true;
    	}
    	return super.onKeyUp(keyCode, event);
    }

	private void hideTopPostPanel(){ animateTopPostPanel(Action.HIDE); }
	private void hideMessagePanel(){ animateMessagePanel(Action.HIDE); }
	
	private void updateBalanceText(){
		// Swaps the loading spinners for balance text in both the top-post and message panels,
		// then re-evaluates the action buttons.
		TextView topPostBalanceText = (TextView) findViewById(ViewIds.topPostBalanceText);
		((RelativeLayout) findViewById(ViewIds.topPostBalanceSpinner)).setVisibility(View.INVISIBLE);
		topPostBalanceText.setVisibility(View.VISIBLE);
		topPostBalanceText.setText(AppUtils.fromHtml("<strong>" + coinBalance + "</strong> cPro Coins"));
		TextView messageBalanceText = (TextView) findViewById(ViewIds.messageBalanceText);
		TextView otherBalanceText = (TextView) findViewById(ViewIds.messageOtherBalanceText);
		TextView otherBalanceLabel = (TextView) findViewById(ViewIds.messageOtherBalanceLabel);
		((RelativeLayout) findViewById(ViewIds.messageBalanceSpinner)).setVisibility(View.INVISIBLE);
		messageBalanceText.setVisibility(View.VISIBLE);
		otherBalanceText.setVisibility(View.VISIBLE);
		otherBalanceLabel.setVisibility(View.VISIBLE);
		messageBalanceText.setText(AppUtils.fromHtml("<strong>" + coinBalance + "</strong> cPro Coins"));
		otherBalanceText.setText(AppUtils.fromHtml("<strong>" + otherBalance + "</strong> cPro Coins"));
		updateButtons();
	}
	
	private void updateButtons(){
		// "Top-Posting Message" layout
		Button primaryButton = (Button) findViewById(ViewIds.primaryButton);
		primaryButton.setVisibility(View.VISIBLE);
		((Button) findViewById(ViewIds.messageCloseButton)).setVisibility(View.VISIBLE);
		((TextView) findViewById(ViewIds.messageStatusText)).setVisibility(View.INVISIBLE);
		Button walletButton = (Button) findViewById(ViewIds.walletButton);
		((RelativeLayout) findViewById(ViewIds.topPostProgress)).setVisibility(View.INVISIBLE);
		// The parsed balance is compared with the price. For example, "350" against 200 shows
		// TOP-POST and hides the wallet button, while "150" shows COIN PACKS and the wallet
		// button.
		if(AppUtils.parseIntBounded(coinBalance, 0, 0, 1000000) >= coinPrice) {
    		primaryButton.setText("TOP-POST");
    		walletButton.setVisibility(View.INVISIBLE);
    		// The size is set to zero as well, so the hidden button takes no space in the layout.
    		walletButton.getLayoutParams().width = 0;
    		walletButton.getLayoutParams().height = 0;
		} else {
			primaryButton.setText("COIN PACKS");
			walletButton.setVisibility(View.VISIBLE);
    		walletButton.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
    		walletButton.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}
	
    /**
     * refreshMode selects which status element is visible: 1 is the refresh button, 2 the spinner
     * and 3 the balance icon. An empty coin string displays as "0".
     */
    private void setStatus(final int refreshMode, final String coins){
    	runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				final Button refresh = (Button) findViewById(ViewIds.refreshBalanceButton);
				final RelativeLayout spinner = (RelativeLayout) findViewById(ViewIds.balanceSpinner);
				final RelativeLayout messageIcon = (RelativeLayout) findViewById(ViewIds.balanceIcon);
				final TextView balanceText = (TextView) findViewById(ViewIds.balanceText);
				// Returns without changes if the status views are missing from the current layout.
				if(refresh == null || spinner == null || balanceText == null) return;
				refresh.setVisibility(refreshMode == 1 ? View.VISIBLE : View.INVISIBLE);
				spinner.setVisibility(refreshMode == 2 ? View.VISIBLE : View.INVISIBLE);
				messageIcon.setVisibility(refreshMode == 3 ? View.VISIBLE : View.INVISIBLE);
				balanceText.setText(AppUtils.fromHtml("balance: <strong>" + (coins.length() == 0 ? "0" : coins) + "</strong> cPro Coins"));
			}
    	});
    }
    
    private void finishWithResult(){
		// Always RESULT_OK with an empty intent, unlike finishActivity, which returns OK only for
		// a "coin_balance:" message.
		setResult(RESULT_OK, new Intent());
        finish();
    }
    
    private void setSkuButtonsEnabled(boolean enabled){
    	for(SkuDetails sku : skuList){
    		// Assumes that every SKU in skuList has a button built by buildSkuList and found by
    		// its tag.
    		Button button = (Button) skuContainer.findViewWithTag(sku.getSku());
    		button.setEnabled(enabled);
    		// The colour is changed only when the direct parent is exactly a CardView. Disabled
    		// buttons turn grey (#cccccc).
    		if(!button.getParent().getClass().equals(CardView.class)) continue;
    		((CardView)button.getParent()).setCardBackgroundColor(enabled ? AppUtils.getAccentColor(this) : Color.parseColor("#cccccc"));
    	}
    }
    
    /**
     * Show fades the panel in and then scales the scroll content up from its centre. Hide scales
     * the content down and then fades the panel out. The busy flag clears only at the end of the
     * last stage. The hide ends by returning OK after a confirm, reopening the top-post panel for
     * a toggle, or finishing as cancelled.
     */
    private void animateCoinsPanel(final Action action){
    	if(coinsAnimating) return;
    	coinsAnimating = true;
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if(action == Action.SHOW){
            		coinsPanel.setVisibility(View.VISIBLE);
            		coinsScroll.setVisibility(View.INVISIBLE);
            		TextView priceText = (TextView) findViewById(ViewIds.coinsPriceText);
            		priceText.setText(AppUtils.fromHtml("<strong>" + String.valueOf(coinPrice) + "</strong> cPro Coins"));
            		// The checkbox is reset on every show, so "don't show again" must be ticked
            		// each time.
            		dontShowAgainBox.setChecked(false);
            		AlphaAnimation fade = new AlphaAnimation(0, 1);
            		fade.setDuration(animationDuration);
            		fade.setFillEnabled(true);
            		fade.setFillAfter(true);
            		fade.setAnimationListener(new Animation.AnimationListener() {
            			@Override
            			public void onAnimationEnd(Animation animation) {
                    		coinsScroll.setVisibility(View.VISIBLE);
                    		ScaleAnimation scaleIn = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    		scaleIn.setDuration(animationDuration);
                    		scaleIn.setFillEnabled(true);
                    		scaleIn.setFillAfter(true);
                    		coinsScroll.startAnimation(scaleIn);
                    		coinsAnimating = false;
                    		// If a balance request is still pending when the show finishes, the
                    		// status row goes back to the spinner.
                    		if(balanceRequested) setStatus(2, "");
            			}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationStart(Animation animation) {}
            		});
            		coinsPanel.startAnimation(fade);
            	} else {
            		coinsPanel.setVisibility(View.VISIBLE);
		    		ScaleAnimation scaleOut = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		    		scaleOut.setAnimationListener(new Animation.AnimationListener() {
            			@Override
            			public void onAnimationEnd(Animation animation) {
                    		coinsScroll.setVisibility(View.INVISIBLE);
                    		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                    		fadeOut.setDuration(animationDuration);
                    		fadeOut.setFillEnabled(true);
                    		fadeOut.setFillAfter(true);
                    		fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    			@Override
                    			public void onAnimationEnd(Animation animation) {
                            		coinsPanel.setVisibility(View.GONE);
                            		coinsScroll.setVisibility(View.VISIBLE);
                            		// fillAfter keeps the final faded and scaled state. Resetting
                            		// alpha and clearing the animations stops the next show from
                            		// starting out invisible or scaled to zero.
                            		coinsPanel.setAlpha(1f);
                            		coinsScroll.clearAnimation();
                            		coinsPanel.clearAnimation();
			                		coinsAnimating = false;
                            		if(closeAfterPurchase){
		                				closeAfterPurchase = false;
                            			finishWithResult();
                            		} else if(reopenCoinsPanel){
		                				reopenCoinsPanel = false;
		                				animateTopPostPanel(Action.SHOW);
	                            	} else finishActivity("");
                    			}
								@Override
								public void onAnimationRepeat(Animation animation) {}
								@Override
								public void onAnimationStart(Animation animation) {}
                    		});
                    		coinsPanel.startAnimation(fadeOut);
            			}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationStart(Animation animation) {}
		    		});
		    		scaleOut.setDuration(animationDuration);
		    		scaleOut.setFillEnabled(true);
		    		scaleOut.setFillAfter(true);
		    		coinsScroll.startAnimation(scaleOut);
            	}
            }
    	});
    }
    
    /**
     * Mirrors animateCoinsPanel but shares its coinsAnimating flag, so the coins panel and this
     * panel cannot animate at the same time. The hide always ends by either reopening the top-post
     * panel or finishing the activity.
     */
    private void animateMessagePanel(final Action action){
    	if(coinsAnimating) return;
    	coinsAnimating = true;
    	
    	if(action == Action.SHOW){
	        // A balance request is sent only when none is loaded and none is pending. Otherwise
	        // the cached value is shown at once.
	        if(coinBalance.length() == 0 && !balanceRequested) requestBalance();
	        else updateBalanceText();
    	}

		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if(action == Action.SHOW){
            		messagePanel.setVisibility(View.VISIBLE);
            		messageScroll.setVisibility(View.INVISIBLE);
                	TextView priceText = (TextView) findViewById(ViewIds.messagePriceText);
                	priceText.setText(AppUtils.fromHtml("<strong>" + String.valueOf(coinPrice) + "</strong> cPro Coins"));
            		AlphaAnimation fade = new AlphaAnimation(0, 1);
            		fade.setDuration(animationDuration);
            		fade.setFillEnabled(true);
            		fade.setFillAfter(true);
            		fade.setAnimationListener(new Animation.AnimationListener() {
            			@Override
            			public void onAnimationEnd(Animation animation) {
                    		messageScroll.setVisibility(View.VISIBLE);
                    		ScaleAnimation scaleIn = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    		scaleIn.setDuration(animationDuration);
                    		scaleIn.setFillEnabled(true);
                    		scaleIn.setFillAfter(true);
                    		messageScroll.startAnimation(scaleIn);
                    		coinsAnimating = false;
                    		if(balanceRequested) setStatus(2, "");
            			}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationStart(Animation animation) {}
            		});
            		messagePanel.startAnimation(fade);
            	} else {
            		messagePanel.setVisibility(View.VISIBLE);
		    		ScaleAnimation scaleOut = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		    		scaleOut.setAnimationListener(new Animation.AnimationListener() {
            			@Override
            			public void onAnimationEnd(Animation animation) {
                    		messageScroll.setVisibility(View.INVISIBLE);
                    		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                    		fadeOut.setDuration(animationDuration);
                    		fadeOut.setFillEnabled(true);
                    		fadeOut.setFillAfter(true);
                    		fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    			@Override
                    			public void onAnimationEnd(Animation animation) {
                            		messagePanel.setVisibility(View.GONE);
                            		messageScroll.setVisibility(View.VISIBLE);
                            		messagePanel.setAlpha(1f);
                            		messageScroll.clearAnimation();
                            		messagePanel.clearAnimation();
			                    	coinsAnimating = false;
			                    	if(reopenMessagePanel){
		                				reopenMessagePanel = false;
		                				animateTopPostPanel(Action.SHOW);
	                            	} else finishActivity("");
                    			}
								@Override
								public void onAnimationRepeat(Animation animation) {}
								@Override
								public void onAnimationStart(Animation animation) {}
                    		});
                    		messagePanel.startAnimation(fadeOut);
            			}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationStart(Animation animation) {}
		    		});
		    		scaleOut.setDuration(animationDuration);
		    		scaleOut.setFillEnabled(true);
		    		scaleOut.setFillAfter(true);
		    		messageScroll.startAnimation(scaleOut);
            	}
            }
    	});
    }
    
    /**
     * While busy, the request is deferred through ShowHideTask instead of dropped. A show
     * re-enables the purchase buttons and clears purchaseCompleted. The end of a hide shows the
     * thank-you alert after a purchase. Otherwise it finishes with errorText, unless the activity
     * is in message mode with the message panel still visible underneath.
     */
    private void animateTopPostPanel(final Action action){
    	if(topPostAnimating) {
    		new ShowHideTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action == Action.SHOW ? "1" : "0");
    		return;
    	}
    	topPostAnimating = true;
    	
    	if(action == Action.SHOW){
	        if(coinBalance.length() == 0 && !balanceRequested) requestBalance();
	        else updateBalanceText();
    	}
    	
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if(action == Action.SHOW){
            		topPostPanel.setVisibility(View.VISIBLE);
            		topPostScroll.setVisibility(View.INVISIBLE);
            		setSkuButtonsEnabled(true);
                	purchaseCompleted = false;
            		AlphaAnimation fade = new AlphaAnimation(0, 1);
            		fade.setDuration(animationDuration);
            		fade.setFillEnabled(true);
            		fade.setFillAfter(true);
            		fade.setAnimationListener(new Animation.AnimationListener() {
            			@Override
            			public void onAnimationEnd(Animation animation) {
                    		topPostScroll.setVisibility(View.VISIBLE);
                    		ScaleAnimation scaleIn = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    		scaleIn.setDuration(animationDuration);
                    		scaleIn.setFillEnabled(true);
                    		scaleIn.setFillAfter(true);
                    		topPostScroll.startAnimation(scaleIn);
    		    			topPostAnimating = false;
            			}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationStart(Animation animation) {}
            		});
            		topPostPanel.startAnimation(fade);
            	} else {
            		topPostPanel.setVisibility(View.VISIBLE);
            		// Re-enabling on hide too means buttons disabled by an unfinished purchase are
            		// usable the next time the panel opens.
            		setSkuButtonsEnabled(true);
		    		ScaleAnimation scaleOut = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		    		scaleOut.setAnimationListener(new Animation.AnimationListener() {
            			@Override
            			public void onAnimationEnd(Animation animation) {
                    		topPostScroll.setVisibility(View.INVISIBLE);
                    		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                    		fadeOut.setDuration(animationDuration);
                    		fadeOut.setFillEnabled(true);
                    		fadeOut.setFillAfter(true);
                    		fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    			@Override
                    			public void onAnimationEnd(Animation animation) {
                            		topPostPanel.setVisibility(View.GONE);
                            		topPostScroll.setVisibility(View.VISIBLE);
                            		topPostPanel.setAlpha(1f);
                            		topPostScroll.clearAnimation();
                            		topPostPanel.clearAnimation();
			                    	topPostAnimating = false;
			                    	if(purchaseCompleted){
			                    		purchaseCompleted = false;
			                    		// Alert code 44: confirming it finishes with a
			                    		// "coin_balance:" result in onAlertResult.
			                    		showAlert(44, "", "Thank you for purchasing cPro Coins. Your current balance is " + coinBalance + " coins.", true, false);
			                    	} else if(mode == Mode.PURCHASE_COINS || messagePanel.getVisibility() != View.VISIBLE) finishActivity(errorText);
                    			}
								@Override
								public void onAnimationRepeat(Animation animation) {}
								@Override
								public void onAnimationStart(Animation animation) {}
                    		});
                    		topPostPanel.startAnimation(fadeOut);
            			}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationStart(Animation animation) {}
		    		});
		    		scaleOut.setDuration(animationDuration);
		    		scaleOut.setFillEnabled(true);
		    		scaleOut.setFillAfter(true);
		    		topPostScroll.startAnimation(scaleOut);
            	}
            }
    	});
    }
    
    /**
     * Only results that are not cancelled and have an "alert:" tag are handled here.
     */
    @Override
    public void onAlertResult(String tag, boolean cancelled, CharSequence value) {
    	// Cancelled results and tags without the "alert:" prefix are ignored.
    	if(cancelled || !tag.startsWith("alert:")) return;
    	// Extract alert from tag
    	int alertCode = -1;
    	try {
    		// For example, "alert:44" gives 44. A tag that does not parse leaves -1, which is
    		// ignored.
    		alertCode = Integer.parseInt(tag.split(":")[1]);
    	} catch(Exception ex){}
    	if(alertCode < 0) return;
		switch(alertCode){
			case 3: hideTopPostPanel(); break;
			case 44:
				// A "coin_balance:<n>" message makes finishActivity return RESULT_OK. In message
				// mode with the message panel visible, the activity stays open.
				if(mode == Mode.PURCHASE_COINS || messagePanel.getVisibility() != View.VISIBLE) finishActivity("coin_balance:" + coinBalance);
				break;
			default:
			break;
		}
    }
	
    private void requestBalance(){
    	// The reply arrives as a "balance" CoinsServerResponse, and onBalanceLoaded clears the
    	// flag. A "failed" reply leaves it set.
    	balanceRequested = true;
    	setStatus(2, "");
      	Intent intent = new Intent("CoinsServerRequest");
      	intent.putExtra("requestType", "getCoinsBalance");
      	intent.putExtra("parameters", "");
      	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

	private void finishActivity(String errorMessage){
		Intent intent = new Intent();
		// Only the "coin_balance:" prefix yields RESULT_OK, and every other message, including
		// errors, yields RESULT_CANCELED. The messages passed here put a heading before ":::" and
		// the detail after it.
		int resultCode = errorMessage.startsWith("coin_balance:") ? RESULT_OK : RESULT_CANCELED;
		setResult(resultCode, intent);
		// An empty message adds no extra, so callers can tell a plain cancel from an error.
		if(errorMessage.length() != 0) intent.putExtra("errorMessage", errorMessage);
		finish();
	}
	
	@Override
	public void onDestroy() {
		// Unregisters before the activity is torn down, so no more replies reach its views.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
		super.onDestroy();
	}
    
    private void startTopPost(){
    	// Action buttons are hidden and the progress shown until updateButtons restores them.
    	// Success arrives as ForcedTopPostFinishedOk, which triggers sendCoinsSpent.
    	hideActionButtons();
		((RelativeLayout) findViewById(ViewIds.topPostProgress)).setVisibility(View.VISIBLE);
    	Intent intent = new Intent("ForcedTopPost");
    	intent.putExtra("i_posting", postingId);
    	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onBalanceLoaded(String coins, String pcoins){
    	// Clears the pending flag first, so panel shows after this do not put the status row back
    	// into spinner mode.
    	balanceRequested = false;
    	// Empty balances are stored as "0", so the price comparison and the displayed text always
    	// have a number.
    	coinBalance = coins.length() == 0 ? "0" : coins;
    	otherBalance = pcoins.length() == 0 ? "0" : pcoins;
        // Mode 3 shows the balance icon with the loaded coin count in the status row.
        setStatus(3, coinBalance);
        updateBalanceText();
    }
}
