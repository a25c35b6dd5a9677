/*
 * Runs the in-app coin purchase flow: connect the billing client, collect coin-pack purchases,
 * check each with the server, then acknowledge, consume and report the credited result. Control
 * passes from connectBilling or purchaseListener to handlePurchases, then to VerifyPurchaseTask,
 * acknowledgePurchase and ConsumePurchaseTask, each step started from the previous step's
 * callback. All state is static and shared: appContext for broadcasts, the two maps keyed by order
 * id, and the client kept in AppUtils. Outcomes reach the UI only as local broadcasts, so
 * initialize must run before any other call.
 */
package talmelia.pro.library.commons;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.account.HttpHelper;

import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BillingManager {
	/**
	 * Set by the constructor. Every broadcast uses it, so it must be assigned before any message
	 * or result is sent.
	 */
	public static Context appContext;
	/**
	 * Filled in handlePurchases and read when consuming, so the consume step posts the same
	 * payload that was verified.
	 */
	public static HashMap<String,String> pendingPayloads=new HashMap<String, String>();
	/**
	 * Keyed by order id; the verify step looks a purchase up here from the server's reply.
	 */
	public static HashMap<String,Purchase> purchasesByToken=new HashMap<String, Purchase>();
	public BillingManager(Context context) {
		appContext=context;
	}

	/**
	 * Only coin_pack_1, coin_pack_2 and coin_pack_3 give a payload, worth 100, 350 and 1500 coins.
	 * Any other product gives "", which callers treat as skip. For example, coin_pack_2 bought at
	 * 5000 ms gives n=350 and t=5, plus the order id, token and product name, joined by
	 * AppUtils.fieldSeparator.
	 */
	public static String buildPurchasePayload(Purchase purchase) {
    	if ((purchase==null)||(!purchase.getSku().startsWith("coin_pack"))) {
    		return "";
    	}
    	String skuName=purchase.getSku();
    	int coins=0;
    	if (skuName.equals("coin_pack_1")) {
    		coins=100;
    	}else if (skuName.equals("coin_pack_2")) {
    		coins=350;
    	}else if (skuName.equals("coin_pack_3")) {
    		coins=1500;
    	}
    	if (coins==0) {
    		return "";
		}
    	// Time is sent in whole seconds; the division drops the milliseconds.
    	long tm=purchase.getPurchaseTime()/1000;
    	String orderToken=purchase.getPurchaseToken();
		String orderId=purchase.getOrderId();
    	return "n="+coins+AppUtils.fieldSeparator
				+"o="+orderId+AppUtils.fieldSeparator
				+"t="+tm+AppUtils.fieldSeparator
				+"x="+orderToken+AppUtils.fieldSeparator
				+"p="+skuName;
	}

	public static void connectBilling() {
		// retry later while another connection attempt is still running
		if (AppUtils.billingConnecting) {
			// Retries every 250 ms on the main thread until the running attempt clears the flag,
			// so at most one startConnection is in flight.
			final Handler handler=new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					connectBilling();
				}
			},250);
			return;
		}
		AppUtils.billingConnecting=true;
		// Both callbacks clear the flag so a later call can reconnect. A failure is reported as a
		// broadcast message.
		AppUtils.billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult responseCode) {
				if (responseCode.getResponseCode()==BillingClient.BillingResponseCode.OK) {
					queryExistingPurchases();
				}
				else {
					showMessage("error::Unable to connect to Google Play Billing.");
				}
				AppUtils.billingConnecting=false;
			}

			@Override
			public void onBillingServiceDisconnected() {
				AppUtils.billingConnecting=false;
				showMessage("error::Unable to connect to Google Play Billing.");
			}
		});
	}

	/**
	 * Receives new purchases from the client. An OK result with no list still broadcasts
	 * PurchasesChecked, so waiting screens can move on.
	 */
	public static PurchasesUpdatedListener purchaseListener=new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult responseCode,List<Purchase> purchases) {
			if (responseCode.getResponseCode()==BillingClient.BillingResponseCode.OK) {
				if (purchases!=null) {
					handlePurchases(purchases);
				}
				else {
					Intent m=new Intent("PurchasesChecked");
					LocalBroadcastManager.getInstance(appContext).sendBroadcast(m);
				}
			}
			else {
				showMessage("error::Unable to connect to Google Play Billing.");
			}
		}
	};

	/**
	 * The client is built with purchaseListener attached before connecting, so purchases made
	 * later also reach handlePurchases.
	 */
	public static void initialize(Context context) {
		BillingClient.Builder builder=BillingClient.newBuilder(context);
		builder.setListener(purchaseListener);
		AppUtils.billingManager=new BillingManager(context);
		AppUtils.billingClient=builder.enablePendingPurchases().build();
		connectBilling();
	}

	public static void acknowledgePurchase(final Purchase purchase) {
		int purchaseState=purchase.getPurchaseState();
		// Pending or already acknowledged purchases are left alone.
		if ((purchaseState==Purchase.PurchaseState.PURCHASED)&&(!purchase.isAcknowledged())) {
			AcknowledgePurchaseParams params=AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
			AppUtils.billingClient.acknowledgePurchase(params,new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult responseCode) {
					// Consumption starts once the acknowledge call returns, whatever its result,
					// so the coin pack can be bought again.
					ConsumeParams.Builder paramsHistory=ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken());
					AppUtils.billingClient.consumeAsync(paramsHistory.build(), new ConsumeResponseListener() {
						@Override
						public void onConsumeResponse(BillingResult billingResult, String purchaseHistoryRecord) {
							if ((billingResult!=null)&&(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK)) {
								// The stored payload is preferred. If it is missing, as when the
								// static map was emptied by a process restart, the payload is
								// rebuilt from the purchase.
								String payload=pendingPayloads.get(purchase.getOrderId());
								if ((payload==null)||("".equals(payload))) {
									payload=BillingManager.buildPurchasePayload(purchase);
								}
								new ConsumePurchaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,payload);
							}
						}
					});
				}
			});
		}
	}

	public static void querySkuDetails(SkuDetailsResponseListener skuDetailsResponseListener) {
		SkuDetailsParams.Builder params=SkuDetailsParams.newBuilder();
		params.setSkusList(AppUtils.skuList).setType(BillingClient.SkuType.INAPP);
		AppUtils.billingClient.querySkuDetailsAsync(params.build(),skuDetailsResponseListener);
	}

	/**
	 * Each coin-pack purchase is stored under its order id and sent for verification on a pool
	 * thread; other products are skipped. A purchase seen twice is verified twice and overwrites
	 * its own map entries.
	 */
	public static void handlePurchases(List<Purchase> purchasesList) {
		if ((purchasesList!=null)&&(purchasesList.size()!=0)) {
			for (Purchase purchase : purchasesList) {
				String payload=buildPurchasePayload(purchase);
				if (!"".equals(payload)) {
					pendingPayloads.put(purchase.getOrderId(),payload);
					purchasesByToken.put(purchase.getOrderId(),purchase);
					new VerifyPurchaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,payload);
				}
			}
		}
	}

	public static void queryExistingPurchases() {
		// A synchronous query of owned one-time products, run after a successful connection.
		handlePurchases(AppUtils.billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList());
	}

   /**
    * Posts to the main thread so it can be called from billing and background callbacks. Error
    * texts carry the "error::" prefix.
    */
   public static void showMessage(String message) {
	   Handler handler = new Handler(Looper.getMainLooper());
	   handler.post(() -> {
		   Intent m=new Intent("InAppMessage");
		   m.putExtra("message",message);
		   LocalBroadcastManager.getInstance(appContext).sendBroadcast(m);		   
	   } );	   
   }

	/**
	 * Sends the verified payload to the consume endpoint and turns the reply into "ok::" plus the
	 * reply data, or into an "error::" message.
	 */
	public static class ConsumePurchaseTask extends AsyncTask <String,Void,String> {
		@Override
		public String doInBackground(String... params) {
			String purchasePayload=params[0];
			// The body is the user id, the session key and the payload, joined by
			// AppUtils.fieldSeparator.
			String post="u="+AppUtils.account.userId+AppUtils.fieldSeparator+"k="+AppUtils.account.sessionKey+AppUtils.fieldSeparator+purchasePayload;
			// The decoded key text is cut to its first 16 characters, and their UTF-8 bytes become
			// the AES key.
			String skey=AppUtils.decodeString(aesKeySource,false).substring(0,16);
			String resp="";
			try {
				// CBC with PKCS5 padding. The Base64 ciphertext is further escaped by encodeParam
				// and sent as field e.
				Cipher cipher=Cipher.getInstance("AES/CBC/PKCS5Padding");
				byte[] iv=AppUtils.decodeString(ivSource,false).getBytes("UTF8");
				SecretKeySpec key=new SecretKeySpec(skey.getBytes("UTF8"),"AES");
				IvParameterSpec ivSpec=new IvParameterSpec(iv);
				cipher.init(Cipher.ENCRYPT_MODE,key,ivSpec);
				byte[] encryptedPost=cipher.doFinal(post.getBytes("UTF8"));
				String b64Post=Base64.encodeToString(encryptedPost,Base64.DEFAULT);
				b64Post=AppUtils.encodeParam(b64Post);
				HashMap<String, String> data=new HashMap<>();
				String url="https://"+AppUtils.serverHost+"/c/p2.php";
				data.put("e",b64Post);
				resp=HttpHelper.httpRequest("POST", url, data,false).trim();
			} catch (Exception e) {
			}
			// Any exception above leaves resp empty, which is then reported as the
			// server-not-responding error.
			if (!resp.startsWith("p2:")) {
				resp="error::Server not responding. Please try again in a few minutes.";
				return resp;
			} else {
				resp=resp.replace("p2:","");
			}
			return "ok::"+resp;
		}

		@Override
		public void onPostExecute(String resp) {
			if (resp.startsWith("error")) {
				showMessage(resp);
			} else {
				String[] r=resp.replaceFirst("ok::","").split(":");
				// A success reply must split on ":" into exactly two parts; any other shape is
				// dropped with no message.
				if (r.length==2) {
					String updatedCreds=r[0];
					String updatedBalance=r[1];
					AppUtils.decodeField(updatedBalance);
					Intent m=new Intent("CompletedPurchase");
					// The first part is broadcast with CompletedPurchase under the extra name
					// updatedBalance.
					m.putExtra("updatedBalance",updatedCreds);
					LocalBroadcastManager.getInstance(appContext).sendBroadcast(m);
				}
			}
		}
	}

	/**
	 * First server step: checks the payload for the logged-in user and, on success, returns the
	 * order reference used to find the purchase to acknowledge.
	 */
	public static class VerifyPurchaseTask extends AsyncTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {
			String purchasePayload=params[0];
			// Without a session key or user id nothing is sent, and the user is asked to log in.
			if ((AppUtils.account.sessionKey.length()==0)||(AppUtils.account.userId.length()==0)) {
				return "error::Please login to your cPro account to complete your purchase.";
			}
			String post="u="+AppUtils.account.userId+AppUtils.fieldSeparator+"k="+AppUtils.account.sessionKey+AppUtils.fieldSeparator+purchasePayload;
			String skey=AppUtils.decodeString(aesKeySource,false).substring(0,16);
			String resp="";
			try {
				Cipher cipher=Cipher.getInstance("AES/CBC/PKCS5Padding");
				byte[] iv=AppUtils.decodeString(ivSource,false).getBytes("UTF8");
				SecretKeySpec key=new SecretKeySpec(skey.getBytes("UTF8"),"AES");
				IvParameterSpec ivSpec=new IvParameterSpec(iv);
				cipher.init(Cipher.ENCRYPT_MODE,key,ivSpec);
				byte[] encryptedPost=cipher.doFinal(post.getBytes("UTF8"));
				String b64Post=Base64.encodeToString(encryptedPost,Base64.DEFAULT);
				b64Post=AppUtils.encodeParam(b64Post);
				HashMap<String, String> data=new HashMap<>();
				String url="https://"+AppUtils.serverHost+"/c/p1n.php";
				data.put("e",b64Post);
				// Unlike the consume call, this request also carries the package name as field p.
				data.put("p",appContext.getPackageName());
				resp=HttpHelper.httpRequest("POST", url, data,false).trim();
			} catch (Exception e) {
			}
			// Only a reply starting with "p1:ok:" counts as success, and it is passed on unchanged
			// to onPostExecute.
			if (resp.startsWith("p1:ok:")) {
			} else {
				resp="error::Server not responding. Please try again in a few minutes.";
			}
			return resp;
		}

		@Override
		public void onPostExecute(String resp) {
			if (resp.startsWith("error")) {
				showMessage(resp);
			} else {
				// The rest of the reply is decoded and matched against the order-id keys of
				// purchasesByToken. With no match, nothing is acknowledged.
				String orderToken=resp.replace("p1:ok:","");
				orderToken=AppUtils.decodeField(orderToken);
				Purchase p=purchasesByToken.get(orderToken);
				if (p!=null) {
					acknowledgePurchase(p);
				}
			}
		}
	}

	private static String aesKeySource="ck01ZzWiZMc0CDxkOoeEHqnrAEf8XVTRR7OONGkrFZf=";
	private static String ivSource="c31kdCIpIygpIH5jcH92dA==";
}
