/*
 * Runs one full-screen account flow in an Activity that switches between panels for sign-up,
 * login, password reset, username recovery and email validation, using the integer mode field to
 * pick one. Button clicks run a validate method, which shows an inline error or marks the panel
 * busy with setProgress and starts an AsyncTask. The task's onPostExecute hands the server reply
 * to an on…Response method, which updates the shared AppUtils.account or shows an alert. Alerts
 * are tagged "alert:<code>", and onAlertResult turns that code into returnResult or a switch to
 * sign-up. The finished flag stops late task callbacks from touching the UI after finish().
 */
package talmelia.pro.library;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.account.MyProfile_cPro;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AlertListener;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.HttpFetcher;
import talmelia.pro.library.commons.SearchStore;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SignUpLogin extends FragmentActivity implements View.OnClickListener, AlertListener
{
  // 1 sign up, 2 login, 3 password reset, 4 email validation, 6 username recovery
  private int mode=0;
  /**
   * Result sent back in returnResult; stays 0 unless a successful sign-up, login or validation
   * copies primary_return_code into it.
   */
  private int return_code=0;
  /**
   * Taken from the "success_return_code" extra in onCreate and copied into return_code only on
   * success paths.
   */
  private int primary_return_code=0;
  /**
   * Set before every finish() so onSignUpResponse and SessionCheckTask.onPostExecute, which may
   * complete later on the UI thread, return at once instead of changing views or finishing again.
   */
  private boolean finished=false;
  /**
   * The four signup_ fields keep what was submitted until the reply arrives, so onSignUpResponse
   * can store them in AppUtils.account. signup_email is also set by the recovery and reset forms,
   * and their reply handlers put it into server messages.
   */
  private String signup_name="";
  private String signup_username="";
  private String signup_password="";
  private String signup_email="";
  private TextView title=null;
  private Button primary_button=null, secondary_button=null;
  private RelativeLayout spinner_overlay=null;

  @Override
  protected void onResumeFragments()
  {
    super.onResumeFragments();
    AppUtils.onActivityResumed(this);
  }

  /**
   * Uses alert code 1, so confirming any info alert runs returnResult and closes the screen with
   * the current return_code.
   */
  public void showInfoAlert(String message)
  {
    showAlert(1,"",message,true,false);
  }

  /**
   * The code travels as a String extra, e.g. 0 becomes "0", so a caller must read it with
   * getStringExtra, not getIntExtra.
   */
  public void returnResult()
  {
    Intent data = new Intent();
    data.putExtra("return_code", ""+return_code);
    this.setResult(RESULT_OK, data);
    finished=true;
    AppUtils.prepareFinish(this);
    this.finish();
  }

  public void showValidationPending()
  {
    ((RelativeLayout) findViewById(ViewIds.validation_checking)).setVisibility(View.GONE);
    ((RelativeLayout) findViewById(ViewIds.validation_pending)).setVisibility(View.VISIBLE);
  }

  @Override public void onClick(View v)
  {
    // This check is not part of the else-if chain below; after finish() the chain still runs but
    // matches nothing for the close button.
    if(v.getId()==ViewIds.close_button)
    {
      finished=true;
      AppUtils.prepareFinish(this);
      finish();
    }
    if(v.getId()==ViewIds.show_login_button)
    {
      setMode(2);
    }
    else if(v.getId()==ViewIds.show_signup_button)
    {
      setMode(1);
    }
    else if(v.getId()==ViewIds.signup_button)
    {
      onSignUpClicked();
    }
    else if(v.getId()==ViewIds.login_button)
    {
      submitLogin();
    }
    else if(v.getId()==ViewIds.password_reset_button)
    {
      submitPasswordReset();
    }
    else if(v.getId()==ViewIds.username_recovery_button)
    {
      submitUsernameRecovery();
    }
  }

  /**
   * Reads the launch extras, wires every button to this class's onClick, and opens the panel named
   * by "type". A missing "type" gives mode 0, which fails the 1..4 range check and finishes the
   * screen.
   */
  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.sign_up_login);

    findViewById(ViewIds.signup_button).setOnClickListener(this);
    findViewById(ViewIds.login_button).setOnClickListener(this);
    findViewById(ViewIds.password_reset_button).setOnClickListener(this);
    findViewById(ViewIds.username_recovery_button).setOnClickListener(this);
    findViewById(ViewIds.show_signup_button).setOnClickListener(this);
    findViewById(ViewIds.show_login_button).setOnClickListener(this);
    findViewById(ViewIds.close_button).setOnClickListener(this);
    ((Button)findViewById(ViewIds.close_button)).setTypeface(AppUtils.iconTypeface);

    primary_button = (Button)findViewById(ViewIds.primary_option_button);
    secondary_button = (Button)findViewById(ViewIds.secondary_option_button);

    // The two option buttons route through onOptionClicked, which acts on the label text set by
    // updateOptionButtons, not on a fixed action.
    primary_button.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        onOptionClicked(1);
      }
    });
    secondary_button.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        onOptionClicked(2);
      }
    });

    title = (TextView)findViewById(ViewIds.title_text);
    title.setText("cPro");

    spinner_overlay = (RelativeLayout)findViewById(ViewIds.spinner_overlay);

    ((TextView)findViewById(ViewIds.terms_text)).setMovementMethod(LinkMovementMethod.getInstance());

    String top_message="",activation_type="";
    String prefill_email="";

    Bundle extras = getIntent().getExtras();
    if (extras != null)
    {
      mode = extras.getInt("type",0);
      prefill_email=extras.getString("email","");
      top_message=extras.getString("top_message","");
      primary_return_code=extras.getInt("success_return_code", 0);
      // Only used in mode 4, where it fills the "enable <type>" part of the validation message.
      activation_type = extras.getString("activation_type", "communications with others");
    }

    if (mode<1||mode>4)
    {
      finished = true;
      AppUtils.prepareFinish(this);
      finish();
    }
    setMode(mode);

    // Prefill goes only to the sign-up email field, so an "email" extra is ignored in any other
    // mode.
    if(prefill_email.length()>0&&mode==1)
    {
      ((EditText)findViewById(ViewIds.signup_email)).setText(prefill_email);
    }

    if(top_message.length()>0)
    {
      showStepMessage(mode,top_message);
    }

    // The keyboard is only allowed to open by itself on the login panel, where setMode may focus
    // the password field.
    if (mode!=2)
    {
      this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    // Email validation needs both the message and the background check. The label falls back to a
    // generic phrase when the stored account has no email.
    if (mode==4)
    {
      showEmailNotValidated(activation_type,(AppUtils.account.email.length()>0?AppUtils.account.email:"Your email address"));
      new SessionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

  }

  /**
   * Back closes the screen without setResult, so the caller gets the default cancelled result, not
   * a return_code.
   */
  @Override public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    if(keyCode == KeyEvent.KEYCODE_BACK)
    {
      finished=true;
      AppUtils.prepareFinish(this);
      finish();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * Tags come from showAlert as "alert:<code>". Code 1 (info alerts) returns the result, and code
   * 2 (server messages that contain "will be able") opens sign-up. A tag with no number after the
   * colon leaves code at -1 and nothing happens.
   */
  @Override public void onAlertResult(String tag, boolean cancelled, CharSequence value)
  {
    if(!cancelled && tag.startsWith("alert:"))
    {
      int code=-1;
      try{
        code=Integer.parseInt(tag.split(":")[1]);
      }catch(Exception e){}

      if(code>=0)
      {
        switch(code)
        {
          case 1: returnResult(); break;
          case 2: setMode(1); break;
          default: break;
        }
      }
    }

    if(cancelled && tag.startsWith("alert:"))
    {
      try{
        Integer.parseInt(tag.split(":")[1]);
      }catch(Exception e){}
    }

  }

  /**
   * Acts on the lowercased label, e.g. "Forgot username?" contains "forgot" and "username" and
   * opens mode 6. The labels in updateOptionButtons and these substring tests must be changed
   * together, or the buttons stop doing anything.
   */
  private void onOptionClicked(int code)
  {
    Button tapped_button = code==1?primary_button:secondary_button;
    if (tapped_button!=null)
    {
      String button_text = tapped_button.getText().toString().toLowerCase();
      if (button_text.contains("forgot") && button_text.contains("username"))
      {
        setMode(6);
      }
      else if (button_text.contains("forgot") && button_text.contains("password"))
      {
        setMode(3);
      }
      else if (button_text.contains("account settings"))
      {
        openAccountSettings();
      }
    }
  }

  /**
   * CLEAR_TOP plus SINGLE_TOP reuses an existing profile Activity in the task instead of stacking
   * a new one.
   */
  private void openAccountSettings()
  {
    //activation pending, open settings
    Intent intent = new Intent(SignUpLogin.this, MyProfile_cPro.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivityForResult(intent, 9024);
  }

  /**
   * Shows a dialog tagged "alert:"+code so onAlertResult can recover the code. Any exception from
   * show is ignored, and then no dialog appears.
   */
  private void showAlert(int code,String title,String message, boolean single_button, boolean highlight_second_button)
  {
    DialogFragment alert_dialog = AlertDialogFragment.newMessageAlert(title,message, single_button, highlight_second_button);
    try{
      alert_dialog.show(this.getSupportFragmentManager().beginTransaction(),"alert:"+code);
    }
    catch(Exception e){}
  }

  /**
   * Saves the store only when something was removed, so an empty list causes no write.
   */
  private void clearSavedAccounts()
  {
    if (AppUtils.savedAccounts.size()>0)
    {
      AppUtils.savedAccounts.clear();
      SearchStore.storeSavedAccounts(this);
    }
  }

  /**
   * Only modes 1..3 have inline error fields; the loop variable shadows the mode field and leaves
   * it unchanged.
   */
  private void clearMessages()
  {
    for (int mode=1;mode<=3;mode++) setErrorMessage(mode,"");
  }

  /**
   * An empty message hides the field with GONE so it takes no space; an unknown mode finds no
   * field and does nothing.
   */
  private void setErrorMessage(int mode, String message)
  {
    TextView message_field=null;
    switch(mode)
    {
      case 1: message_field = (TextView)findViewById(ViewIds.signup_error); break;
      case 2: message_field = (TextView)findViewById(ViewIds.login_error); break;
      case 3: message_field = (TextView)findViewById(ViewIds.password_reset_error); break;
    }
    if(message_field!=null)
    {
      if(message.length()==0) message_field.setVisibility(View.GONE);
      else
      {
        message_field.setText(message);
        message_field.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Unlike setErrorMessage, an empty message uses INVISIBLE, so the panel keeps its layout height.
   */
  private void showStepMessage(int mode, String message)
  {
    TextView message_field=null;
    switch(mode)
    {
      case 1: message_field = (TextView)findViewById(ViewIds.signup_message); break;
      case 2: message_field = (TextView)findViewById(ViewIds.login_message); break;
      case 3: message_field = (TextView)findViewById(ViewIds.password_reset_message); break;
      case 4: message_field = (TextView)findViewById(ViewIds.email_validation_message); break;
      case 6: message_field = (TextView)findViewById(ViewIds.username_recovery_message); break;
    }
    if(message_field!=null)
    {
      if(message.length()==0) message_field.setVisibility(View.INVISIBLE);
      else
      {
        message_field.setText(message);
        message_field.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Hides all five panels, clears inline errors, resets only the sign-up progress state, relabels
   * the option buttons for the new mode, then fades in one panel. A mode not in the switch (e.g. 0
   * or 5) leaves every panel hidden.
   */
  private void setMode(int attempting_mode)
  {
    mode = attempting_mode;

    RelativeLayout sign_up = (RelativeLayout)findViewById(ViewIds.signup_panel);
    sign_up.setVisibility(View.GONE);
    RelativeLayout login = (RelativeLayout)findViewById(ViewIds.login_panel);
    login.setVisibility(View.GONE);
    RelativeLayout pwd_reset = (RelativeLayout)findViewById(ViewIds.password_reset_panel);
    pwd_reset.setVisibility(View.GONE);
    RelativeLayout username_rec = (RelativeLayout)findViewById(ViewIds.username_recovery_panel);
    username_rec.setVisibility(View.GONE);
    RelativeLayout email_not_validated = (RelativeLayout)findViewById(ViewIds.email_validation_panel);
    email_not_validated.setVisibility(View.GONE);

    ((CardView)findViewById(ViewIds.card_view)).requestLayout();
    clearMessages();
    setProgress(1,true);
    updateOptionButtons();

    switch (attempting_mode)
    {
      case 1:
        showPanel("create a new account",sign_up);
        break;
      case 2:
        showPanel("account login",login);
        // When a display name is already stored, the login form is prefilled with it and focus
        // moves to the password field.
        if(AppUtils.account.displayName.length()>0)
        {
          ((TextView)findViewById(ViewIds.login_username)).setText(AppUtils.account.displayName);
          ((TextView)findViewById(ViewIds.login_password)).requestFocus();
        }
        break;
      case 4:
        showPanel("email validation",email_not_validated);
        break;
      case 3:
        showPanel("password reset",pwd_reset);
        break;
      case 6:
        showPanel("username recovery",username_rec);
        break;
    }

  }

  /**
   * Each switch starts the panel at 25% opacity and animates it to full opacity over 500 ms.
   */
  private void showPanel(String title_text, View panel)
  {
    title.setText(title_text);
    panel.setAlpha(.25f);
    panel.setVisibility(View.VISIBLE);
    panel.animate().alpha(1.0f).setDuration(500);
  }

  /**
   * Modes 1 and 2 get both recovery links. Each recovery panel links only to the other one, and
   * email validation links to account settings. An empty second label hides the second button
   * block in setOptionButtons.
   */
  private void updateOptionButtons()
  {
    switch (mode)
    {
      case 2:
      case 1:
        setOptionButtons("Forgot password?","Forgot username?");
        break;
      case 3:
        setOptionButtons("Forgot username?","");
        break;
      case 6:
        setOptionButtons("Forgot password?","");
        break;
      case 4:
        setOptionButtons("Account settings","");
        break;
    }
  }

  private void setOptionButtons(String primary_text, String secondary_text)
  {
    primary_button.setText(primary_text);
    secondary_button.setText(secondary_text);
    ((RelativeLayout)findViewById(ViewIds.secondary_option_block)).setVisibility("".equals(secondary_text)?View.GONE:View.VISIBLE);
    secondary_button.setVisibility("".equals(secondary_text)?View.GONE:View.VISIBLE);
    spinner_overlay.requestLayout();
  }

  // 1 sign up, 2 login, 3 password reset, 4 username recovery
  private void setProgress(int mode, boolean set_to_idle)
  {
    // The mode numbers here differ from the mode field: 4 means username recovery, not email
    // validation. In idle state the action button shows, its spinner hides and spinner_overlay is
    // VISIBLE; while busy it is the reverse.
    Button progress_button=null;
    ProgressBar progress_bar=null;
    switch(mode)
    {
      case 1:
        progress_button = (Button)findViewById(ViewIds.signup_button);
        progress_bar = (ProgressBar)findViewById(ViewIds.signup_progress);
        break;
      case 2:
        progress_button = (Button)findViewById(ViewIds.login_button);
        progress_bar = (ProgressBar)findViewById(ViewIds.login_progress);
        break;
      case 3:
        progress_button = (Button)findViewById(ViewIds.password_reset_button);
        progress_bar = (ProgressBar)findViewById(ViewIds.password_reset_progress);
        break;
      case 4:
        progress_button = (Button)findViewById(ViewIds.username_recovery_button);
        progress_bar = (ProgressBar)findViewById(ViewIds.username_recovery_progress);
        break;
    }

    if (progress_button!=null) progress_button.setVisibility(set_to_idle?View.VISIBLE:View.INVISIBLE);
    if (progress_bar!=null) progress_bar.setVisibility(set_to_idle?View.INVISIBLE:View.VISIBLE);
    spinner_overlay.setVisibility(set_to_idle?View.VISIBLE:View.INVISIBLE);
  }

  /**
   * Runs AppUtils.login off the UI thread with params[0] as username and params[1] as plain
   * password, and passes its String reply to onLoginResponse.
   */
  public class LoginTask extends AsyncTask<String,Void,String>
  {
    @Override
    protected String doInBackground(String... params)
    {
      String username = params[0];
      String plain_password = params[1];
      return AppUtils.login(SignUpLogin.this,username,plain_password);
    }
    @Override
    protected void onPostExecute(String results)
    {
      onLoginResponse(results);
    }
  }

  /**
   * Checks the stored pendingCode session with the server. If the reply's error starts with
   * "Session expired", it logs in again with the stored credentials and, when a pendingCode is
   * present after that, repeats the same request once.
   */
  public class SessionCheckTask extends AsyncTask<Void, Void, String>
  {
    protected String doInBackground(Void... voids)
    {
      // Fields are joined with the "#_$^" marker and the whole string goes through
      // AppUtils.encodeParam before it is put in the p query parameter.
      String post_string = "s="+AppUtils.account.pendingCode+"#_$^u=-999#_$^";
      String enc_params = AppUtils.encodeParam(post_string);
      String svr_url = "https://"+ AppUtils.serverHost +"/a/ui.x?p=" + enc_params;
      String result = HttpFetcher.get(svr_url);
      HashMap<String,String> values = AppUtils.parseResponse(result);
      if(values.containsKey("error"))
      {
        String error = values.get("error");
        if(error.startsWith("Session expired"))
        {
          AppUtils.login(SignUpLogin.this,AppUtils.account.displayName,AppUtils.account.password); //relogin
          if(AppUtils.account.pendingCode.length()>0)
          {
            post_string = "s="+AppUtils.account.pendingCode+"#_$^u=-999#_$^";
            enc_params = AppUtils.encodeParam(post_string);
            svr_url = "https://"+ AppUtils.serverHost +"/a/ui.x?p=" + enc_params;
            result = HttpFetcher.get(svr_url);
          }
        }
      }
      // If the retry does not run, the first reply, including its error, is returned unchanged.
      return result;
    }

    protected void onPostExecute(String result)
    {
      // The screen may already be closed by back or the close button; then the reply is dropped.
      if(finished) return;
      HashMap<String,String> values = AppUtils.parseResponse(result);
      if(!values.containsKey("error"))
      {
        // Only an exact "1" marks the email as validated. The account is raised to level 1 and
        // saved, and the screen closes with the success code. Any error or other value shows the
        // pending view.
        if(values.containsKey("email_validated") && values.get("email_validated").equals("1"))
        {
          AppUtils.account.level=1;
          SearchStore.storeAccount(SignUpLogin.this);
          return_code=primary_return_code;
          returnResult();
        }
        else
          showValidationPending();
      }
      else
        showValidationPending();

    }
  }

  /**
   * Sends the entered email to the username-recovery endpoint and passes the raw reply to
   * onUsernameRecoveryResponse.
   */
  public class UsernameRecoveryTask extends AsyncTask<String,Void,String>
  {
    @Override
    protected String doInBackground(String... params)
    {
      String post_string = "e="+params[0]+"#_$^";
      String enc_params = AppUtils.encodeParam(post_string);
      // The t timestamp makes every request URL different, even for the same email.
      String svr_url = "https://"+ AppUtils.serverHost +"/a/ue.x?p=" + enc_params + "&t=" + System.currentTimeMillis();
      String result = HttpFetcher.get(svr_url);
      return result;
    }
    @Override
    protected void onPostExecute(String results)
    {
      onUsernameRecoveryResponse(results);
    }
  }

  /**
   * Same request shape as UsernameRecoveryTask but sent to the password-reset endpoint; the reply
   * goes to onPasswordResetResponse.
   */
  public class PasswordResetTask extends AsyncTask<String,Void,String>
  {
    @Override
    protected String doInBackground(String... params)
    {
      String post_string = "e="+params[0]+"#_$^";
      String enc_params = AppUtils.encodeParam(post_string);
      String svr_url = "https://"+ AppUtils.serverHost +"/a/pr.x?p=" + enc_params + "&t=" + System.currentTimeMillis();
      String result = HttpFetcher.get(svr_url);
      return result;
    }
    @Override
    protected void onPostExecute(String results)
    {
      onPasswordResetResponse(results);
    }
  }

  /**
   * POSTs the single encrypted sign-up string, built by sendSignUpRequest, as form field "e".
   */
  public class SignUpTask extends AsyncTask<String,Void,String>
  {
    @Override
    protected String doInBackground(String... args)
    {
      String encoded_signup_data = args[0];
      HashMap<String,String> data = new HashMap<>();
      data.put("e",encoded_signup_data);
      return HttpHelper.httpRequest("POST","https://"+AppUtils.serverHost+"/a/n_ssl.x",data,false);
    }
    @Override
    protected void onPostExecute(String results)
    {
      // A reply that arrives after the user has left the sign-up panel is dropped; setMode has
      // already reset the sign-up busy state.
      if(mode==1) onSignUpResponse(results);
    }
  }

  /**
   * Starts from a connection-error message. A non-empty "error" value replaces it, and a "result"
   * starting with "ok" clears it, which means success. A "result" without "ok" keeps the
   * connection-error text.
   */
  private void onUsernameRecoveryResponse(String result)
  {
    setProgress(4,true);
    HashMap<String, String> results = AppUtils.parseResponse(result);
    String error_string="Connection error. Please try again.";
    if (results.containsKey("error")) {
      error_string = results.get("error");
      if (error_string.length()==0)
        error_string="Connection error. Please try again.";
    }
    else if (results.containsKey("result"))
    {
      String username_result = results.get("result");
      if (username_result.startsWith("ok"))
      {
        error_string = "";
      }
    }

    if (error_string.length()>0) {
      String final_message = error_string.replace(" using this email"," using "+signup_email);
      // Messages containing "will be able" use alert code 2, which opens sign-up when confirmed.
      // Other errors and the success text use code 1, which closes the screen.
      if (final_message.contains("will be able"))
        showAlert(2,"",final_message,true,false);
      else
        showInfoAlert(final_message);
    }
    else
      showInfoAlert("Your username has been emailed to your email address. Please check your Junk / Spam email folder if you don't see an email from cPro in your Inbox in about 5 to 10 minutes.");
  }

  /**
   * Same decision rules as onUsernameRecoveryResponse, including the email substitution and the
   * code-2 alert for "will be able", with its own success text.
   */
  private void onPasswordResetResponse(String result)
  {
    setProgress(3,true);
    HashMap<String, String> results = AppUtils.parseResponse(result);
    String error_string="Connection error. Please try again.";
    if (results.containsKey("error")) {
      error_string = results.get("error");
      if (error_string.length()==0)
        error_string="Connection error. Please try again.";
    }
    else if (results.containsKey("result"))
    {
      String pwd_result = results.get("result");
      if (pwd_result.startsWith("ok"))
      {
        error_string = "";
      }
    }

    if (error_string.length()>0) {
      String final_message = error_string.replace(" using this email"," using "+signup_email);
      if (final_message.contains("will be able"))
        showAlert(2,"",final_message,true,false);
      else
        showInfoAlert(final_message);
    }
    else
      showInfoAlert("Please check your email for password reset instructions. Check your Junk / Spam email folder if you don't see an email from cPro in your Inbox in about 5 to 10 minutes.");
  }

  /**
   * Sign-up succeeds only when there is no "error" and user_id, session_id and expiration_time are
   * all present and non-empty, with an expiration above 0. Otherwise an inline error is shown and
   * no account data changes.
   */
  private void onSignUpResponse(String result)
  {
    if(finished) return;
    HashMap<String,String> results=AppUtils.parseResponse(result);
    setProgress(1,true);
    String error_message="cPro server is not responding. Please try again in a few minutes.";
    if (results.containsKey("error") || !results.containsKey("user_id") || !results.containsKey("session_id") || !results.containsKey("expiration_time")) {
      error_message=results.containsKey("error")?results.get("error"):error_message;
      setErrorMessage(1,error_message);
      return;
    }

    String ref = results.get("user_id");
    String session_id = results.get("session_id");
    // A missing or non-numeric value falls back to 0, and the range limits it to
    // 0..Long.MAX_VALUE, so a bad value fails the check below.
    Long expiration_time = AppUtils.parseLong(results.get("expiration_time"),0L,0L,Long.MAX_VALUE);
    String status = results.containsKey("key")?results.get("key"):"";
    if (session_id.length()==0||expiration_time<=0||ref.length()==0)
    {
      setErrorMessage(1,"cPro server is not responding. Please try again in a few minutes.");
      return;
    }

    // The new account is stored as pending: level 0, with session_id as pendingCode.
    // SessionCheckTask later uses that code and raises the level once the email is validated.
    AppUtils.account.pendingCode = session_id;
    AppUtils.account.pendingSince = expiration_time;
    AppUtils.account.userId = ref;
    AppUtils.account.status = status;
    AppUtils.account.fullName = signup_name;
    AppUtils.account.displayName = signup_username;
    AppUtils.account.password = signup_password;
    AppUtils.account.email = signup_email;
    AppUtils.account.level = 0;
    AppUtils.account.score = 0;
    // Uses AppUtils.phone when it is non-empty, otherwise the first saved location's phone,
    // otherwise an empty string.
    AppUtils.account.phone = !"".equals(AppUtils.phone)?AppUtils.phone:AppUtils.locations.size()>0?AppUtils.locations.get(0).phone:"";

    SearchStore.storeAccount(this);
    clearSavedAccounts();
    // Set before the alert, because confirming the alert (code 1) runs returnResult with this
    // value.
    return_code=primary_return_code;
    String message = "Please check your email for email validation instructions. Check your Junk / Spam email folders if you don't see the cPro activation email in your Inbox. You will be able to post and communicate with other cPro users after you validate your email address.";
    showInfoAlert(message);
  }

  /**
   * Only a reply starting with "ok" counts as success. Anything else is an error: a leading
   * "ERROR:" is removed, e.g. "ERROR:Wrong password" shows "Wrong password", and a bare "ERROR:"
   * shows the default login error.
   */
  private void onLoginResponse(String result)
  {
    setProgress(2,true);
    String error_string="";
    if (result.startsWith("ERROR:") || !result.startsWith("ok"))
    {
      error_string = result.replaceAll("^ERROR:","");
      if (error_string.length()==0) error_string="Login error. Please try again.";
    }

    // On success the screen closes at once with the success code, without an alert.
    if (error_string.length()==0)
    {
      return_code=primary_return_code;
      returnResult();
    }
    else
    {
      RelativeLayout login = (RelativeLayout)findViewById(ViewIds.login_panel);
      TextView login_message = (TextView)login.findViewById(ViewIds.login_error);
      login_message.setText(error_string);
      login_message.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Fills the step message with the activation type and sets the label to the address followed by
   * a second line "not validated".
   */
  private void showEmailNotValidated(String type, String email)
  {
    String message = "Please follow the instructions in the email sent to you to validate your email address and enable "+type+".\n\nPlease check your Junk / Spam email folder if you don't see the validation email in your Inbox before requesting a new validation email. Use the Account Settings button below if you would like to either change the email address or request another validation email.";
    showStepMessage(4,message);
    TextView email_not_validated_label = (TextView)findViewById(ViewIds.email_not_validated_label);
    email_not_validated_label.setText(email+"\nnot validated");
  }

  /**
   * Keeps the entered values for onSignUpResponse, builds the sign-up fields, AES-encrypts them
   * and starts SignUpTask with the result.
   */
  private void sendSignUpRequest(String username, String password, String email, String name)
  {
    signup_name=name;
    signup_username=username;
    signup_password=password;
    signup_email=email;

    String phone_number=""+ AppUtils.phone;
    String location = AppUtils.latitude +","+ AppUtils.longitude;
    String user_strong_location = "";
    // gl is sent only when AppUtils reports a strong location. Then ul and gl hold the same
    // coordinates.
    if (AppUtils.hasStrongLocation())
    {
      user_strong_location = AppUtils.latitude + "," + AppUtils.longitude;
    }

    // Without a strong location, the first saved location replaces both the coordinates and the
    // phone number. With no saved locations, the current AppUtils values are kept.
    if (!AppUtils.hasStrongLocation() && AppUtils.locations.size()>0)
    {
      location = AppUtils.locations.get(0).latitude+","+AppUtils.locations.get(0).longitude;
      phone_number=""+AppUtils.locations.get(0).phone;
    }

    ArrayList<String> encoded_params = new ArrayList<>();
    encoded_params.add("se="+email);
    encoded_params.add("sn="+name);
    encoded_params.add("su="+username);
    encoded_params.add("sp="+password);
    encoded_params.add("ul="+location);
    encoded_params.add("cs="+phone_number);
    if(AppUtils.deviceId.length()>0) encoded_params.add("ud="+ AppUtils.deviceId);
    if(user_strong_location.length()>0) encoded_params.add("gl="+user_strong_location);
    encoded_params.add("ai="+getPackageName());
    String post_string = StringUtils.join(encoded_params,"~=#:~");

    String c_app_supply_key = AppUtils.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false);
    // Only the first 16 characters of the decoded string are used as key material.
    String _app_supply_key = c_app_supply_key.substring(0,16);
    String strong_user="";
    try
    {
      // The plaintext is encrypted with AES/CBC/PKCS5Padding using a fixed IV, Base64-encoded
      // (Base64.DEFAULT inserts line breaks), then run through AppUtils.encodeParam.
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      String app_initialize_initial_cPro_user = AppUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false);
      IvParameterSpec ivParameterSpec = new IvParameterSpec(app_initialize_initial_cPro_user.getBytes("UTF8"));
      SecretKeySpec secretKeySpec = new SecretKeySpec(_app_supply_key.getBytes("UTF8"), "AES");
      cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
      strong_user = Base64.encodeToString(cipher.doFinal(post_string.getBytes("UTF8")),Base64.DEFAULT);
      strong_user = AppUtils.encodeParam(strong_user);
    }
    catch (Exception e) {}

    // If any step above throws, strong_user is still an empty string and the request is still
    // sent.
    new SignUpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strong_user);
  }

  /**
   * Validates the email and, when it passes, marks the recovery panel busy and starts
   * UsernameRecoveryTask.
   */
  private void submitUsernameRecovery()
  {
    AppUtils.hideKeyboard(this);
    RelativeLayout this_mode_view = (RelativeLayout)findViewById(ViewIds.username_recovery_panel);
    EditText email_field = (EditText)this_mode_view.findViewById(ViewIds.username_recovery_email);
    TextView message_field = (TextView)this_mode_view.findViewById(ViewIds.username_recovery_error);
    String entered_email = email_field.getText().toString();

    // Stored before validation so the reply handler can put the address into server messages.
    signup_email=entered_email;
    String error_string = "";
    // The format check only needs an "@" and a "." somewhere in the text, so "a.b@c" passes. The
    // length limit applies only after that check.
    if(entered_email.length()==0 || !(entered_email.contains("@") && entered_email.contains("."))) error_string="Please enter your email address.";
    else if(entered_email.length()>250) error_string = "Your email should be shorter than 250 characters.";
    message_field.setText(error_string);
    message_field.setVisibility(error_string.length()==0?View.GONE:View.VISIBLE);

    // On an error the inline message stays visible and no request is made.
    if (error_string.length()>0) return;

    // Mode 4 in setProgress is the username-recovery button and spinner.
    setProgress(4,false);
    new UsernameRecoveryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,entered_email);
  }

  /**
   * Same checks and flow as submitUsernameRecovery, but for the password-reset panel and
   * PasswordResetTask.
   */
  private void submitPasswordReset()
  {
    AppUtils.hideKeyboard(this);
    RelativeLayout this_mode_view = (RelativeLayout)findViewById(ViewIds.password_reset_panel);
    EditText email_field = (EditText)this_mode_view.findViewById(ViewIds.password_reset_email);
    TextView message_field = (TextView)this_mode_view.findViewById(ViewIds.password_reset_error);
    String entered_email = email_field.getText().toString();

    signup_email=entered_email;
    String error_string = "";
    if(entered_email.length()==0 || !(entered_email.contains("@") && entered_email.contains("."))) error_string="Please enter your email address.";
    else if(entered_email.length()>250) error_string = "Your email should be shorter than 250 characters.";
    message_field.setText(error_string);
    message_field.setVisibility(error_string.length()==0?View.GONE:View.VISIBLE);

    if (error_string.length()>0) return;

    // onPasswordResetResponse calls setProgress(3,true) to leave the busy state.
    setProgress(3,false);
    new PasswordResetTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,entered_email);
  }

  /**
   * Requires a non-empty username and password only; the format rules are checked on the server
   * side through AppUtils.login.
   */
  private void submitLogin()
  {
    AppUtils.hideKeyboard(this);
    RelativeLayout this_mode_view = (RelativeLayout)findViewById(ViewIds.login_panel);
    EditText login_field = (EditText)this_mode_view.findViewById(ViewIds.login_username);
    EditText pwd_field = (EditText)this_mode_view.findViewById(ViewIds.login_password);
    TextView message_field = (TextView)this_mode_view.findViewById(ViewIds.login_error);

    String entered_login = login_field.getText().toString();
    String entered_plain_pwd = pwd_field.getText().toString();

    String error_string = "";
    if(entered_login.length()==0) error_string="Please enter your cPro username.";
    else if(entered_plain_pwd.length()==0) error_string = "Please enter your password.";
    message_field.setText(error_string);
    message_field.setVisibility(error_string.length()==0?View.GONE:View.VISIBLE);

    if (error_string.length()>0) return;

    // onLoginResponse calls setProgress(2,true) to leave the busy state.
    setProgress(2,false);
    new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entered_login, entered_plain_pwd);
  }

  /**
   * Only forwards to the form check, which sends the request when the form passes.
   */
  private void onSignUpClicked()
  {
    validateSignUpForm();
  }

  /**
   * Runs the checks in a fixed order and shows only the first failure. For example, username "ab!"
   * fails the letters-and-numbers rule before the 7-character minimum, and a 5-letter name with a
   * valid email fails the minimum length. The 250-character username limit only applies after the
   * 7-character minimum and the full-name check pass.
   */
  private void validateSignUpForm()
  {
    AppUtils.hideKeyboard(this);

    RelativeLayout sign_up_view = (RelativeLayout)findViewById(ViewIds.signup_panel);

    EditText su_username_field = (EditText)sign_up_view.findViewById(ViewIds.signup_username);
    EditText su_password_field = (EditText)sign_up_view.findViewById(ViewIds.signup_password);
    EditText su_email_field = (EditText)sign_up_view.findViewById(ViewIds.signup_email);
    EditText su_fullname_field = (EditText)sign_up_view.findViewById(ViewIds.signup_full_name);
    TextView message_field = (TextView)sign_up_view.findViewById(ViewIds.signup_error);
    // The two checkboxes are looked up on the whole layout, not inside the sign-up panel like the
    // text fields.
    CheckBox terms_checkbox = (AppCompatCheckBox)findViewById(ViewIds.terms_checkbox);
    CheckBox age_checkbox = (AppCompatCheckBox)findViewById(ViewIds.age_checkbox);

    String entered_username = su_username_field.getText().toString();
    String entered_plain_password = su_password_field.getText().toString();
    String entered_email = su_email_field.getText().toString();
    String entered_name = su_fullname_field.getText().toString();

    String error_string = "";
    if (entered_username.length()==0) error_string="Please enter a username you would like to use.";
    else if (entered_plain_password.length()==0) error_string="Please enter a password.";
    else if (entered_email.length()==0 || !(entered_email.contains("@") && entered_email.contains("."))) error_string="Please enter your email address.";
    else if (entered_email.length()>250) error_string="Your email should be shorter than 250 characters.";
    else if (!entered_username.matches("[a-zA-Z0-9]+")) error_string="Please use only letters and numbers in your username.";
    else if (entered_username.length()<7) error_string="Your username should be at least 7 characters long.";
    else if (entered_name.length()<4) error_string="Please enter your full name (first and last name).";
    else if (entered_username.length()>250) error_string="Your username should be shorter than 250 characters.";
    else if (entered_plain_password.length()<8) error_string="Your password should be at least 8 characters long.";
    else if (!terms_checkbox.isChecked()) error_string="Please read and accept our Terms of Use to register with cPro Marketplace.";
    else if (!age_checkbox.isChecked()) error_string="Please confirm that you are at least 18 years old.";
    message_field.setText(error_string);
    message_field.setVisibility(error_string.length()==0?View.GONE:View.VISIBLE);

    // When every check passes, the sign-up panel goes busy and stays so until onSignUpResponse or
    // a mode change resets it.
    if (error_string.length()>0) return;

    setProgress(1,false);
    sendSignUpRequest(entered_username, entered_plain_password, entered_email, entered_name);
  }
}
