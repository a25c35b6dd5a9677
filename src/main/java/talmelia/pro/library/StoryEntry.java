/*
 * Lets the user write a short text story, optionally attach one photo, and post it to a server,
 * with the result broadcast to other screens. The post button runs submitStory, which checks the
 * word count and trims the text before starting StoryPostTask. Off the main thread, that task
 * draws story IDs until the server accepts one, uploads the image to the image host picked in
 * onCreate, sends the encrypted story fields to the API host, and asks the image host to delete
 * the image if the post fails. A first "Session expired" reply makes SessionRefreshTask log in
 * again and repost, and retryCount limits this to one retry. Picked images are saved as JPEG
 * copies and previewed, pulling the card down dims the background and closes the screen, and alert
 * IDs carried in dialog tags route the user's answers back through onAlertResult.
 */
package talmelia.pro.library;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AlertListener;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.PullDownScrollView;
import talmelia.pro.library.commons.UriUtils;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The activity is its own click listener for the close button, the receiver of dialog results and
 * the listener for pull gestures on the story card.
 */
public class StoryEntry extends FragmentActivity implements View.OnClickListener, AlertListener, PullDownScrollView.PullChangedListener {
    /**
     * Clears the stored session and logs in again in the background with the saved display name
     * and password, then posts the story again; only StoryPostTask starts it, on the first
     * expired-session reply.
     */
    private class SessionRefreshTask extends AsyncTask<Void, Void, String> {
        @Override
        public String doInBackground(Void... params) {
            AppUtils.clearSession(StoryEntry.this, true);
            AppUtils.login(StoryEntry.this, AppUtils.account.displayName, AppUtils.account.password);
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            // The repost reuses pendingText, but its doInBackground draws a new story ID and
            // uploads the image again.
            new StoryPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onPreExecute() {
        }
    }

    /**
     * Does the whole post off the main thread: unique ID, optional image upload, encrypted story
     * request and cleanup on failure; onPostExecute then picks the message and routes the outcome.
     */
    private class StoryPostTask extends AsyncTask<String, Void, String> {
        // Story record broadcast to other screens once the story is posted.
        private String postBody = "";

