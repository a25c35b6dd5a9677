/*
 * Shows a sliding panel where a signed-in user writes a message to a listing's poster, plus an
 * optional amount for plain contacts, and sends it through two server requests off the UI thread.
 * onCreate reads the listing and poster from the intent extras, decides between a plain contact,
 * an offer reply and a re-offer, wires the inputs, slides the panel in and starts the photo and
 * rating loads. The send button runs sendMessage, which checks sign-in, CC profile, subscription,
 * self-contact, input and a per-posting cooldown before SendMessageTask posts. The isClosed flag
 * is shared by the async callbacks so they stop touching views once closing starts. Closing plays
 * the hide slide, and that slide finishes the activity.
 */
package talmelia.pro.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.commons.lang3.StringUtils;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AlertListener;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.SearchStore;
import talmelia.pro.library.commons.HttpFetcher;

import java.util.ArrayList;
import java.util.HashMap;

public class Offer_cPro extends FragmentActivity implements View.OnClickListener, AlertListener
{
  EditText messageInput;
  TextView charCounter;
  private TextWatcher messageWatcher;
  /**
   * Each of these is filled from an intent extra in onCreate and stays empty when the extra is
   * absent. An empty photo URL skips the photo download, and an empty poster id skips the rating
   * request.
   */
  String posterPhotoUrl = "";
  String posterName = "";
  String posterId = "";
  /**
   * Only the character counter reads this: it shows the length against it and turns red when the
   * length equals it.
   */
  int maxMessageLength = 300;
  String postingId = "";
  String catSubcat = "";
  /**
   * isOffer is true for any category that does not start with "sss". isReOffer comes from the
   * "re_offer" extra. Together they choose the server type code, the title, which inputs show and
   * which validation rule applies.
   */
  boolean isOffer = false; 
  boolean isReOffer = false; 
  String shortTitle = ""; 
  String listingUrl = ""; 
  String imageServerIp = ""; 
  /**
   * Set by closeScreen and never cleared. The async tasks, the photo update and the fade-out check
   * it so none of them touch views on a screen that is leaving.
   */
  boolean isClosed = false;

  private enum SlideDirection
  {
    SHOW, HIDE;
  }

  /**
   * Milliseconds, used for both slide directions.
   */
  private static int animationDuration = 250;

  /**
   * SHOW slides the panel down from half a screen height above its place. HIDE slides it up by a
   * full screen height and calls finish() when the animation ends, so every close path here ends
   * the activity only after the slide.
   */
  private void slideLayout(SlideDirection slideDirection)
  {
    TranslateAnimation animate = null;
    RelativeLayout panel = (RelativeLayout) findViewById( ViewIds.offerPanel );
    if (slideDirection == SlideDirection.SHOW)
    {
     animate = new TranslateAnimation(0, 0, -AppUtils.screenHeight / 2, 0);
    }
    else
    {
     animate = new TranslateAnimation(0, 0, 0, -AppUtils.screenHeight);
     animate.setAnimationListener(new Animation.AnimationListener()
     {
       @Override
       public void onAnimationStart(Animation animation) {}
       @Override
       public void onAnimationRepeat(Animation animation) {}
       @Override
       public void onAnimationEnd(Animation animation)
       {
         finish();
       }
     });
    }  

    animate.setDuration(animationDuration);
    // Keeps the panel at the animation's end position, so a hidden panel does not jump back before
    // finish() takes effect.
    animate.setFillAfter(true);
    panel.startAnimation(animate);
  }

  private void closeScreen()
  {
    // Set before the slide starts, so tasks that finish during the 250 ms animation already see
    // the screen as closed.
    isClosed = true;
    AppUtils.hideKeyboard(this);
    slideLayout(SlideDirection.HIDE);
  }

  private void showPurchaseInfo()
  {
    Intent goPurchase = new Intent(this,FullWebView.class);
    goPurchase.putExtra("url", "http://" + AppUtils.serverHost + "/purchase.php");
    // Opens the purchase page in the in-app web view.
    startActivityForResult(goPurchase,9032);
  }

 	/**
 	 * Builds an alert from a layout resource rather than plain text. The dialog id travels only in
 	 * the fragment tag.
 	 */
 	private void showAlertDialog( 
      int  dialogId, String message, int infoContentId, boolean touchOutside, boolean withCancelButton)
 	{
    DialogFragment alert = 
        AlertDialogFragment.newAlertWithViewId(
            message, infoContentId, touchOutside, withCancelButton);
    // The tag "alert:<id>" is what onAlertResult parses. An exception while showing leaves the
    // dialog unshown, with no message.
    try
    {
      alert.show(getSupportFragmentManager().beginTransaction(), "alert:" + dialogId);
    }
    catch (Exception e)
    {
    }
 	}

