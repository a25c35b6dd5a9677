/*
 * Shows a panel where the user names a search and saves it, or cancels. onCreate reads optional
 * intent extras (a prefilled name, a field title, a notifier flag and the query text), wires the
 * buttons and slides the panel in. Saving makes the name unique against AppUtils.savedSearches,
 * appends a PostSummary record, persists the list through SearchStore and sends a local broadcast.
 * Cancel, save and the back key all hide the keyboard and slide the panel up, and the activity
 * finishes only when that animation ends.
 */
package talmelia.pro.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.SearchStore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameSearch_cPro extends FragmentActivity implements View.OnClickListener {
   /**
    * Length in milliseconds of both the show and the hide slide.
    */
   private static int animationDuration = 250;
   EditText searchEditText;
   boolean isNotifier = false;
   /**
    * Stored as the saved record's title; stays empty when the extra is absent.
    */
   private String searchString = "";

   private void setupListeners() {
      ((Button)this.findViewById(ViewIds.clearButton)).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            EditText field = (EditText)NameSearch_cPro.this.findViewById(ViewIds.searchNameField);
            if (field != null) {
               field.setText("");
               NameSearch_cPro.this.updateClearButton(0);
            }

         }
      });
      ((EditText)this.findViewById(ViewIds.searchNameField)).addTextChangedListener(new TextWatcher() {
         public void afterTextChanged(Editable editable) {
         }

         public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            int state;
            // This gives the length the text will have after the edit, e.g. clearing "ab" gives 2
            // - 2 + 0 = 0, so the button hides before the field actually empties.
            if (text.length() - count + after == 0) {
               state = 0;
            } else {
               state = 1;
            }

            NameSearch_cPro.this.updateClearButton(state);
         }

         public void onTextChanged(CharSequence text, int start, int before, int count) {
         }
      });
      // Passes the raw length, which works because updateClearButton treats only 0 as empty. It
      // needs searchEditText, which onCreate assigns before calling this.
      this.updateClearButton(this.searchEditText.getText().toString().length());
   }

   private void animatePanel(final NameSearch_cPro.PanelState state) {
      final RelativeLayout panel = (RelativeLayout)this.findViewById(ViewIds.namePanel);
      TranslateAnimation animation;
      if (state == NameSearch_cPro.PanelState.SHOW) {
         // Show drops the panel from half a screen above into place, while hide lifts it a full
         // screen height away.
         animation = new TranslateAnimation(0.0F, 0.0F, -AppUtils.screenHeight / 2, 0.0F);
      } else {
         animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, -AppUtils.screenHeight);
         animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation anim) {
               // Finishing waits for the slide to end, so the panel leaves visibly. Hiding is the
               // only path here that ends the activity.
               NameSearch_cPro.this.finish();
            }

            public void onAnimationRepeat(Animation anim) {
            }

            public void onAnimationStart(Animation anim) {
            }
         });
      }

      animation.setDuration(animationDuration);
      // Keeps the panel at its end position so it does not snap back before finish or after the
      // show slide.
      animation.setFillAfter(true);
      panel.startAnimation(animation);
   }

   private void hideSearch() {
      ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.searchEditText.getWindowToken(), 0);
      this.animatePanel(NameSearch_cPro.PanelState.HIDE);
   }

   private void updateClearButton(int state) {
      Button button = (Button)this.findViewById(ViewIds.clearButton);
      if (button != null) {
         int visibility;
         if (state == 0) {
            visibility = View.INVISIBLE;
         } else {
            visibility = View.VISIBLE;
         }

         button.setVisibility(visibility);
      }

   }

   /**
    * An empty name becomes "Notifier #1" or "Saved search #1". Each round checks every stored
    * description and, on a match, bumps or adds a trailing counter: "Trip" becomes "Trip #1", then
    * "Trip #2", and "Trip #9" becomes "Trip #10".
    */
   private String uniqueName(String name) {
      String candidate = name;
      if (name.length() == 0) {
         if (this.isNotifier) {
            candidate = "Notifier #1";
         } else {
            candidate = "Saved search #1";
         }
      }

      int count = AppUtils.savedSearches.size();

      boolean unique = false;
      while (!unique) {
         unique = true;
         for (int index = 0; index < count; ++index) {
            // The comparison is exact and case-sensitive.
            if (candidate.equals(AppUtils.savedSearches.get(index).description)) {
               unique = false;
            }
         }

         if (!unique) {
            // Bump a trailing " #n" counter, or start one
            Matcher matcher = Pattern.compile(" #(\\d+)$").matcher(candidate);
            if (matcher.find()) {
               candidate = matcher.replaceAll(" #" + (Integer.parseInt(matcher.group(1)) + 1));
            } else {
               candidate = candidate + " #1";
            }
         }
      }

      return candidate;
   }

   @Override
   protected void onResumeFragments() {
      super.onResumeFragments();
      AppUtils.onActivityResumed(this);
   }

   public void saveSearch(String name, boolean notifier) {
      PostSummary search = new PostSummary();
      search.title = this.searchString;
      search.description = name;
      search.flagged = notifier;
      // Both timestamps take the moment of saving. The other fields get fixed values.
      search.expiresAt = System.currentTimeMillis();
      search.postedAt = search.expiresAt;
      search.updatedAt = 0L;
      search.price = 0;
      search.imageCount = 0;
      search.location = "n/a";
      search.category = "";
      AppUtils.savedSearches.add(search);
      // The list is persisted after the in-memory add, so the stored copy includes the new entry.
      SearchStore.saveSearches(this);
      // LocalBroadcastManager delivers this only within the app's own process.
      LocalBroadcastManager.getInstance(this).sendBroadcast((new Intent("recordEvent")).putExtra("eventType", "11"));
   }

   public void onClick(View view) {
      int id = view.getId();
      // Cancel skips straight to hiding. Save stores the search first and then hides. Any other
      // view returns without doing either.
      if (id != ViewIds.cancelButton) {
         if (id != ViewIds.saveButton) {
            return;
         }

         this.saveSearch(this.uniqueName(this.searchEditText.getText().toString()), this.isNotifier);
      }

      this.hideSearch();
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(LayoutIds.nameSearch);
      ((Button)this.findViewById(ViewIds.cancelButton)).setOnClickListener(this);
      ((Button)this.findViewById(ViewIds.saveButton)).setOnClickListener(this);
      this.searchEditText = (EditText)this.findViewById(ViewIds.searchNameField);
      Bundle extras = this.getIntent().getExtras();
      if (extras != null) {
         // Every extra is optional, and each is applied only when present.
         if (extras.getString("searchName") != null) {
            this.searchEditText.setText(extras.getString("searchName"));
         }

         if (extras.getString("searchFieldTitle") != null) {
            ((TextView)this.findViewById(ViewIds.searchFieldTitle)).setText(extras.getString("searchFieldTitle"));
         }

         // getBoolean returns false for a missing key, so the flag stays off by default.
         if (extras.getBoolean("isNotifier")) {
            this.isNotifier = true;
         }

         if (extras.getString("searchString") != null) {
            this.searchString = extras.getString("searchString");
         }
      }

      // This runs after the prefilled name is set, so the clear button starts out matching it.
      this.setupListeners();
      this.animatePanel(NameSearch_cPro.PanelState.SHOW);
   }

   public boolean onKeyUp(int keyCode, KeyEvent event) {
      // The back key is consumed so that the slide-out runs instead of the default immediate
      // close.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         this.hideSearch();
         return true;
      }
      return super.onKeyUp(keyCode, event);
   }

   /**
    * Selects the direction of the slide in animatePanel.
    */
   private enum PanelState {
      SHOW,
      HIDE
   }
}
