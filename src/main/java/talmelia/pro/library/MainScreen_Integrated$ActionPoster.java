package talmelia.pro.library;

class MainScreen_Integrated$ActionPoster implements Runnable {
   final int action;
   final MainScreen_Integrated screen;

   MainScreen_Integrated$ActionPoster(MainScreen_Integrated screen, int action) {
      this.screen = screen;
      this.action = action;
   }

   /**
    * May run on any thread; starting activities needs the UI thread.
    */
   public void run() {
      this.screen.runOnUiThread(new MainScreen_Integrated$ActionRunner(this));
   }
}