 	/**
 	 * Same as showAlertDialog, but takes a title and message text instead of a layout id.
 	 */
 	private void showMessageDialog( 
      int  dialogId, String title, String message, boolean touchOutside, boolean withCancelButton)
 	{
    DialogFragment alert = 
        AlertDialogFragment.newMessageAlert(
            title, message, touchOutside, withCancelButton);
    try
    {
      alert.show(getSupportFragmentManager().beginTransaction(), "alert:" + dialogId);
    }
    catch (Exception e)
    {
    }
 	}

  /**
   * Fades the message in over 250 ms and starts the fade-out 8 seconds after the fade-in ends.
   * Null or empty text does nothing.
   */
  private void showFadingMessage(String message)
  {
    if (message == null || message.length() == 0) return;
    final TextView messageView = (TextView) this.findViewById( ViewIds.fadingMessage );
    messageView.setText(message);
    // Starting from alpha 0 while visible makes the view fade in instead of appearing at once.
    messageView.setAlpha(0);
    messageView.setVisibility(View.VISIBLE);    
    messageView.animate().alpha(1)
         .setDuration(250)
         .setListener(new AnimatorListenerAdapter()
         {
           @Override
           public void onAnimationEnd(Animator animation)
           {
             super.onAnimationEnd(animation);
             // The Handler is created inside the animator callback, which runs on the UI thread,
             // so the delay is posted to the main looper.
             new Handler().postDelayed(new Runnable()
             {
               @Override
               public void run()
               {
                 Offer_cPro.this.runOnUiThread(new Runnable()
                 {
                   @Override
                   public void run()
                   {
                     hideFadingMessage();
                   }
                 });
               }
             }, 8000);
           }
         });
  }
  
  private void hideFadingMessage()
  {
    // Skips the fade-out once closing has begun, so no animation starts on a finishing screen.
    if (isClosed == true) return;
    final TextView messageView = (TextView) this.findViewById( ViewIds.fadingMessage );
    messageView.animate().alpha( 0 )
               .setDuration(250)
               .setListener(new AnimatorListenerAdapter()
               {
                 @Override
                 public void onAnimationEnd(Animator animation)
                 {
                   super.onAnimationEnd(animation);
                   // The view is left GONE with full alpha and empty text, so the next
                   // showFadingMessage starts from a known state.
                   messageView.setVisibility(View.GONE);
                   messageView.setAlpha(1);
                   messageView.setText("");
                 }
               });  
  }
  
