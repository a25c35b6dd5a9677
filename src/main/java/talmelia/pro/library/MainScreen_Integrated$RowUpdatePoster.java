package talmelia.pro.library;

class MainScreen_Integrated$RowUpdatePoster implements Runnable {
   final int page;
   final MainScreen_Integrated screen;

   MainScreen_Integrated$RowUpdatePoster(MainScreen_Integrated screen, int page) {
      this.screen = screen;
      this.page = page;
   }

   /**
    * May run on any thread; loadNextPage is always called on the UI thread.
    */
   public void run() {
      this.screen.runOnUiThread(new MainScreen_Integrated$RowUpdateRunner(this));
   }
}
