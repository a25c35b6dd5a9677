package talmelia.pro.library;

import android.view.View;
import android.widget.EditText;

class MainScreen_Integrated$SearchFieldFocusListener implements View.OnFocusChangeListener {
   final MainScreen_Integrated screen;
   final EditText editText;

   MainScreen_Integrated$SearchFieldFocusListener(MainScreen_Integrated screen, EditText editText) {
      this.screen = screen;
      this.editText = editText;
   }

   public void onFocusChange(View view, boolean hasFocus) {
      // Any focus change, gained or lost, hides the panel first.
      this.screen.setPanelState(MainScreen_Integrated.PanelMode.HIDE);
      if (hasFocus) {
         // Set on every focus gain, so the following focus loss submits the search.
         this.screen.hasFilters = true;
         this.editText.setTextSize(1, 16.0F);
         this.screen.findViewById(ViewIds.unfocusedSearchView).setVisibility(8);
         view = this.screen.findViewById(ViewIds.clearButton);
         byte visibility;
         // The clear button only appears when the field already holds text.
         if (this.editText.getText().toString().equals("")) {
            visibility = (byte)8;
         } else {
            visibility = (byte)0;
         }

         view.setVisibility(visibility);
      } else {
         this.editText.setTextSize(1, 14.0F);
         this.screen.findViewById(ViewIds.unfocusedSearchView).setVisibility(0);
         this.screen.findViewById(ViewIds.clearButton).setVisibility(8);
         MainScreen_Integrated activity = this.screen;
         if (activity.hasFilters) {
            activity.onSearchSubmit();
         }
      }

      // The keyboard request is posted so it runs after focus handling completes.
      if (hasFocus && this.editText.isEnabled() && this.editText.isFocusable()) {
         this.editText.post(new MainScreen_Integrated$FocusPostRunner(this));
      }

   }
}
