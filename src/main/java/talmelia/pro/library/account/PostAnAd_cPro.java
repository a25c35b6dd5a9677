/*
 * Builds and submits a form for creating or editing a classified posting, with every row created
 * in code and stacked by view id. onCreate decides between edit and new mode from
 * AppUtils.postingToEdit, fixes the posting id and image host, builds the form, and lets
 * applyEditState select the category and subcategory. The two selection indexes point into the key
 * order of AppUtils.categoryTree and into the list from getSubcategoryList, and photoSlots maps
 * "row:col" to a local image path or "existing_image". submitPosting validates the form and fills
 * a parameter map, and SubmitPostingTask sends it from a background thread. If the server does not
 * respond, the task logs in again once and sends the same map a second time.
 */
package talmelia.pro.library.account;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import talmelia.pro.library.Drawables;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.MenuIds;
import talmelia.pro.library.StyleIds;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AlertListener;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.UriUtils;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Receives dialog results through AlertListener.onAlertResult, which acts on the numeric id that
 * showAlert puts into each dialog's fragment tag.
 */
public class PostAnAd_cPro
extends FragmentActivity
implements View.OnClickListener,
AlertListener {

    RelativeLayout contentLayout;
    ScrollView scrollView;
    RelativeLayout formLayout;
    RelativeLayout progressLayout;
    /**
     * Pixel density, used only to scale the text size of the upload progress labels.
     */
    float screenDensity;
    Button backButton;
    TextView titleView;
    /**
     * Display width in pixels, read in onCreate before buildForm, because the photo and license
     * sections size their thumbnails from it.
     */
    int screenWidth;

    /**
     * Becomes true only when AppUtils.postingToEdit is non-empty and its parsed fields contain
     * posting_id. It controls the button text, the collapsed selector rows, the backup call and
     * the dating redirects.
     */
    private boolean editMode = false;
    /**
     * Drives both the title's LengthFilter and its counter, which turns red once the length
     * reaches this value.
     */
    int titleMaxLength = 140;
    /**
     * Holds the "row:col" of the preview tapped for removal. It is set just before alert 6 is
     * shown and read by removePhotoSlot when that alert is confirmed.
     */
    String selectedPhotoKey = "";
    /**
     * For a new posting this is 24 random hex characters. In edit mode it is the posting_id of the
     * posting being edited, so uploads and updates reach the same record.
     */
    String postingId = "";
    /**
     * The image host for this session. It receives photo and license uploads and the photo-list
     * confirmation, and it is stored in photo_info as "count:host".
     */
    String serverHost = "";
    /**
     * One-based position of the next upload progress row. Each photo upload and the final
     * publishing step use one position, and the row's view ids are derived from it.
     */
    int uploadIndex = 1;
    /**
     * Together with photoRowCount this gives a 2 x 2 grid of four slots. Slot (row, col) holds
     * photo number photosPerRow*row+col+1, so slot 1:0 is photo 3.
     */
    int photosPerRow = 2;
    int photoRowCount = 2;
    /**
     * Upper bound in pixels passed to AppUtils.loadScaledBitmap before a photo or license is
     * JPEG-encoded for upload.
     */
    int maxUploadWidth = 900;
    int maxUploadHeight = 900;
    /**
     * Set in addPhotosSection and addLicenseSection as half the screen width, less the 6px column
     * gap, less 20dp. For example, with a width of 1080 and dpToPx(20) returning 60, the size is
     * 1074/2-60 = 477.
     */
    int photoThumbSize;
    /**
     * Colon-joined photo numbers that the host accepted during this submission, for example "2:4".
     * It is reset at the start of each SubmitPostingTask run.
     */
    String uploadedPhotoList = "";
    /**
     * In edit mode this holds the parsed fields of the posting. For a new posting it only carries
     * the categ and subcat codes copied from the search selection, so applyEditState can preselect
     * them.
     */
    HashMap<String, String> editFields = new HashMap<>();
    TextView progressText;
    /**
     * Photo count parsed from photo_info by LoadPhotosTask. getExistingPhotoList walks photo
     * numbers 1 through this value.
     */
    int existingPhotoCount = 0;
    /**
     * Remembers which picker started the permission request, so onRequestPermissionsResult can
     * resume the camera, the license pick or the gallery pick.
     */
    boolean pendingCameraCapture = false;
    boolean pendingLicensePick = false;
    /**
     * Stays false until the first submit. After that, validation colors the labels red and every
     * text change revalidates all fields.
     */
    boolean showValidation = false;
    /**
     * Latitude and longitude are sent with the posting only if either one is farther than 0.01
     * from zero.
     */
    double latitude = 0.0;
    double longitude = 0.0;
    String locationName = "";

    /**
     * Entries use the form "code :: label". They replace the category tree's list when the dating
     * type is selected in a new posting, and getSubcategoryList relabels the x4y entry in place
     * with the user's gender and what they seek.
     */
    ArrayList<String> datingSubcategories = new ArrayList<String>() {
        {
            add("x4y :: Seeking Partner");
            add("cas :: Casual Encounters");
            add("stp :: Strictly Platonic");
            add("msr :: Misc Romance");
        }
    };

    /**
     * Fallback subcategory list, used when the category tree has no list or an empty list for the
     * selected index.
     */
    ArrayList<String> categories = new ArrayList<String>() {
        {
            add("cta :: Cars & Trucks");
            add("zip :: Free Stuff");
            add("ata :: Antiques");
            add("ppa :: Appliances");
            add("ara :: Arts & Crafts");
            add("sna :: Atvs, Utvs, Snowmobiles");
            add("pta :: Auto Parts, General");
            add("wta :: Auto Parts, Wheels & Tires");
            add("baa :: Baby & Kids");
            add("bar :: Barter");
            add("bia :: Bicycles");
            add("bip :: Bicycle Parts");
            add("boo :: Boats");
            add("bpa :: Boat Parts");
            add("bka :: Books");
            add("bfa :: Business");
            add("cta :: Cars & Trucks");
            add("ema :: Cds, Dvds, Vhs");
            add("moa :: Cell Phones");
            add("cla :: Clothing & Acc");
            add("cba :: Collectibles");
            add("sya :: Computers");
            add("syp :: Computer Parts");
            add("ela :: Electronics");
            add("gra :: Farm & Garden");
            add("zip :: Free Stuff");
            add("fua :: Furniture");
            add("gms :: Garage Sales");
            add("foa :: General");
            add("haa :: Health And Beauty");
            add("hva :: Heavy Equipment");
            add("hsa :: Household");
            add("wan :: Items Wanted");
            add("jwa :: Jewelry");
            add("maa :: Materials");
            add("mca :: Motorcycles");
            add("mpa :: Motorcycle Parts");
            add("msa :: Music Instr");
            add("pha :: Photo & Video");
            add("rva :: Recreational Vehicles");
            add("sga :: Sporting");
            add("tia :: Tickets");
            add("tla :: Tools");
            add("taa :: Toys & Games");
            add("tra :: Trailers");
            add("vga :: Video Gaming");
            add("waa :: Wanted");
        }
    };

    /**
     * Each entry is "key :: request parameter :: label :: kind", where kind "i" gives a numeric
     * keyboard. The label is also the base of the view tags (label, label:t, label:e, label:c).
     * pri, age and ren all map to item_price, so the field rules let only one of them be visible
     * at a time.
     */
    ArrayList<String> fieldSpecs = new ArrayList<String>() {
        {
            add("tit :: title :: Title :: s");
            add("des :: text :: Description :: s");
            add("pri :: item_price :: Price :: i");
            add("age :: item_price :: Age :: i");
            add("ren :: item_price :: Rent / Price :: i");
            add("bdr :: item_bedrooms :: Bedrooms :: i");
            add("bth :: item_bathrooms :: Bathrooms :: i");
            add("yea :: xtra_year :: Year :: i");
            add("mak :: xtra_make :: Make :: s");
            add("mod :: xtra_model :: Model :: s");
            add("mil :: xtra_miles :: Mileage :: i");
        }
    };

    /**
     * Sets the top-to-bottom order of the field rows, and the order in which they are validated
     * and collected.
     */
    String[] fieldKeys = { "tit", "yea", "mak", "mod", "mil", "pri", "age", "ren", "bdr", "bth", "des" };

    /**
     * Maps a category or subcategory code to its comma-separated visible field keys. isFieldHidden
     * lets a subcategory rule override the category rule, so the subcategory cta shows year, make,
     * model, mileage, price and description even under sss.
     */
    HashMap<String, String> categoryFieldRules = new HashMap<String, String>() {
        {
            put("default", "tit, des");
            put("sss", "tit, pri, des");
            put("ppp", "tit, age, des");
            put("hhh", "tit, ren, bdr, bth, des");
            put("zip", "tit, des");
            put("bar", "tit, des");
            put("waa", "tit, des");
            put("wan", "tit, des");
            put("cta", "yea, mak, mod, mil, pri, des");
            put("rva", "yea, mak, mod, mil, pri, des");
            put("mca", "yea, mak, mod, mil, pri, des");
        }
    };

    /**
     * Allows a single automatic re-login and resubmit after a "Server is not responding" error.
     */
    int submitRetryCount = 0;
    /**
     * Keeps the map that was last submitted, so AccountSetupTask can send it again with a fresh
     * session code.
     */
    HashMap<String, String> postParams;
    /**
     * Keys are "row:col". Values are local file paths for new photos, or "existing_image" for
     * photos already stored on the server.
     */
    HashMap<String, String> photoSlots = new HashMap<>();
    int selectedPhotoRow;
    int selectedPhotoCol;
    /**
     * An empty string means no license photo. showLicensePhoto sets it only when a thumbnail could
     * be made, and hideLicensePhoto clears it.
     */
    String licensePhotoPath = "";
    /**
     * -1 means nothing is selected. onCreate sets the category index to 0, so the first type is
     * preselected.
     */
    int selectedCategoryIndex = -1;
    int selectedSubcategoryIndex = -1;

    /**
     * Plain file Uri of the camera target. onActivityResult reads its path back after the capture,
     * even on API 24 and above where the camera receives a FileProvider Uri instead.
     */
    private Uri cameraPhotoUri;
    /**
     * Height of an empty photo or license block. A block grows to photoThumbSize while it shows a
     * picture and shrinks back to this height when cleared.
     */
    int emptyPhotoHeight = AppUtils.dpToPx(70.0F);

    /**
     * Returns the menu entries joined with "_:_", which showPicker splits again. Category entries
     * come from AppUtils.categoryTree in key order, which must match the order the index lookups
     * use. With no valid category, the result is an empty string, which splits into one blank menu
     * item.
     */
    private String buildMenuOptions(final String section) {
        ArrayList<String> options = new ArrayList<String>();
        int index = 0;
        if (section.equals("Category")) {
            for (int i = 0; i < AppUtils.categoryTree.size(); ++i) {
                options.add(AppUtils.categoryTree.keySet().toArray()[i].toString());
            }
        } else if (section.equals("Subcategory") && AppUtils.categoryTree.size() > 0 && this.selectedCategoryIndex >= 0 && this.selectedCategoryIndex < AppUtils.categoryTree.size()) {
            ArrayList<String> subcategories = this.getSubcategoryList(this.selectedCategoryIndex);
            while (index < subcategories.size()) {
                options.add(subcategories.get(index));
                ++index;
            }
        }
        return StringUtils.join(options, "_:_");
    }

    /**
     * Looks up the selected entry in the list from getSubcategoryList and returns the code before
     * " :: ". For example, "cta :: Cars & Trucks" gives "cta". It returns "" when an index is -1
     * or out of range, or when the entry does not split into exactly two parts.
     */
    private String getSelectedSubcategoryCode() {
        if (this.selectedCategoryIndex != -1 && this.selectedCategoryIndex < AppUtils.categoryTree.size()) {
            String categoryKey = (String) AppUtils.categoryTree.keySet().toArray()[this.selectedCategoryIndex];
            ArrayList<String> subcategories = this.getSubcategoryList(this.selectedCategoryIndex);
            if (this.selectedSubcategoryIndex != -1 && this.selectedSubcategoryIndex < subcategories.size()) {
                String subcategory = subcategories.get(this.selectedSubcategoryIndex);
                String[] parts = subcategory.split(" :: ");
                if (parts.length == 2) {
                    return parts[0];
                }
            }
        }
        return "";
    }

    /**
     * When editing a posting whose photo_info has a count above zero, for example "3:hostB", this
     * reuses hostB so kept and new photos stay together. Otherwise it picks one entry at random
     * from the colon-separated AppUtils.imageHosts.
     */
    private String pickServerHost() {
        String[] parts;
        if (this.editMode) {
            String photoInfo = this.editFields.getOrDefault("photo_info", "0:");
            if (!photoInfo.startsWith("0:") && (parts = photoInfo.split(":")).length == 2 && AppUtils.parseIntBounded(parts[0], 0, 0, Integer.MAX_VALUE) > 0) {
                return parts[1];
            }
        }
        String[] hosts = AppUtils.imageHosts.split(":");
        int index = new Random().nextInt(hosts.length);
        return hosts[index];
    }

    /**
     * Treats a slot as filled whether it holds a new file path or an existing_image marker.
     */
    private boolean hasPhotoAt(int row, int col) {
        String slotKey = row + ":" + col;
        return this.photoSlots.containsKey(slotKey);
    }

    /**
     * Swaps the post button's card for the spinner while a submission runs. With the card gone the
     * button cannot be tapped again until onPostExecute calls this with false.
     */
    private void setPostButtonBusy(boolean busy) {
        RelativeLayout holder = (RelativeLayout) this.formLayout.findViewWithTag("postButtonHolder");
        CardView cardView = (CardView) holder.findViewWithTag("postButtonHolder:c");
        ProgressBar progressBar = (ProgressBar) holder.findViewWithTag("postButtonHolder:p");
        if (cardView != null) {
            cardView.setVisibility(busy ? View.GONE : View.VISIBLE);
        }
        if (progressBar != null) {
            int visibility = busy ? View.VISIBLE : View.GONE;
            progressBar.setVisibility(visibility);
        }
    }

    /**
     * Treats a category as dating when its key contains "ppp", ignoring case. That is also the
     * category whose field rule shows the Age field.
     */
    private boolean isDatingCategory() {
        if (this.selectedCategoryIndex >= 0 && this.selectedCategoryIndex < AppUtils.categoryTree.keySet().size()) {
            return ((String) AppUtils.categoryTree.keySet().toArray()[this.selectedCategoryIndex]).toLowerCase().contains("ppp");
        }
        return false;
    }

    /**
     * Resets both selector labels to grey, then checks the subcategory first and the category
     * second. When both are missing, the category message wins. Labels turn red only after
     * showValidation is set, but the message is returned either way.
     */
    private String validateSelection() {
        String categoryCode = this.getSelectedCategoryCode();
        String subcategoryCode = this.getSelectedSubcategoryCode();
        String message = "";
        this.setSectionErrorColor(0, false);
        this.setSectionErrorColor(1, false);
        if (this.selectedSubcategoryIndex < 0 || subcategoryCode.equals("")) {
            message = "Please select a category that best matches your posting.";
            if (this.showValidation) {
                this.setSectionErrorColor(1, true);
                message = "Please select a category that best matches your posting.";
            }
        }
        if (this.selectedCategoryIndex < 0 || categoryCode.equals("")) {
            message = "Please select a posting type.";
            if (this.showValidation) {
                this.setSectionErrorColor(0, true);
                message = "Please select a posting type.";
            }
        }
        return message;
    }

    /**
     * Requires at least one photo when none is present and either the category is sss with a
     * subcategory other than waa, wan or tia, or the subcategory requires a license. For example,
     * sss with fua and an empty grid fails, while sss with tia passes.
     */
    private String validatePhotos() {
        String categoryCode = this.getSelectedCategoryCode();
        String subcategoryCode = this.getSelectedSubcategoryCode();
        String message = this.photoSlots.size() == 0 && (categoryCode.equals("sss") && !subcategoryCode.equals("waa") && !subcategoryCode.equals("wan") && !subcategoryCode.equals("tia") || AppUtils.requiresLicense(subcategoryCode)) ? "At least one photo is required for posting to this category." : "";
        this.setPhotosLabelError(this.showValidation && !"".equals(message));
        return message;
    }

    /**
     * Checks only the visible fields: title needs at least 3 characters, description 15, and year,
     * make, model and mileage 2 each. Every field's error is set or cleared, so fixed fields lose
     * their red state, and one combined message is returned.
     */
    private String validateFields() {
        boolean hasErrors = false;
        for (String fieldKey : this.fieldKeys) {
            String[] spec = this.getFieldSpec(fieldKey);
            if (spec.length != 3) continue;
            String label = spec[1];
            if (this.isFieldHidden(this.getSelectedCategoryCode(), this.getSelectedSubcategoryCode(), fieldKey)) continue;
            EditText editText = (EditText) this.formLayout.findViewWithTag(label + ":e");
            String value;
            if (editText != null) {
                value = editText.getText().toString();
            } else {
                value = "";
            }
            String message;
            switch (fieldKey) {
                case "des": {
                    message = value.length() < 15 ? "Your description is too short. Please elaborate." : "";
                    break;
                }
                case "mak": {
                    message = value.length() < 2 ? "Please enter the make of your car (e.g. Ford)." : "";
                    break;
                }
                case "mil": {
                    message = value.length() < 2 ? "Please enter the mileage of your car." : "";
                    break;
                }
                case "mod": {
                    message = value.length() < 2 ? "Please enter the model of your car (e.g. F150)." : "";
                    break;
                }
                case "tit": {
                    message = value.length() <= 2 ? "Please enter a title for your posting." : "";
                    break;
                }
                case "yea": {
                    message = value.length() < 2 ? "Please enter the year of your car." : "";
                    break;
                }
                default: {
                    message = "";
                    break;
                }
            }
            if (!"".equals(message)) {
                hasErrors = true;
            }
            this.showFieldError(fieldKey, message);
        }
        if (!hasErrors) return "";
        return "Please correct the required fields in red.";
    }

    /**
     * Any category code that is not three characters long, including the empty one, is treated as
     * sss. So with nothing selected, the title, price and description rows show. A matching
     * subcategory rule replaces the category rule completely, and the field is visible only if its
     * key appears in the final list after trimming.
     */
    private boolean isFieldHidden(final String categoryCode, final String subcategoryCode, final String fieldKey) {
        String category = categoryCode;
        if (categoryCode.length() != 3) {
            category = "sss";
        }
        String rule = this.categoryFieldRules.get("default");
        if (!"".equals(category) && this.categoryFieldRules.containsKey(category)) {
            rule = this.categoryFieldRules.get(category);
        }
        String visibleFields = rule;
        if (!"".equals(subcategoryCode) && this.categoryFieldRules.containsKey(subcategoryCode)) {
            visibleFields = this.categoryFieldRules.get(subcategoryCode);
        }
        for (String field : visibleFields.split(",")) {
            if (fieldKey.equals(field.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Posting to dating is allowed only when both gender and seeking are "w" or "m" and the
     * profile is flagged complete.
     */
    private boolean hasDatingProfile() {
        if (!"w".equals(AppUtils.datingGender) && !"m".equals(AppUtils.datingGender)) {
            return false;
        }
        if (!"w".equals(AppUtils.datingSeeking) && !"m".equals(AppUtils.datingSeeking)) {
            return false;
        }
        return AppUtils.datingProfileComplete;
    }

    /**
     * Draws 24 values from 0 to 15 and appends their hex digits, giving a 96-bit id such as
     * "3fa0…".
     */
    private String generatePostingId() {
        SecureRandom random = new SecureRandom();
        String id = "";
        int count = 0;
        while (count < 24) {
            id = id + Integer.toHexString(random.nextInt(16));
            ++count;
        }
        return id.toLowerCase();
    }

    /**
     * Parses the posting to edit and turns "\/" sequences in the title and text into "/". It then
     * expands the "extra" value ("name=value, name=value") into keys named after the lowercased
     * form label. For example, xtra_make=Ford becomes "make", which is the key addFieldRow looks
     * up from its label. Entries whose label or decoded value is empty are dropped.
     */
    private void loadEditFields() {
        HashMap<String, String> fields;
        this.editFields = AppUtils.parseParams(AppUtils.postingToEdit);
        if (this.editFields.containsKey("title")) {
            fields = this.editFields;
            fields.put("title", fields.get("title").replaceAll("[\\\\]+/", "/"));
        }
        if (this.editFields.containsKey("text")) {
            fields = this.editFields;
            fields.put("text", fields.get("text").replaceAll("[\\\\]+/", "/"));
        }
        if (this.editFields.containsKey("extra") && !"".equals(this.editFields.get("extra"))) {
            String[] extras = this.editFields.get("extra").split(", ");
            this.editFields.remove("extra");
            for (String extra : extras) {
                String[] pair = extra.split("=");
                if (pair.length == 2) {
                    String key = this.getFieldKeyForName(pair[0]).toLowerCase();
                    String value = AppUtils.decodeField(pair[1]);
                    if (!"".equals(key) && !"".equals(value)) {
                        this.editFields.put(key, value);
                    }
                }
            }
        }
        // Clears the shared edit request, so the next time this screen opens it starts as a new
        // posting unless the request is set again.
        AppUtils.postingToEdit = "";
    }

    private void setPhotosLabelError(final boolean error) {
        TextView textView = (TextView) ((RelativeLayout) this.formLayout.findViewWithTag("Photos")).findViewWithTag("Photos:l");
        String color = error ? "#ff0000" : "#888888";
        textView.setTextColor(Color.parseColor(color));
    }

    /**
     * Uses the tapped slot if it is free, otherwise the first free slot in row-major order. When
     * all four slots are full, the photo is dropped without a message. Paths that lack
     * AppUtils.imageFilePrefix are first copied to a new app image file with the EXIF orientation
     * applied, so the slot never depends on the picker's file.
     */
    private void addPhotoToSlot(String path) {
        int row;
        int col;
        if (!this.hasPhotoAt(this.selectedPhotoRow, this.selectedPhotoCol)) {
            row = this.selectedPhotoRow;
            col = this.selectedPhotoCol;
        } else {
            row = -1;
            col = -1;
            // first free slot
            for (int r = 0; r < this.photoRowCount; ++r) {
                for (int c = 0; c < this.photosPerRow; ++c) {
                    if ((row == -1 || col == -1) && !this.hasPhotoAt(r, c)) {
                        row = r;
                        col = c;
                    }
                }
            }
        }
        if (row == -1 || col == -1) {
            return;
        }
        String slotKey = row + ":" + col;
        String blockTag = "photoBlock:" + slotKey;
        RelativeLayout block = (RelativeLayout) this.formLayout.findViewWithTag(blockTag);
        RelativeLayout preview = (RelativeLayout) block.findViewWithTag(blockTag + ":p");
        String imagePath = path;
        if (!path.contains(AppUtils.imageFilePrefix)) {
            String copyPath = AppUtils.newImagePath(this);
            AppUtils.copyFile(path, copyPath);
            AppUtils.applyOrientation(copyPath, AppUtils.getImageOrientation(this, copyPath));
            imagePath = copyPath;
        }
        Bitmap decoded;
        // ImageDecoder is tried first on API 28 and above, and BitmapFactory covers older versions
        // and any ImageDecoder failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source source = ImageDecoder.createSource(new File(imagePath));
            try {
                decoded = ImageDecoder.decodeBitmap(source);
            } catch (Exception exception) {
                decoded = null;
            }
        } else {
            decoded = null;
        }
        if (decoded == null) {
            try {
                decoded = BitmapFactory.decodeFile(imagePath);
            } catch (Exception exception) {
            }
        }
        Bitmap thumbnail = null;
        if (decoded != null) {
            // OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the full-size bitmap. The check
            // below recycles it only if it is still a separate bitmap that is not the thumbnail.
            thumbnail = ThumbnailUtils.extractThumbnail(decoded, this.photoThumbSize, this.photoThumbSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        if (thumbnail != decoded && decoded != null) {
            decoded.recycle();
        }
        // When a thumbnail exists, the block grows to the thumbnail size and the slot is recorded.
        // When decoding fails, the block shrinks back and any earlier entry for that slot is
        // removed.
        if (thumbnail != null) {
            ((ImageView) preview.findViewById(ViewIds.photoImage)).setImageBitmap(thumbnail);
            preview.setVisibility(View.VISIBLE);
            block.getLayoutParams().height = this.photoThumbSize;
            this.photoSlots.put(slotKey, imagePath);
        } else {
            block.getLayoutParams().height = this.emptyPhotoHeight;
            this.photoSlots.remove(slotKey);
        }
        // Recomputes which empty slot to show and, through validatePhotos, the color of the Photos
        // label.
        this.updatePhotoVisibility();
        this.validatePhotos();
    }

    /**
     * Follows the same copy-and-orient step as addPhotoToSlot. The block becomes a thumbnail-sized
     * square only on success. On failure it returns to full width, the preview is hidden and
     * licensePhotoPath is cleared.
     */
    private void showLicensePhoto(String path) {
        RelativeLayout block = (RelativeLayout) this.formLayout.findViewWithTag("licensePhotoBlock");
        RelativeLayout preview = (RelativeLayout) block.findViewWithTag("licensePhotoBlock" + ":p");
        String imagePath = path;
        if (!path.contains(AppUtils.imageFilePrefix)) {
            String copyPath = AppUtils.newImagePath(this);
            AppUtils.copyFile(path, copyPath);
            AppUtils.applyOrientation(copyPath, AppUtils.getImageOrientation(this, copyPath));
            imagePath = copyPath;
        }
        Bitmap thumbnail = null;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap != null) {
            thumbnail = ThumbnailUtils.extractThumbnail(bitmap, this.photoThumbSize, this.photoThumbSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        if (thumbnail != null) {
            ((ImageView) preview.findViewById(ViewIds.photoImage)).setImageBitmap(thumbnail);
            preview.setVisibility(View.VISIBLE);
            block.getLayoutParams().width = this.photoThumbSize;
            block.getLayoutParams().height = this.photoThumbSize;
            this.licensePhotoPath = imagePath;
            return;
        }
        preview.setVisibility(View.GONE);
        this.licensePhotoPath = "";
        block.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        block.getLayoutParams().height = this.emptyPhotoHeight;
    }

    /**
     * Order matters: the selection is checked before anything else, dating eligibility next, then
     * fields, license and photos. Only the first message found is shown. A new dating posting
     * without a complete profile broadcasts a request to open the dating profile and returns to
     * the main screen instead of showing an error.
     */
    private void submitPosting() {
        this.showValidation = true;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("s", AppUtils.account.pendingCode);
        params.put("posting_id", this.postingId);
        params.put("in_editing", this.editMode ? "1" : "0");
        String categoryCode = this.getSelectedCategoryCode();
        String subcategoryCode = this.getSelectedSubcategoryCode();
        // The generic x4y subcategory is sent as the user's combination, for example "w4m" for a
        // woman seeking men.
        if ("x4y".equals(subcategoryCode)) {
            subcategoryCode = AppUtils.datingGender + "4" + AppUtils.datingSeeking;
        }
        params.put("cat", categoryCode);
        params.put("subcat", subcategoryCode);
        String selectionError = this.validateSelection();
        if (!"".equals(selectionError)) {
            this.showError(selectionError);
            return;
        }
        if (!(this.editMode || !this.isDatingCategory() || this.hasDatingProfile())) {
            Intent intent = new Intent("OpenMyDatingProfileWithAlert");
            intent.putExtra("alertMessage", "Please complete your Dating Profile to enable posting to dating.");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            this.openMainScreen();
            return;
        }
        // Reads only the visible rows and stores each under its request parameter. Because pri,
        // age and ren all map to item_price, the one visible row supplies that value.
        for (String fieldKey : this.fieldKeys) {
            String[] spec = this.getFieldSpec(fieldKey);
            if (spec.length != 3) continue;
            String paramName = spec[0];
            String label = spec[1];
            if (this.isFieldHidden(categoryCode, subcategoryCode, fieldKey)) continue;
            String value = ((EditText) this.formLayout.findViewWithTag(label + ":e")).getText().toString();
            params.put(paramName, value);
        }
        boolean hasMake = params.containsKey("xtra_make");
        String message = this.validateFields();
        // The license check runs only when all fields are valid, so a field error is reported
        // before a missing license.
        if ("".equals(message) && AppUtils.requiresLicense(this.getSelectedSubcategoryCode()) && "".equals(this.licensePhotoPath)) {
            message = "Please upload a copy of your License.";
        }
        // Car-style categories hide the title row, so the title is built from year, make and
        // model. For example, "2010", "Ford" and "F150" give "2010 Ford F150".
        if (hasMake) {
            params.put("title", params.get("xtra_year") + " " + params.get("xtra_make") + " " + params.get("xtra_model"));
        }
        if ("".equals(message)) {
            message = this.validatePhotos();
        }
        if (message.length() > 0) {
            this.showError(message);
            return;
        }
        // A new dating posting gets a " [w4m]"-style suffix on its title unless the title already
        // contains that tag.
        if (this.isDatingCategory() && !this.editMode) {
            String genderTag = AppUtils.datingGender + "4" + AppUtils.datingSeeking;
            if (!params.get("title").contains(genderTag)) {
                params.put("title", params.get("title") + " [" + genderTag + "]");
            }
        }
        // Only xtra_ values are encoded. Replacing the value of an existing key is not a
        // structural change to a HashMap, so putting during this keySet loop does not fail.
        for (String key : params.keySet()) {
            if (!key.startsWith("xtra_")) continue;
            params.put(key, AppUtils.encodeParam(params.get(key)));
        }
        this.postParams = params;
        // THREAD_POOL_EXECUTOR lets the upload run alongside other background tasks, such as the
        // temp-file cleanup, instead of waiting for them to finish.
        new SubmitPostingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to a new app image path, resets its orientation to
     * 0, and then shows it as the license (request 888) or in a photo slot. It returns true when a
     * non-empty file was written, even if addPhotoToSlot then finds no free slot.
     */
    private boolean saveAndShowPhoto(Bitmap bitmap, boolean isLicense) {
        boolean saved = false;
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
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            catch (Exception exception) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            catch (Throwable throwable) {
                fileOutputStream.flush();
                fileOutputStream.close();
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                throw throwable;
            }
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
        }
        catch (Exception exception) {
        }
        AppUtils.applyOrientation(path, 0);
        if (new File(path).length() != 0L) {
            if (isLicense) {
                this.showLicensePhoto(path);
            } else {
                this.addPhotoToSlot(path);
            }
            saved = true;
        }
        return saved;
    }

    /**
     * For "zip" and "cta", when exactly one entry starts with the prefix and it sits in the first
     * five positions, a second copy is inserted among the rest at its alphabetical place. The copy
     * goes after the last entry from index 5 onwards whose name sorts before it, for example after
     * "Farm & Garden" for "Free Stuff". Once a copy exists there are two matches, so calling this
     * again adds nothing more. The list is changed in place and returned.
     */
    private ArrayList<String> reorderCategories(ArrayList<String> list) {
        String[] prefixes = new String[]{"zip", "cta"};
        for (int p = 0; p < 2; ++p) {
            String prefix = prefixes[p];
            ArrayList<Integer> matches = new ArrayList<Integer>();
            String name = "";
            for (int i = 0; i < list.size(); ++i) {
                if (!list.get(i).startsWith(prefix)) continue;
                matches.add(i);
                String[] parts = list.get(i).split(" :: ");
                if (parts.length != 2) continue;
                name = parts[1];
            }
            if (matches.size() != 1 || matches.get(0) >= 5 || "".equals(name)) continue;
            // also list the entry at its alphabetical position after the pinned top entries
            String entry = list.get(matches.get(0));
            int insertAfter = -1;
            for (int i = 5; i < list.size(); ++i) {
                String[] parts = list.get(i).split(" :: ");
                if (parts.length != 2 || name.compareTo(parts[1]) <= 0) continue;
                insertAfter = i;
            }
            if (insertAfter <= -1 || insertAfter >= list.size()) continue;
            list.add(insertAfter + 1, entry);
        }
        return list;
    }

    /**
     * The path is cleared immediately, so a submit during the 250 ms fade already counts the
     * license as missing. The view reset waits for the animation to end.
     */
    private void hideLicensePhoto() {
        final RelativeLayout block = (RelativeLayout) this.formLayout.findViewWithTag("licensePhotoBlock");
        if (block == null) {
            return;
        }
        final RelativeLayout preview = (RelativeLayout) block.findViewWithTag("licensePhotoBlock" + ":p");
        final ImageView imageView = (ImageView) preview.findViewById(ViewIds.photoImage);
        preview.animate().alpha(0.0f).setDuration(250L).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                preview.setVisibility(View.INVISIBLE);
                preview.setAlpha(1.0f);
                imageView.setImageBitmap(null);
                block.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                block.getLayoutParams().height = PostAnAd_cPro.this.emptyPhotoHeight;
            }
        });
        this.licensePhotoPath = "";
    }

    /**
     * The slot is removed from photoSlots before the fade finishes, so the visibility and
     * validation updates below already treat it as empty.
     */
    private void removePhotoSlot() {
        String blockTag = "photoBlock:" + this.selectedPhotoKey;
        final RelativeLayout block = (RelativeLayout) this.formLayout.findViewWithTag(blockTag);
        if (block == null) {
            return;
        }
        final RelativeLayout preview = (RelativeLayout) block.findViewWithTag(blockTag + ":p");
        final ImageView imageView = (ImageView) preview.findViewById(ViewIds.photoImage);
        preview.animate().alpha(0.0f).setDuration(250L).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                preview.setVisibility(View.INVISIBLE);
                preview.setAlpha(1.0f);
                imageView.setImageBitmap(null);
                block.getLayoutParams().height = PostAnAd_cPro.this.emptyPhotoHeight;
            }
        });
        this.photoSlots.remove(this.selectedPhotoKey);
        this.updatePhotoVisibility();
        this.validatePhotos();
    }

    /**
     * Shows or hides each field row, the dating warning and the license section for the current
     * selection. It also recolors the selector labels through validateSelection and ignores that
     * method's message.
     */
    private void refreshFieldVisibility() {
        for (String fieldKey : this.fieldKeys) {
            String[] spec = this.getFieldSpec(fieldKey);
            if (spec.length != 3) continue;
            String label = spec[1];
            RelativeLayout row = (RelativeLayout) this.formLayout.findViewWithTag(label);
            int visibility = this.isFieldHidden(this.getSelectedCategoryCode(), this.getSelectedSubcategoryCode(), fieldKey) ? View.GONE : View.VISIBLE;
            row.setVisibility(visibility);
        }
        this.validateSelection();
        RelativeLayout warning = (RelativeLayout) this.formLayout.findViewWithTag("noNudesWarning");
        if (warning != null) {
            int visibility = this.isDatingCategory() ? View.VISIBLE : View.GONE;
            warning.setVisibility(visibility);
        }
        RelativeLayout license = (RelativeLayout) this.formLayout.findViewWithTag("License");
        if (license != null) {
            int visibility = AppUtils.requiresLicense(this.getSelectedSubcategoryCode()) ? View.VISIBLE : View.GONE;
            license.setVisibility(visibility);
        }
    }

    /**
     * Closes every open camera/gallery chooser and restores the add icons, so at most one chooser
     * is open after any picker action.
     */
    private void resetPhotoBlocks() {
        for (int row = 0; row < this.photoRowCount; ++row) {
            for (int col = 0; col < this.photosPerRow; ++col) {
                String slotKey = row + ":" + col;
                String blockTag = "photoBlock:" + slotKey;
                RelativeLayout block = (RelativeLayout) this.formLayout.findViewWithTag(blockTag);
                ((ImageView) block.findViewWithTag(blockTag + ":l")).setVisibility(View.VISIBLE);
                ((RelativeLayout) block.findViewById(ViewIds.photoSourceChooser)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows every slot up to the last filled one, plus one empty slot. For example, with photos in
     * 0:0 and 1:0 the last index is 2, so 4 blocks show. With no photos only 0:0 shows. Empty
     * slots before the last filled one stay visible.
     */
    private void updatePhotoVisibility() {
        int lastFilled = -1;
        for (int row = 0; row < this.photoRowCount; ++row) {
            for (int col = 0; col < this.photosPerRow; ++col) {
                int index = this.photosPerRow * row + col;
                String slotKey = row + ":" + col;
                if (this.photoSlots.containsKey(slotKey)) {
                    lastFilled = index;
                }
            }
        }
        // show filled slots plus one empty slot
        int visibleCount = lastFilled + 1 + 1;
        for (int row = 0; row < this.photoRowCount; ++row) {
            for (int col = 0; col < this.photosPerRow; ++col) {
                boolean visible = this.photosPerRow * row + col < visibleCount;
                String slotKey = row + ":" + col;
                String blockTag = "photoBlock:" + slotKey;
                ((RelativeLayout) this.formLayout.findViewWithTag(blockTag)).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void resetSubcategoryLabel() {
        RelativeLayout section = (RelativeLayout) this.formLayout.findViewWithTag("Subcategory");
        ((TextView) section.findViewWithTag("Subcategory:t")).setText("Select category");
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings the existing main screen forward and removes the activities
     * above it, including this one.
     */
    private void openMainScreen() {
        Intent intent = new Intent(this, MainScreen_Integrated.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(intent);
    }

    /**
     * Posting to the ScrollView delays the scroll until the pending layout pass has finished, so
     * the focused row's position is correct.
     */
    private void scrollToFieldTop(final int top) {
        this.scrollView.post(new Runnable() {

            @Override
            public void run() {
                PostAnAd_cPro.this.scrollView.smoothScrollTo(0, top);
            }
        });
    }

    private void scrollToBottom() {
        if (this.scrollView != null) {
            this.scrollView.post(new Runnable() {

                @Override
                public void run() {
                    PostAnAd_cPro.this.scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Each builder returns the id of the view it added, and the next one is placed BELOW it. The
     * order is type row, category row, fields, dating warning, photos, license and post button.
     * updatePhotoVisibility must run after the photo blocks exist. Kept server photos are loaded
     * only in edit mode with a photo_info count other than 0.
     */
    private void buildForm() {
        // The type row (isCategory true) is always collapsed, so only the category row under it
        // can be shown, and that row is collapsed too in edit mode.
        int lastId = this.addSelectorRow("Select category", this.addSelectorRow("Select type", -1, true), false);
        for (String fieldKey : this.fieldKeys) {
            lastId = this.addFieldRow(fieldKey, lastId);
        }
        int photosId = this.addPhotosSection(this.addNudeWarning(lastId));
        this.updatePhotoVisibility();
        this.addPostButton(this.addLicenseSection(photosId));
        this.formLayout.setVisibility(View.VISIBLE);
        this.contentLayout.setVisibility(View.VISIBLE);
        if (this.editMode) {
            this.applyEditState();
        }
        if (this.editMode && this.editFields.containsKey("photo_info")) {
            String photoInfo = this.editFields.get("photo_info");
            if (!photoInfo.startsWith("0:")) {
                this.loadExistingPhotos(photoInfo);
            }
        }
    }

    /**
     * Section 0 is the type row (tag "Category") and any other value is the category row (tag
     * "Subcategory").
     */
    private void setSectionErrorColor(int section, boolean error) {
        RelativeLayout layout = (RelativeLayout) this.formLayout.findViewWithTag(section == 0 ? "Category" : "Subcategory");
        TextView textView = (TextView) layout.findViewWithTag(section == 0 ? "Category:d" : "Subcategory:d");
        String color = error ? "#ff0000" : "#888888";
        textView.setTextColor(Color.parseColor(color));
    }

    /**
     * Called from background tasks, so the view changes run on the UI thread. The progress views
     * use ids based on position: track 12200+p, indicator 12300+p and done icon 12400+p, so
     * position 3 finds track 12203.
     */
    private void hideUploadProgress(final int position) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                RelativeLayout track = (RelativeLayout) PostAnAd_cPro.this.findViewById(position + 12200);
                RelativeLayout indicator = (RelativeLayout) PostAnAd_cPro.this.findViewById(position + 12300);
                RelativeLayout doneIcon = (RelativeLayout) PostAnAd_cPro.this.findViewById(position + 12400);
                indicator.clearAnimation();
                track.setVisibility(View.GONE);
                doneIcon.setVisibility(View.VISIBLE);
            }

        });
    }

    /**
     * Starts hidden. refreshFieldVisibility shows it only for subcategories that
     * AppUtils.requiresLicense accepts. Tapping the empty block opens the license picker, and
     * tapping the preview asks to remove it under alert id 616.
     */
    private int addLicenseSection(int belowId) {
        this.photoThumbSize = (this.screenWidth - 6) / 2 - AppUtils.dpToPx(20.0F);
        RelativeLayout section = new RelativeLayout(this);
        section.setTag("License");
        int sectionId = AppUtils.generateViewId();
        section.setId(sectionId);
        section.setPadding(0, AppUtils.dpToPx(30.0F), 0, 0);
        RelativeLayout.LayoutParams sectionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (belowId != -1) {
            sectionParams.addRule(RelativeLayout.BELOW, belowId);
        }
        this.formLayout.addView(section, sectionParams);
        section.setVisibility(View.GONE);
        TextView label = new TextView(this);
        label.setText("Service license:");
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        label.setTextColor(Color.parseColor("#888888"));
        label.setId(AppUtils.generateViewId());
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(AppUtils.dpToPx(20.0F), 0, 0, AppUtils.dpToPx(4.0F));
        section.addView(label, labelParams);
        RelativeLayout block = new RelativeLayout(this);
        block.setId(AppUtils.generateViewId());
        block.setTag("licensePhotoBlock");
        block.setBackgroundColor(Color.parseColor("#f5f5f5"));
        RelativeLayout.LayoutParams blockParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.emptyPhotoHeight);
        blockParams.setMargins(AppUtils.dpToPx(20.0F), 0, AppUtils.dpToPx(20.0F), 0);
        blockParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        blockParams.addRule(RelativeLayout.BELOW, label.getId());
        section.addView(block, blockParams);
        block.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PostAnAd_cPro.this.pickLicensePhoto();
            }
        });
        ImageView icon = new ImageView(this);
        icon.setId(AppUtils.generateViewId());
        icon.setTag("licensePhotoBlock" + ":l");
        icon.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), Drawables.licenseIcon, null));
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(24.0F), AppUtils.dpToPx(24.0F));
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        icon.setLayoutParams(iconParams);
        block.addView(icon);
        RelativeLayout preview = (RelativeLayout) LayoutInflater.from(this).inflate(LayoutIds.photoPreview, null, false);
        preview.setTag("licensePhotoBlock" + ":p");
        ((RelativeLayout) preview.findViewById(ViewIds.removePhotoButton)).setTag("licensePhotoBlock" + ":x");
        block.addView(preview);
        preview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PostAnAd_cPro.this.showAlert(616, "", "Remove license photo?", true, true);
            }
        });
        return sectionId;
    }

    /**
     * An index past the end of the tree falls back to 0. The dating list replaces the tree's list
     * only for a new posting, and that check uses the current selectedCategoryIndex rather than
     * the parameter. A null or empty result falls back to the built-in categories. The chosen list
     * is edited in place by the reorder, the x4y relabel and the removals.
     */
    private ArrayList<String> getSubcategoryList(int categoryIndex) {
        if (categoryIndex >= AppUtils.categoryTree.size()) {
            categoryIndex = 0;
        }
        ArrayList<String> list = this.categories;
        if (categoryIndex < AppUtils.categoryTree.size()) {
            String categoryKey = (String) AppUtils.categoryTree.keySet().toArray()[categoryIndex];
            list = this.reorderCategories(this.isDatingCategory() && !this.editMode ? this.datingSubcategories : AppUtils.categoryTree.get(categoryKey));
        }
        if (list == null || list.size() == 0) {
            list = this.categories;
        }
        for (int i = 0; i < list.size(); ++i) {
            if (!list.get(i).startsWith("x4y :: ")) continue;
            // Any value other than "w" reads as Men, so gender "w" seeking "m" gives "Women
            // Looking for Men".
            String own = "w".equals(AppUtils.datingGender) ? "Women" : "Men";
            String sought = "w".equals(AppUtils.datingSeeking) ? "Women" : "Men";
            list.set(i, "x4y :: " + own + " Looking for " + sought);
        }
        // drops entries whose code is one letter repeated three times
        Pattern pattern = Pattern.compile("([a-z])\\1{2}");
        for (int i = 0; i < list.size(); ++i) {
            String entry = list.get(i);
            if (entry.length() < 3 || pattern.matcher(entry.substring(0, 3)).find()) {
                // Decrementing i after each removal rechecks the entry that moved into the removed
                // position, so two removable entries in a row are both dropped.
                list.remove(i);
                --i;
            }
        }
        return list;
    }

    /**
     * The pending flags are set before the permission check, so a later grant in
     * onRequestPermissionsResult resumes the license pick. It uses request code 888 and allows a
     * single image. If starting the ACTION_GET_CONTENT chooser throws, ACTION_PICK is used
     * instead.
     */
    private void pickLicensePhoto() {
        this.resetPhotoBlocks();
        AppUtils.clearFocus(this);
        boolean started = false;
        this.pendingCameraCapture = false;
        this.pendingLicensePick = true;
        if (!AppUtils.checkPermission(this, 7)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                this.startActivityForResult(Intent.createChooser(intent, "Select License Photo"), 888);
                started = true;
            }
            catch (Exception exception) {
            }
        }
        if (started) return;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        this.startActivityForResult(intent, 888);
    }

    /**
     * A non-empty message enables and shows the error under the field. An empty one clears the
     * error and disables it, so the layout does not keep space for an error line.
     */
    private void showFieldError(String fieldKey, String message) {
        String[] spec = this.getFieldSpec(fieldKey);
        if (spec.length != 3) return;
        String label = spec[1];
        TextInputLayout inputLayout = (TextInputLayout) this.formLayout.findViewWithTag(label + ":t");
        if (inputLayout == null) return;
        if (!"".equals(message)) {
            inputLayout.setErrorEnabled(true);
            inputLayout.setError(message);
        } else {
            inputLayout.setError(null);
            inputLayout.setErrorEnabled(false);
        }
    }

    /**
     * A red warning card, hidden until refreshFieldVisibility finds a dating category. The left
     * view shows a glyph from AppUtils.iconTypeface, and the right view shows the warning text.
     */
    private int addNudeWarning(int belowId) {
        RelativeLayout section = new RelativeLayout(this);
        int sectionId = AppUtils.generateViewId();
        section.setId(sectionId);
        section.setTag("noNudesWarning");
        RelativeLayout.LayoutParams sectionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (belowId != -1) {
            sectionParams.addRule(RelativeLayout.BELOW, belowId);
        }
        sectionParams.setMargins(AppUtils.dpToPx(20.0F), AppUtils.dpToPx(30.0F), AppUtils.dpToPx(20.0F), AppUtils.dpToPx(0.0F));
        section.setVisibility(View.GONE);
        this.formLayout.addView(section, sectionParams);
        CardView cardView = new CardView(this);
        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cardView.setCardBackgroundColor(Color.parseColor("#ffeeee"));
        cardView.setRadius(AppUtils.dpToPx(10.0F));
        section.addView(cardView, cardParams);
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(55.0F));
        rowParams.setMargins(AppUtils.dpToPx(10.0F), AppUtils.dpToPx(10.0F), AppUtils.dpToPx(10.0F), AppUtils.dpToPx(10.0F));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        cardView.addView(linearLayout, rowParams);
        TextView iconView = new TextView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 4.0f);
        iconView.setText("\uf12a");
        iconView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        iconView.setTypeface(AppUtils.iconTypeface);
        iconView.setTextColor(Color.parseColor("#880000"));
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 44.0f);
        iconView.setGravity(Gravity.CENTER);
        linearLayout.addView(iconView, iconParams);
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        textView.setText("No R-rated photos please. Posting nude or sexually explicit photos will get your account blocked.");
        textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textView.setTextColor(Color.parseColor("#880000"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        textView.setGravity(Gravity.CENTER);
        linearLayout.addView(textView, textParams);
        return sectionId;
    }

    /**
     * Runs on the submit task's background thread. The photo is scaled to at most maxUploadWidth
     * by maxUploadHeight, sent as a quality-100 JPEG data URI with tag "imageN", and recorded in
     * uploadedPhotoList only when the reply starts with "result:ok". If encoding fails, no request
     * is sent and no progress position is used.
     */
    private void uploadPhoto(String path, int photoNumber) {
        Bitmap bitmap = AppUtils.loadScaledBitmap(path, this.maxUploadWidth, this.maxUploadHeight);
        String encoded;
        if (bitmap != null) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                encoded = Base64.encodeToString(stream.toByteArray(), 0);
            }
            catch (Exception exception) {
                encoded = "";
            }
        } else {
            encoded = "";
        }
        if (encoded.length() > 0) {
            this.showUploadProgress(this.uploadIndex, photoNumber);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("posting_id", this.postingId);
            params.put("image", "data:image/jpeg;base64," + encoded);
            params.put("tag", "image" + photoNumber);
            if (HttpHelper.httpRequest("POST", "https://" + this.serverHost + "/i/pi.x", params, false).startsWith("result:ok")) {
                if (this.uploadedPhotoList.length() > 0) {
                    this.uploadedPhotoList = this.uploadedPhotoList + ":";
                }
                this.uploadedPhotoList = this.uploadedPhotoList + photoNumber;
            }
            // The row is marked done even when the host rejected the photo, and the post-increment
            // moves the next row below this one.
            this.hideUploadProgress(this.uploadIndex++);
        }
    }

    /**
     * On devices without a camera, a tap goes straight to the gallery. Otherwise the slot key,
     * such as "1:0", is parsed into the target slot for addPhotoToSlot. The add icon is hidden and
     * the camera/gallery chooser grows in from almost zero width while fading in.
     */
    private void onPhotoSlotClicked(String slotKey) {
        this.resetPhotoBlocks();
        AppUtils.clearFocus(this);
        if (!this.getPackageManager().hasSystemFeature("android.hardware.camera")) {
            this.pickPhotos();
            return;
        }
        String[] parts = slotKey.split(":");
        if (parts.length != 2) return;
        int row = AppUtils.parseIntBounded(parts[0], -1, -1, Integer.MAX_VALUE);
        int col = AppUtils.parseIntBounded(parts[1], -1, -1, Integer.MAX_VALUE);
        if (row == -1) return;
        if (col == -1) return;
        this.selectedPhotoRow = row;
        this.selectedPhotoCol = col;
        String blockTag = "photoBlock:" + row + ":" + col;
        RelativeLayout block = (RelativeLayout) this.formLayout.findViewWithTag(blockTag);
        ((ImageView) block.findViewWithTag(blockTag + ":l")).setVisibility(View.INVISIBLE);
        RelativeLayout chooser = (RelativeLayout) block.findViewById(ViewIds.photoSourceChooser);
        chooser.setAlpha(0.0f);
        chooser.setVisibility(View.VISIBLE);
        chooser.setScaleX(0.001f);
        chooser.animate().scaleX(1.0f).alpha(1.0f).setDuration(250L).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
            }
        });
    }

    /**
     * Encodes the license the same way as uploadPhoto and posts it to the license endpoint during
     * submission. The reply is not checked, and no progress row is added.
     */
    private void uploadLicense(String path) {
        Bitmap bitmap = AppUtils.loadScaledBitmap(path, this.maxUploadWidth, this.maxUploadHeight);
        String encoded;
        if (bitmap != null) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                encoded = Base64.encodeToString(stream.toByteArray(), 0);
            }
            catch (Exception exception) {
                encoded = "";
            }
        } else {
            encoded = "";
        }
        if (encoded.length() > 0) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("posting_id", this.postingId);
            params.put("image", "data:image/jpeg;base64," + encoded);
            HttpHelper.httpRequest("POST", "https://" + this.serverHost + "/i/lcns.x", params, false).startsWith("result:ok");
        }
    }

    /**
     * Builds a grid of photoRowCount rows by photosPerRow blocks, with a 6px gap after column 0
     * and under row 0. Each block stacks an add icon, a camera/gallery chooser and a hidden
     * preview. Once the preview is visible it covers the block, so taps go to the removal prompt
     * instead of the chooser.
     */
    private int addPhotosSection(int belowId) {
        this.photoThumbSize = (this.screenWidth - 6) / 2 - AppUtils.dpToPx(20.0F);
        RelativeLayout section = new RelativeLayout(this);
        section.setTag("Photos");
        int sectionId = AppUtils.generateViewId();
        section.setId(sectionId);
        section.setPadding(0, AppUtils.dpToPx(30.0F), 0, 0);
        int previousRowId = -1;
        RelativeLayout.LayoutParams sectionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (belowId != -1) {
            sectionParams.addRule(RelativeLayout.BELOW, belowId);
        }
        this.formLayout.addView(section, sectionParams);
        TextView label = new TextView(this);
        label.setText("Photos:");
        label.setTag("Photos:l");
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        label.setTextColor(Color.parseColor("#888888"));
        label.setId(AppUtils.generateViewId());
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(AppUtils.dpToPx(20.0F), 0, 0, AppUtils.dpToPx(4.0F));
        section.addView(label, labelParams);
        RelativeLayout grid = new RelativeLayout(this);
        RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        gridParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        gridParams.addRule(RelativeLayout.BELOW, label.getId());
        section.addView(grid, gridParams);
        int row = 0;
        int previousBlockId = -1;
        while (row < this.photoRowCount) {
            RelativeLayout rowLayout = new RelativeLayout(this);
            int rowId = AppUtils.generateViewId();
            rowLayout.setId(rowId);
            RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (row > 0) {
                rowParams.addRule(RelativeLayout.BELOW, previousRowId);
            }
            rowParams.setMargins(0, 0, 0, row == 0 ? 6 : 0);
            grid.addView(rowLayout, rowParams);
            int col = 0;
            while (col < this.photosPerRow) {
                int rightMargin = col == 0 ? 6 : 0;
                final String slotKey = row + ":" + col;
                String blockTag = "photoBlock:" + slotKey;
                RelativeLayout block = new RelativeLayout(this);
                int blockId = AppUtils.generateViewId();
                block.setId(blockId);
                block.setTag(blockTag);
                block.setBackgroundColor(Color.parseColor("#f5f5f5"));
                RelativeLayout.LayoutParams blockParams = new RelativeLayout.LayoutParams(this.photoThumbSize, this.emptyPhotoHeight);
                blockParams.setMargins(0, 0, rightMargin, 0);
                if (col > 0) {
                    blockParams.addRule(RelativeLayout.RIGHT_OF, previousBlockId);
                }
                blockParams.addRule(row == 0 ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
                rowLayout.addView(block, blockParams);
                block.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        PostAnAd_cPro.this.onPhotoSlotClicked(slotKey);
                    }
                });
                ImageView icon = new ImageView(this);
                icon.setId(AppUtils.generateViewId());
                icon.setTag(blockTag + ":l");
                icon.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), Drawables.addPhotoIcon, null));
                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(24.0F), AppUtils.dpToPx(24.0F));
                iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                icon.setLayoutParams(iconParams);
                block.addView(icon);
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                RelativeLayout chooser = (RelativeLayout) layoutInflater.inflate(LayoutIds.photoSourceChooser, null, false);
                block.addView(chooser);
                ((RelativeLayout) chooser.findViewById(ViewIds.cameraButton)).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        PostAnAd_cPro.this.takePhoto();
                    }
                });
                ((RelativeLayout) chooser.findViewById(ViewIds.galleryButton)).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        PostAnAd_cPro.this.pickPhotos();
                    }
                });
                RelativeLayout preview = (RelativeLayout) layoutInflater.inflate(LayoutIds.photoPreview, null, false);
                preview.setTag(blockTag + ":p");
                ((RelativeLayout) preview.findViewById(ViewIds.removePhotoButton)).setTag(blockTag + ":x");
                block.addView(preview);
                preview.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The preview tag "photoBlock:1:0:p" becomes "1:0", the slot key
                        // removePhotoSlot needs.
                        PostAnAd_cPro.this.selectedPhotoKey = view.getTag().toString().replace("photoBlock:", "").replace(":p", "");
                        PostAnAd_cPro.this.showAlert(6, "", "Remove this photo?", true, true);
                    }
                });
                ++col;
                previousBlockId = blockId;
            }
            ++row;
            previousRowId = rowId;
        }
        return sectionId;
    }

    /**
     * Adds one progress row, placed below the previous position's row, or below the status text
     * for position 1. The label shows the photo number, "publishing" for 0, or "X" for a negative
     * number. A red bar loops across a track half the screen wide every 2 s until
     * hideUploadProgress swaps it for the done icon.
     */
    private void showUploadProgress(final int position, final int photoNumber) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ((ProgressBar) PostAnAd_cPro.this.findViewById(ViewIds.uploadSpinner)).setVisibility(View.GONE);
                RelativeLayout container = (RelativeLayout) PostAnAd_cPro.this.findViewById(ViewIds.uploadProgressContainer);
                RelativeLayout row = new RelativeLayout(PostAnAd_cPro.this);
                row.setId(position + 12000);
                row.setGravity(Gravity.CENTER);
                RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rowParams.setMargins(0, 10, 0, 0);
                int anchorId = position > 1 ? position - 1 + 12000 : ViewIds.uploadStatusText;
                rowParams.addRule(RelativeLayout.BELOW, anchorId);
                rowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                container.addView(row, rowParams);
                TextView label = new TextView(PostAnAd_cPro.this);
                label.setId(position + 12100);
                label.setGravity(Gravity.CENTER);
                label.setText(photoNumber > 0 ? "" + photoNumber : (photoNumber == 0 ? "publishing" : "X"));
                label.setTextColor(Color.WHITE);
                // setTextSize without a unit uses sp, so dividing by density keeps this label
                // small on dense screens.
                label.setTextSize(14.0f / PostAnAd_cPro.this.screenDensity);
                RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 20);
                labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
                row.addView(label, labelParams);
                int barWidth = PostAnAd_cPro.this.getResources().getDisplayMetrics().widthPixels / 2;
                RelativeLayout track = new RelativeLayout(PostAnAd_cPro.this);
                track.setId(position + 12200);
                track.setBackgroundColor(-5592406);
                RelativeLayout.LayoutParams trackParams = new RelativeLayout.LayoutParams(barWidth, 2);
                trackParams.setMargins(10, 0, 0, 0);
                trackParams.addRule(RelativeLayout.CENTER_VERTICAL);
                trackParams.addRule(RelativeLayout.RIGHT_OF, label.getId());
                row.addView(track, trackParams);
                RelativeLayout indicator = new RelativeLayout(PostAnAd_cPro.this);
                indicator.setId(position + 12300);
                indicator.setBackgroundColor(Color.RED);
                track.addView(indicator, new RelativeLayout.LayoutParams(20, RelativeLayout.LayoutParams.MATCH_PARENT));
                TranslateAnimation animation = new TranslateAnimation(0.0f, (float) (barWidth + 20), 0.0f, 0.0f);
                animation.setDuration(2000L);
                animation.setFillAfter(true);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setRepeatMode(Animation.RESTART);
                indicator.startAnimation(animation);
                RelativeLayout doneIcon = new RelativeLayout(PostAnAd_cPro.this);
                doneIcon.setId(position + 12400);
                doneIcon.setBackgroundResource(Drawables.uploadDoneIcon);
                doneIcon.setVisibility(View.GONE);
                RelativeLayout.LayoutParams doneParams = new RelativeLayout.LayoutParams(20, 20);
                doneParams.setMargins(10, 0, 0, 0);
                doneParams.addRule(RelativeLayout.CENTER_VERTICAL);
                doneParams.addRule(RelativeLayout.RIGHT_OF, label.getId());
                row.addView(doneIcon, doneParams);
            }

        });
    }

    /**
     * Selects the category whose key contains the stored code followed by " :: ", so "sss" matches
     * "sss :: …", and falls back to index 0 when none matches. The subcategory is then matched in
     * that category's list. A dating category with no match gets its first entry. In edit mode
     * this runs from buildForm and again at the end of onCreate.
     */
    private void applyEditState() {
        if (this.editFields.containsKey("categ")) {
            TextView categoryText = (TextView) this.formLayout.findViewWithTag("Category:t");
            for (int i = 0; i < AppUtils.categoryTree.size(); ++i) {
                String categoryKey = (String) AppUtils.categoryTree.keySet().toArray()[i];
                if (!categoryKey.contains(this.editFields.get("categ") + " :: ")) continue;
                String[] parts = categoryKey.split(" :: ");
                this.selectedCategoryIndex = i;
                if (categoryText == null || parts.length != 2 || parts[1].length() <= 0) continue;
                categoryText.setText(parts[1]);
            }
        }
        if (this.selectedCategoryIndex < 0) {
            this.selectedCategoryIndex = 0;
        }
        if (this.editFields.containsKey("subcat")) {
            TextView subcategoryText = (TextView) this.formLayout.findViewWithTag("Subcategory:t");
            ArrayList<String> subcategories = this.getSubcategoryList(this.selectedCategoryIndex);
            for (int i = 0; i < subcategories.size(); ++i) {
                String subcategory = subcategories.get(i);
                if (!subcategory.contains(this.editFields.get("subcat") + " :: ")) continue;
                String[] parts = subcategory.split(" :: ");
                this.selectedSubcategoryIndex = i;
                if (subcategoryText == null || parts.length != 2 || parts[1].length() <= 0) continue;
                subcategoryText.setText(parts[1]);
            }
        }
        if (this.isDatingCategory() && this.selectedSubcategoryIndex == -1) {
            this.selectedSubcategoryIndex = 0;
            String subcategoryName = this.getSubcategoryList(this.selectedCategoryIndex).get(this.selectedSubcategoryIndex).split(" :: ")[1];
            RelativeLayout section = (RelativeLayout) this.formLayout.findViewWithTag("Subcategory");
            ((TextView) section.findViewWithTag("Subcategory:t")).setText(subcategoryName);
        }
        // This redirect to the dating profile also fires in edit mode and when a new posting
        // starts in a dating category.
        if (this.isDatingCategory() && !this.hasDatingProfile()) {
            Intent intent = new Intent("OpenMyDatingProfileWithAlert");
            intent.putExtra("alertMessage", "Please complete your Dating Profile to enable posting to dating.");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            this.openMainScreen();
        }
        this.refreshFieldVisibility();
    }

    /**
     * Sends only title, text, category and user id, and only for new postings. It returns "" on
     * "result:ok", the text after a "block:" or "error:" prefix, any other reply unchanged, or a
     * fixed message when the reply is empty. Any non-empty result stops the submission before
     * photos are uploaded.
     */
    private String sendBackup(HashMap<String, String> params) {
        if (this.editMode) {
            return "";
        }
        HashMap<String, String> backupParams = new HashMap<String, String>();
        backupParams.put("title", params.get("title"));
        backupParams.put("text", params.get("text"));
        backupParams.put("cat", params.get("cat"));
        backupParams.put("user_id", AppUtils.account.userId);
        String response = HttpHelper.httpRequest("POST", "https://" + AppUtils.apiHost + "/a/bkp.x", backupParams, false);
        if (response.startsWith("result:ok")) {
            return "";
        }
        if (response.startsWith("block:")) {
            return response.replace("block:", "");
        }
        if (response.startsWith("error:")) {
            return response.replace("error:", "");
        }
        if (response.length() > 0) {
            return response;
        }
        return "The cPro server is not responding. Please try again in 10-15 minutes.";
    }

    /**
     * Lists the server photo numbers whose slot still holds existing_image. For example, with a
     * count of 3 and the slot 0:1 (photo 2) removed, it returns "1:3", which tells the host which
     * photos to keep.
     */
    private String getExistingPhotoList() {
        String list = "";
        for (int photoNumber = 1; photoNumber <= this.existingPhotoCount; ++photoNumber) {
            int row = (photoNumber - 1) / this.photosPerRow;
            int col = (photoNumber - 1) % this.photosPerRow;
            if (row < this.photoRowCount) {
                String slotKey = row + ":" + col;
                if (this.photoSlots.containsKey(slotKey) && this.photoSlots.get(slotKey).equals("existing_image")) {
                    if (list.length() > 0) {
                        list = list + ":";
                    }
                    list = list + photoNumber;
                }
            }
        }
        return list;
    }

    /**
     * Deletes MediaStore image rows whose _data column equals the file's path, so deleted temp
     * files no longer appear in the gallery. Failures are only printed.
     */
    private void deleteMediaFile(File file) {
        try {
            this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{file.getPath()});
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The dialog's fragment tag "alert:<id>" carries the id that onAlertResult later parses.
     * Exceptions while showing the dialog are swallowed, so the dialog simply does not appear.
     */
    private void showAlert(int alertId, String title, String message, boolean positiveButton, boolean negativeButton) {
        try {
            AlertDialogFragment.newMessageAlert(title, message, positiveButton, negativeButton).show(this.getSupportFragmentManager().beginTransaction(), "alert:" + alertId);
        }
        catch (Exception exception) {
        }
    }

    /**
     * The loading overlay stays up until LoadPhotosTask.onPostExecute hides it.
     */
    private void loadExistingPhotos(String photoInfo) {
        ((RelativeLayout) this.findViewById(ViewIds.loadingOverlay)).setVisibility(View.VISIBLE);
        new LoadPhotosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoInfo);
    }

    /**
     * Alert id 1 has no case in onAlertResult, so confirming it only closes the dialog.
     */
    private void showError(String message) {
        this.showAlert(1, "", message, true, false);
    }

    /**
     * Returns {request parameter, label, kind} for a field key, or an empty array for unknown
     * keys. Every caller checks for length 3 before indexing.
     */
    private String[] getFieldSpec(String fieldKey) {
        for (String spec : this.fieldSpecs) {
            String[] parts = spec.split(" :: ");
            if (!fieldKey.equals(parts[0])) continue;
            return new String[]{parts[1], parts[2], parts[3]};
        }
        return new String[0];
    }

    /**
     * Despite its use for keys, this returns the label (third part) of the first spec whose
     * request parameter matches. For item_price, that is the first of the three specs sharing it,
     * "Price".
     */
    private String getFieldKeyForName(String paramName) {
        for (String spec : this.fieldSpecs) {
            String[] parts = spec.split(" :: ");
            if (parts.length < 3 || !paramName.equals(parts[1])) continue;
            return parts[2];
        }
        return "";
    }

    /**
     * Returns the code before " :: " in the selected category key, or "" when nothing valid is
     * selected.
     */
    private String getSelectedCategoryCode() {
        if (this.selectedCategoryIndex != -1 && this.selectedCategoryIndex < AppUtils.categoryTree.size()) {
            String categoryKey = (String) AppUtils.categoryTree.keySet().toArray()[this.selectedCategoryIndex];
            String[] parts = categoryKey.split(" :: ");
            if (parts.length == 2) {
                return parts[0];
            }
        }
        return "";
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    /**
     * The category row cannot be opened before a type is chosen. Menu items show only the display
     * name, so a selection is mapped back by searching for " :: name". With duplicate names the
     * last match wins, which is harmless for the reordered duplicates because they share a code.
     */
    public void showPicker(final View anchor, String section) {
        if (section.equals("Subcategory") && this.selectedCategoryIndex < 0) {
            this.showAlert(1, "", "Please select a posting Type first.", true, false);
            return;
        }
        String[] options = this.buildMenuOptions(section).split("_:_");
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, StyleIds.popupMenuTheme);
        PopupMenu popupMenu = new PopupMenu(wrapper, anchor);
        popupMenu.getMenuInflater().inflate(MenuIds.popupMenu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                ((TextView) anchor).setText(menuItem.getTitle());
                // Changing the type clears the category and its label. A dating type then selects
                // its first entry automatically and, without a complete profile, leaves for the
                // dating profile screen.
                if (anchor.getTag().equals("Category:t")) {
                    for (int i = 0; i < AppUtils.categoryTree.size(); ++i) {
                        if (!((String) AppUtils.categoryTree.keySet().toArray()[i]).contains(" :: " + menuItem.getTitle())) continue;
                        PostAnAd_cPro.this.selectedCategoryIndex = i;
                        PostAnAd_cPro.this.selectedSubcategoryIndex = -1;
                    }
                    PostAnAd_cPro.this.resetSubcategoryLabel();
                    PostAnAd_cPro.this.refreshFieldVisibility();
                    if (PostAnAd_cPro.this.isDatingCategory()) {
                        PostAnAd_cPro.this.selectedSubcategoryIndex = 0;
                        String subcategoryName = PostAnAd_cPro.this.getSubcategoryList(PostAnAd_cPro.this.selectedCategoryIndex).get(PostAnAd_cPro.this.selectedSubcategoryIndex).split(" :: ")[1];
                        RelativeLayout subcategorySection = (RelativeLayout) PostAnAd_cPro.this.formLayout.findViewWithTag("Subcategory");
                        ((TextView) subcategorySection.findViewWithTag("Subcategory:t")).setText(subcategoryName);
                        if (!PostAnAd_cPro.this.hasDatingProfile()) {
                            Intent intent = new Intent("OpenMyDatingProfileWithAlert");
                            intent.putExtra("alertMessage", "Please complete your Dating Profile to enable posting to dating.");
                            LocalBroadcastManager.getInstance(PostAnAd_cPro.this).sendBroadcast(intent);
                            PostAnAd_cPro.this.openMainScreen();
                        }
                    }
                }
                if (anchor.getTag().equals("Subcategory:t")) {
                    int index = 0;
                    ArrayList<String> subcategories = PostAnAd_cPro.this.getSubcategoryList(PostAnAd_cPro.this.selectedCategoryIndex);
                    while (index < subcategories.size()) {
                        if (subcategories.get(index).contains(" :: " + menuItem.getTitle())) {
                            PostAnAd_cPro.this.selectedSubcategoryIndex = index;
                        }
                        ++index;
                    }
                    PostAnAd_cPro.this.refreshFieldVisibility();
                }
                return true;
            }
        });
        for (int i = 0; i < options.length; ++i) {
            String option = options[i];
            if (option.contains(" :: ")) {
                String[] parts = option.split(" :: ");
                if (parts.length == 2) {
                    option = parts[1];
                }
            }
            popupMenu.getMenu().add(option);
        }
        // Lets the user drag from the anchor into the popup in one gesture.
        anchor.setOnTouchListener(popupMenu.getDragToOpenListener());
        popupMenu.show();
    }

    /**
     * Gallery pick for photo slots with request code 999. Multiple selection is allowed, and
     * onActivityResult reads it from ClipData.
     */
    public void pickPhotos() {
        this.resetPhotoBlocks();
        boolean started = false;
        this.pendingCameraCapture = false;
        this.pendingLicensePick = false;
        if (!AppUtils.checkPermission(this, 7)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                this.startActivityForResult(Intent.createChooser(intent, "Select Pictures"), 999);
                started = true;
            }
            catch (Exception exception) {
            }
        }
        if (started) return;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        this.startActivityForResult(intent, 999);
    }

    public void takePhoto() {
        this.resetPhotoBlocks();
        this.pendingCameraCapture = true;
        this.pendingLicensePick = false;
        if (!AppUtils.checkPermission(this, 6)) {
            return;
        }
        if (!AppUtils.checkPermission(this, 7)) {
            return;
        }
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        File directory = AppUtils.getImageDir(this);
        if (directory == null) {
            directory = this.getFilesDir();
        }
        int suffix = (int) (Math.random() * 1E06) + 1;
        File photoFile = new File(directory, "tmp_camera" + suffix + ".jpg");
        Uri uri = Uri.fromFile(photoFile);
        this.cameraPhotoUri = uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this.getApplicationContext(), this.getApplicationContext().getPackageName() + ".provider", photoFile);
        }
        if (directory != null) {
            MediaScannerConnection.scanFile(this, new String[]{photoFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri scannedUri) {
                }
            });
        }
        intent.putExtra("output", uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.startActivityForResult(intent, 1337);
    }

    /**
     * Returns belowId unchanged for an unknown key, so the layout chain continues. The row is
     * tagged with the label, its TextInputLayout with label:t, the EditText with label:e and the
     * title counter with label:c. Validation, collection and visibility code all find their views
     * through these tags.
     */
    public int addFieldRow(String fieldKey, int belowId) {
        String[] spec = this.getFieldSpec(fieldKey);
        if (spec.length != 3) {
            return belowId;
        }
        String paramName = spec[0];
        final String label = spec[1];
        String inputKind = spec[2];
        if (belowId != -1) {
            String previousTag = (String) this.formLayout.findViewById(belowId).getTag();
        }
        // The title row gets a negative bottom margin of 10dp, pulling the next row up over the
        // space its counter leaves.
        int bottomMargin = fieldKey.equals("tit") ? -AppUtils.dpToPx(10.0F) : 0;
        RelativeLayout row = new RelativeLayout(this);
        int rowId = AppUtils.generateViewId();
        row.setId(rowId);
        row.setTag(label);
        row.setPadding(AppUtils.dpToPx(15.0F), AppUtils.dpToPx(15.0F), AppUtils.dpToPx(15.0F), 0);
        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (belowId != -1) {
            rowParams.addRule(RelativeLayout.BELOW, belowId);
        }
        rowParams.setMargins(0, 0, 0, bottomMargin);
        this.formLayout.addView(row, rowParams);
        int visibility = this.isFieldHidden(this.getSelectedCategoryCode(), this.getSelectedSubcategoryCode(), fieldKey) ? View.GONE : View.VISIBLE;
        row.setVisibility(visibility);
        TextInputLayout textInputLayout = new TextInputLayout(this);
        textInputLayout.setId(AppUtils.generateViewId());
        textInputLayout.setTag(label + ":t");
        textInputLayout.setHint(label);
        row.addView(textInputLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        final TextInputEditText textInputEditText = new TextInputEditText(this);
        textInputEditText.setId(AppUtils.generateViewId());
        textInputEditText.setTag(label + ":e");
        textInputEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        // The EditText's own hint is empty and transparent, so only the TextInputLayout's floating
        // label is visible.
        textInputEditText.setHintTextColor(Color.parseColor("#00ffffff"));
        textInputEditText.setHint("");
        if (!label.equals("Description")) {
            textInputEditText.setMaxLines(1);
        } else {
            textInputEditText.setMaxLines(10);
        }
        if (inputKind.equals("i")) {
            textInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (label.equals("Description")) {
            textInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            textInputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        textInputLayout.addView(textInputEditText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Walks up from the EditText to its enclosing row layout and scrolls the form so
                // the row's top is in view.
                if (hasFocus) {
                    Rect rect = new Rect();
                    View parent = (View) view.getParent().getParent();
                    ((RelativeLayout) (!(parent instanceof RelativeLayout) ? (View) parent.getParent() : parent)).getHitRect(rect);
                    PostAnAd_cPro.this.scrollToFieldTop(rect.top);
                }
            }

        });
        if (this.editMode) {
            // Edit values are stored under the lowercased label, except the description, which is
            // stored under "text". The HTML is decoded, escaped \n and \r become newlines, and any
            // remaining backslashes are removed.
            String editKey = label.toLowerCase();
            if (editKey.equals("description")) {
                editKey = "text";
            }
            if (this.editFields.containsKey(editKey)) {
                textInputEditText.setText(AppUtils.fromHtml(this.editFields.get(editKey)).toString().replace("\\n", "\n").replace("\\r", "\n").replace("\\", ""));
            }
        }
        textInputEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (label.equals("Title")) {
                    TextView counter = (TextView) ((RelativeLayout) PostAnAd_cPro.this.formLayout.findViewWithTag(label)).findViewWithTag(label + ":c");
                    counter.setText(charSequence.length() + "/" + PostAnAd_cPro.this.titleMaxLength);
                    counter.setTextColor(Color.parseColor(charSequence.length() >= PostAnAd_cPro.this.titleMaxLength ? "#ff0000" : "#888888"));
                }
                // After the first submit attempt, every keystroke revalidates all fields, so
                // errors clear as they are fixed.
                if (PostAnAd_cPro.this.showValidation) {
                    PostAnAd_cPro.this.validateFields();
                }
            }

        });
        if (label.equals("Title")) {
            textInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.titleMaxLength)});
            TextView counter = new TextView(this);
            counter.setText(textInputEditText.getText().toString().length() + "/" + this.titleMaxLength);
            counter.setPadding(0, 0, AppUtils.dpToPx(3.0F), 0);
            counter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0f);
            counter.setTextColor(Color.parseColor("#888888"));
            counter.setTag(label + ":c");
            counter.setId(AppUtils.generateViewId());
            RelativeLayout.LayoutParams counterParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            counterParams.setMargins(0, AppUtils.dpToPx(-7.0F), 0, 0);
            counterParams.addRule(RelativeLayout.ALIGN_RIGHT, textInputLayout.getId());
            counterParams.addRule(RelativeLayout.BELOW, textInputLayout.getId());
            row.addView(counter, counterParams);
        }
        return rowId;
    }

    /**
     * The button's only action is to hide the keyboard and run submitPosting. The spinner in the
     * same holder replaces the card while setPostButtonBusy(true) is in effect.
     */
    public int addPostButton(int belowId) {
        RelativeLayout holder = new RelativeLayout(this);
        int holderId = AppUtils.generateViewId();
        holder.setId(holderId);
        holder.setTag("postButtonHolder");
        holder.setPadding(AppUtils.dpToPx(20.0F), AppUtils.dpToPx(30.0F), AppUtils.dpToPx(20.0F), AppUtils.dpToPx(40.0F));
        holder.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams holderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (belowId != -1) {
            holderParams.addRule(RelativeLayout.BELOW, belowId);
        }
        this.formLayout.addView(holder, holderParams);
        CardView cardView = new CardView(this);
        cardView.setTag("postButtonHolder:c");
        cardView.setLayoutParams(new RelativeLayout.LayoutParams(AppUtils.dpToPx(180.0F), AppUtils.dpToPx(50.0F)));
        cardView.setRadius(AppUtils.dpToPx(12.0F));
        cardView.setCardElevation(0.0f);
        cardView.setCardBackgroundColor(AppUtils.getAccentColor(this));
        holder.addView(cardView);
        Button button = new Button(this);
        button.setId(AppUtils.generateViewId());
        button.setTag("postButtonHolder:b");
        button.setBackgroundResource(Drawables.buttonBackground);
        button.setAllCaps(false);
        button.setText(this.editMode ? "Update" : "Post");
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        button.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        buttonParams.setMargins(0, 0, 0, 0);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        cardView.addView(button, buttonParams);
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progressBar.setId(AppUtils.generateViewId());
        progressBar.setTag("postButtonHolder:p");
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setIndeterminate(true);
        holder.addView(progressBar, progressParams);
        progressBar.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(PostAnAd_cPro.this);
                PostAnAd_cPro.this.submitPosting();
            }
        });
        return holderId;
    }

    /**
     * Gallery results with codes 999 and 888 may arrive as ClipData with no data Uri when several
     * images were chosen. Each image is read through MediaStore. If that gives no bitmap, its file
     * path is decoded with ImageDecoder. A decode failure records the file extension for the
     * toast, and each bitmap that loads is saved and shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if ((requestCode == 999 || requestCode == 888) && resultCode == RESULT_OK) {
            String extension = "";
            boolean added = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && intent.getData() == null) {
                ClipData clipData = intent.getClipData();
                for (int i = 0; i < clipData.getItemCount(); ++i) {
                    try {
                        Uri uri = clipData.getItemAt(i).getUri();
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                        if (bitmap == null) {
                            String path = UriUtils.getPath(this, uri);
                            if (!path.isEmpty()) {
                                File file = new File(path);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    ImageDecoder.Source source = ImageDecoder.createSource(file);
                                    try {
                                        bitmap = ImageDecoder.decodeBitmap(source);
                                    }
                                    catch (Exception exception) {
                                        String[] parts = path.split("\\.");
                                        if (parts.length > 0) {
                                            extension = parts[parts.length - 1];
                                        }
                                    }
                                }
                            }
                        }
                        if (bitmap != null && this.saveAndShowPhoto(bitmap, requestCode == 888)) {
                            added = true;
                        }
                    }
                    catch (Exception exception) {
                    }
                }
            } else {
                try {
                    Uri data = intent.getData();
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data);
                    if (bitmap == null) {
                        String path = UriUtils.getPath(this, data);
                        if (!path.isEmpty()) {
                            File file = new File(path);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                ImageDecoder.Source source = ImageDecoder.createSource(file);
                                try {
                                    bitmap = ImageDecoder.decodeBitmap(source);
                                }
                                catch (Exception exception) {
                                    String[] parts = path.split("\\.");
                                    if (parts.length > 0) {
                                        extension = parts[parts.length - 1];
                                    }
                                }
                            }
                        }
                    }
                    if (bitmap != null && this.saveAndShowPhoto(bitmap, requestCode == 888)) {
                        added = true;
                    }
                }
                catch (Exception exception) {
                }
            }
            // After a slot photo is added, the form scrolls to the bottom to bring the grid into
            // view. A license pick does not scroll.
            if (requestCode != 888) {
                this.scrollToBottom();
            }
            if (!added) {
                Toast.makeText(this, extension.isEmpty() ? "Unsupported image format" : "Unsupported ." + extension + " image format", Toast.LENGTH_LONG).show();
            }
        }
        // Camera results read the path back from the stored file Uri. The temp file is deleted
        // right away, so the slot stays usable only through the copy addPhotoToSlot makes for
        // paths without AppUtils.imageFilePrefix.
        if (requestCode == 1337 && resultCode == RESULT_OK) {
            Uri photoUri = this.cameraPhotoUri;
            if (photoUri != null) {
                String path = photoUri.getPath();
                if (path != null && !path.equals("")) {
                    this.addPhotoToSlot(path);
                    new File(path).delete();
                }
                this.scrollToBottom();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.backButton) {
            this.openMainScreen();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * The order of steps matters: loadEditFields must run before the edit-mode check and
     * pickServerHost, and the screen width must be known before buildForm sizes the thumbnails.
     * The extra ip_location chooses the IP-based position and place name instead of the
     * device-based ones.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(LayoutIds.postAnAd);
        this.screenDensity = this.getResources().getDisplayMetrics().density;
        this.selectedCategoryIndex = 0;
        Bundle extras = this.getIntent().getExtras();
        boolean useIpLocation = extras != null ? extras.getBoolean("ip_location", false) : false;
        String location;
        if (useIpLocation) {
            this.latitude = AppUtils.ipLatitude;
            this.longitude = AppUtils.ipLongitude;
            location = AppUtils.ipLocationName;
        } else {
            this.latitude = AppUtils.latitude;
            this.longitude = AppUtils.longitude;
            location = AppUtils.locationName;
        }
        this.locationName = location;
        this.editMode = AppUtils.postingToEdit.length() > 0;
        if (this.editMode) {
            this.loadEditFields();
            if (!this.editFields.containsKey("posting_id")) {
                this.editMode = false;
            }
        }
        if (this.editMode) {
            ((TextView) this.findViewById(ViewIds.titleText)).setText("Edit Posting");
        }
        this.postingId = !this.editMode ? this.generatePostingId() : this.editFields.get("posting_id");
        this.serverHost = this.pickServerHost();
        Point point = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(point);
        this.screenWidth = point.x;
        this.titleView = (TextView) this.findViewById(ViewIds.titleText);
        this.backButton = (Button) this.findViewById(ViewIds.backButton);
        this.backButton.setOnClickListener(this);
        this.backButton.setTypeface(AppUtils.iconTypeface);
        this.contentLayout = (RelativeLayout) this.findViewById(ViewIds.contentLayout);
        this.formLayout = (RelativeLayout) this.findViewById(ViewIds.formLayout);
        this.scrollView = (ScrollView) this.findViewById(ViewIds.formScrollView);
        this.progressLayout = (RelativeLayout) this.findViewById(ViewIds.progressOverlay);
        this.progressLayout.setVisibility(View.VISIBLE);
        this.progressText = (TextView) this.findViewById(ViewIds.uploadStatusText);
        // Sets a new random request token in AppUtils for every opening of this screen, combined
        // with the current time in milliseconds.
        AppUtils.requestToken = "" + ((int) (Math.random() * 1.073741823E09) + 1073741813) + System.currentTimeMillis();
        new CleanupTempFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        this.progressLayout.setVisibility(View.INVISIBLE);
        this.buildForm();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // a new posting starts in the main screen's category; its empty codes (all) leave the form's first type
        if (!this.editMode && AppUtils.searchSelection.category.code.length() > 0) {
            this.editFields.put("categ", AppUtils.searchSelection.category.code);
        }
        if (!this.editMode && AppUtils.searchSelection.subcategory.code.length() > 0) {
            this.editFields.put("subcat", AppUtils.searchSelection.subcategory.code);
        }
        this.applyEditState();
    }

    /**
     * For each granted camera or storage permission, the pending flags resume the camera, the
     * license picker or the gallery, in that order of priority.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; ++i) {
            String permission = permissions[i];
            int result = grantResults[i];
            if (!permission.equals(Manifest.permission.CAMERA) && !permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || result != PackageManager.PERMISSION_GRANTED) continue;
            if (this.pendingCameraCapture) {
                this.takePhoto();
                continue;
            }
            if (this.pendingLicensePick) {
                this.pickLicensePhoto();
                continue;
            }
            this.pickPhotos();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rows with isCategory true are always collapsed: zero height, invisible and no top margin.
     * The other row is collapsed only in edit mode. A transparent button covers the value text and
     * opens showPicker with that TextView as anchor, and the picker later writes the chosen name
     * into it.
     */
    public int addSelectorRow(String text, int belowId, final boolean isCategory) {
        boolean collapsed = this.editMode;
        if (isCategory) {
            collapsed = true;
        }
        String section;
        if (isCategory) {
            section = "Category";
        } else {
            section = "Subcategory";
        }
        RelativeLayout row = new RelativeLayout(this);
        row.setTag(section);
        int rowId = AppUtils.generateViewId();
        row.setId(rowId);
        row.setPadding(AppUtils.dpToPx(18.0F), 0, AppUtils.dpToPx(15.0F), 0);
        row.setMinimumWidth(AppUtils.dpToPx(200.0F));
        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, collapsed ? 0 : RelativeLayout.LayoutParams.WRAP_CONTENT);
        rowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int topMargin = collapsed ? 0 : AppUtils.dpToPx(isCategory ? 20.0F : 0.0F);
        rowParams.setMargins(0, topMargin, 0, 0);
        if (belowId != -1) {
            rowParams.addRule(RelativeLayout.BELOW, belowId);
        }
        this.formLayout.addView(row, rowParams);
        if (collapsed) {
            row.setVisibility(View.INVISIBLE);
        }
        TextView label = new TextView(this);
        label.setId(AppUtils.generateViewId());
        label.setTag(section + ":d");
        label.setText(isCategory ? "Type:" : "Category:");
        label.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        label.setTextColor(Color.parseColor("#888888"));
        label.setGravity(Gravity.RIGHT);
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(120.0F), RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
        row.addView(label, labelParams);
        final TextView valueText = new TextView(this);
        valueText.setText(text);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        valueText.setTextColor(AppUtils.getAccentColor(this));
        valueText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        valueText.setTag(section + ":t");
        valueText.setId(AppUtils.generateViewId());
        valueText.setPadding(AppUtils.dpToPx(10.0F), AppUtils.dpToPx(10.0F), AppUtils.dpToPx(10.0F), AppUtils.dpToPx(10.0F));
        RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        valueParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        valueParams.setMargins(AppUtils.dpToPx(120.0F), 0, 0, 0);
        valueParams.addRule(RelativeLayout.CENTER_VERTICAL);
        row.addView(valueText, valueParams);
        Button button = new Button(this);
        button.setId(AppUtils.generateViewId());
        button.setTag(section + ":b");
        button.setBackgroundResource(Drawables.buttonBackground);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        buttonParams.addRule(RelativeLayout.ALIGN_LEFT, valueText.getId());
        buttonParams.addRule(RelativeLayout.ALIGN_RIGHT, valueText.getId());
        buttonParams.addRule(RelativeLayout.ALIGN_TOP, valueText.getId());
        buttonParams.addRule(RelativeLayout.ALIGN_BOTTOM, valueText.getId());
        row.addView(button, buttonParams);
        final String sectionName = section;
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(PostAnAd_cPro.this);
                PostAnAd_cPro.this.showPicker(valueText, sectionName);
            }
        });
        return rowId;
    }

    /**
     * On confirm, alert 2 returns to the main screen and alert 3 opens the postings list and
     * finishes this screen. Alert 6 removes the selected photo and alert 616 removes the license
     * photo. Ids that fail to parse or have no case are ignored, and a negative answer only parses
     * the id and discards it.
     */
    @Override
    public void onAlertResult(String tag, boolean negative, CharSequence input) {
        int alertId = -1;
        if (!negative && tag.startsWith("alert:")) {
            try {
                alertId = Integer.parseInt(tag.split(":")[1]);
            }
            catch (Exception exception) {
            }
            if (alertId < 0) return;
            switch (alertId) {
                case 2: {
                    this.openMainScreen();
                    return;
                }
                case 3: {
                    Intent intent = new Intent(this, MyPostings_cPro.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    this.startActivityForResult(intent, 9023);
                    this.finish();
                    return;
                }
                case 6: {
                    this.removePhotoSlot();
                    return;
                }
                case 616: {
                    this.hideLicensePhoto();
                    return;
                }
                default: {
                    return;
                }
            }
        } else if (negative && tag.startsWith("alert:")) {
            try {
                Integer.parseInt(tag.split(":")[1]);
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Clears the session and logs in again with the stored name and password. It then resubmits
     * the same postParams map with the new session code, including keys such as photo_info that
     * the failed attempt added.
     */
    private class AccountSetupTask
    extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... voids) {
            AppUtils.clearSession(PostAnAd_cPro.this, true);
            AccountInfo accountInfo = AppUtils.account;
            AppUtils.login(PostAnAd_cPro.this, accountInfo.displayName, accountInfo.password);
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            PostAnAd_cPro.this.postParams.put("s", AppUtils.account.pendingCode);
            new SubmitPostingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, PostAnAd_cPro.this.postParams);
        }

        @Override
        public void onPreExecute() {
        }
    }

    /**
     * Expects "count:host" and loads thumbnail "Nm" for each kept photo from serverHost, with the
     * current time in seconds appended. A failed download shows a grey square, but the slot is
     * still marked existing_image, so the photo is kept on the server. Photo numbers beyond the
     * four slots are skipped.
     */
    private class LoadPhotosTask
    extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            String[] parts = params[0].split(":");
            if (parts.length == 2) {
                PostAnAd_cPro.this.existingPhotoCount = AppUtils.parseIntBounded(parts[0], 0, 0, Integer.MAX_VALUE);
                int photoNumber = 1;
                String host = parts[1];
                if (PostAnAd_cPro.this.existingPhotoCount > 0) {
                    for (; photoNumber <= PostAnAd_cPro.this.existingPhotoCount; ++photoNumber) {
                        int timestamp = (int) (System.currentTimeMillis() / 1000L);
                        String url = "http://" + PostAnAd_cPro.this.serverHost + "/ph/" + PostAnAd_cPro.this.postingId + "/" + photoNumber + "m&t=" + timestamp;
                        final Bitmap downloaded = AppUtils.downloadBitmap(url, PostAnAd_cPro.this.photoThumbSize, PostAnAd_cPro.this.photoThumbSize);
                        Bitmap placeholderBitmap;
                        if (downloaded == null) {
                            placeholderBitmap = Bitmap.createBitmap(PostAnAd_cPro.this.photoThumbSize, PostAnAd_cPro.this.photoThumbSize, Bitmap.Config.ARGB_8888);
                            new Canvas(placeholderBitmap).drawColor(Color.parseColor("#bbbbbb"));
                        } else {
                            placeholderBitmap = null;
                        }
                        final Bitmap placeholder = placeholderBitmap;
                        int row = (photoNumber - 1) / PostAnAd_cPro.this.photosPerRow;
                        int col = (photoNumber - 1) % PostAnAd_cPro.this.photosPerRow;
                        if (row < PostAnAd_cPro.this.photoRowCount) {
                            final String slotKey = row + ":" + col;
                            final String blockTag = "photoBlock:" + slotKey;
                            // View changes and photoSlots writes are posted to the UI thread, so
                            // the map is not changed from this worker thread.
                            PostAnAd_cPro.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    RelativeLayout block = (RelativeLayout) PostAnAd_cPro.this.formLayout.findViewWithTag(blockTag);
                                    RelativeLayout preview = (RelativeLayout) block.findViewWithTag(blockTag + ":p");
                                    ImageView imageView = (ImageView) preview.findViewById(ViewIds.photoImage);
                                    imageView.setImageBitmap(downloaded == null ? placeholder : downloaded);
                                    preview.setVisibility(View.VISIBLE);
                                    ViewGroup.LayoutParams layoutParams = block.getLayoutParams();
                                    layoutParams.height = PostAnAd_cPro.this.photoThumbSize;
                                    PostAnAd_cPro.this.photoSlots.put(slotKey, "existing_image");
                                }

                            });
                        }
                    }
                }
            }
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            ((RelativeLayout) PostAnAd_cPro.this.findViewById(ViewIds.loadingOverlay)).setVisibility(View.GONE);
            PostAnAd_cPro.this.updatePhotoVisibility();
        }

        @Override
        public void onPreExecute() {
        }

    }

    /**
     * Always deletes tmp_camera, tmp_download and post_image files. Files named with
     * AppUtils.imageFilePrefix and at least three dot-separated parts are deleted when the number
     * after the first dot is more than 172800 seconds in the past, so a file whose number is
     * 200000 s old is removed. Other files are left alone, and each deletion also removes the
     * matching MediaStore row.
     */
    private class CleanupTempFilesTask
    extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... voids) {
            File directory = AppUtils.getImageDir(PostAnAd_cPro.this);
            File[] files = (directory == null ? PostAnAd_cPro.this.getFilesDir() : directory).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.exists()) continue;
                    String name = file.getName();
                    if (!name.startsWith("tmp_camera") && !name.startsWith("tmp_download") && !name.startsWith("post_image")) {
                        if (!name.startsWith(AppUtils.imageFilePrefix)) {
                            continue;
                        }
                        String[] parts = name.split("\\.");
                        if (parts.length <= 2) {
                            continue;
                        }
                        // keep saved images younger than two days
                        long createdAt = AppUtils.parseLong(parts[1], 0L, 0L, Long.MAX_VALUE);
                        if (System.currentTimeMillis() / 1000L - createdAt <= 172800L) {
                            continue;
                        }
                    }
                    file.delete();
                    PostAnAd_cPro.this.deleteMediaFile(file);
                }
            }
            return "";
        }

        @Override
        public void onPostExecute(String result) {
        }

        @Override
        public void onPreExecute() {
        }
    }

    /**
     * Runs the whole submission in the background. It sends the backup, uploads new photos, sends
     * the photo-list confirmation and the license, sends the encrypted posting, and then records
     * the update. It returns "" or a result value on success, and "error:<message>" otherwise.
     */
    private class SubmitPostingTask
    extends AsyncTask<HashMap<String, String>, Void, String> {

        @Override
        public String doInBackground(HashMap<String, String>... maps) {
            HashMap<String, String> params = maps[0];
            String backupError = PostAnAd_cPro.this.sendBackup(params);
            if (backupError.length() > 0) {
                return "error:" + backupError;
            }
            String timestamp = "";
            PostAnAd_cPro.this.uploadedPhotoList = "";
            for (int row = 0; row < PostAnAd_cPro.this.photoRowCount; ++row) {
                for (int col = 0; col < PostAnAd_cPro.this.photosPerRow; ++col) {
                    String slotKey = row + ":" + col;
                    if (!PostAnAd_cPro.this.photoSlots.containsKey(slotKey)) continue;
                    String path = PostAnAd_cPro.this.photoSlots.get(slotKey);
                    // The photo number comes from the slot position, not from upload order, so new
                    // photos keep numbers that fit around the kept server photos.
                    int photoNumber = PostAnAd_cPro.this.photosPerRow * row + 1 + col;
                    if (!path.equals("existing_image")) {
                        PostAnAd_cPro.this.uploadPhoto(path, photoNumber);
                    }
                }
            }
            String existingPhotos = PostAnAd_cPro.this.getExistingPhotoList();
            int photoCount;
            // For example, uploading "2:4" and keeping "1" gives a photoCount of 3, which is
            // stored in photo_info.
            if (PostAnAd_cPro.this.uploadedPhotoList.length() > 0) {
                photoCount = PostAnAd_cPro.this.uploadedPhotoList.split(":").length;
            } else {
                photoCount = 0;
            }
            if (existingPhotos.length() > 0) {
                photoCount += existingPhotos.split(":").length;
            }
            // Adds the "publishing" progress row, since photoNumber 0 is labelled that way.
            PostAnAd_cPro.this.showUploadProgress(PostAnAd_cPro.this.uploadIndex, 0);
            if (AppUtils.requiresLicense(PostAnAd_cPro.this.getSelectedSubcategoryCode()) && !"".equals(PostAnAd_cPro.this.licensePhotoPath)) {
                PostAnAd_cPro.this.uploadLicense(PostAnAd_cPro.this.licensePhotoPath);
            }
            HashMap<String, String> photoParams = new HashMap<String, String>();
            photoParams.put("photo_list", PostAnAd_cPro.this.uploadedPhotoList);
            photoParams.put("save_ph_list", existingPhotos);
            photoParams.put("posting_id", PostAnAd_cPro.this.postingId);
            photoParams.put("user_id", AppUtils.account.userId);
            photoParams.put("user_has_photo", "" + AppUtils.account.hasPhoto);
            String response = HttpHelper.httpRequest("POST", "https://" + PostAnAd_cPro.this.serverHost + "/i/pd.x", photoParams, false);
            String result;
            // A failed photo-list confirmation skips sending the posting below, and the error is
            // reported through the reply parsing that follows.
            if (!response.startsWith("result:ok")) {
                result = "error:Server is not responding. Please try again in a few minutes.";
            } else {
                result = "";
            }
            // Every parameter becomes "key=value", location and coordinates are added when
            // present, and all entries are joined with "~=#:~" into one payload.
            params.put("photo_info", photoCount + ":" + PostAnAd_cPro.this.serverHost);
            ArrayList<String> entries = new ArrayList<String>();
            for (String key : params.keySet()) {
                entries.add(key + "=" + params.get(key));
            }
            if (!"".equals(PostAnAd_cPro.this.locationName)) {
                entries.add("loc=" + PostAnAd_cPro.this.locationName);
            }
            if (Math.abs(PostAnAd_cPro.this.latitude) > 0.01 || Math.abs(PostAnAd_cPro.this.longitude) > 0.01) {
                entries.add("lat=" + PostAnAd_cPro.this.latitude);
                entries.add("lon=" + PostAnAd_cPro.this.longitude);
            }
            String payload = StringUtils.join(entries, "~=#:~");
            if (!result.startsWith("error:")) {
                // the posting itself is sent AES-encrypted
                String key = AppUtils.decodeString("ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=", false).substring(0, 16);
                response = "error:Server is not responding. Please try again in about 10 minutes.";
                try {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    IvParameterSpec iv = new IvParameterSpec(AppUtils.decodeString("c31kdCIpIygpIH5jcH92dA==", false).getBytes("UTF8"));
                    // Mode 1 is Cipher.ENCRYPT_MODE. The Base64 ciphertext is encoded with
                    // AppUtils.encodeParam and sent as the single parameter "e".
                    cipher.init(1, new SecretKeySpec(key.getBytes("UTF8"), "AES"), iv);
                    String encrypted = AppUtils.encodeParam(Base64.encodeToString(cipher.doFinal(payload.getBytes("UTF8")), 0));
                    HashMap<String, String> encryptedParams = new HashMap<String, String>();
                    encryptedParams.put("e", encrypted);
                    response = HttpHelper.httpRequest("POST", "https://" + AppUtils.postHost + "/t/np_ssl.x", encryptedParams, false);
                }
                catch (Exception exception) {
                }
            }
            // A reply such as "result:12345" gives the value 12345, clears the error and becomes
            // the timestamp. A reply in the form "error:<message>" is passed through as the
            // result. Any other reply leaves result unchanged, which is the error set below when
            // no value was found.
            String[] parts = response.split(":");
            String resultValue;
            if (parts.length == 2 && parts[0].equals("result") && parts[1].length() > 0) {
                resultValue = parts[1];
            } else {
                resultValue = "";
            }
            if (resultValue.length() == 0) {
                result = "error:Server is not responding. Please try again in about 10 minutes.";
            }
            if (parts.length != 2 || !parts[0].equals("error") || parts[1].length() <= 0) {
                response = result;
                timestamp = resultValue;
            }
            // A timestamp from the posting host triggers the final API call with all parameters.
            // An "error:" reply from that call replaces an otherwise successful result.
            if (timestamp.length() > 0) {
                params.put("timestamp", timestamp);
                String updateResponse = HttpHelper.httpRequest("POST", "https://" + AppUtils.apiHost + "/a/nup.x", params, false);
                if (updateResponse.startsWith("error:")) {
                    response = updateResponse;
                }
            }
            PostAnAd_cPro.this.hideUploadProgress(PostAnAd_cPro.this.uploadIndex++);
            return response;
        }

        /**
         * Success shows a thank-you or updated message and broadcasts event 7 for new postings or
         * 8 for edits, plus a coin action for new postings. The first "Server is not responding"
         * error starts AccountSetupTask without showing anything. sendBackup's fallback text uses
         * a lowercase "server", so it never triggers this retry.
         */
        @Override
        public void onPostExecute(String result) {
            PostAnAd_cPro.this.progressLayout.setVisibility(View.INVISIBLE);
            PostAnAd_cPro.this.setPostButtonBusy(false);
            String message;
            if (result.startsWith("error:")) {
                message = result.replace("error:", "");
            } else {
                message = !PostAnAd_cPro.this.editMode ? "Thank you for posting to cPro." : "Your posting has been updated.";
                LocalBroadcastManager.getInstance(PostAnAd_cPro.this).sendBroadcast(new Intent("recordEvent").putExtra("eventType", !PostAnAd_cPro.this.editMode ? "7" : "8"));
                if (!PostAnAd_cPro.this.editMode) {
                    LocalBroadcastManager.getInstance(PostAnAd_cPro.this).sendBroadcast(new Intent("recordCoinAction").putExtra("actionCode", "pst"));
                }
            }
            int alertId;
            if (result.startsWith("error:") && result.contains("Server is not responding")) {
                if (PostAnAd_cPro.this.submitRetryCount == 0) {
                    ++PostAnAd_cPro.this.submitRetryCount;
                    PostAnAd_cPro.this.new AccountSetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
                }
                // A second not-responding failure shows alert 3, which leads to the postings list.
                // Every other outcome shows alert 2, which returns to the main screen, even for
                // other errors.
                alertId = 3;
            } else {
                alertId = 2;
            }
            PostAnAd_cPro.this.showAlert(alertId, "", message, true, false);
        }

        /**
         * Runs on the UI thread before doInBackground. It locks the post button and shows the
         * progress overlay that onPostExecute hides.
         */
        @Override
        public void onPreExecute() {
            PostAnAd_cPro.this.setPostButtonBusy(true);
            PostAnAd_cPro.this.progressText.setText("transmitting data / photos...");
            PostAnAd_cPro.this.progressLayout.setVisibility(View.VISIBLE);
        }
    }

}