        @Override
        public String doInBackground(String... args) {
            // Repeats until the uniqueness check passes; isStoryIdUnique only reports a clash when
            // the reply starts with "unique:0", so any other reply ends the loop.
            boolean unique = false;
            while (!unique) {
                StoryEntry.this.storyId = StoryEntry.this.generateStoryId();
                unique = StoryEntry.this.isStoryIdUnique(StoryEntry.this.storyId);
            }
            // Reset on every run so that after a session refresh, hasImage reflects only this
            // run's upload.
            StoryEntry.this.hasImage = false;
            if (!"".equals(StoryEntry.this.imagePath)) {
                StoryEntry.this.uploadImage(StoryEntry.this.imagePath);
            }
            // The in_dating flag is 1 only when the profile's dating mode equals "ppp".
            boolean inDating = AppUtils.profile.datingSettings.mode.equals("ppp");
            // With an image the photo ID is "1:" followed by the image host, e.g. "1:" plus the
            // host chosen in onCreate; without one it is empty.
            String photoId = "1:" + StoryEntry.this.imageServer;
            if (!StoryEntry.this.hasImage) {
                photoId = "";
            }
            // Builds the story record in "name=::=value" pairs, joined by
            // AppUtils.recordSeparator; counters start at zero and comments and public visibility
            // are on.
            ArrayList<String> fields = new ArrayList<>();
            StringBuilder textField = new StringBuilder();
            textField.append("story_text");
            textField.append("=::=");
            textField.append(AppUtils.encodeParam(StoryEntry.this.pendingText));
            fields.add(textField.toString());
            fields.add("user_id=::=" + AppUtils.account.userId);
            fields.add("story_id=::=" + StoryEntry.this.storyId);
            fields.add("photo_id=::=" + photoId);
            fields.add("timestamp=::=" + AppUtils.currentTimestamp());
            fields.add("in_dating" + "=::=" + (inDating ? "1" : "0"));
            fields.add("full_name=::=" + AppUtils.encodeParam("Myself"));
            fields.add("n_likes" + "=::=0");
            fields.add("n_views" + "=::=0");
            fields.add("n_followers" + "=::=0");
            fields.add("n_comments" + "=::=0");
            fields.add("combined_comments" + "=::=");
            fields.add("comments_allowed" + "=::=1");
            fields.add("public" + "=::=1");
            this.postBody = StringUtils.join(fields, AppUtils.recordSeparator);
            // These request fields are joined with "~=#:~" into one plain text that is encrypted
            // as a whole; session_id carries the account's pendingCode.
            ArrayList<String> params = new ArrayList<>();
            params.add("session_id=" + AppUtils.account.pendingCode);
            params.add("user_id=" + AppUtils.account.userId);
            params.add("story_id=" + StoryEntry.this.storyId);
            params.add("story_text=" + AppUtils.encodeParam(StoryEntry.this.pendingText));
            params.add("img_server=" + StoryEntry.this.imageServer);
            params.add("has_image=" + (StoryEntry.this.hasImage ? 1 : 0));
            params.add("in_dating=" + (inDating ? 1 : 0));
            String plainText = StringUtils.join(params, "~=#:~");
            // The first 16 characters of the decoded string, taken as UTF-8 bytes, become the AES
            // key for this request.
            String key = AppUtils.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false).substring(0, 16);
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("https://");
            urlBuilder.append(AppUtils.apiHost);
            urlBuilder.append("/st/us.x");
            String url = urlBuilder.toString();
            // Kept as the reply when encryption or the request throws, so that failure takes the
            // same "error:" path as a server error.
            String response = "error:Server is not responding. Please try again in about 10 minutes.";
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(AppUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false).getBytes("UTF8"));
                // Mode 1 is Cipher.ENCRYPT_MODE; the IV comes from a second decoded string, also
                // as UTF-8 bytes.
                cipher.init(1, new SecretKeySpec(key.getBytes("UTF8"), "AES"), ivParameterSpec);
                // The ciphertext is Base64-encoded with the default flags, passed through
                // AppUtils.encodeParam and sent as the single form field "e".
                String encrypted = AppUtils.encodeParam(Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF8")), 0));
                HashMap<String, String> map = new HashMap<>();
                map.put("e", encrypted);
                response = HttpHelper.httpRequest("POST", url, map, false);
            } catch (Exception ignored) {
            }
            // The story was not stored, so its uploaded image is deleted again.
            if (response.startsWith("error:") || response.contains(StoryEntry.this.blockedMessage) || response.contains(StoryEntry.this.expiredMessage)) {
                // The delete goes to the same image host the upload used, keyed only by story_id,
                // and is sent whether or not an image was uploaded.
                HashMap<String, String> deleteParams = new HashMap<>();
                deleteParams.put("story_id", StoryEntry.this.storyId);
                StringBuilder deleteUrl = new StringBuilder();
                deleteUrl.append("https://");
                deleteUrl.append(StoryEntry.this.imageServer);
                deleteUrl.append("/st/di.x");
                HttpHelper.httpRequest("POST", deleteUrl.toString(), deleteParams, false);
            }
            return response;
        }

