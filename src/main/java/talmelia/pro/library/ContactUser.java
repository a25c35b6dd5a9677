/*
 * Lets the user write a message to another user and send it to the server; the user's id, name and
 * posting come in the intent extras. The send button stores the text and starts SendMessageTask,
 * which posts the fields and answers with an alert. Confirming the alert with code 2 closes the
 * screen with RESULT_OK. The card can also be dragged down through PullDownScrollView to dismiss
 * it, and a layout listener closes the screen when the keyboard is hidden over an empty field. The
 * finished flag, set by closeWithResult and in onDestroy, stops both background tasks from
 * touching views afterwards.
 */
package talmelia.pro.library;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AlertListener;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.PullDownScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactUser extends FragmentActivity
    implements View.OnClickListener, AlertListener, PullDownScrollView.PullChangedListener
{
    PullDownScrollView pullDownView = null;
    CardView messageCard = null;
    RelativeLayout rootLayout = null;
    TextView titleView;
    Button closeButton;
    EditText messageInput = null;
    /**
     * keyboardShown becomes true once the layout listener has seen the keyboard open, and only
     * then can a later hide close the screen; onPause resets it.
     */
    private boolean keyboardShown = false;
    private boolean paused = false;
    /**
     * Set in onPause and consumed by onWindowFocusChanged, which reopens the keyboard once the
     * window regains focus.
     */
    private boolean pendingKeyboard = false;
    /**
     * Checked by both tasks' onPostExecute, so results that arrive after the screen has closed are
     * dropped.
     */
    boolean finished = false;

    TextView sendingText;
    RelativeLayout sendingOverlay;
    RelativeLayout scrollContainer;
    ScrollView scrollView;
    /**
     * Holds the text captured by sendMessage; SendMessageTask reads it on its background thread.
     */
    String messageText = "";
    /**
     * 20% of the larger screen side, computed once when the activity object is built; on a
     * 1080×1920 screen it is 384 px. Dragging the card this far closes the screen.
     */
    int dismissDistance = (int)((AppUtils.screenWidth > AppUtils.screenHeight ? AppUtils.screenWidth : AppUtils.screenHeight) * 0.20f);

    int userId = 0;
    String firstName = "";
    String postingId = "";
    String shortTitle = "";
    String categorySubcategory = "";
    String postingUrl = "";
    /**
     * Sent as the t field; only the value "4" makes SendMessageTask include the account email.
     */
    String messageType = "98";


    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }


    /**
     * Marks the screen finished, hides the keyboard and returns RESULT_OK with an empty intent.
     * Used by the close button, the pull gesture, the keyboard listener, the sent alert and the
     * userId check in onCreate.
     */
    private void closeWithResult()
    {
        finished = true;
        AppUtils.hideKeyboard(this);
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * The fragment tag is "alert:" plus alertCode, which onAlertResult parses back to decide what
     * to do. If showing throws, the exception is dropped and no alert appears.
     */
    private void showAlert(int alertCode, String title, String message, boolean showButton, boolean showCancelButton)
    {
        try
        {
            AlertDialogFragment newFragment = AlertDialogFragment.newMessageAlert(title, message, showButton, showCancelButton);
            newFragment.show(getSupportFragmentManager().beginTransaction(), "alert:" + alertCode);
        }
        catch (Exception ignored)
        {

        }
    }


    /**
     * Maps drag progress to the alpha of a black background: shade is clamped to 0..1, then alpha
     * = 204 - (1 - shade) * 104. Shade 1 gives 204, 0.5 gives 152 and 0 gives 100, so the backdrop
     * lightens as the card is pulled away but never becomes clear.
     */
    private int dimmingColor(float shade)
    {
        float alpha = shade;

        if (alpha > 1.0f)
        {
            alpha = 1.0f;
        }
        else
        {
            if (alpha < 0)
            {
                alpha = 0f;
            }
        }

        int decrement = (int)((1 - alpha) * 104);
        int colorValue = 204 - decrement;

        return Color.argb(colorValue, 0, 0, 0);
    }


    /**
     * Treats the keyboard as open when the window's root view is more than 100 dp taller than
     * rootLayout, which is the height the layout lost to the keyboard.
     */
    private boolean isKeyboardVisible()
    {
        int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
        return heightDiff > AppUtils.dpToPx(100);
    }


    /**
     * Empty input does nothing. The text is copied into messageText before the task starts, and
     * each tap with text starts a new task.
     */
    private void sendMessage()
    {
        String text = messageInput.getText().toString();
        if (text.length() < 1)
        {
            return;
        }
        messageText = text;

        new ContactUser.SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Called by PullDownScrollView as the card is dragged. A positive topPosition puts the card
     * back at rest with full dimming. On release, or when the card is dragged upward, an animation
     * restores the rest state. Otherwise the card follows the finger, the backdrop lightens, and
     * reaching dismissDistance closes the screen.
     */
    @Override
    public void onPullChanged(PullDownScrollView v, int topPosition, float position, boolean isRelease)
    {
        if (topPosition > 0)
        {
            messageCard.setTranslationY(0);
            rootLayout.setBackgroundColor(dimmingColor(1.0f));
            return;
        }

        if (isRelease || position < 0)
        {
            // applyTransformation ignores interpolatedTime, so each frame of this 300 ms animation
            // sets the same rest position and color rather than easing toward them.
            Animation messageCardAnimation = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    messageCard.setTranslationY(0);
                    rootLayout.setBackgroundColor(dimmingColor(1.0f));
                }
            };

            messageCardAnimation.setDuration(300);
            messageCardAnimation.setInterpolator(new OvershootInterpolator());
            v.startAnimation(messageCardAnimation);
        }
        else
        {
            if (position > 0)
            {
                messageCard.setTranslationY(position);
                // ratio falls from 1 to 0 across the drag; with dismissDistance 384, position 192
                // gives 0.5 and a background alpha of 152. Past the distance the ratio goes
                // negative and dimmingColor clamps it to 0.
                float ratio = 1.0f - (position / (float)dismissDistance);
                rootLayout.setBackgroundColor(dimmingColor(ratio));

                if (position >= dismissDistance)
                {
                    closeWithResult();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();

        // Only the close button is routed here; the send button has its own listener.
        if (viewId == ViewIds.close_button)
        {
            closeWithResult();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.contact_user);

        // Each extra is read only when present, so missing keys keep the field defaults above.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null)
        {
            if (bundle.containsKey("user_id"))
            {
                userId = bundle.getInt("user_id", 0);
            }
            if (bundle.containsKey("first_name"))
            {
                firstName = bundle.getString("first_name", "");
            }
            if (bundle.containsKey("posting_id"))
            {
                postingId = bundle.getString("posting_id", "");
                // postingUrl is built only together with posting_id; without that extra, the r
                // field of the packet stays empty.
                postingUrl = "https://" + AppUtils.serverHost + "/l/" + postingId + "/";
            }
            if (bundle.containsKey("short_title"))
            {
                shortTitle = bundle.getString("short_title", "");
            }
            if (bundle.containsKey("cat_subcat"))
            {
                categorySubcategory = bundle.getString("cat_subcat", "");
            }
            if (bundle.containsKey("message_type"))
            {
                messageType = bundle.getString("message_type", "98");
            }
        }

        // finish() does not return from onCreate, so the views below are still set up when userId
        // is negative.
        if (userId < 0)
        {
            closeWithResult();
        }

        TextView tv = (TextView)findViewById(ViewIds.first_name_text);
        tv.setText(AppUtils.fromHtml("<b>" + firstName + "</b>"));

        rootLayout = (RelativeLayout)findViewById(ViewIds.root_layout);
        titleView = (TextView)findViewById(ViewIds.title_text);

        closeButton = (Button)findViewById(ViewIds.close_button);
        closeButton.setOnClickListener(this);
        closeButton.setTypeface(AppUtils.mainTypeface);

        Button sendButton = (Button)findViewById(ViewIds.send_button);
        sendButton.setTypeface(AppUtils.mainTypeface);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendMessage();
            }
        });

        scrollContainer = (RelativeLayout)findViewById(ViewIds.scroll_container);
        scrollView = (ScrollView)findViewById(ViewIds.scroll_view);
        sendingOverlay = (RelativeLayout)findViewById(ViewIds.sending_overlay);
        sendingOverlay.setVisibility(View.VISIBLE);
        sendingText = (TextView)findViewById(ViewIds.sending_text);

        // Stores in the shared AppUtils.requestToken a random int from the given range followed by
        // the current time in milliseconds, joined as decimal text. The overlay is shown around
        // this step and hidden right after, so the screen opens with it hidden.
        AppUtils.requestToken = "" + (int)(1073741813 + Math.random() * 1073741823) + (System.currentTimeMillis());
        sendingOverlay.setVisibility(View.INVISIBLE);

        messageCard = (CardView)findViewById(ViewIds.message_card);

        pullDownView = (PullDownScrollView)findViewById(ViewIds.pull_down_view);
        pullDownView.setPullChangedListener(this);


        String messagePrompt = "Enter your message";
        if (firstName.length() > 0)
        {
            messagePrompt = "Enter your message to " + firstName;
        }

        messageInput = (EditText)findViewById(ViewIds.message_input);
        messageInput.setHint(messagePrompt);
        // Focus plus showSoftKeyboard opens the keyboard at once; the layout listener then sees it
        // open and arms keyboardShown.
        messageInput.requestFocus();

        // show the keyboard
        showSoftKeyboard(messageInput);

        messageInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });


        // closes the screen when the keyboard is dismissed with no message typed
        final ViewTreeObserver vto = rootLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Runs on every layout pass. While the keyboard is open it arms keyboardShown;
                // once the keyboard closes while the screen is not paused and the field is empty,
                // the screen closes. onPause clears keyboardShown, so the keyboard hiding as the
                // app leaves the foreground does not close the screen.
                if (isKeyboardVisible())
                {
                    keyboardShown = true;
                }
                else if (keyboardShown && !paused)
                {
                    if (messageInput.getText().toString().length() == 0)
                    {
                        closeWithResult();
                    }
                }
            }
        });

        // The avatar download runs alongside typing and shows the avatar card only if a usable
        // bitmap comes back.
        AvatarLoadTask avatarLoadTask = new AvatarLoadTask();
        avatarLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy()
    {
        finished = true;
        super.onDestroy();
    }


    @Override
    protected void onPause()
    {

        // paused blocks the layout listener while the screen is in the background, and
        // pendingKeyboard asks onWindowFocusChanged to reopen the keyboard on return.
        paused = true;
        keyboardShown = false;
        pendingKeyboard = true;
        messageInput.clearFocus();
        super.onPause();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Only paused is cleared here; keyboardShown stays false until the keyboard is seen open
        // again, so returning with the keyboard hidden does not close the screen.
        paused = false;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Reopens the keyboard once after a pause, when the window is focused again. Clearing
        // focus first makes the focus request in showSoftKeyboard a fresh one.
        if (hasFocus && pendingKeyboard)
        {
            pendingKeyboard = false;
            messageInput.clearFocus();
            showSoftKeyboard(messageInput);
        }
    }


    public void showSoftKeyboard(View view)
    {
        // The keyboard is requested with SHOW_IMPLICIT only if the view takes focus.
        if (view.requestFocus())
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }


    /**
     * Tags of the form "alert:N" are parsed back to N, and a tag that does not parse leaves -1.
     * Only a confirmed code 2, the sent notice, closes the screen. Code 0, the error notice,
     * leaves it open for another try, and cancelled alerts are parsed but not acted on.
     */
    @Override
    public void onAlertResult(String tag, boolean cancelled, CharSequence responseText)
    {
        int alertCode = -1;

        if (!cancelled && tag.startsWith("alert:"))
        {
            try
            {
                alertCode = Integer.parseInt(tag.split(":")[1]);
            }
            catch (Exception e)
            {
            }

            if (alertCode < 0)
            {
                return;
            }

            switch (alertCode)
            {
                case 2: // message sent
                {
                    closeWithResult();
                    break;
                }
            }
        }
        else if (cancelled && tag.startsWith("alert:"))
        {
            try
            {
                alertCode = Integer.parseInt(tag.split(":")[1]);
            }
            catch (Exception e)
            {
            }
        }
    }



    /**
     * Sends the message as an ordered list of "key:value" fields passed together with the "#_=#"
     * separator. The message body and the sender's display name go through AppUtils.encodeParam; the
     * title and the URL do not. The whole packet is encoded again as parameter "p".
     */
    private class SendMessageTask extends AsyncTask<String, Void, String>
    {
        /**
         * Empty fields such as c, y and i are still added, so every packet has the same field
         * order. With messageType "4" the e field carries the account email; otherwise it is
         * empty.
         */
        @Override
        public String doInBackground(String... cmds)
        {
            List<String> list = new ArrayList<>();

            list.add("c:");
            list.add("u:" + AppUtils.account.userId);
            list.add("k:" + AppUtils.account.sessionKey);
            list.add("o:" + userId);
            list.add("t:" + messageType);
            list.add("p:" + shortTitle);
            list.add("r:" + postingUrl);
            list.add("y:");
            list.add("m:" + AppUtils.encodeParam(messageText));
            list.add("i:");
            list.add("n:" + AppUtils.encodeParam(AppUtils.account.displayName));

            if ("4".equals(messageType))
            {
                list.add("e:" + AppUtils.account.email);
            }
            else
            {
                list.add("e:");
            }

            String url = "https://" + AppUtils.serverHost + "/m.x";

            String outPacket = org.apache.commons.lang3.StringUtils.join(list, "#_=#");

            String response;

            HashMap<String, String> params = new HashMap<>();
            params.put("p", AppUtils.encodeParam(outPacket));

            // Runs on the thread pool; the string response decides the outcome in onPostExecute.
            response = HttpHelper.httpRequest("POST", url, params, false);

            return response;
        }

        @Override
        public void onPreExecute()
        {
            // Shows the sending overlay on the UI thread before the request starts.
            View view = ContactUser.this.findViewById(ViewIds.sending_overlay);
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(String response)
        {
            if (finished)
            {
                return;
            }

            // A refused or failed send keeps the screen open with the reason, and records nothing.
            if (!response.startsWith("result:ok"))
            {
                ContactUser.this.findViewById(ViewIds.sending_overlay).setVisibility(View.INVISIBLE);
                showAlert(0, "", response.startsWith("error:") ? response.replace("error:", "").trim() : "Unable to reach the server. Please try again in a few minutes.", true, false);
                return;
            }

            // A successful send records event type 4 and coin action cnt through local broadcasts,
            // for receivers the app registers elsewhere.
            LocalBroadcastManager.getInstance(ContactUser.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", "4"));
            LocalBroadcastManager.getInstance(ContactUser.this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "cnt"));

            View view = ContactUser.this.findViewById(ViewIds.sending_overlay);
            view.setVisibility(View.INVISIBLE);

            String message = "Your message";
            if (firstName.length() > 0)
            {
                message += " to " + firstName;
            }
            message += " has been sent";
            // Alert code 2 makes onAlertResult close the screen once the user confirms.
            showAlert(2, "", message, true, false);
        }
    }


    private class AvatarLoadTask extends AsyncTask<Integer, Void, String>
    {
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        Bitmap avatar = null;


        @Override
        public String doInBackground(Integer... params)
        {
            // The image name is the last four decimal digits of userId, zero-padded: 123456 gives
            // "3456" and 42 gives "0042". The host comes from AppUtils.photoHostFor for the same
            // id.
            String imageName = String.format("%04d", (userId % 10000));
            String imgUrl = "https://" + AppUtils.photoHostFor(userId) + "/ff/" + userId + "/" + imageName;
            // The bitmap is requested at 120×120; a null or zero-sized result hides the avatar
            // card.
            avatar = AppUtils.downloadBitmap(imgUrl, 120, 120);

            return "";
        }

        @Override
        public void onPreExecute()
        {
        }

        @Override
        public void onPostExecute(String responseMsg)
        {
            if (finished)
            {
                return;
            }

            CardView avatarImageCard = (CardView)findViewById(ViewIds.avatar_card);
            ImageView avatarImage = (ImageView)findViewById(ViewIds.avatar_image);

            Bitmap theImage = null;

            if (avatar != null && avatar.getHeight() > 0 && avatar.getWidth() > 0)
            {
                theImage = avatar;
                avatarImageCard.setVisibility(View.VISIBLE);
            }
            else
            {
                avatarImageCard.setVisibility(View.GONE);
            }
            // Passing null clears the image when no usable bitmap came back.
            avatarImage.setImageBitmap(theImage);
        }
    }


}
