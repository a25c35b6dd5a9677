package talmelia.pro.library;

class MainScreen_Integrated$FocusPostRunner implements Runnable {
   final MainScreen_Integrated$SearchFieldFocusListener listener;

   MainScreen_Integrated$FocusPostRunner(MainScreen_Integrated$SearchFieldFocusListener listener) {
      this.listener = listener;
   }

   /**
    * Runs after the focus change has been handled, so the keyboard targets the focused field.
    */
   public void run() {
      MainScreen_Integrated$SearchFieldFocusListener listener = this.listener;
      listener.screen.showKeyboard(listener.editText);
   }
}