        /**
         * Nothing is shown once the activity is destroyed; otherwise "error:" replies show their
         * own text without the prefix, and the cases below may override it.
         */
        @Override
        public void onPostExecute(String result) {
            String message;
            if (!StoryEntry.this.destroyed) {
                if (result.startsWith("error:")) {
                    message = result.replace("error:", "");
                } else {
                    message = "Your story has been posted. You can check likes and comments by going to Account > My stories.";
                }
                // The first expired-session reply starts one session refresh and repost with no
                // alert, leaving the progress overlay up; retryCount is never reset, so a second
                // expiry shows the server message instead.
                if (result.contains(StoryEntry.this.expiredMessage)) {
                    StoryEntry entry = StoryEntry.this;
                    if (entry.retryCount == 0) {
                        entry.retryCount++;
                        new SessionRefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        return;
                    }
                    message = "Server is not responding. Please try again in about 10 minutes.";
                } else if (result.contains(StoryEntry.this.blockedMessage)) {
                    message = "This account has been blocked.";
                } else if (!result.startsWith("error:")) {
                    // Only a successful post hides the overlay and sends the local "newStory"
                    // broadcast carrying the record built in doInBackground.
                    StoryEntry.this.findViewById(ViewIds.progressOverlay).setVisibility(View.INVISIBLE);
                    Intent intent = new Intent("newStory");
                    intent.putExtra("story_record", this.postBody);
                    LocalBroadcastManager.getInstance(StoryEntry.this).sendBroadcast(intent);
                }
                // Alert 2 closes the screen on OK in onAlertResult, so success and failure both
                // end the screen once the user confirms.
                StoryEntry.this.showAlert(2, "", message, true, false);
            }
        }

