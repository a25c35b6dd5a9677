/*
 * Shows a horizontal list of photos that snaps to one page at a time, with the URLs taken from the
 * launching intent, and keeps an "n/total" counter in step with the page at rest. Each bound page
 * clears its image, tags it with its URL and starts a PhotoTask on the thread pool. The task
 * downloads a screen-sized bitmap and draws it only if the image's tag still names that URL, so a
 * recycled page never shows another page's photo. Tapping a loaded photo writes it to the cache
 * folder and passes the file path to FullSizePhotoView.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.FullSizePhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the photos of "url_list" (URLs parted by "-:-"), one a page, starting at "starting_photo".
 * A tap on a shown photo opens it full size.
 */
public class PhotoGallery extends FragmentActivity {
    /**
     * Stays empty until onCreate splits the extra, so a missing or empty list gives a zero-item
     * adapter rather than a null array.
     */
    String[] urls = new String[0];
    TextView counter;
    LinearLayoutManager layoutManager;

    private class PhotoTask extends AsyncTask<Void, Void, Bitmap> {
        final ImageView view;
        final String url;

        PhotoTask(ImageView view, String url) {
            this.view = view;
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... args) {
            return AppUtils.downloadBitmap(url, AppUtils.screenWidth, AppUtils.screenHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The tag is reset on every bind, so a holder rebound to another URL before this
            // download ends fails this check and the late bitmap is dropped.
            if (url.equals(view.getTag())) {
                // A null bitmap from a failed download leaves the image empty and shows the
                // placeholder; the progress spinner is hidden either way.
                view.setImageBitmap(bitmap);
                ((View) view.getParent()).findViewById(ViewIds.photoProgress).setVisibility(View.GONE);
                ((View) view.getParent()).findViewById(ViewIds.photoPlaceholder).setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.photoGallery);

        String list = getIntent().getStringExtra("url_list");
        if (list != null && list.length() > 0)
            urls = list.split("-:-");
        // Clamps the requested page into range: with 5 URLs, 7 becomes 4 and -2 becomes 0. With no
        // URLs the upper bound is -1, which max turns into 0, and showPage then ignores it.
        int start = Math.max(0, Math.min(urls.length - 1, getIntent().getIntExtra("starting_photo", 0)));

        findViewById(ViewIds.backButton).setOnClickListener(v -> finish());
        counter = (TextView) findViewById(ViewIds.galleryCounter);

        RecyclerView photos = (RecyclerView) findViewById(ViewIds.galleryPhotos);
        layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        photos.setLayoutManager(layoutManager);
        photos.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(LayoutIds.photoItem, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ImageView image = (ImageView) holder.itemView.findViewById(ViewIds.photoImage);
                // Clearing the old bitmap first keeps a recycled holder from showing the previous
                // page's photo while the new one loads.
                image.setImageBitmap(null);
                image.setTag(urls[position]);
                image.setOnClickListener(v -> openFullSize((ImageView) v));
                holder.itemView.findViewById(ViewIds.photoProgress).setVisibility(View.VISIBLE);
                // Runs on the shared thread pool so several pages can download at once instead of
                // queueing on AsyncTask's serial default executor.
                new PhotoTask(image, urls[position]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public int getItemCount() {
                return urls.length;
            }
        });
        // Makes each fling stop on exactly one page, which lets the idle listener below find a
        // completely visible item.
        new PagerSnapHelper().attachToRecyclerView(photos);
        photos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Reads the page only when scrolling stops; findFirstCompletelyVisibleItemPosition
                // gives -1 when no page is fully shown, and showPage skips that.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    showPage(layoutManager.findFirstCompletelyVisibleItemPosition());
            }
        });
        photos.scrollToPosition(start);
        // The counter is set here for the start page, because the listener acts only when a scroll
        // settles.
        showPage(start);
    }

    /** Keeps the shown photo in the app's cache folder and opens FullSizePhotoView on that file. */
    void openFullSize(ImageView image) {
        // Nothing can be saved while the photo is still loading or after its download failed,
        // since the drawable is then not a BitmapDrawable.
        if (!(image.getDrawable() instanceof BitmapDrawable))
            return;
        // The file name is fixed, so each open overwrites the previous full-size copy.
        File file = new File(getCacheDir(), "full_size_photo.jpg");
        // Writes a JPEG at quality 100; an IOException while writing drops the open without any
        // message.
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((BitmapDrawable) image.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            return;
        }
        startActivity(new Intent(this, FullSizePhotoView.class).putExtra("imageFileName", file.getPath()));
    }

    /**
     * Ignores -1 from the layout manager and the empty list; otherwise it shows the 1-based page,
     * so position 2 of 5 reads "3/5".
     */
    void showPage(int page) {
        if (page >= 0 && urls.length > 0)
            counter.setText((page + 1) + "/" + urls.length);
    }
}
