/*
 * Holds the generated R.layout ids under the names the code passes to setContentView, inflaters
 * and dialog builders, grouped by screen.
 */
package talmelia.pro.library;

/**
 * Copies of the layout ids in R.layout, under the names the code uses.
 */
public final class LayoutIds {
    // launch
    public static final int splashScreen = R.layout.splash_screen;

    // ---- main screen ----
    public static final int mainScreen = R.layout.main_screen;
    /**
     * Like every entry, this is a copy of the R id read when the class loads; renaming the layout
     * file means changing the R reference on the right, while callers keep the constant name.
     */
    public static final int dialog_dark = R.layout.dialog_dark;
    public static final int dialog_dark_secondary = R.layout.dialog_dark_secondary;
    /**
     * startNewPosting passes this layout to AlertDialogFragment.newAlertWithViewId for the dialog
     * that waits for a device position.
     */
    public static final int gps_waiting_dialog = R.layout.gps_waiting_dialog;
    public static final int gps_waiting_fragment = R.layout.gps_waiting_fragment;
    public static final int gps_waiting_fragment_small = R.layout.gps_waiting_fragment_small;
    /**
     * ResultsAdapter inflates this for each result row and then casts the row itself to TextView
     * in onBindViewHolder. The layout's root therefore has to be a TextView, or binding throws a
     * ClassCastException.
     */
    public static final int resultRow = R.layout.result_row;

    // ---- sign in and account ----
    public static final int sign_up_login = R.layout.sign_up_login;
    public static final int myProfile = R.layout.my_profile;

    // ---- listing viewer ----
    public static final int listingDisplay = R.layout.listing_display;
    public static final int listingItem = R.layout.listing_item;
    public static final int nestedListingItem = R.layout.nested_listing_item;
    public static final int photoItem = R.layout.photo_item;
    public static final int photoGallery = R.layout.photo_gallery;
    public static final int infoScreen = R.layout.info_screen;

    // ---- contact ----
    public static final int contact_user = R.layout.contact_user;
    public static final int offerActivity = R.layout.offer_activity;
    public static final int locationRequiredInfo = R.layout.location_required_info;
    public static final int full_web_view = R.layout.full_web_view;

    // ---- posting ----
    public static final int postAnAd = R.layout.post_an_ad;
    public static final int photoPreview = R.layout.photo_preview;
    public static final int photoSourceChooser = R.layout.photo_source_chooser;
    public static final int myPostings = R.layout.my_postings;

    // ---- coins ----
    public static final int walletLayout = R.layout.wallet_layout;
    public static final int coinsPurchaseView = R.layout.coins_purchase_view;

    // ---- saved searches ----
    public static final int recentQueriesFragment = R.layout.recent_queries_fragment;
    public static final int recentQueryRow = R.layout.recent_query_row;
    public static final int nameSearch = R.layout.name_search;
    public static final int savedSearchesScreen = R.layout.saved_searches_screen;
    public static final int savedSearchRow = R.layout.saved_search_row;
    public static final int listFooter = R.layout.list_footer;
    public static final int settingsFragment = R.layout.settings_fragment;

    // ---- news and web views ----
    public static final int full_screen_web_view = R.layout.full_screen_web_view;
    public static final int news = R.layout.news;
    public static final int newsItem = R.layout.news_item;

    // ---- story ----
    public static final int storyEntry = R.layout.story_entry;

    // ---- blocked users ----
    public static final int blockedUsersActivity = R.layout.blocked_users_activity;
    public static final int blockedUsersHeader = R.layout.blocked_users_header;
    public static final int blockedUserRow = R.layout.blocked_user_row;

    // ---- maps ----
    public static final int showSelectedOnMap = R.layout.show_selected_on_map;
    public static final int directions = R.layout.directions;

    // ---- full-size photo ----
    public static final int full_size_photo_view = R.layout.full_size_photo_view;
}
