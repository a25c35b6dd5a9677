/*
 * Holds the generated R.drawable ids under the names the code refers to, grouped by the screen
 * that uses them.
 */
package talmelia.pro.library;

/**
 * Copies of the drawable ids in R.drawable, under the names the code uses.
 */
public final class Drawables {
    // launch
    public static final int categoryIcon = R.drawable.category_icon;

    // ---- listing viewer ----
    public static final int searchBackground = R.drawable.search_background;
    /**
     * Each constant is only a copy of its R id, so renaming a drawable file means changing the R
     * reference on the right while the constant name and its callers stay as they are.
     */
    public static final int searchBackgroundFocused = R.drawable.search_background_focused;
    public static final int starEmpty = R.drawable.star_empty;
    public static final int starHalf = R.drawable.star_half;
    public static final int starFull = R.drawable.star_full;

    // ---- contact ----
    public static final int levelNovice = R.drawable.level_novice;
    /**
     * Six level drawables, each its own resource; nothing here decides which one applies, that is
     * left to the code reading them.
     */
    public static final int levelMaster = R.drawable.level_master;
    public static final int levelExpert = R.drawable.level_expert;
    public static final int levelWizard = R.drawable.level_wizard;
    public static final int levelKnight = R.drawable.level_knight;
    public static final int levelRoyalty = R.drawable.level_royalty;

    // ---- posting ----
    public static final int licenseIcon = R.drawable.license_icon;
    public static final int addPhotoIcon = R.drawable.add_photo_icon;
    public static final int uploadDoneIcon = R.drawable.upload_done_icon;
    public static final int buttonBackground = R.drawable.button_background;

    // ---- coins ----
    public static final int lockedIcon = R.drawable.locked_icon;
    public static final int readyIcon = R.drawable.ready_icon;
    public static final int cooldownIcon = R.drawable.cooldown_icon;
    public static final int skuButtonBackground = R.drawable.sku_button_background;

    // ---- saved searches ----
    public static final int staleDayIcon = R.drawable.stale_day_icon;
    /**
     * Three stale-age icons for saved searches; as with the level icons, choosing one happens
     * where they are read.
     */
    public static final int staleHourIcon = R.drawable.stale_hour_icon;
    public static final int staleQuarterHourIcon = R.drawable.stale_quarter_hour_icon;

    // ---- maps ----
    public static final int mapMarker = R.drawable.map_marker;

    // ---- push messages ----
    public static final int notification_icon = R.drawable.notification_icon;
}
