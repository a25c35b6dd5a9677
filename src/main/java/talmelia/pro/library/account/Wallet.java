/*
 * Shows the user's coin balance, pending balance and a list of ways to earn coins, with each row
 * marked ready, cooling down with a countdown, or locked. onCreate starts two loads side by side.
 * One is a local broadcast asking for the balance; parseBalanceResponse turns its
 * "CoinsServerResponse" reply into balances and per-reward expiry times. The other is RefreshTask,
 * which fetches the user's level from the server. Each load clears its own loading flag and calls
 * showRewardsIfReady, so the list is built only after the later of the two returns. The finished
 * flag stops late replies from touching the screen once the activity is closing.
 */
package talmelia.pro.library.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.CoinsPurchaseView;
import talmelia.pro.library.Drawables;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AlertListener;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.HttpFetcher;
import talmelia.pro.library.commons.SearchStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Wallet extends androidx.fragment.app.FragmentActivity implements OnClickListener, AlertListener {
   int coinBalance;
   int pendingBalance;
   ScrollView scrollView;
   RelativeLayout layout;
   /**
    * Set when the user closes or leaves the screen and in onDestroy; the async callbacks check it
    * so they don't update views of an activity that is going away.
    */
   boolean finished;
   /**
    * User level from RefreshTask, 0 to 5 once set; showRewardsIfReady waits for RefreshTask, so
    * the list is never built with the initial -1.
    */
   private int currentLevel = -1;
   /**
    * Each of the two loading flags is cleared by its own load, and both must be false before the
    * reward list is built.
    */
   boolean loadingRewards;
   boolean loadingBalance;
   /**
    * Set from the "startWithCoinPacks" extra; it makes the purchase screen open as soon as the
    * list is shown.
    */
   boolean startWithCoinPacks;
   /**
    * now minus the server's "t:" value, in seconds; it is added to each "e:" value to get an
    * expiry time.
    */
   long balanceTimestamp;
   /**
    * Maps a reward key code (pst, cnt, rev, shr, app) to an expiry time in epoch seconds, kept as
    * a decimal string; it is rebuilt on every balance reply.
    */
   HashMap<String,String> expiryTimes;
   
   /**
    * Fetches the level for the current account on a pool thread. onPostExecute runs on the main
    * thread, stores the level and releases the rewards half of the loading gate.
    */
   private class RefreshTask extends AsyncTask<Void,Void,String> {
      @Override
      public String doInBackground(Void... voids) {
         String response = HttpFetcher.get("https://" + AppUtils.serverHost + "/s/r.x?u=" + AppUtils.account.userId);
         return response;
      }
   
      @Override
      public void onPostExecute(String response) {
         if(finished) return;
         HashMap<String,String> map = AppUtils.parseResponse(response);
         // A missing "s" key gives 0, and any value above 5 becomes 0, so "7" ends as level 0.
         int level =  map.containsKey("s") ? AppUtils.parseIntBounded(map.get("s"), 0, 0, 1000) : 0;
         if(level > 5) level = 0;
         currentLevel = level;
         boolean c5 = currentLevel == 5;
         // At level 5 the rate prompt is shown only while the shared AppUtils.rateDialogShown flag
         // is still false, so it appears at most once until something resets that flag.
         if(c5 && !AppUtils.rateDialogShown){
            AppUtils.rateDialogShown = true;
            SearchStore.showRatePrompt(Wallet.this);
         }
         loadingRewards = false;
         showRewardsIfReady();
      }
   }
   
   public Wallet() {
      super();
      finished = false;
      coinBalance = 0;
      pendingBalance = 0;
      balanceTimestamp = 0;
      expiryTimes = new HashMap<>();
      loadingRewards = true;
      loadingBalance = true;
      startWithCoinPacks = false;
   }
   
   /**
    * Both loads call this when they finish. Whichever comes second passes the check, builds the
    * list, hides the loading overlay and, if asked for at launch, opens the coin purchase screen.
    */
   public void showRewardsIfReady(){
      if(loadingRewards || loadingBalance ) return;
      buildRewardList();
      RelativeLayout rl = (RelativeLayout) findViewById(ViewIds.loadingView);
      rl.setVisibility(View.GONE);
      if(startWithCoinPacks) openCoinPurchase();
   }
   
   private void buildRewardList(){
      
      // each entry: label:_reward:_frequency:_key
      ArrayList<String> rewards = new ArrayList<>(Arrays.asList(
         "post a listing:_+ <b>10</b> coins:_once a day:_pst",
         "contact a poster:_+ <b>5</b> coins:_each hour:_cnt",
         "review a poster:_+ <b>5</b> coins:_each hour:_rev",
         "share the app:_+ <b>20</b> coins:_once a day:_shr",
         "review the app:_+ <b>100</b> coins:_:_app",
         "level 2 (master):_+ <b>50</b> coins:_:_st1",
         "level 3 (expert):_+ <b>100</b> coins:_:_st2",
         "level 4 (wizard):_+ <b>250</b> coins:_:_st3",
         "level 5 (knight):_+ <b>1000</b> coins:_:_st4",
         "level 6 (royalty):_+ <b>5000</b> coins<br>+ Free Premium Features:_:_st5"
      
      ));

      RelativeLayout rl = (RelativeLayout) findViewById(ViewIds.rewardsList);
      // Old rows are removed first so that a rebuild does not stack a second copy of the list.
      rl.removeAllViews();
      int topViewId = -1;
      String s;
      String[] p;
      RelativeLayout rewardRow;
      // One timestamp in epoch seconds is taken for all rows so their countdowns agree.
      long now = System.currentTimeMillis()/1000;
      for(int i=0;i<rewards.size();i++){
         s = rewards.get(i);
         p = s.split(":_");
         if(p.length>=3){
            // Rows with an empty label or reward are skipped; each kept row is placed below the
            // previous one by id, and the first goes at the top.
            if(!"".equals(p[0]) && !"".equals(p[1])){
               rewardRow = AddReward(p[1], p[0], p[2], p[3], topViewId, now);
               rl.addView(rewardRow);
               topViewId = rewardRow.getId();
            }
         }
      }
   }
   
   /**
    * Builds one row: the label (with the frequency in small grey text below it when given), the
    * reward amount, a 24dp status icon and a countdown. Here type carries the label and text the
    * reward amount. Level rows lock according to the user's level, and "app" locks once any expiry
    * is known for it. Timed rewards cool down until their expiry plus their interval has passed;
    * any other row shows as ready.
    */
   private RelativeLayout AddReward(String text, String type, String info, String keyCode, int topViewId, long now){
      String s = "";
      RelativeLayout rewardRow=new RelativeLayout(this);
      rewardRow.setId(AppUtils.generateViewId());
      RelativeLayout.LayoutParams rowParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
      if(topViewId > -1) rowParams.addRule(RelativeLayout.BELOW, topViewId);
      rowParams.setMargins(0, AppUtils.dpToPx(10), 0, 0);
      rewardRow.setGravity(Gravity.CENTER);
      rewardRow.setPadding(0,0,0,0);
      rewardRow.setLayoutParams(rowParams);
      if(!"".equals(info))
         s = type + "<br><small><font color=\"#aaaaaa\">(" + info + ")</font></small>";
      else
         s = type;
      LinearLayout rowContent=new LinearLayout(this);
      rewardRow.setId(AppUtils.generateViewId());
      LinearLayout.LayoutParams contentParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
      rowContent.setOrientation(LinearLayout.HORIZONTAL);
      rowContent.setGravity(Gravity.CENTER_VERTICAL);
      rowContent.setLayoutParams(contentParams);
      rewardRow.addView(rowContent);
      TextView labelText=new TextView(this);
      labelText.setId(AppUtils.generateViewId());
      // Weights of 0.65, 1, 0.15 and 0.25 split the row's width between label, reward, icon and
      // countdown.
      LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT, 0.65f);
      labelParams.setMargins(0, 0, AppUtils.dpToPx(10), 0);
      labelText.setLayoutParams(labelParams);
      labelText.setTextColor(Color.parseColor("#000000"));
      labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
      labelText.setText("");
      labelText.setGravity(Gravity.RIGHT);
      labelText.setText(AppUtils.fromHtml(s));
      rowContent.addView(labelText);
      
      TextView rewardText=new TextView(this);
      rewardText.setId(AppUtils.generateViewId());
      LinearLayout.LayoutParams rewardParams=new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT, 1f);
      rewardText.setPadding(AppUtils.dpToPx(10), 0, AppUtils.dpToPx(10), 0);
      rewardText.setLayoutParams(rewardParams);
      rewardText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
      rewardText.setText(AppUtils.fromHtml(text));
      rewardText.setTextColor(Color.parseColor("#000000"));
      rewardText.setGravity(Gravity.CENTER);
      rowContent.addView(rewardText);
      
      int size = AppUtils.dpToPx(24);
      RelativeLayout iconHolder=new RelativeLayout(this);
      iconHolder.setId(AppUtils.generateViewId());
      LinearLayout.LayoutParams iconHolderParams=new LinearLayout.LayoutParams(0, size, 0.15f);
      iconHolder.setLayoutParams(iconHolderParams);
      rowContent.addView(iconHolder);
      ImageView statusIcon = new ImageView(this);
      statusIcon.setId(AppUtils.generateViewId());
      RelativeLayout.LayoutParams iconParams=new RelativeLayout.LayoutParams(size,size);
      statusIcon.setLayoutParams(iconParams);
      iconHolder.addView(statusIcon);
      
      TextView countdownText=new TextView(this);
      countdownText.setId(AppUtils.generateViewId());
      LinearLayout.LayoutParams countdownParams=new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT,0.25f);
      countdownText.setPadding(AppUtils.dpToPx(1),0,
       AppUtils.dpToPx(1),0);
      countdownText.setLayoutParams(countdownParams);
      countdownText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
      countdownText.setText("");
      countdownText.setTextColor(Color.parseColor("#555555"));
      countdownText.setGravity(Gravity.CENTER);
      rowContent.addView(countdownText);
   
      boolean locked = false;
      int level = -1;
      // A label such as "level 4 (wizard)" yields 4 from its second word; numbers outside 2 to 6
      // leave level at -1, which marks a row that is not a level row.
      if (type.startsWith("level")) {
         String[] h = type.split(" ");
         if (h.length > 1) {
            level = AppUtils.parseIntBounded(h[1], 0, 0, Integer.MAX_VALUE );
            if(level < 2 || level > 6) level = -1;
         }
      }
      if(level != -1){
         // A level row locks once currentLevel + 1 reaches its number: with currentLevel 3, levels
         // 2, 3 and 4 lock, while 5 and 6 don't.
         if(currentLevel + 1 >= level) locked = true;
      }
   
      // seconds left until the reward can be earned again
      int cuz = 0;
      // Only non-level rows with a known expiry can cool down or, for "app", lock; a row with no
      // entry stays ready.
      if(level == -1 && expiryTimes.containsKey(keyCode)){
         String stGstorage = expiryTimes.get(keyCode);
         long expiry = AppUtils.parseLong(stGstorage, 0, 0, Long.MAX_VALUE);
         // Seconds elapsed since the stored expiry. A daily reward with 3600 elapsed gets cuz =
         // 86400 - 3600 = 82800, which is shown as "23h".
         long timeElapsed = now - expiry;
         switch(keyCode){
            case "app":
               // reviewing the app is a one-time reward
               locked = true;
               break;
            case "pst":
               if(timeElapsed < 86400){
                  cuz = (int) (86400 - timeElapsed);
               }
               break;
            case "cnt":
               if(timeElapsed < 3600){
                  cuz = (int) (3600 - timeElapsed);
               }
               break;
            case "rev":
               if(timeElapsed < 3600){
                  cuz = (int) (3600 - timeElapsed);
               }
               break;
            case "shr":
               if(timeElapsed < 86400){
                  cuz = (int) (86400 - timeElapsed);
               }
               break;
         }
      }
   
      // Only a ready row shows its reward in black; locked and cooling rows keep it grey.
      int color = Color.parseColor("#aaaaaa");
      if(locked) {
         statusIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), Drawables.lockedIcon, null));
         countdownText.setText("");
      } else if(cuz <= 0) {
         statusIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), Drawables.readyIcon, null));
         countdownText.setText("");
         color = Color.parseColor("#000000");
      } else {
         statusIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), Drawables.cooldownIcon, null));
         countdownText.setText(formatDuration(cuz));
         color = Color.parseColor("#aaaaaa");
      }
      rewardText.setTextColor(color);
      
      // Tapping the label of an unlocked "review the app" row opens the main screen in mode 1.
      if("review the app".equals(type) && !locked){
         int accent = AppUtils.getAccentColor(this);
         labelText.setTextColor(accent);
         labelText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               openMainForMode(1);
            }
         });
      }
      
      // Tapping the "share the app" label opens the main screen in mode 2, but only when no
      // cooldown is running (cuz is 0).
      if("share the app".equals(type) && cuz == 0){
         int accent = AppUtils.getAccentColor(this);
         labelText.setTextColor(accent);
         labelText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               openMainForMode(2);
            }
         });
      }
      
      return rewardRow;
      
   }
   
   /**
    * Turns seconds into hours and minutes, dropping the minutes when hours exceed 9 or minutes are
    * 0: 36000 gives "10h", 7200 gives "2h", 3700 gives "1h 1m" and 59 gives "0m".
    */
   private String formatDuration(int seconds){
      String f = "";
      int h = seconds/3600;
      int m = (seconds%3600)/60;
      if(h > 9 || (h > 0 && m == 0))
         f = h + "h";
      else if(h > 0)
         f = "" + h + "h " + m + "m";
      else
         f = "" + m + "m";
      return f;
   }
   
   @Override
   public void onClick(View v) {
      int id = v.getId();
      // Closing sets finished before finish() so that replies still in flight are ignored.
      if(id == ViewIds.closeButton) {
         finished = true;
         finish();
      } else if(id == ViewIds.browseButton || id == ViewIds.homeButton) {
         exitToMain();
      } else if(id == ViewIds.buyCoinsButton) {
         openCoinPurchase();
      }
   }
   
   @Override
   protected void onResumeFragments() {
      super.onResumeFragments();
      AppUtils.onActivityResumed(this);
   }
   
   private void openCoinPurchase(){
      // Request code 9030 must match the one onActivityResult checks. CLEAR_TOP with SINGLE_TOP
      // reuses a purchase screen already in the task instead of stacking another.
      Intent i = new Intent(this, CoinsPurchaseView.class);
      i.putExtra("startingPage", "purchase_coins");
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivityForResult(i, 9030);
   }
   
   /**
    * Tags the dialog "alert:<type>", the form onAlertResult splits on ":"; if the fragment can't
    * be shown, no alert appears.
    */
   private void showAlert(int type, String title, String message, boolean useTag, boolean cancel){
      androidx.fragment.app.DialogFragment alertDialogue = AlertDialogFragment.newMessageAlert(title, message, useTag, cancel);
      try {
         alertDialogue.show(getSupportFragmentManager().beginTransaction(), "alert:" + type);
      } catch (Exception e) {
      
      }
   }
   
   @Override
   public void onAlertResult(String tag, boolean result, CharSequence note) {
      if(!result && tag.startsWith("alert:")) {
         int type;
         try {
            String s = tag.split(":")[1];
            type = Integer.parseInt(s);
         } catch (Exception e) {
         }
      } else if(result && tag.startsWith("alert:")) {
         int type;
         try {
            String s = tag.split(":")[1];
            type = Integer.parseInt(s);
         } catch (Exception e) {
         }
      }
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // An OK reply carries the new balance in "errorMessage" as "coin_balance:<n>". The number is
      // parsed through AppUtils.parseIntBounded with bounds 0 and Integer.MAX_VALUE.
      if(requestCode == 9030 && resultCode == Activity.RESULT_OK){
         if(data != null){
            Bundle extras = data.getExtras();
            if(extras != null &&
             extras.getString("errorMessage") != null &&
             extras.getString("errorMessage").startsWith("coin_balance:")){
               String balance = extras.getString("errorMessage").replace("coin_balance:","");
               coinBalance = AppUtils.parseIntBounded(balance, 0, 0, Integer.MAX_VALUE);
               TextView tv = (TextView) findViewById(ViewIds.currentBalanceText);
               tv.setText(AppUtils.fromHtml("Current balance: &nbsp;<font color=black><strong>" + coinBalance + "</strong> cPro Coins</font>"));
            }
         }
      } else if(requestCode == 9030 && resultCode == Activity.RESULT_CANCELED){
         if(data != null) {
            Bundle extras = data.getExtras();
            if(extras != null &&
             extras.getString("errorMessage") != null) {
               // A cancelled purchase may carry "title:::message" in "errorMessage", and only a
               // value with exactly two parts is shown. For example, "Error:::Try later" gives the
               // title "Error" and the message "Try later".
               String[] args = extras.getString("errorMessage").split(":::");
               if(args.length == 2) {
                  showAlert(4, args[0], args[1], true, false);
               }
            }
         }
      }
   }
   
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(LayoutIds.walletLayout);
      Bundle bundle = getIntent().getExtras();
      if(bundle != null){
         if(bundle.containsKey("startWithCoinPacks")) {
            // Only the int 1 turns on startWithCoinPacks; any other value, or a missing extra,
            // leaves it off.
            int packs = bundle.getInt("startWithCoinPacks", 0);
            if(1 == packs) startWithCoinPacks = true;
         }
      }
      // Resets the shared mode that openMainForMode sets to 1 or 2.
      AppUtils.activeMode = -1;
      findViewById(ViewIds.closeButton).setOnClickListener(this);
      findViewById(ViewIds.browseButton).setOnClickListener(this);
      ((Button) findViewById(ViewIds.browseButton)).setTypeface(AppUtils.typeface);
      findViewById(ViewIds.homeButton).setOnClickListener(this);
      findViewById(ViewIds.buyCoinsButton).setOnClickListener(this);
      layout =  findViewById(ViewIds.rewardsContainer);
      scrollView =  findViewById(ViewIds.scrollView);
      RelativeLayout rl =  findViewById(ViewIds.loadingView);
      rl.setVisibility(View.VISIBLE);
      // The receiver is registered before requestBalance sends its broadcast, so a listener is
      // already waiting when the reply comes.
      IntentFilter filter = new IntentFilter();
      filter.addAction("CoinsServerResponse");
      LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver, filter);
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      // Both loads start here and run side by side; loadingView stays visible until
      // showRewardsIfReady has both results.
      requestBalance();
      new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }
   
   /**
    * Asks for the coin balance by local broadcast; the answer is expected back as a
    * "CoinsServerResponse" broadcast, which balanceReceiver handles.
    */
   private void requestBalance(){
      Intent intent = new Intent("CoinsServerRequest");
      intent.putExtra("requestType",  "getCoinsBalance");
      intent.putExtra("parameters", "x");
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }
   
   private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if(intent.getAction().equals("CoinsServerResponse")) {
            String responseType = intent.getStringExtra("responseType");
            String responseMessage = intent.getStringExtra("responseMessage");
            // A "failed" reply while the balance is loading says so, and the list is still built.
            if(responseType.equals("failed")) {
               if(finished || !loadingBalance) return;
               showAlert(0, "", "Unable to get your coin balance. Please try again in a few minutes.", true, false);
               loadingBalance = false;
               showRewardsIfReady();
            } else if(responseType.equals("x-balance")) {
               // A balance reply goes to parseBalanceResponse, which also clears the balance half
               // of the loading gate.
               parseBalanceResponse(responseMessage);
            }
         }
      }
   };
   
   /**
    * Reads a reply made of ";"-separated parts: "cc:<coins>,pc:<pending>", "t:<n>" and any number
    * of "e:<key>#t:<n>". Each expiry is the e: value plus now minus the t: value, so with now at
    * 10000, "t:500;e:pst#t:400" stores 9900 for pst. balanceTimestamp is reset to 0 first, so the
    * t: part must come before the e: parts or they are not shifted. Expiries go both to this
    * screen's map and to AppUtils.sharedExpiry.
    */
   private void parseBalanceResponse(String response){
      if(finished) return;
      long now = System.currentTimeMillis()/1000;
      balanceTimestamp = 0;
      expiryTimes.clear();
      long lt;
      String key, stp, stval;
      String[] pe, b;
      for(String code : response.split(";")){
         if(code.startsWith("cc:")){
            pe = code.split(",");
            // The pending count is read from the text after the comma, so "cc:120,pc:30" gives 120
            // coins and 30 pending.
            coinBalance = AppUtils.parseIntBounded(pe[0].replace("cc:",""), 0, 0, Integer.MAX_VALUE);
            pendingBalance = AppUtils.parseIntBounded(pe[1].replace("pc:",""), 0, 0, Integer.MAX_VALUE);
         } else if(code.startsWith("t:")){
            balanceTimestamp = now - AppUtils.parseLong(code.replace("t:",""), 0, 0, Long.MAX_VALUE);
         } else if(code.startsWith("e:")){
            b = code.split("#");
            if(b.length==2){
               key = b[0].replace("e:","");
               stp = b[1];
               stval = stp.replace("t:","");
               lt =  AppUtils.parseLong(stval, 0, 0, Long.MAX_VALUE);
               lt += balanceTimestamp;
               expiryTimes.put(key, "" + lt);
               AppUtils.sharedExpiry.put(key, "" + lt);
            }
         }
      }
      // Runs only after the whole reply is read, so the saved state and both labels reflect the
      // new values together.
      SearchStore.persistBalance(this);
      TextView tv = (TextView) findViewById(ViewIds.currentBalanceText);
      tv.setText(AppUtils.fromHtml("Current balance: &nbsp;<font color=black><strong>" + coinBalance + "</strong> cPro Coins</font>"));
      tv = (TextView) findViewById(ViewIds.pendingBalanceText);
      tv.setText(AppUtils.fromHtml("Pending balance: &nbsp;<font color=black><strong>" + pendingBalance + "</strong> cPro Coins</font>"));
      loadingBalance = false;
      showRewardsIfReady();
   }
   
   @Override
   protected void onDestroy() {
      // finished is set before unregistering so that a task result arriving later returns early.
      finished = true;
      LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
      super.onDestroy();
   }
   
   /**
    * Only modes 1 (review the app) and 2 (share the app) are acted on. The mode is stored in the
    * shared AppUtils.activeMode before the main screen is brought forward, and onCreate here
    * resets it to -1.
    */
   private void openMainForMode(int mode){
      if(mode == 1 || mode == 2){
         Intent intent = new Intent(this, MainScreen_Integrated.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         AppUtils.activeMode = mode;
         startActivity(intent);
      }
   }
   
   private void exitToMain(){
      // Marks the screen finished so that pending loads stop updating it, then brings the main
      // screen forward without calling finish() on this one.
      finished = true;
      Intent intent = new Intent(this, MainScreen_Integrated.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
   }
   
   @Override
   public void onResume() {
      super.onResume();
   }
}