  /**
   * Runs on the UI thread and can be called from the radio listener or from onCreate. When the
   * mode changes, it stores and saves the new mode, swaps the symbol and converts the amount
   * already typed. Calling it with the current mode only refreshes the symbol and the approximate
   * price.
   */
  private void switchCurrency(final int newCurrency)
  {
    runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        int previousMode = AppUtils.currencyMode;
        boolean isDifferent = 
            ( newCurrency == previousMode ) ? false : true;

        if (isDifferent == true)
        {
          AppUtils.currencyMode = newCurrency;
          // Persists the new mode through SearchStore, so the shared AppUtils.currencyMode and the
          // saved settings stay in step.
          SearchStore.saveSettings(Offer_cPro.this);
        }

        ( (TextView) Offer_cPro.this.findViewById
                     (ViewIds.currencySymbol) )
                      .setText( ( (AppUtils.currencyMode == 1) 
                                    ? "CC" : "$" ) );

        String txt = 
            ((EditText) Offer_cPro.this.findViewById
                        (ViewIds.offerAmount))
                            .getText().toString();
        int amount = 0;
        if (!txt.isEmpty())
        {
          amount = 
              AppUtils.parseIntBounded(txt, 0, 0, Integer.MAX_VALUE);
        } 

        // A zero, empty or unparsable amount is not converted. The conversion runs only on a real
        // mode change, so picking the same currency again leaves the number alone.
        if (amount > 0)
        {
          if (isDifferent == true)
          {
            if (AppUtils.currencyMode == 0)
            {
              // Mode 0 is amount and mode 1 is CC. Example at an exchange rate of 20: 200 CC
              // becomes 10 $, and 10 $ becomes 200 CC the other way.
              amount = Math.round( amount / AppUtils.exchangeRate );
            }
            else
            {
              amount = Math.round( amount * AppUtils.exchangeRate );
            }
          }
        }
        // A non-empty field is rewritten even when nothing was converted. setText fires the amount
        // watcher, so updateApproxPrice also runs from there.
        if (!txt.isEmpty())
        {
          ((EditText) Offer_cPro.this.findViewById
                     (ViewIds.offerAmount))
                        .setText( amount + "" );
        }
        updateApproxPrice();
      }
    });
  }

  /**
   * Shows the dollar estimate only when the amount is non-empty, the mode is CC and the feature is
   * enabled. Example at an exchange rate of 20: "200" gives "approximately $10".
   */
  private void updateApproxPrice()
  {
    String price = 
        ((EditText) this.findViewById(ViewIds.offerAmount))
                            .getText().toString();
    TextView priceView = (TextView) this.findViewById(
                               ViewIds.approxPrice);
    String txt = "";
    
    if (   (!price.isEmpty()) 
         &&   (AppUtils.currencyMode == 1) 
         &&   (AppUtils.approxPriceEnabled == true) )
    {
      int amount = 
           AppUtils.parseIntBounded
             (price, 0, 0, Integer.MAX_VALUE);
      amount = Math.round( amount / AppUtils.exchangeRate );
      txt = "approximately $" + amount;
      priceView.setVisibility(View.VISIBLE);
    }
    else
    {
      // INVISIBLE keeps the row's space while the feature is on, so the layout does not shift as
      // the estimate appears. GONE collapses the row when the feature is off.
      int vis = 
          ( AppUtils.approxPriceEnabled == true ) ? 
                     View.INVISIBLE : View.GONE;
      priceView.setVisibility(vis);
    }
    
    priceView.setText(txt);
  }

  private void showSendButton(boolean show)  
  {
    // The button and the progress bar swap places. INVISIBLE keeps the button's space, so the bar
    // shows in the same spot.
    int vis = (show == true) ? View.VISIBLE : View.INVISIBLE;
    ((Button) this.findViewById(
        ViewIds.sendButton)).setVisibility(vis);
    vis = (show == true) ? View.INVISIBLE : View.VISIBLE;
    ((ProgressBar) this.findViewById(
        ViewIds.sendProgress)).setVisibility(vis);
  }
  
  private void scrollToY(int scrollToY)
  {
    final ScrollView scrollView = (ScrollView) this.findViewById
                          (ViewIds.scrollView);
    // Posted, so the scroll runs after the layout pass queued by the caller's margin change and
    // uses the new content height.
    scrollView.post(new Runnable()
    {
      public void run()
      {
        scrollView.smoothScrollTo(0,scrollToY);
      }
    });
  }
  
  /**
   * The checks run in order, and each one stops the send with its own dialog or message. They
   * cover session and sign-in, the CC profile, the subscription, contacting oneself, the input
   * rule and the cooldown. Only after all of them pass does the request start.
   */
  private void sendMessage()
  {
    AppUtils.refreshSession(this);
    // 1714 and 1715 come back as return_code in onActivityResult, which calls sendMessage again so
    // the send resumes after sign-in.
    if (!AppUtils.requireSignIn(this,1714,1715
       ,"Sign in to your cPro account to contact posters."))
    {
      return;
    }

    // With CC selected, a CC profile is required. Alert 333 shows the location-required info, and
    // onAlertResult case 333 handles its result.
    if (   (AppUtils.currencyMode == 1)
        && 
           (AppUtils.hasCcProfile() == false) )
    {
      showAlertDialog(333,"",LayoutIds.locationRequiredInfo,false,false);
      return;
    }
    
    // Any status other than 1 shows the subscription offer. Its return code 1703 also resumes the
    // send through onActivityResult.
    if (AppUtils.account.subscriptionStatus != 1)
    {
      AppUtils.showSubscriptionOffer(this, "Poster Contacts", 1703);
      return;
    }
    
    if (posterId.equals(AppUtils.account.userId))
    {
      showFadingMessage(
       "Sorry. You can't contact yourself...");
      return;
    }
    
    String message = 
        ((EditText) this.findViewById
                    (ViewIds.messageInput))
                        .getText().toString();
    String offerAmount = 
        ((EditText) this.findViewById
                    (ViewIds.offerAmount))
                        .getText().toString();
    
    // A plain contact needs either a message of at least 10 characters or any amount. For example,
    // "hi" with amount "50" passes, and "hi" with no amount fails. Offers and re-offers always
    // need a 10-character message, because their amount panel is hidden.
    if (    (isOffer == false)
         && (isReOffer == false) )
    {
      if (    (message.length() < 10)
           && (offerAmount.length() == 0) )
      {
        showFadingMessage(
     "Please enter either a message to the seller " +
     "or the amount you are willing to pay for this item.");
        return;
      }
    }
    else if (message.length() < 10)
    {
      String txt = (isOffer == true) ? 
              "Please enter a message to the poster." : 
                "Please enter a message to the buyer.";
      showFadingMessage(txt);
      return;
    }
    
    // The result is either -1 or a positive number of seconds, so only a running cooldown blocks
    // the send.
    int remainingCooldown = getCooldownRemaining();

    if (remainingCooldown > 0)
    {
      showMessageDialog(
          1,"", 
              "You have recently contacted "
               + posterName + " about this listing. Please wait for " 
                   + posterName + " to email you back.",
                        true, false);
      return;
    }
    
    // The button stays hidden until onPostExecute calls showSendButton(true), so it cannot be
    // tapped again during the request.
    showSendButton(false);

    new SendMessageTask().executeOnExecutor(
          AsyncTask.THREAD_POOL_EXECUTOR, 
            new String[] { message, offerAmount });
  }
  
  @Override
  protected void onResumeFragments() 
  {
    super.onResumeFragments();
    // Lets AppUtils track the resumed activity each time fragments resume.
    AppUtils.onActivityResumed(this);
  }
  
  // returns -1 when not on cooldown,
  //   otherwise the remaining cooldown in seconds
  int getCooldownRemaining()
  {
    // Cooldown is 120 seconds per posting. It is keyed by postingId in the shared
    // AppUtils.recentContacts map, which holds the second at which each contact was sent.
    int nowSec = 
        (int) (System.currentTimeMillis() / 1000);
    // The cooldown length is 120 seconds.
    int offsetSec = 2 * 60; 

    // Entries older than this second are expired for every posting, not only the current one.
    int threshold = nowSec - offsetSec;
    
    ArrayList<String> toRemove = 
                       new ArrayList<String>();
    // Keys are collected first and removed in a second loop, because removing from the map while
    // iterating its key set would throw a ConcurrentModificationException.
    for (String key : AppUtils.recentContacts.keySet())
    {
      int listingContact = AppUtils.recentContacts.get(key);
      if (listingContact < threshold) 
      {
        toRemove.add(key);
      }
    }

    for (String key : toRemove)
    {
      AppUtils.recentContacts.remove(key);
    };
      
    if (! AppUtils.recentContacts.containsKey(postingId))
    {
      return -1;
    }
    
    // Example: a contact at second 1000 checked at 1050 leaves 120 - 50 = 70 seconds. At 1120 it
    // leaves 0, which becomes -1. At 1121 the entry is already purged above and -1 is returned.
    int history = AppUtils.recentContacts.get(postingId);
    offsetSec -= (nowSec - history);
    offsetSec = (offsetSec > 0) ? offsetSec : -1;
    return offsetSec;
  }
  
  /**
   * Runs loadPosterPhoto on a pool thread. That method posts its own UI update, so onPostExecute
   * has nothing to apply.
   */
  private class LoadPhotoTask extends AsyncTask<Void, Void, String> 
  {
    @Override
    public void onPreExecute() {}

    @Override
    public String doInBackground(Void... params) 
    {
      if (Offer_cPro.this.isClosed == false)
      {
        Offer_cPro.this.loadPosterPhoto();
      }
      return ""; 
    }

    @Override
    public void onPostExecute(final String result) 
    {
      if (Offer_cPro.this.isClosed == true) return;
    }
  }
  
  /**
   * Fetches the poster's level with a GET. onPostExecute maps the "s" value to a badge icon and a
   * two-line label.
   */
  private class LoadRatingTask extends AsyncTask<Void, Void, String> 
  {
    @Override
    public String doInBackground(Void... params) 
    {
      if ("".equals(posterId)) return "";

      String url = "https://" + AppUtils.apiHost + "/s/r.x?u=" + posterId;
      String result = HttpFetcher.get(url);
      return result;
     }

    @Override
    public void onPostExecute(final String result) 
    {
      if (Offer_cPro.this.isClosed == true) return;
      // Without an "s" key, the level stays 0. Values are bounded to 0..1000 and anything above 5
      // is forced to 0, so unknown or out-of-range replies show the novice badge.
      HashMap<String, String> map = AppUtils.parseResponse(result);
      int lvl = 0;
      if (map.containsKey("s")) 
      {
        lvl = AppUtils.parseIntBounded(
             map.get("s"), 0, 0, 1000);
      }
      
      if (lvl > 5) lvl = 0; 

      // Levels 0 to 5 each set a matching drawable and label. The icon and label are then made
      // visible whichever level was chosen.
      String lbl = "";
      switch (lvl)
      {
        case 0: lbl = "level 1\nnovice"; 
                ((ImageView) findViewById(
                 ViewIds.levelIcon)).setImageDrawable(
                   ResourcesCompat.getDrawable
                         ( getResources(), Drawables.levelNovice, null) );
                break;

        case 1: lbl = "level 2\nmaster"; 
                ((ImageView) findViewById(
                 ViewIds.levelIcon)).setImageDrawable(
                   ResourcesCompat.getDrawable
                         ( getResources(), Drawables.levelMaster, null) );
                break;

        case 2: lbl = "level 3\nexpert"; 
                ((ImageView) findViewById(
                 ViewIds.levelIcon)).setImageDrawable(
                   ResourcesCompat.getDrawable
                          ( getResources(), Drawables.levelExpert, null) );
                break;

        case 3: lbl = "level 4\nwizard"; 
                ((ImageView) findViewById(
                 ViewIds.levelIcon)).setImageDrawable(
                   ResourcesCompat.getDrawable
                         ( getResources(), Drawables.levelWizard, null )
                      );
                break;
        
        case 4: lbl = "level 5\nknight"; 
                ((ImageView) findViewById(
                 ViewIds.levelIcon)).setImageDrawable(
                  ResourcesCompat.getDrawable
                         ( getResources(), Drawables.levelKnight, null )
                  ); 
                break;

        case 5: lbl = "level 6\nroyalty"; 
                ((ImageView) findViewById(
                 ViewIds.levelIcon)).setImageDrawable(
                  ResourcesCompat.getDrawable
                         ( getResources(), Drawables.levelRoyalty, null )
                  ); 
                break;

        default: break;
      }

      ((ImageView) findViewById(
          ViewIds.levelIcon)).setVisibility(View.VISIBLE);

      ((TextView) findViewById(
          ViewIds.levelText)).setText(lbl);
      ((TextView) findViewById(
          ViewIds.levelText)).setVisibility(View.VISIBLE);
   }
  }

  /**
   * Makes two POSTs in order. The first checks with the server that the user may contact this
   * poster; the second delivers the message. errorMessage carries the outcome to onPostExecute,
   * and an empty value means success.
   */
  private class SendMessageTask extends AsyncTask<String, Void, String> {

    String message = "";
    String offerAmount = "";
    String errorMessage = "";

    @Override
    public void onPreExecute() {
    }

    @Override
    public String doInBackground(String... args) 
    {
      // Arguments arrive as message and amount, in the order sendMessage passes them.
      message = args[0];
      offerAmount = args[1];
      
      // A screen that is already closing sends nothing. errorMessage is still empty then, but
      // onPostExecute returns early because isClosed is set.
      if (isClosed == true) return "";
      
      // The first request carries the user id, session key and poster id.
      HashMap<String, String> paramsMap = 
                              new HashMap<>();
      paramsMap.put("u", AppUtils.account.userId + "");
      paramsMap.put("k", AppUtils.account.sessionKey + "");
      paramsMap.put("o", posterId + "");
      
      String url = 
          "https://" + AppUtils.apiHost + "/a/c.x";
      String reply = HttpHelper.httpRequest
               ("POST",url, paramsMap, false);

      // The network error is set first, so any reply other than the handled prefixes ends with
      // this text.
      errorMessage = "Unable to reach the server. Please try again in a few minutes.";
      // "r:b1" means the poster blocked the user, and "r:b2" means the user blocked the poster.
      // Each replaces the default error with a specific one.
      if (reply.startsWith("r:b1"))
      {
        errorMessage = "Sorry. The poster has blocked you from contacting him/her."; 
        return "";
      }
      else if (reply.startsWith("r:b2"))
      {
        errorMessage = "You have blocked all contacts with this poster. You can change this by editing your Blocked list.";
        return "";
      }

      if (reply.startsWith("r:ok") == false)
      {
        return "";
      }

      errorMessage = "";
      
      ArrayList<String> params = 
                        new ArrayList<String>();

      // The type code is 3 for a plain contact, 4 for an offer and 6 for a re-offer. Re-offer is
      // checked last, so it wins when both flags are set.
      String code = "3";
      if (isOffer == true) code = "4";
      if (isReOffer == true) code = "6";

      // Free-text values from the user, the message and the first name, go through encodeParam.
      // The other fields are added as they stand.
      String fName = AppUtils.encodeParam(AppUtils.account.getFirstName()); 

      params.add("u:"+ AppUtils.account.userId);
      params.add("o:"+ posterId);
      params.add("k:"+ AppUtils.account.sessionKey);
      params.add("t:" + code);
      params.add("p:" + shortTitle);
      params.add("r:" + listingUrl);
      params.add("y:" + imageServerIp);
      params.add("m:" + AppUtils.encodeParam(message));
      params.add("i:" + offerAmount);
      params.add("e:" + AppUtils.account.email);
      params.add("n:" + fName);

      url = "https://" + AppUtils.serverHost + "/m.x"; 
      // The "mcn.x" endpoint is used only for a positive amount in CC mode with approximate prices
      // on. It also adds the location and the encoded device id.
      if (   ( AppUtils.approxPriceEnabled == true )
           &&
              ( AppUtils.currencyMode == 1 )
           &&
              ( (offerAmount.isEmpty() == false) &&
                (0 < AppUtils.parseIntBounded(offerAmount, 0, 0, Integer.MAX_VALUE)) )
         )
      {
        url = "https://" + AppUtils.serverHost + "/mcn.x"; 
        params.add("g:" + AppUtils.latitude + "," + AppUtils.longitude);
        String devTok = AppUtils.encodeParam(AppUtils.deviceId);
        params.add("d:"+devTok);
      }

      // All fields become one string of "key:value" items joined by "#_=#". That string is encoded
      // again and sent as the single "p" parameter, replacing the first request's parameters.
      String value = StringUtils.join(params, "#_=#");
      
      paramsMap.clear();
      paramsMap.put( "p", AppUtils.encodeParam(value) );

      reply = HttpHelper.httpRequest("POST", url, paramsMap, false);
      // Only the server's "result:ok" is a delivered message.
      if (reply.startsWith("result:ok") == false)
        errorMessage = reply.startsWith("error:") ? reply.replace("error:", "").trim() : "Unable to reach the server. Please try again in a few minutes.";

      return reply;
    }

    @Override
    public void onPostExecute(final String result) 
    {
      // Nothing is shown once closing has begun, and the cooldown is not recorded then either.
      if (isClosed == true) return;
      if (errorMessage.length() > 0)
      {
        // The button comes back on failure, so the user can retry without reopening the screen.
        showSendButton(true);
        showFadingMessage(errorMessage);
      }
      else
      {
        int nowSec = 
          (int) (System.currentTimeMillis() / 1000);
        // Records the send time under postingId, which starts the 120-second cooldown in
        // getCooldownRemaining.
        AppUtils.recentContacts.put(postingId,nowSec);
        showSendButton(true);
        // Two local broadcasts report the contact event "4" and the coin action "cnt" to whatever
        // receivers are registered.
        LocalBroadcastManager.getInstance(Offer_cPro.this)
            .sendBroadcast(new Intent("recordEvent")
             .putExtra("eventType", "4"));
        LocalBroadcastManager.getInstance(Offer_cPro.this)
            .sendBroadcast(new Intent("recordCoinAction")
                .putExtra("actionCode", "cnt"));
        // Dialog id 2 closes the screen through onAlertResult. The wording says "offer" for a
        // plain contact and "message" for offers and re-offers, as the flags stand.
        showMessageDialog(
            2,"","Your " 
              + ( ((isOffer == true) || (isReOffer == true)) ? 
                   "message" : "offer" ) 
              + " has been delivered to " + posterName + ".", 
                        true, false);
      }
    }
  }
  
  /**
   * Called from LoadPhotoTask's pool thread. The download and drawable creation happen there, and
   * only the view changes are posted to the UI thread.
   */
  public void loadPosterPhoto()
  {
    if ("".equals(posterPhotoUrl)) return;

    Bitmap bm = null;
    bm = 
      AppUtils.downloadBitmap(posterPhotoUrl, 360, 360);
    if (bm == null) return;
    // A missing bitmap or one narrower than 2 pixels leaves the default photo in place.
    if (bm.getWidth() < 2) return;
    final RoundedBitmapDrawable drawable =
    		RoundedBitmapDrawableFactory.create
                (getResources(), bm);

    // Circular cropping is done by the drawable, so the downloaded bitmap is not altered.
    drawable.setCircular(true);
    runOnUiThread(new Runnable()
    {
    	public void run()
    	{
        // Checked again on the UI thread, because the screen may have started closing during the
        // download.
        if (Offer_cPro.this.isClosed == true) return;
        ((ImageView) Offer_cPro.this.findViewById(
                                   ViewIds.posterPhoto))
                            .setVisibility(View.VISIBLE);
        ((ImageView) Offer_cPro.this.findViewById(
                                   ViewIds.posterPhoto))
                            .setImageDrawable(drawable);
        ((ImageView) findViewById(
            ViewIds.defaultPhoto)).setVisibility(View.GONE);
    	}
    });    
  }

  /**
   * Only request 9022 with RESULT_OK and a "return_code" extra is acted on. Codes 1714, 1715 and
   * 1703 repeat sendMessage. Codes 1704 and 1706 greet the returning user with a dialog whose id 1
   * has no action in onAlertResult.
   */
  @Override
  protected void onActivityResult(int requestCode, 
                                   int resultCode,
                                          Intent data) 
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 9022)
    {
      if (resultCode == Activity.RESULT_OK) 
      {
        if (data == null) return;
        Bundle extras = data.getExtras();
        if (extras == null) return;
        String returnCode = extras.getString("return_code");
        if (   returnCode.equals("1714")
             ||
               returnCode.equals("1715")
             ||
               returnCode.equals("1703") )
        {
          sendMessage();
          return;
        }
        if (   returnCode.equals("1704")
             ||
               returnCode.equals("1706") )
        {
          showMessageDialog(1,"",
              "Welcome back to cPro, "
                   + AppUtils.account.getFirstName() + ".", 
                                  true, false);
          return;
        }
      }
    }
  }
  
  @Override
  public void onClick(View view) 
  {
    // Close and send share this listener. The purchase info button has its own.
    if (view.getId() == ViewIds.closeButton)
    {
      closeScreen();
      return;
    }
    if (view.getId() == ViewIds.sendButton)
    {
      sendMessage();
      return;
    }
  }

  /**
   * Reads extras, resets the shared currency state and configures the views for the contact type.
   * It then attaches listeners, slides the panel in and starts the photo and rating tasks in
   * parallel on the thread pool.
   */
  @Override   
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.offerActivity);

    Bundle extras = getIntent().getExtras();
    // Each extra is copied only when present, so missing ones keep the empty defaults from the
    // field declarations.
    if (extras != null)
    {
      if (extras.getString("posters_photo_url") != null) 
      {
        posterPhotoUrl = extras.getString("posters_photo_url");
      }
      if (extras.getString("posters_first_name") != null) 
      {
        posterName = extras.getString("posters_first_name");
      }
      if (extras.getString("poster_id") != null) 
      {
        posterId = extras.getString("poster_id");
      }
      if (extras.getString("posting_id") != null) 
      {
        postingId = extras.getString("posting_id");
      }
      if (extras.getString("cat_subcat") != null) 
      {
        catSubcat = extras.getString("cat_subcat");
      }
      if (extras.getString("short_title") != null) 
      {
        shortTitle = extras.getString("short_title");
      }
      if (extras.getString("listing_url") != null) 
      {
        listingUrl = extras.getString("listing_url");
      }
      if (extras.getString("img_server_ip") != null) 
      {
        imageServerIp = extras.getString("img_server_ip");
      }
      if (extras.getString("re_offer") != null) 
      {
        String reOffer = extras.getString("re_offer");
        if ("1".equals(reOffer))
        {
          isReOffer = true;
        }
      }
    }
    
    // These shared flags are reset on every create, so this screen starts in dollar mode with the
    // approximate price off, whatever an earlier screen left in AppUtils.
    AppUtils.approxPriceEnabled = false;
    AppUtils.currencyMode = 0;

    // Greetings, dialogs and the name label fall back to "cPro user" when no first name was
    // passed.
    if (posterName.length() == 0) posterName = "cPro user";
    
    // Without a posting there is nothing to contact. The screen slides out and finishes before any
    // view is wired.
    if ("".equals(postingId))
    {
      closeScreen();
      return;
    }

    // Example: "sss/abc" gives false, a plain contact; "xyz" or an empty category gives true, an
    // offer reply.
    isOffer = (catSubcat.startsWith("sss") == false);
    
    ((TextView)   this.findViewById(ViewIds.approxPrice))
    		                         .setText("");

    // Because approxPriceEnabled was cleared a few lines earlier, the currency panel and the
    // approximate price are hidden on every create.
    if (AppUtils.approxPriceEnabled == true)
    {
      ((RelativeLayout) this.findViewById( ViewIds.currencyPanel ))
             .setVisibility(View.VISIBLE);
      ((TextView) this.findViewById( ViewIds.approxPrice ))
             .setVisibility(View.INVISIBLE);

      // Called with the current mode, so nothing is converted or saved. It only sets the symbol
      // and refreshes the estimate.
      switchCurrency( AppUtils.currencyMode );
      if (AppUtils.currencyMode == 1) 
      {
        ((RadioButton) this.findViewById( 
                                ViewIds.currencyCcRadio ))
                            .setChecked(true);
      }
    }
    else
    {
      AppUtils.currencyMode = 0;
      ((RelativeLayout) this.findViewById( ViewIds.currencyPanel ))
             .setVisibility(View.GONE);
      ((TextView) this.findViewById( ViewIds.approxPrice ))
             .setVisibility(View.GONE);
    }

    ((RadioGroup) Offer_cPro.this.findViewById
                   ( ViewIds.currencyGroup ))
                      .setOnCheckedChangeListener
            (new RadioGroup.OnCheckedChangeListener() {

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) 
    {
      // The CC radio selects mode 1, and any other checked id selects mode 0.
      switchCurrency( 
            (checkedId == ViewIds.currencyCcRadio) ? 1 : 0 );
    }});

    ((EditText) this.findViewById 
                   ( ViewIds.offerAmount ))
                       .addTextChangedListener
                         (new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, 
                                         int start, 
                                 int before, int count) 
      {
        // Keeps the estimate in step with every edit of the amount field, including the setText
        // done by switchCurrency.
        updateApproxPrice();
      }

      @Override
      public void beforeTextChanged(
                     CharSequence s, int start, 
                             int count, int after) {}

      @Override
      public void afterTextChanged(Editable s) {}
    });


    // Offers and re-offers hide the currency, the amount and the offer note, so only the message
    // is sent for them. The title says "Reply to" for offers and "Contact" for re-offers.
    if ( (isOffer == true) || (isReOffer == true) )
    {
      ((TextView) Offer_cPro.this.findViewById
                    ( ViewIds.titleText ))
                        .setText("Reply to " + posterName + ".");
      if (isReOffer == true)
      {
        ((TextView) Offer_cPro.this.findViewById
                      ( ViewIds.titleText ))
                          .setText("Contact " + posterName + ".");
      }
      ((RelativeLayout) Offer_cPro.this.findViewById
                          ( ViewIds.currencyPanel ))
                              .setVisibility(View.GONE);
      ((RelativeLayout) Offer_cPro.this.findViewById
                          ( ViewIds.offerAmountPanel ))
                              .setVisibility(View.GONE);
      ((TextView) Offer_cPro.this.findViewById
                    ( ViewIds.offerNote ))
                        .setVisibility(View.GONE);
    }
    
    // Postings whose id starts with "dt_" get an empty title, whatever the branch above set.
    if ( postingId.startsWith("dt_") == true )
    {
      ((TextView) Offer_cPro.this.findViewById
                    ( ViewIds.titleText ))
                        .setText("");
    }
    
    // The purchase info button is shown only for plain contacts. INVISIBLE keeps its space
    // otherwise.
    int infoVisibility = 
       ( ( (isOffer != true) && (isReOffer != true) ) ? 
             View.VISIBLE : View.INVISIBLE );
    ((ImageButton) findViewById(
         ViewIds.purchaseInfoButton)).setVisibility(infoVisibility);
      ((ImageButton) findViewById(
          ViewIds.purchaseInfoButton)).setOnClickListener
               (new View.OnClickListener() {
      @Override
      public void onClick(View view) 
      {
        showPurchaseInfo();
      }});

    ((Button) this.findViewById(
        ViewIds.closeButton)).setOnClickListener(this);
    ((Button) this.findViewById(
        ViewIds.sendButton)).setOnClickListener(this);

    messageInput = (EditText) this.findViewById(
                      ViewIds.messageInput );
    // The message box starts empty. setText fires no counter update yet, because the watcher is
    // attached only below.
    messageInput.setText("");

    charCounter = ( (TextView) this.findViewById( ViewIds.charCounter ) );
    ( (TextView)this.findViewById( ViewIds.posterName ) )
                                   .setText(posterName);
    messageWatcher = new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // Example: 42 characters show "42 / 300" in grey. At exactly 300 the counter turns red.
        final int length = s.length();
        charCounter.setText(length + " / " + maxMessageLength);
        charCounter.setTextColor(
          Color.parseColor(length == maxMessageLength ? "#ff0000" : "#888888"));
      }

      @Override
      public void afterTextChanged(Editable s) {}

      @Override
      public void beforeTextChanged(
                   CharSequence s, int start, 
                           int count, int after) {}
    };
    messageInput.addTextChangedListener(messageWatcher);
    messageInput.setOnFocusChangeListener(
           new android.view.View.OnFocusChangeListener() {
       @Override
       public void onFocusChange(View v, boolean hasFocus) 
       {
         if (hasFocus == true)
         {
           // leave room for the keyboard and scroll the message box into view
           RelativeLayout.LayoutParams lp = 
             (RelativeLayout.LayoutParams) ((RelativeLayout) Offer_cPro.this.findViewById
                                                             ( ViewIds.contentLayout )).getLayoutParams();
           // The 300 dp bottom margin gives the scroll view enough content height to bring the
           // message section above the keyboard.
           lp.setMargins(0,0,0,AppUtils.dpToPx(300));
           ((RelativeLayout) Offer_cPro.this.findViewById
                           ( ViewIds.contentLayout )).setLayoutParams(lp);
           Rect hitRect = new Rect();
           ((RelativeLayout) Offer_cPro.this.findViewById
              ( ViewIds.messageSection )).getHitRect(hitRect);
           // The hit rect's top is the section's offset inside its parent, and it is used as the
           // scroll target.
           scrollToY(hitRect.top);
         }
         else
         {
           RelativeLayout.LayoutParams lp = 
             (RelativeLayout.LayoutParams) ((RelativeLayout) Offer_cPro.this.findViewById
                                                             ( ViewIds.contentLayout )).getLayoutParams();
           // The margin is removed on focus loss, so the extra space exists only while typing.
           lp.setMargins(0,0,0,0);
           ((RelativeLayout) Offer_cPro.this.findViewById
                           ( ViewIds.contentLayout )).setLayoutParams(lp);
         }
       }
    });
    
    // The panel slides in from above. The HIDE direction later ends the activity.
    slideLayout(SlideDirection.SHOW);
    
    AppUtils.refreshSession(this);
    
    // The photo and rating loads run in parallel. Each checks isClosed before touching views.
    new LoadPhotoTask().executeOnExecutor(
        AsyncTask.THREAD_POOL_EXECUTOR);

    new LoadRatingTask().executeOnExecutor(
        AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override 
  public boolean onKeyUp(int keyCode, KeyEvent event) 
  {
    // Back closes through closeScreen, so the hide slide plays and finishes the activity instead
    // of the default back handling. The event is consumed.
    if (keyCode == KeyEvent.KEYCODE_BACK) 
    {
      closeScreen();
      return true;
    }

    return super.onKeyUp(keyCode, event);
  }
  
  @Override
  public void onAlertResult(String tag, 
                                boolean cancelled, 
                               CharSequence result)
  {
    // Only results with cancelled false and an "alert:<id>" tag are acted on. An id that does not
    // parse becomes -1 and falls to default.
    if (cancelled) return;

    if (! tag.startsWith("alert:") ) return;
    
    int alert = 0;
    try
    {
      // Example: "alert:333" gives 333. "alert:" or "alert:x" throws and becomes -1.
      alert = 
        Integer.parseInt(tag.split(":")[1]);
    }
    catch (Exception e)
    {
      alert = -1;
    }

    switch (alert)
    {
      case 2:
        // Id 2 is the delivery-success dialog, so confirming it closes the screen.
        closeScreen();
        break;
          
      case 333:
        // The position-check broadcast goes out for any non-cancelled result of alert 333, before
        // the button check.
        Intent positionCheck = new Intent("CheckDevicePosition");
        LocalBroadcastManager.getInstance(this).sendBroadcast(positionCheck);
        // Only the embedded location settings button in that layout opens the system location
        // settings. Any other result just closes the dialog.
        if (result.toString()
           .equals("embeddedButton:" + ViewIds.locationSettingsButton))
        {
          Intent in = new Intent(
            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
          startActivity(in);
        }
        break;

      default:
        break;
    }
  }


}
