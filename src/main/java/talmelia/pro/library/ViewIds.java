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

    // ---- sign in and account (issue 4) ----

    // ---- listing viewer (issue 5) ----

    // ---- contact (issue 6) ----

    // ---- posting (issue 7) ----

    // ---- coins (issue 8) ----
    public static final int balanceIcon = R.id.balanceIcon;
    public static final int balanceSpinner = R.id.balanceSpinner;
    public static final int balanceText = R.id.balanceText;
    public static final int browseButton = R.id.browseButton;
    public static final int buyCoinsButton = R.id.buyCoinsButton;
    public static final int closeButton = R.id.closeButton;
    public static final int coinsCancelButton = R.id.coinsCancelButton;
    public static final int coinsConfirmButton = R.id.coinsConfirmButton;
    public static final int coinsPanel = R.id.coinsPanel;
    public static final int coinsPriceText = R.id.coinsPriceText;
    public static final int coinsScroll = R.id.coinsScroll;
    public static final int coinsToggleButton = R.id.coinsToggleButton;
    public static final int currentBalanceText = R.id.currentBalanceText;
    public static final int homeButton = R.id.homeButton;
    public static final int loadingView = R.id.loadingView;
    public static final int messageBalanceSpinner = R.id.messageBalanceSpinner;
    public static final int messageBalanceText = R.id.messageBalanceText;
    public static final int messageCloseButton = R.id.messageCloseButton;
    public static final int messageOtherBalanceLabel = R.id.messageOtherBalanceLabel;
    public static final int messageOtherBalanceText = R.id.messageOtherBalanceText;
    public static final int messagePanel = R.id.messagePanel;
    public static final int messagePriceText = R.id.messagePriceText;
    public static final int messageScroll = R.id.messageScroll;
    public static final int messageStatusText = R.id.messageStatusText;
    public static final int messageTermsText = R.id.messageTermsText;
    public static final int pendingBalanceText = R.id.pendingBalanceText;
    public static final int primaryButton = R.id.primaryButton;
    public static final int refreshBalanceButton = R.id.refreshBalanceButton;
    public static final int rewardsContainer = R.id.rewardsContainer;
    public static final int rewardsList = R.id.rewardsList;
    public static final int scrollView = R.id.scrollView;
    public static final int skuContainer = R.id.skuContainer;
    public static final int termsCheckBox = R.id.termsCheckBox;
    public static final int topPostBalanceSpinner = R.id.topPostBalanceSpinner;
    public static final int topPostBalanceText = R.id.topPostBalanceText;
    public static final int topPostCloseButton = R.id.topPostCloseButton;
    public static final int topPostPanel = R.id.topPostPanel;
    public static final int topPostProgress = R.id.topPostProgress;
    public static final int topPostScroll = R.id.topPostScroll;
    public static final int topPostTermsText = R.id.topPostTermsText;
    public static final int walletButton = R.id.walletButton;

    // ---- saved searches (issue 9) ----

    // ---- news and web views (issue 10) ----

    // ---- story (issue 11) ----

    // ---- blocked users (issue 12) ----

    // ---- maps (issue 13) ----

    // ---- push messages (issue 14) ----

    // ---- full-size photo (issue 15) ----
    public static final int full_photo_close = R.id.full_photo_close;
    public static final int full_photo_image = R.id.full_photo_image;
    public static final int full_photo_loading = R.id.full_photo_loading;
    public static final int full_photo_save = R.id.full_photo_save;
}
