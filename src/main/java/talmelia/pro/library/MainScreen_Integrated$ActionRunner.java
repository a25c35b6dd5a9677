package talmelia.pro.library;

import android.content.Intent;

/**
 * Turns the action code from the poster into a UI action; it always runs on the UI thread.
 */
class MainScreen_Integrated$ActionRunner implements Runnable {
   final MainScreen_Integrated$ActionPoster poster;

   MainScreen_Integrated$ActionRunner(MainScreen_Integrated$ActionPoster post) {
      this.poster = post;
   }

   public void run() {
      MainScreen_Integrated$ActionPoster post = this.poster;
      int action = post.action;
      // 2 opens support, 3 shares, 1 opens the store listing; other codes do nothing.
      if (action == 2) {
         Intent intent = new Intent(this.poster.screen, FullScreenWebView.class);
         // CLEAR_TOP | SINGLE_TOP, so an existing web view is reused, not stacked.
         intent.setFlags(603979776);
         intent.putExtra("title", "FAQ & Support");
         intent.putExtra("url", "https://vendor.example/support");
         this.poster.screen.startActivity(intent);
      } else if (action == 3) {
         post.screen.shareViaChooser();
      } else if (action == 1) {
         post.screen.openStoreListing();
      }

   }
}
