/*
 * Tests for the news screen, run against the stub server's static NewsEndpoints.items list. Each
 * test may edit that list under its monitor, and restore puts the seeded copy back afterwards.
 * open builds the activity and waits until its progress bar is GONE, which marks the end of
 * loading. The tests then check the listed titles, the empty state, scrolling to a starting title,
 * item and home navigation, and how the image cache moves each item's download state.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.NewsEndpoints;
import talmelia.pro.library.account.AccountInfo;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.NewsItem;

public class NewsTest extends TestSupport {
    /**
     * JUnit makes a new instance for every test, so this copy is taken before the test's own edits
     * and is what restore writes back.
     */
    final List<Map<String, String>> seeded = new ArrayList<>(NewsEndpoints.items);
    ActivityController<News> controller;

    @After
    public void restore() {
        // The stub list is edited under its own monitor here, the same as every other edit in this
        // class.
        synchronized (NewsEndpoints.items) {
            NewsEndpoints.items.clear();
            NewsEndpoints.items.addAll(seeded);
        }
        // Replacing the account keeps a sign-in made by one test from carrying into the next.
        AppUtils.account = new AccountInfo();
        // controller always refers to the most recently opened screen. A test that opens twice
        // destroys the first one itself.
        controller.pause().stop().destroy();
    }

    private News open(Intent intent) {
        controller = Robolectric.buildActivity(News.class, intent).setup();
        News news = controller.get();
        // Loading is treated as finished once the progress bar is GONE.
        waitFor(() -> news.progressBar.getVisibility() == View.GONE);
        return news;
    }

    private static List<String> titles(News news) {
        List<String> titles = new ArrayList<>();
        for (NewsItem item : news.items)
            titles.add(item.title);
        return titles;
    }

    @Test
    public void listsTheValidItemsWithTheNoticeRowAndMembersItemsWhenSignedIn() {
        News news = open(new Intent());
        // With no sign-in, only these three titles are listed, in this order.
        assertEquals(List.of("Spring market days are back", "How to spot a fair price", "Tips for safe meetups"), titles(news));
        // The details text is kept exactly as received, including the "<br>", the quotes and the
        // trailing space.
        assertEquals("Sellers meet buyers every Saturday.<br>Bring your \"best finds\". ", news.items.get(0).details);
        RecyclerView list = news.findViewById(ViewIds.newsList);
        // Three items give four adapter rows; the extra row is the notice row named in the test.
        assertEquals(4, list.getAdapter().getItemCount());
        waitFor(() -> news.items.get(0).state == NewsItem.GalleryImageState.DOWNLOAD_COMPLETE);
        // The cache is keyed by the item's image string, and the downloaded bitmap is 120 pixels
        // wide.
        assertEquals(120, news.imageCache.get(news.items.get(0).image).getWidth());
        // open replaces controller, so the first screen is destroyed here before the second is
        // built.
        controller.pause().stop().destroy();

        AppUtils.account = new AccountInfo();
        AppUtils.account.userId = "1001";
        AppUtils.account.sessionKey = "k1";
        // With a userId and sessionKey set, the list also contains the members-only item.
        assertTrue(titles(open(new Intent())).contains("Members: early access to the new wallet"));
    }

    @Test
    public void noNewsSaysSoAndItsTapReturnsToTheMainScreen() {
        synchronized (NewsEndpoints.items) {
            // An empty stub list drives the screen into its empty state.
            NewsEndpoints.items.clear();
        }
        News news = open(new Intent());
        TextView empty = news.findViewById(ViewIds.emptyText);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No recent news.", empty.getText().toString());
        empty.performClick();
        assertTrue(news.isFinishing());
        // Tapping the empty text finishes the screen with RESULT_OK rather than leaving it open.
        assertEquals(News.RESULT_OK, shadowOf(news).getResultCode());
    }

    @Test
    public void startingTitleScrollsToItsItem() {
        synchronized (NewsEndpoints.items) {
            // Twelve copies of the third seeded item make the list long enough that "Filler 10"
            // starts off screen.
            for (int i = 0; i < 12; i++) {
                Map<String, String> item = new LinkedHashMap<>(seeded.get(2));
                item.put("title", "Filler " + i);
                NewsEndpoints.items.add(item);
            }
        }
        News news = open(new Intent().putExtra("startingNewsTitle", "Filler 10"));
        // pendingTitle is emptied once the screen has acted on startingNewsTitle.
        waitFor(() -> news.pendingTitle.isEmpty());
        LinearLayoutManager layout = news.layoutManager;
        int target = titles(news).indexOf("Filler 10");
        // A first visible position above 0 proves the list scrolled instead of just showing its
        // top.
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        assertTrue(layout.findFirstVisibleItemPosition() <= target && target <= layout.findLastVisibleItemPosition());
    }

    @Test
    public void anItemOpensFullScreenAndHomeReturns() {
        News news = open(new Intent());
        RecyclerView list = news.findViewById(ViewIds.newsList);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowActivity.IntentForResult started = shadowOf(news).getNextStartedActivityForResult();
        // The item opens with startActivityForResult and request code 9047, passing the item's
        // title and its url.
        assertEquals(9047, started.requestCode);
        assertEquals(FullScreenWebView.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("How to spot a fair price", started.intent.getStringExtra("title"));
        assertEquals("https://localhost/nw/p/2", started.intent.getStringExtra("url"));
        FullScreenWebView page = Robolectric.buildActivity(FullScreenWebView.class, started.intent).setup().get();
        page.findViewById(ViewIds.close_button).performClick();
        assertTrue(page.isFinishing());

        news.findViewById(ViewIds.homeButton).performClick();
        Intent home = shadowOf(news).getNextStartedActivity();
        assertEquals(MainScreen_Integrated.class.getName(), home.getComponent().getClassName());
        // The flags must be exactly SINGLE_TOP | CLEAR_TOP, which brings back an existing main
        // screen instead of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
    }

    @Test
    public void itemsSharingAnImageBothFinishWithIt() {
        synchronized (NewsEndpoints.items) {
            // A copy of the first item with a new title shares its image string. The two items, at
            // indexes 0 and 3, therefore need one download.
            Map<String, String> item = new LinkedHashMap<>(seeded.get(0));
            item.put("title", "Market days: where to find them");
            NewsEndpoints.items.add(item);
        }
        News news = open(new Intent());
        assertEquals(news.items.get(0).image, news.items.get(3).image);
        waitFor(() -> news.items.get(3).state == NewsItem.GalleryImageState.DOWNLOAD_COMPLETE);
        // This gives queued work one more chance to run, so the first item's update can land
        // before it is checked.
        waitFor(() -> true);
        assertEquals(NewsItem.GalleryImageState.DOWNLOAD_COMPLETE, news.items.get(0).state);
        RecyclerView list = news.findViewById(ViewIds.newsList);
        // The first row's loading bar is hidden once its shared image has arrived.
        assertEquals(View.GONE, ((News.ItemViewHolder) list.findViewHolderForAdapterPosition(0)).loadingBar.getVisibility());
    }

    @Test
    public void anEvictedImageSendsItsOwnItemBackToNeeded() throws Exception {
        News news = open(new Intent());
        // cacheSize is private, so reflection sets it to 1 and the cache can hold only one bitmap.
        java.lang.reflect.Field size = News.class.getDeclaredField("cacheSize");
        size.setAccessible(true);
        size.set(news, 1);
        news.imageCache.clear();
        for (NewsItem item : news.items)
            item.state = NewsItem.GalleryImageState.DOWNLOAD_COMPLETE;
        news.imageCache.put(news.items.get(1).image, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        // With room for one entry, adding item 0's bitmap evicts item 1's. Only item 1 drops back
        // to IMG_NEEDED, while item 0 stays DOWNLOAD_COMPLETE.
        news.imageCache.put(news.items.get(0).image, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        assertEquals(NewsItem.GalleryImageState.IMG_NEEDED, news.items.get(1).state);
        assertEquals(NewsItem.GalleryImageState.DOWNLOAD_COMPLETE, news.items.get(0).state);
    }
}
