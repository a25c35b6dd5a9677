package talmelia.pro.library;

/**
 * Copies of the view ids in R.id, under the names the code uses.
 */
public final class ViewIds {
    // launch
    public static final int loadingLayout = R.id.loadingLayout;
    public static final int loadingBar = R.id.loadingBar;
    public static final int statusMessageLayout = R.id.statusMessageLayout;
    public static final int statusMessageText = R.id.statusMessageText;
    public static final int categoryHeader = R.id.categoryHeader;
    public static final int categoryIcon = R.id.categoryIcon;

    // ---- main screen (issue 3) ----
    public static final int searchField = R.id.searchField;
    public static final int unfocusedSearchView = R.id.unfocusedSearchView;
    public static final int clearButton = R.id.clearButton;
    public static final int resultsList = R.id.resultsList;
    public static final int dialog_title_text = R.id.dialog_title_text;
    public static final int dialog_body_text = R.id.dialog_body_text;
    public static final int dialog_highlight_text = R.id.dialog_highlight_text;
    public static final int dialog_option_one = R.id.dialog_option_one;
    public static final int dialog_option_two = R.id.dialog_option_two;
    public static final int dialog_option_three = R.id.dialog_option_three;
    public static final int dialog_option_four = R.id.dialog_option_four;
    public static final int dialog_option_five = R.id.dialog_option_five;
    public static final int dialog_option_six = R.id.dialog_option_six;
    public static final int dialog_locked_notice = R.id.dialog_locked_notice;
    public static final int gps_waiting_fragment = R.id.gps_waiting_fragment;
    public static final int alert_message_text = R.id.alert_message_text;
    public static final int ip_location_button = R.id.ip_location_button;
    public static final int waiting_text = R.id.waiting_text;
    public static final int as_soon_as_available_text = R.id.as_soon_as_available_text;
    public static final int menuButton = R.id.menuButton;
    public static final int searchStatusText = R.id.searchStatusText;
    public static final int recentQueriesHolder = R.id.recentQueriesHolder;
    public static final int positionWaitingHolder = R.id.positionWaitingHolder;

    // ---- sign in and account (issue 4) ----

    // ---- listing viewer (issue 5) ----

    // ---- contact (issue 6) ----

    // ---- posting (issue 7) ----

    // ---- coins (issue 8) ----

    // ---- saved searches (issue 9) ----

    // ---- news and web views (issue 10) ----
    public static final int close_button = R.id.close_button;
    public static final int web_view = R.id.web_view;
    public static final int loading_indicator = R.id.loading_indicator;
    public static final int homeButton = R.id.homeButton;
    public static final int progressBar = R.id.progressBar;
    public static final int newsList = R.id.newsList;
    public static final int emptyText = R.id.emptyText;
    public static final int newsImage = R.id.newsImage;
    public static final int newsContainer = R.id.newsContainer;
    public static final int newsSource = R.id.newsSource;
    public static final int newsLoading = R.id.newsLoading;
    public static final int newsDetails = R.id.newsDetails;
    public static final int newsTitle = R.id.newsTitle;

    // ---- story (issue 11) ----

    // ---- blocked users (issue 12) ----

    // ---- maps (issue 13) ----

    // ---- push messages (issue 14) ----

    // ---- full-size photo (issue 15) ----
}
