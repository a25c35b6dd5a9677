package talmelia.pro.library;

class MainScreen_Integrated$RowUpdateRunner implements Runnable {
   final MainScreen_Integrated$RowUpdatePoster poster;

   MainScreen_Integrated$RowUpdateRunner(MainScreen_Integrated$RowUpdatePoster post) {
      this.poster = post;
   }

   /**
    * Loads the page number captured when the poster was created.
    */
   public void run() {
      MainScreen_Integrated$RowUpdatePoster post = this.poster;
      post.screen.loadNextPage(post.page);
   }
}
