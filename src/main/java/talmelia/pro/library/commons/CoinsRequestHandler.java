/*
 * Turns local coin broadcasts into POST requests to the server and turns each reply back into a
 * local broadcast. register and unregister keep one shared receiver alive while any caller holds a
 * count on it, so the two calls must be paired. onReceive builds a form from the signed-in
 * account's id and session key, picks a path from the intent's action or requestType extra, and
 * starts a RequestTask on the thread pool. The task parses the reply off the main thread, then in
 * onPostExecute maps its request tag and the reply's result onto the extras that listeners read.
 */
package talmelia.pro.library.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.account.HttpHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers the coin requests that the screens broadcast: "CoinsServerRequest" (getCoinsBalance,
 * coinsSpent), "ForcedTopPost" and "recordCoinAction". It asks the server for the signed-in
 * account and broadcasts the answer as "CoinsServerResponse" (balance, x-balance,
 * topPostingFinished or failed) or "ForcedTopPostFinishedOk". The main screen registers it.
 */
public class CoinsRequestHandler extends BroadcastReceiver {
	/**
	 * The one receiver shared by every registration; it is null whenever users is zero.
	 */
	private static CoinsRequestHandler handler = null;
	/** How many screens registered it: a recreated main screen may register before the old one unregisters. */
	private static int users = 0;

	public static void register(Context context) {
		// Post-increment: only the call that takes the count from 0 to 1 creates and registers the
		// receiver, and later calls only count. For example, two registrations leave users at 2
		// with one receiver.
		if (users++ > 0) return;
		handler = new CoinsRequestHandler();
		IntentFilter filter = new IntentFilter();
		filter.addAction("CoinsServerRequest");
		filter.addAction("ForcedTopPost");
		filter.addAction("recordCoinAction");
		LocalBroadcastManager.getInstance(context).registerReceiver(handler, filter);
	}

	public static void unregister(Context context) {
		// An unregister with no matching register is ignored at zero. The receiver is removed only
		// when the count drops from 1 to 0, so the older of two overlapping screens can leave
		// without cutting off the newer one.
		if (users == 0 || --users > 0) return;
		LocalBroadcastManager.getInstance(context).unregisterReceiver(handler);
		handler = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every request carries the account's id and session key under u and k; the other fields
		// depend on the request.
		HashMap<String, String> data = new HashMap<>();
		data.put("u", AppUtils.account.userId);
		data.put("k", AppUtils.account.sessionKey);
		String action = intent.getAction();
		// Actions are tested before the requestType extra, so a recordCoinAction or ForcedTopPost
		// intent never reaches the balance branches.
		if ("recordCoinAction".equals(action)) {
			// String.valueOf turns a missing actionCode into the text null rather than leaving the
			// field out.
			data.put("a", String.valueOf(intent.getStringExtra("actionCode")));
			// The empty request tag falls to the default case in onPostExecute, so recording an
			// action broadcasts no answer.
			new RequestTask(context, "", "/c/ca.x", data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if ("ForcedTopPost".equals(action)) {
			// A missing i_posting extra is sent as -1.
			data.put("i", String.valueOf(intent.getIntExtra("i_posting", -1)));
			new RequestTask(context, "ForcedTopPost", "/c/tp.x", data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if ("getCoinsBalance".equals(intent.getStringExtra("requestType"))) {
			// Only the exact parameter x asks for the extended balance with action times; any
			// other value, a missing one included, gives a plain balance.
			String type = "x".equals(intent.getStringExtra("parameters")) ? "x-balance" : "balance";
			new RequestTask(context, type, "/c/cb.x", data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if ("coinsSpent".equals(intent.getStringExtra("requestType"))) {
			// "p=<price>", "i=<posting id>" and "c=<center id>" joined by AppUtils.paramSeparator
			for (String param : String.valueOf(intent.getStringExtra("parameters")).split(java.util.regex.Pattern.quote(AppUtils.paramSeparator)))
				if (param.indexOf('=') > 0) data.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
			// Each pair is split at its first '=', so the value keeps any later '=' characters,
			// and a pair with nothing before its '=' is skipped. The posting id stored under i is
			// echoed back in the finished message.
			new RequestTask(context, "coinsSpent", "/c/sp.x", data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Holds one request's form and tag; the tag, not the path, decides what onPostExecute
	 * broadcasts.
	 */
	private static class RequestTask extends AsyncTask<Void, Void, HashMap<String, String>> {
		private final Context context;
		private final String request, path;
		private final HashMap<String, String> data;

		RequestTask(Context context, String request, String path, HashMap<String, String> data) {
			// Keeps only the application context, so a task that outlives the screen that sent the
			// broadcast does not hold on to that screen.
			this.context = context.getApplicationContext();
			this.request = request;
			this.path = path;
			this.data = data;
		}

		@Override
		public HashMap<String, String> doInBackground(Void... voids) {
			// Runs on a pool thread; the host comes from AppUtils.serverHost, and
			// AppUtils.parseResponse turns the reply text into a map.
			return AppUtils.parseResponse(HttpHelper.httpRequest("POST", "https://" + AppUtils.serverHost + path, data, false));
		}

		@Override
		public void onPostExecute(HashMap<String, String> reply) {
			// Success means the result field equals ok; a missing field counts as failure.
			boolean ok = "ok".equals(reply.get("result"));
			Intent answer = new Intent("CoinsServerResponse");
			switch (request) {
				case "balance":
				case "x-balance":
					if (!ok) {
						answer.putExtra("responseType", "failed").putExtra("responseMessage", "failedObtainingAccountIdForPurchasing");
						break;
					}
					// "cc:<coins>,pc:<pending>", and for x-balance the server's time and each action's
					// time: ";t:<now>;e:<key>#t:<time>"
					String message = "cc:" + reply.get("coins") + ",pc:" + reply.get("pending");
					if (request.equals("x-balance")) {
						message += ";t:" + reply.get("time");
						// Each reply key that starts with action. adds one e: entry with that
						// 7-character prefix cut off, in the map's iteration order.
						for (Map.Entry<String, String> e : reply.entrySet())
							if (e.getKey().startsWith("action.")) message += ";e:" + e.getKey().substring(7) + "#t:" + e.getValue();
					}
					answer.putExtra("responseType", request).putExtra("responseMessage", message);
					break;
				case "coinsSpent":
					// The message ends with the posting id sent under i, so a listener can match
					// the answer to its request; for example, 40 coins for posting 123 gives
					// ok:40:123.
					if (ok) answer.putExtra("responseType", "topPostingFinished").putExtra("responseMessage", "ok:" + reply.get("coins") + ":" + data.get("i"));
					else answer.putExtra("responseType", "failed").putExtra("responseMessage", "failedRecordingSpentCoins");
					break;
				case "ForcedTopPost":
					// Success replaces the answer with a bare ForcedTopPostFinishedOk intent,
					// while a failure is still sent as a CoinsServerResponse.
					if (ok) answer = new Intent("ForcedTopPostFinishedOk");
					else answer.putExtra("responseType", "failed").putExtra("responseMessage", "failedRecordingSpentCoins");
					break;
				default:
					// Returns without broadcasting for the empty tag that recordCoinAction uses.
					return;
			}
			LocalBroadcastManager.getInstance(context).sendBroadcast(answer);
		}
	}
}
