/*
 * Shows a scrolling list of news items fetched once from the server, each with a lazily downloaded
 * image, followed by one notice row. onCreate starts NewsFetchTask, whose result is split into
 * NewsItem records that fill items and positionByImage before the list is shown. Binding a row
 * starts an ImageDownloadTask on the thread pool for any item still in IMG_NEEDED. loadImage
 * stores the bitmap in imageCache under a lock, and the task's UI-thread callback marks the item
 * complete and rebinds its row at once or, through pendingPositions, when the row is attached.
 * When started with a title extra, the list scrolls to the matching item once the activity has
 * resumed, and tapping a row opens it in FullScreenWebView.
 */
package talmelia.pro.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AlertListener;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.NewsItem;
import talmelia.pro.library.commons.SpacingDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class News extends FragmentActivity implements View.OnClickListener, AlertListener {

    private RecyclerView recyclerView;
    private NewsAdapter adapter;
    LinearLayoutManager layoutManager;

    Button homeButton;
    ProgressBar progressBar;
    TextView emptyText;

    /**
     * Set when the screen is closing; loadImage then discards downloads that finish afterwards
     * instead of caching them.
     */
    boolean finished = false;
    /**
     * Starts true and only onResumeFragments clears it, so scrollToPending waits for the first
     * resume.
     */
    boolean paused = true;

    /**
     * Size bounds passed to AppUtils.downloadBitmap for every image.
     */
    int imageWidth = 900;
    int imageHeight = 900;

    /**
     * Title from the starting intent to scroll to; "" means nothing is pending.
     */
    String pendingTitle = "";
    /**
     * Positions whose image finished while their row was off screen; bindItem and the attach
     * listener clear them.
     */
    HashMap<Integer, Boolean> pendingPositions = new HashMap<Integer, Boolean>();
    /**
     * Maps an image URL to the last item position using it. It is rebuilt on each fetch that
     * yields items, and is used to find the item when a download ends or its bitmap is evicted.
     */
    HashMap<String, Integer> positionByImage = new HashMap<String, Integer>();

    ArrayList<NewsItem> items = new ArrayList<NewsItem>();

    /**
     * Most bitmaps kept at once; storing a 51st evicts the eldest.
     */
    private int cacheSize = 50;

    // Bounded image cache; an evicted image has to be downloaded again
    LinkedHashMap<String, Bitmap> imageCache = new LinkedHashMap<String, Bitmap>() {
        // Called by put after inserting. The map keeps insertion order, so the eldest is the
        // bitmap stored longest ago, not the one used longest ago. The item mapped to that URL
        // drops from DOWNLOAD_COMPLETE back to IMG_NEEDED, so its next bind downloads it again. A
        // URL with no mapped item gives index items.size(), which skips the lookup.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            boolean remove = size() > cacheSize;
            if (remove) {
                int index = positionByImage.containsKey(eldest.getKey()) ? positionByImage.get(eldest.getKey()) : items.size();
                if (index < items.size()) {
                    NewsItem item = items.get(index);
                    if (item.state == NewsItem.GalleryImageState.DOWNLOAD_COMPLETE) {
                        item.state = NewsItem.GalleryImageState.IMG_NEEDED;
                    }
                }
            }
            return remove;
        }
    };

    /**
     * Adapter over items plus one trailing notice row; binding goes to bindItem and taps go to
     * openItem.
     */
    public class NewsAdapter extends RecyclerView.Adapter<News.ItemViewHolder> {

        @Override
        public News.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(LayoutIds.newsItem, parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            view.setTag(holder);
            // The holder is read back from the view tag at click time, so the position used is the
            // current adapter position rather than the one at creation.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemViewHolder holder = (ItemViewHolder) view.getTag();
                    int position = holder.getAdapterPosition();
                    openItem(position);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(News.ItemViewHolder holder, int position) {
            // Each bound holder is marked not recyclable, so RecyclerView does not put its view
            // into the shared pool for reuse by another position.
            holder.setIsRecyclable(false);
            bindItem(position, holder);
        }

        @Override
        public int getItemCount() {
            // one extra row for the news source notice
            return items.size() + 1;
        }
    }

    /**
     * Holds one row's views, looked up once by id.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView sourceText;
        TextView titleText;
        TextView detailsText;
        ImageView imageView;
        RelativeLayout container;
        ProgressBar loadingBar;

        public ItemViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(ViewIds.newsImage);
            container = (RelativeLayout) view.findViewById(ViewIds.newsContainer);
            sourceText = (TextView) view.findViewById(ViewIds.newsSource);
            loadingBar = (ProgressBar) view.findViewById(ViewIds.newsLoading);
            detailsText = (TextView) view.findViewById(ViewIds.newsDetails);
            titleText = (TextView) view.findViewById(ViewIds.newsTitle);
        }

        /**
         * Shows the cached bitmap for position, scaled to the list width less 20 dp while keeping
         * its aspect ratio. Ratios under 0.67 are clamped, which caps how tall a portrait image
         * gets. With 1020 px of room, a 600x400 image gets height 1020 / 1.5 = 680, while a
         * 300x900 image (ratio 0.33) gets 1020 / 0.67, about 1522. A missing bitmap, or one with
         * zero width or height, leaves height 0 so the image takes no space.
         */
        public void bindImage(int position) {
            if (position < items.size()) {
                NewsItem item = items.get(position);
                // a download on the pool may evict this image meanwhile
                synchronized (imageCache) {
                    if (imageCache.containsKey(item.image)) {
                        int height = 0;
                        int width = 0;
                        if (imageCache.get(item.image).getWidth() > 0 && imageCache.get(item.image).getHeight() > 0) {
                            width = imageCache.get(item.image).getWidth();
                            height = imageCache.get(item.image).getHeight();
                            float ratio = (width * 1.0f) / (height * 1.0f);
                            if (ratio < 0.67f) ratio = 0.67f;
                            height = (int) ((recyclerView.getMeasuredWidth() - AppUtils.dpToPx(20)) / ratio);
                        }
                        imageView.getLayoutParams().height = height;
                        imageView.setImageBitmap(imageCache.get(item.image));
                    } else {
                        imageView.getLayoutParams().height = 0;
                        imageView.setImageBitmap(null);
                    }
                }
                // A bound image gets a 5 dp gap above the title; rows without an image get 0 in
                // bindItem.
                setTopMargin(AppUtils.dpToPx(5));
            }
        }

        /**
         * Sets the title's top margin and resets its left, right and bottom margins to 0.
         */
        public void setTopMargin(int margin) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    titleText.getLayoutParams();
            params.setMargins(0, margin, 0, 0);
            titleText.setLayoutParams(params);
        }
    }

    /**
     * Fetches the news text on a pool thread and parses it on the UI thread.
     */
    private class NewsFetchTask extends AsyncTask<Void, Void, String> {

        @Override
        public void onPreExecute() {}

        @Override
        public String doInBackground(Void... params) {
            // The user id is sent only when both it and the session key are non-empty; s and d are
            // always sent as "1".
            HashMap<String, String> post = new HashMap<String, String>();
            if (!"".equals(AppUtils.account.userId) &&
                    !"".equals(AppUtils.account.sessionKey)) {
                post.put("u", AppUtils.account.userId);
            }
            post.put("s", "1");
            post.put("d", "1");
            // The t parameter is the current millis modulo 1000, so the query carries a value from
            // 0 to 999 taken from the clock.
            String url = "https://" + AppUtils.serverHost + "/nw/news.x?t=" + AppUtils.nowMillis() % 1000;
            return HttpHelper.httpRequest("POST", url, post, false);
        }

        @Override
        public void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            // Records are separated by "==". Within a record each line is a key prefix followed by
            // its value, lines without a known prefix are ignored, and a repeated key keeps its
            // last value.
            String[] groups = result.split("==");

            ArrayList<NewsItem> tempItems = new ArrayList<NewsItem>();

            for (String group : groups) {
                NewsItem item = new NewsItem();
                String[] elements = group.split("\n");
                for (String element : elements) {
                    if (element.startsWith("title:")) {
                        item.title = element.replaceFirst("title:", "");
                    } else if (element.startsWith("source:")) {
                        item.source = element.replaceFirst("source:", "");
                    } else if (element.startsWith("image:")) {
                        item.image = element.replaceFirst("image:", "");
                    } else if (element.startsWith("url:")) {
                        item.url = element.replaceFirst("url:", "");
                    } else if (element.startsWith("details:")) {
                        // Details arrive with escaped text. The two-character sequences
                        // backslash-r and backslash-n become nothing and <br>, and backslash-quote
                        // becomes a quote. Everything from the first "[" that has text after it to
                        // the end is then dropped, so "Rates rose [+312 chars]" becomes "Rates
                        // rose ".
                        item.details = element.replaceFirst("details:", "");
                        item.details = item.details.replace("\\r", "");
                        item.details = item.details.replace("\\n", "<br>");
                        item.details = item.details.replace("\\\"", "\"");
                        item.details = item.details.replaceAll("\\[.+?$", "");
                    }
                }
                // Records that fail NewsItem.isValid are dropped.
                if (item.isValid()) tempItems.add(new NewsItem(item));
            }

            // A response with no valid record leaves items and positionByImage as they were, so on
            // this single load the empty message is shown.
            if (tempItems.size() > 0) {
                items.clear();
                positionByImage.clear();
                for (NewsItem item : tempItems) {
                    items.add(new NewsItem(item));
                    int position = items.size() - 1;
                    String image = "";
                    if (!"".equals(items.get(position).image)) image = items.get(position).image;
                    // Items with no image share the "" key. When two items share an image URL, the
                    // later position is kept; the items before it with that URL are marked complete
                    // with it when the download ends.
                    positionByImage.put(image, position);
                }
            }

            if (items.size() == 0)
                showEmpty();
            else {
                showList();
                scrollToPending();
            }
        }
    }

    /**
     * Refreshes the adapter and reveals the list in place of the empty text.
     */
    private void showList() {
        emptyText.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * pos is an adapter position. Subtracting the first visible position gives the child index
     * used as the shared element, so with rows 4 to 9 visible, tapping row 6 uses child 2. The
     * notice row (pos equal to items.size()) and rows with no attached child open nothing.
     */
    private void openItem(int pos) {
        int index = pos - layoutManager.findFirstVisibleItemPosition();
        if (pos < items.size() && index >= 0) {
            View relativeView = recyclerView.getChildAt(index);
            if (relativeView != null) {
                NewsItem newsItem = items.get(pos);
                Intent intent = new Intent(this, FullScreenWebView.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("title", newsItem.title);
                intent.putExtra("url", newsItem.url);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        this, relativeView, "fullNewsTransition");
                // Request code 9047 comes back to onActivityResult, which only passes it to the
                // superclass.
                startActivityForResult(intent, 9047, options.toBundle());
            }
        }
    }

    /**
     * The list stays hidden as onCreate left it, and the message shows in its place.
     */
    private void showEmpty() {
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(AppUtils.fromHtml("No recent news."));
    }

    /**
     * Binds item rows and the trailing notice row, starting image downloads as a side effect. Item
     * states move from IMG_NEEDED to IMG_DOWNLOADING here, to DOWNLOAD_COMPLETE when the task
     * ends, and back to IMG_NEEDED when the cache evicts the bitmap.
     */
    private void bindItem(int position, ItemViewHolder holder) {

        // Binding now makes any deferred rebind for this position unnecessary.
        if (pendingPositions.containsKey(position)) pendingPositions.remove(position);

        if (position < items.size()) {
            NewsItem newsItem = items.get(position);
            // Items with no image skip downloading and count as complete at once.
            if ("".equals(newsItem.image)) {
                newsItem.state = NewsItem.GalleryImageState.DOWNLOAD_COMPLETE;
            }
            // The image is shown only when the item is marked complete and its bitmap is still
            // cached. A complete item whose bitmap is gone shows no image, and it is downloaded
            // again only if eviction reset its state.
            if (newsItem.state == NewsItem.GalleryImageState.DOWNLOAD_COMPLETE &&
                    !"".equals(newsItem.image) && imageCache.containsKey(newsItem.image)) {
                holder.bindImage(position);
            } else {
                holder.imageView.setImageBitmap(null);
                holder.imageView.getLayoutParams().height = 0;
                holder.setTopMargin(0);
                // Moving to IMG_DOWNLOADING before starting the task keeps repeated binds of the
                // same row from starting a second download.
                if (newsItem.state == NewsItem.GalleryImageState.IMG_NEEDED) {
                    newsItem.state = NewsItem.GalleryImageState.IMG_DOWNLOADING;
                    ImageDownloadTask task = new ImageDownloadTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newsItem.image);
                }
            }
            // The spinner stays visible until the download task marks the item complete, whether
            // or not a bitmap arrived.
            holder.loadingBar.setVisibility((newsItem.state != NewsItem.GalleryImageState.DOWNLOAD_COMPLETE) ?
                    View.VISIBLE : View.GONE);
            holder.sourceText.setText(AppUtils.fromHtml(newsItem.source));
            holder.sourceText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            holder.sourceText.setPadding(AppUtils.dpToPx(10), 0, AppUtils.dpToPx(10), 0);
            holder.sourceText.setTextColor(Color.parseColor("#888888"));
            holder.detailsText.setText(AppUtils.fromHtml(newsItem.details));
            holder.titleText.setText(AppUtils.fromHtml(newsItem.title));
        } else {
            // This is the notice row at position items.size(). It shows no image and uses a 10 px
            // title margin, and the source text is reused for centered black notice text with
            // wider padding.
            holder.imageView.setImageBitmap(null);
            holder.imageView.getLayoutParams().height = 0;
            holder.setTopMargin(10);
            holder.loadingBar.setVisibility(View.GONE);
            holder.detailsText.setText(AppUtils.fromHtml(""));
            holder.titleText.setText(AppUtils.fromHtml(""));
            String sourceText = "For the news source information, please check either " +
                    "Menu:Support or Menu:News Sources from the main page of the app.<br><br><br><br><br>";
            holder.sourceText.setText(AppUtils.fromHtml(sourceText));
            holder.sourceText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            holder.sourceText.setPadding(AppUtils.dpToPx(30), 0, AppUtils.dpToPx(30), 0);
            holder.sourceText.setTextColor(Color.parseColor("#000000"));
        }
    }

    /**
     * The two flags bring an existing main screen instance to the top instead of stacking a new
     * one.
     */
    private void openMain() {
        Intent intent = new Intent(this, MainScreen_Integrated.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Runs after a fetch that yields items. While paused is true it retries itself every 50 ms
     * through PauseTask. Once resumed, it scrolls to the last item whose title equals
     * pendingTitle, if there is one, and clears pendingTitle so the scroll happens at most once.
     */
    private void scrollToPending() {
        if ("".equals(pendingTitle)) return;
        if (paused) {
            // retry shortly until the activity has resumed
            PauseTask task = new PauseTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (!"".equals(pendingTitle)) {
                int index = -1;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).title.equals(pendingTitle)) {
                        index = i;
                    }
                }
                if (index >= 0) {
                    recyclerView.scrollToPosition(index);
                }
            }
            pendingTitle = "";
        }
    }

    /**
     * Clearing paused here lets a waiting scrollToPending go ahead on its next retry.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        paused = false;
        AppUtils.onActivityResumed(this);
    }

    /**
     * Unregistered in onDestroy; onReceive only reads the intent's action.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        }
    };

    /**
     * Runs on a pool thread. The download happens outside the lock, and only the cache access is
     * synchronized, the same lock bindImage takes. A null result, or one under 10 px in either
     * dimension, removes the URL from the cache so the row shows no image.
     */
    public void loadImage(String imageUrl) {
        Bitmap image = AppUtils.downloadBitmap(imageUrl, imageWidth, imageHeight);
        if (finished) return;
        if (image == null || image.getWidth() < 10 || image.getHeight() < 10) {
            synchronized (imageCache) {
                imageCache.remove(imageUrl);
            }
        } else {
            // The eviction hook may remove entries during the put; the new bitmap is recycled only
            // if the map no longer holds it under its URL.
            boolean removeImage = false;
            synchronized (imageCache) {
                imageCache.put(imageUrl, image);
                Bitmap cached = imageCache.get(imageUrl);
                if (cached != image) removeImage = true;
            }
            if (removeImage) image.recycle();
        }
    }

    /**
     * Waits 50 ms off the UI thread, then calls scrollToPending again on it; an interruption only
     * ends the wait early.
     */
    private class PauseTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... params) {
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            scrollToPending();
        }
    }

    /**
     * Downloads one image URL on the pool, then updates the owning item and its row on the UI
     * thread.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Void> {

        private String imageKey = "";

        @Override
        public void onPreExecute() {}

        @Override
        public Void doInBackground(String... imageUrls) {
            imageKey = imageUrls[0];
            loadImage(imageKey);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            // position is the last item using this URL; a URL not in positionByImage gives -1 and
            // stops here.
            int position = -1;
            if (positionByImage.containsKey(imageKey)) {
                position = positionByImage.get(imageKey);
            }

            if (position < 0 || position >= items.size()) return;
            // The item is marked complete even when loadImage got no usable bitmap, so the spinner
            // stops and the row shows no image.
            items.get(position).state = NewsItem.GalleryImageState.DOWNLOAD_COMPLETE;
            // earlier items with the same image finish with it too
            for (int i = 0; i < position; i++) {
                if (items.get(i).image.equals(imageKey)) {
                    items.get(i).state = NewsItem.GalleryImageState.DOWNLOAD_COMPLETE;
                    // Each earlier match is redrawn through the adapter rather than rebound
                    // directly.
                    adapter.notifyItemChanged(i);
                }
            }

            boolean bindOk = false;

            // The row is rebound directly only when it lies between the first and last visible
            // positions. The child index is its offset from the first, so with rows 3 to 7
            // visible, position 5 is child 2.
            int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
            int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
            if (lastVisiblePos >= firstVisiblePos &&
                    position >= firstVisiblePos && position <= lastVisiblePos) {
                int index = position - firstVisiblePos;
                View view = recyclerView.getChildAt(index);
                ItemViewHolder holder = (ItemViewHolder) view.getTag();
                if (holder != null) {
                    bindOk = true;
                    bindItem(position, holder);
                }
            }

            // rows not on screen are rebound once they get attached
            if (!bindOk) pendingPositions.put(position, true);
        }
    }

    /**
     * Completes deferred rebinds: when a row whose image finished off screen is attached, it is
     * bound again and its pending mark is removed.
     */
    class RecyclerOnChildAttachStateChangeListener implements RecyclerView.OnChildAttachStateChangeListener {

        @Override
        public void onChildViewAttachedToWindow(View view) {
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            int position = holder.getAdapterPosition();
            if (pendingPositions.containsKey(position)) {
                bindItem(position, holder);
                pendingPositions.remove(position);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the optional starting title, wires up the list, hides everything but the spinner and
     * starts the fetch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.news);

        pendingTitle = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("startingNewsTitle")) {
            pendingTitle = bundle.getString("startingNewsTitle", "");
        }

        homeButton = (Button) findViewById(ViewIds.homeButton);
        homeButton.setOnClickListener(this);
        homeButton.setTypeface(AppUtils.typeface);

        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);

        recyclerView = (RecyclerView) findViewById(ViewIds.newsList);

        // The attach listener is in place before the adapter is set, so it sees every row that
        // gets attached.
        RecyclerOnChildAttachStateChangeListener listener =
                new RecyclerOnChildAttachStateChangeListener();
        recyclerView.addOnChildAttachStateChangeListener(listener);

        recyclerView = (RecyclerView) findViewById(ViewIds.newsList);
        adapter = new NewsAdapter();
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingDecoration(this, false));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        emptyText = (TextView) findViewById(ViewIds.emptyText);
        emptyText.setOnClickListener(this);

        // Only the spinner shows until NewsFetchTask's result arrives.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);

        NewsFetchTask newsFetchTask = new NewsFetchTask();
        // Uses the pool executor, the same one the image and pause tasks use.
        newsFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The home button returns to the main screen. Tapping the empty message returns RESULT_OK to
     * the caller, with an intent for the main screen, and closes this activity.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.homeButton) {
            openMain();
        }
        else if (v.getId() == ViewIds.emptyText) {
            Intent intent = new Intent(this, MainScreen_Integrated.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            setResult(RESULT_OK, intent);
            // Set before finish so downloads still running discard their bitmaps.
            finished = true;
            finish();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back marks the screen finished before the default handling closes it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finished = true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Any pending scroll waits again until the next resume.
        paused = true;
        System.gc();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Any image download that ends after this discards its result in loadImage.
        finished = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        System.gc();
        super.onDestroy();
    }

    /**
     * Handles only tags starting with "alert:", cancelled or not. The segment after the first
     * colon is parsed as an integer id, and a non-numeric id leaves alertId at -1.
     */
    @Override
    public void onAlertResult(String tag, boolean cancelled, CharSequence data) {

        int alertId = -1;
        String idStr = "";

        if (!cancelled && tag.startsWith("alert:")) {
            try {
                // The tag must be "alert:" followed by an id. Without an id the split leaves no
                // second element, and the method returns.
                idStr = tag.split(":")[1];
            } catch (Exception ex) {
                return;
            }
        } else if (cancelled && tag.startsWith("alert:")) {
            try {
                idStr = tag.split(":")[1];
            } catch (Exception ex) {
                return;
            }
        } else {
            return;
        }
        try {
            alertId = Integer.parseInt(idStr);
        } catch (Exception ex) {
        }
    }
}