        @Override
        public void onPreExecute() {
            // The overlay covers the screen from the start of the post until success or until the
            // alert closes the screen.
            StoryEntry.this.findViewById(ViewIds.progressOverlay).setVisibility(View.VISIBLE);
        }
    }

    float density;
    Button closeButton;
    TextView titleText;
    RelativeLayout postingOverlay;
    RelativeLayout contentLayout;
    TextView statusText;
    ScrollView scrollView;
    /**
     * Set in StoryPostTask and used by the image upload and the delete request of the same run.
     */
    String storyId = "";
    /**
     * Chosen once in onCreate, so the upload and any delete for a post go to the same host.
     */
    String imageServer = "";
    PullDownScrollView pullScroll = null;
    CardView cardView = null;
    RelativeLayout rootLayout = null;
    EditText storyInput = null;
    /**
     * Set by the layout listener when the keyboard appears; onPause clears it.
     */
    private boolean keyboardShown = false;
    private boolean paused = false;
    /**
     * Set in onPause so that onWindowFocusChanged shows the keyboard again when the window gets
     * focus back.
     */
    private boolean refocusPending = false;
    /**
     * Holds the path of the previewed image copy; an empty string means no image is attached, and
     * StoryPostTask then skips the upload.
     */
    private String imagePath = "";
    ImageView imagePreview = null;
    /**
     * Minimum count of space-separated words in a story.
     */
    private int minWords = 3;
    /**
     * Longer texts are cut to this many characters, counting the appended "...".
     */
    private int maxLength = 2000;
    /**
     * Set in onDestroy and checked by StoryPostTask before it touches the UI.
     */
    boolean destroyed = false;
    boolean hasImage = false;
    boolean submitting = false;
    /**
     * Counts session refreshes; only the first expired-session reply is retried.
     */
    int retryCount = 0;
    /**
     * The checked and trimmed text that StoryPostTask posts, kept so a repost after a session
     * refresh sends the same text.
     */
    String pendingText = "";
    /**
     * Pull distance in pixels at which the screen closes.
     */
    int swipeDistance;
    /**
     * Edge length in pixels of the square preview and the bound for the uploaded bitmap.
     */
    int thumbnailSize;
    /**
     * Substrings searched for in server replies to detect a blocked account or an expired session.
     */
    String blockedMessage = "account has been blocked";
    String expiredMessage = "Session expired";

    public StoryEntry() {
        int width = AppUtils.screenWidth;
        int height = AppUtils.screenHeight;
        // One fifth of the longer screen side, e.g. 0.2 × 2340 = 468 px on a 1080×2340 screen.
        this.swipeDistance = (int) ((width > height ? width : height) * 0.2f);
        this.thumbnailSize = 900;
    }

    private void closeScreen() {
        // AppUtils.prepareFinish runs before finish on every close path: close button, full pull
        // and alert 2.
        AppUtils.prepareFinish(this);
        finish();
    }

    /**
     * The tag "alert:<id>" is parsed back in onAlertResult to choose the action; if the dialog
     * cannot be shown, no alert appears and nothing else happens.
     */
    private void showAlert(int alertId, String title, String message, boolean showOk, boolean showCancel) {
        try {
            AlertDialogFragment.newMessageAlert(title, message, showOk, showCancel).show(getSupportFragmentManager().beginTransaction(), "alert:" + String.valueOf(alertId));
        } catch (Exception ignored) {
        }
    }

    // Dims the background from 40% to 80% black as the fraction goes from 0 to 1.
    private int shadeColor(float fraction) {
        if (fraction > 1.0f) {
            fraction = 1.0f;
        } else if (fraction < 0.0f) {
            fraction = 0.0f;
        }
        // Alpha rises from 204 − 104 = 100 at fraction 0 to 204 at fraction 1; at 0.5 it is 204 −
        // 52 = 152.
        return Color.argb(204 - ((int) ((1.0f - fraction) * 104.0f)), 0, 0, 0);
    }

    private String pickRandomServer() {
        // AppUtils.imageHosts is a colon-separated list, and each host is equally likely to be
        // picked.
        String[] servers = AppUtils.imageHosts.split(":");
        return servers[new Random().nextInt(servers.length)];
    }

    private boolean isKeyboardVisible() {
        // The keyboard counts as shown when the window is more than 100 dp taller than the root
        // layout.
        return this.rootLayout.getRootView().getHeight() - this.rootLayout.getHeight() > AppUtils.dpToPx(100.0f);
    }

    private boolean isStoryIdUnique(String id) {
        HashMap<String, String> map = new HashMap<>();
        map.put("story_id", id);
        // Asks the API host whether the ID is free; only a reply starting with "unique:0" counts
        // as taken.
        String response = HttpHelper.httpRequest("POST", "https://" + AppUtils.apiHost + "/st/uq.x", map, false);
        return !response.startsWith("unique:0");
    }

    private String generateStoryId() {
        Random random = new Random();
        String id = "";
        // 24 random hex digits, one per call to nextInt(16), give a 96-bit ID.
        for (int i = 0; i < 24; i++) {
            id = id + Integer.toHexString(random.nextInt(16));
        }
        return id.toLowerCase();
    }

    private void showImagePreview(String path) {
        // Images outside the app's folder are copied into it first.
        if (!path.contains(AppUtils.imageFilePrefix)) {
            // The copy gets the orientation read from the file applied, so the preview and upload
            // are upright.
            String copyPath = AppUtils.newImagePath(this);
            AppUtils.copyFile(path, copyPath);
            AppUtils.applyOrientation(copyPath, AppUtils.getImageOrientation(this, copyPath));
            path = copyPath;
        }
        Bitmap decoded = BitmapFactory.decodeFile(path);
        // Center-crops to a thumbnailSize square and recycles the decoded bitmap; a failed decode
        // gives null here, which clears the preview instead.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(decoded, this.thumbnailSize, this.thumbnailSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        if (thumbnail != null) {
            // imagePath is only set once a thumbnail was made, so a broken file never counts as
            // attached.
            this.imagePath = path;
            findViewById(ViewIds.addImageHint).setVisibility(View.INVISIBLE);
            // The preview is as tall as the measured card minus 15 dp and 60 dp of other content.
            this.imagePreview.getLayoutParams().height = (this.cardView.getMeasuredHeight() - AppUtils.dpToPx(15.0f)) - AppUtils.dpToPx(60.0f);
            this.imagePreview.setImageBitmap(thumbnail);
            this.imagePreview.setVisibility(View.VISIBLE);
            return;
        }
        clearImagePreview();
    }

    /**
     * Writes the bitmap as a full-quality JPEG to a new app path and previews it; returns false
     * for a null bitmap or an empty file, which onActivityResult reports as an unsupported format.
     */
    private boolean saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        String path = AppUtils.newImagePath(this);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(path));
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception ignored) {
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Throwable th) {
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                fileOutputStream.flush();
                fileOutputStream.close();
                throw th;
            }
        } catch (Exception ignored) {
        }
        // Orientation 0 is applied because the decoded bitmap is written as it stands.
        AppUtils.applyOrientation(path, 0);
        // An empty file means the write failed, so nothing is previewed.
        if (new File(path).length() == 0) {
            return false;
        }
        showImagePreview(path);
        return true;
    }

    /**
     * The hint and imagePath change at once, so a post started during the 250 ms fade uploads no
     * image.
     */
    private void clearImagePreview() {
        findViewById(ViewIds.addImageHint).setVisibility(View.VISIBLE);
        this.imagePath = "";
        this.imagePreview.animate().alpha(0.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                StoryEntry.this.imagePreview.setVisibility(View.GONE);
                // Alpha is restored after the fade so the next preview is visible.
                StoryEntry.this.imagePreview.setAlpha(1.0f);
                StoryEntry.this.imagePreview.setImageBitmap(null);
            }
        });
    }

    /**
     * Counts words after turning newlines into spaces and skipping empty pieces, e.g. "a  b\nc"
     * splits into "a", "", "b", "c" and counts 3.
     */
    private void submitStory() {
        String text;
        int words = 0;
        for (String word : this.storyInput.getText().toString().replace("\n", " ").split(" ")) {
            if (word.length() > 0) {
                words++;
            }
        }
        if (words < this.minWords) {
            showAlert(5, "", "Your story is too short. Please write at least " + this.minWords + " words", true, false);
            return;
        }
        String input = this.storyInput.getText().toString();
        if (input.length() > this.maxLength) {
            // A 2500-character text keeps its first 1996 characters plus "...", 1999 characters in
            // all.
            text = input.substring(0, this.maxLength - 4) + "...";
        } else {
            text = input;
        }
        this.pendingText = text;
        new StoryPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the StoryPostTask thread; hasImage becomes true only when the image host's reply
     * starts with "result:ok", and an unreadable bitmap sends nothing.
     */
    private void uploadImage(String path) {
        // The upload is read from the saved file again, bounded by thumbnailSize on both sides.
        Bitmap bitmap = AppUtils.loadScaledBitmap(path, this.thumbnailSize, this.thumbnailSize);
        String encoded = "";
        if (bitmap != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
            } catch (Exception ignored) {
            }
        }
        if (encoded.length() > 0) {
            HashMap<String, String> map = new HashMap<>();
            map.put("story_id", this.storyId);
            // The image is sent as a JPEG data URI under the current story ID.
            map.put("image", "data:image/jpeg;base64," + encoded);
            StringBuilder url = new StringBuilder();
            url.append("https://");
            url.append(this.imageServer);
            url.append("/st/si.x");
            if (HttpHelper.httpRequest("POST", url.toString(), map, false).startsWith("result:ok")) {
                this.hasImage = true;
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    /**
     * Does nothing unless AppUtils.checkPermission(this, 7) returns true; both picker paths use
     * request code 999, which onActivityResult handles.
     */
    public void openImagePicker() {
        if (AppUtils.checkPermission(this, 7)) {
            boolean started = false;
            // From API 18 a content chooser limited to one image is tried first; if it cannot
            // start, the older ACTION_PICK intent is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    startActivityForResult(Intent.createChooser(intent, "Select a Photo"), 999);
                    started = true;
                } catch (Exception ignored) {
                }
            }
            if (!started) {
                Intent pickIntent = new Intent(Intent.ACTION_PICK);
                pickIntent.setType("image/*");
                startActivityForResult(pickIntent, 999);
            }
        }
    }

    // Pulling the card down dims the background and closes the screen past the swipe distance.
    @Override
    public void onPullChanged(PullDownScrollView view, int scrollY, float pullDistance, boolean released) {
        // While the content is scrolled the card stays in place at full shade, so pulling only
        // acts at the top.
        if (scrollY > 0) {
            this.cardView.setTranslationY(0.0f);
            this.rootLayout.setBackgroundColor(shadeColor(1.0f));
        } else if (released || pullDistance < 0.0f) {
            // Every frame sets the same end values, so the card returns to its place and full
            // shade on release or when pulled upward.
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                    StoryEntry.this.cardView.setTranslationY(0.0f);
                    StoryEntry.this.rootLayout.setBackgroundColor(StoryEntry.this.shadeColor(1.0f));
                }
            };
            animation.setDuration(300);
            animation.setInterpolator(new OvershootInterpolator());
            view.startAnimation(animation);
        } else if (pullDistance > 0.0f) {
            this.cardView.setTranslationY(pullDistance);
            // With a 468 px swipe distance, a 234 px pull gives fraction 0.5 and alpha 152.
            this.rootLayout.setBackgroundColor(shadeColor(1.0f - (pullDistance / this.swipeDistance)));
            // Reaching the swipe distance closes the screen during the pull, without waiting for
            // release.
            if (pullDistance >= this.swipeDistance) {
                closeScreen();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != RESULT_CANCELED) {
            // Only a successful result for request code 999 is handled.
            if (requestCode == 999 && resultCode == RESULT_OK) {
                boolean loaded = true;
                // A single result comes in getData; on API 18 and later, a result without it is
                // read from getClipData.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || intent.getData() != null) {
                    boolean saved = false;
                    try {
                        Uri data = intent.getData();
                        // If the media store gives no bitmap, the file path is decoded with
                        // ImageDecoder on API 28 and later.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data);
                        if (bitmap == null) {
                            String path = UriUtils.getPath(this, data);
                            if (!path.isEmpty()) {
                                File file = new File(path);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    ImageDecoder.Source source = ImageDecoder.createSource(file);
                                    try {
                                        bitmap = ImageDecoder.decodeBitmap(source);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                        if (!saveBitmap(bitmap)) {
                            loaded = false;
                        }
                        // A thrown exception skips this line, so saved stays false and the toast
                        // is shown.
                        saved = loaded;
                    } catch (Exception ignored) {
                    }
                    loaded = saved;
                } else {
                    ClipData clipData = intent.getClipData();
                    boolean anySaved = false;
                    // Every readable item is saved and previewed in turn, so the last saved item
                    // stays attached.
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        try {
                            Uri uri = clipData.getItemAt(i).getUri();
                            Bitmap itemBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                            if (itemBitmap == null) {
                                String itemPath = UriUtils.getPath(this, uri);
                                if (!itemPath.isEmpty()) {
                                    File itemFile = new File(itemPath);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        ImageDecoder.Source itemSource = ImageDecoder.createSource(itemFile);
                                        try {
                                            itemBitmap = ImageDecoder.decodeBitmap(itemSource);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            }
                            if (saveBitmap(itemBitmap)) {
                                anySaved = true;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    loaded = anySaved;
                }
                if (!loaded) {
                    // Shown when no picked item could be decoded and saved.
                    Toast.makeText(this, "Unsupported image format", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.closeButton) {
            closeScreen();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.storyEntry);
        this.density = getResources().getDisplayMetrics().density;
        this.imageServer = pickRandomServer();
        this.rootLayout = (RelativeLayout) findViewById(ViewIds.rootLayout);
        this.titleText = (TextView) findViewById(ViewIds.titleText);
        this.closeButton = (Button) findViewById(ViewIds.closeButton);
        this.closeButton.setOnClickListener(this);
        this.closeButton.setTypeface(AppUtils.typeface);
        ((Button) findViewById(ViewIds.addImageButton)).setTypeface(AppUtils.typeface);
        ((Button) findViewById(ViewIds.addImageButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StoryEntry.this.openImagePicker();
            }
        });
        ((Button) findViewById(ViewIds.postButton)).setTypeface(AppUtils.typeface);
        ((Button) findViewById(ViewIds.postButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StoryEntry.this.submitStory();
            }
        });
        this.imagePreview = (ImageView) findViewById(ViewIds.storyImage);
        ((RelativeLayout) findViewById(ViewIds.storyImageContainer)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(StoryEntry.this.imagePath)) {
                    StoryEntry.this.showAlert(1, "", "Remove this story image?", true, true);
                }
            }
        });
        this.contentLayout = (RelativeLayout) findViewById(ViewIds.contentLayout);
        this.scrollView = (ScrollView) findViewById(ViewIds.contentScroll);
        this.postingOverlay = (RelativeLayout) findViewById(ViewIds.progressOverlay);
        this.postingOverlay.setVisibility(View.VISIBLE);
        this.statusText = (TextView) findViewById(ViewIds.progressText);
        // A random int from 1073741813 to 2147483635 followed by the current time in milliseconds
        // is stored in AppUtils.requestToken.
        AppUtils.requestToken = "" + ((int) (Math.random() * 1.073741823E9d) + 1073741813) + System.currentTimeMillis();
        this.postingOverlay.setVisibility(View.INVISIBLE);
        this.cardView = (CardView) findViewById(ViewIds.storyCard);
        this.pullScroll = (PullDownScrollView) findViewById(ViewIds.pullDownScroll);
        this.pullScroll.setPullChangedListener(this);
        this.storyInput = (EditText) findViewById(ViewIds.storyText);
        // Focus and the keyboard are requested as soon as the screen opens.
        this.storyInput.requestFocus();
        showSoftKeyboard(this.storyInput);
        this.storyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                ((TextView) StoryEntry.this.findViewById(ViewIds.storyHint)).setVisibility(charSequence.length() > 0 ? View.GONE : View.VISIBLE);
            }
        });
        // Runs on each layout pass and records that the keyboard has appeared.
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (StoryEntry.this.isKeyboardVisible()) {
                    StoryEntry.this.keyboardShown = true;
                } else if (StoryEntry.this.keyboardShown) {
                    boolean wasPaused = StoryEntry.this.paused;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so a post that finishes later shows no alert.
        this.destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        this.paused = true;
        this.keyboardShown = false;
        // Focus is dropped here and restored with the keyboard when the window regains focus.
        this.refocusPending = true;
        this.storyInput.clearFocus();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the picker once for each camera or storage permission granted in this result.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if ((permission.equals(Manifest.permission.CAMERA) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) && grantResult == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.paused = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Clearing focus first lets showSoftKeyboard request it again and show the keyboard.
        if (hasFocus && this.refocusPending) {
            this.refocusPending = false;
            this.storyInput.clearFocus();
            showSoftKeyboard(this.storyInput);
        }
    }

    public void showSoftKeyboard(View view) {
        // showSoftInput is only called when the view actually took focus.
        if (view.requestFocus()) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onAlertResult(String tag, boolean negative, CharSequence input) {
        int alertId;
        if (!negative && tag.startsWith("alert:")) {
            try {
                alertId = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception ignored) {
                alertId = -1;
            }
            if (alertId >= 0) {
                if (alertId == 2) {
                    closeScreen();
                } else if (alertId == 6) {
                    submitStory();
                } else if (alertId == 1) {
                    clearImagePreview();
                }
            }
        } else if (negative && tag.startsWith("alert:")) {
            try {
                alertId = Integer.parseInt(tag.split(":")[1]);
            } catch (Exception ignored) {
                alertId = -1;
            }
            if (alertId >= 0 && alertId == 6) {
                openImagePicker();
            }
        }
    }
}
