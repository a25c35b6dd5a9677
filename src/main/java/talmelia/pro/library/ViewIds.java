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
    public static final int age_checkbox = R.id.age_checkbox;
    public static final int card_view = R.id.card_view;
    public static final int close_button = R.id.close_button;
    public static final int email_not_validated_label = R.id.email_not_validated_label;
    public static final int email_validation_message = R.id.email_validation_message;
    public static final int email_validation_panel = R.id.email_validation_panel;
    public static final int login_button = R.id.login_button;
    public static final int login_error = R.id.login_error;
    public static final int login_message = R.id.login_message;
    public static final int login_panel = R.id.login_panel;
    public static final int login_password = R.id.login_password;
    public static final int login_progress = R.id.login_progress;
    public static final int login_username = R.id.login_username;
    public static final int password_reset_button = R.id.password_reset_button;
    public static final int password_reset_email = R.id.password_reset_email;
    public static final int password_reset_error = R.id.password_reset_error;
    public static final int password_reset_message = R.id.password_reset_message;
    public static final int password_reset_panel = R.id.password_reset_panel;
    public static final int password_reset_progress = R.id.password_reset_progress;
    public static final int primary_option_button = R.id.primary_option_button;
    public static final int secondary_option_block = R.id.secondary_option_block;
    public static final int secondary_option_button = R.id.secondary_option_button;
    public static final int show_login_button = R.id.show_login_button;
    public static final int show_signup_button = R.id.show_signup_button;
    public static final int signup_button = R.id.signup_button;
    public static final int signup_email = R.id.signup_email;
    public static final int signup_error = R.id.signup_error;
    public static final int signup_full_name = R.id.signup_full_name;
    public static final int signup_message = R.id.signup_message;
    public static final int signup_panel = R.id.signup_panel;
    public static final int signup_password = R.id.signup_password;
    public static final int signup_progress = R.id.signup_progress;
    public static final int signup_username = R.id.signup_username;
    public static final int spinner_overlay = R.id.spinner_overlay;
    public static final int terms_checkbox = R.id.terms_checkbox;
    public static final int terms_text = R.id.terms_text;
    public static final int title_text = R.id.title_text;
    public static final int username_recovery_button = R.id.username_recovery_button;
    public static final int username_recovery_email = R.id.username_recovery_email;
    public static final int username_recovery_error = R.id.username_recovery_error;
    public static final int username_recovery_message = R.id.username_recovery_message;
    public static final int username_recovery_panel = R.id.username_recovery_panel;
    public static final int username_recovery_progress = R.id.username_recovery_progress;
    public static final int validation_checking = R.id.validation_checking;
    public static final int validation_pending = R.id.validation_pending;
    public static final int profileName = R.id.profileName;
    public static final int profileEmail = R.id.profileEmail;
    public static final int profileEmailStatus = R.id.profileEmailStatus;
    public static final int profileSaveEmailButton = R.id.profileSaveEmailButton;
    public static final int profileValidationButton = R.id.profileValidationButton;
    public static final int profileMessage = R.id.profileMessage;
    public static final int profileDoneButton = R.id.profileDoneButton;

    // ---- listing viewer (issue 5) ----

    // ---- contact (issue 6) ----
    public static final int first_name_text = R.id.first_name_text;
    public static final int root_layout = R.id.root_layout;
    public static final int send_button = R.id.send_button;
    public static final int scroll_container = R.id.scroll_container;
    public static final int scroll_view = R.id.scroll_view;
    public static final int sending_overlay = R.id.sending_overlay;
    public static final int sending_text = R.id.sending_text;
    public static final int message_card = R.id.message_card;
    public static final int pull_down_view = R.id.pull_down_view;
    public static final int message_input = R.id.message_input;
    public static final int avatar_card = R.id.avatar_card;
    public static final int avatar_image = R.id.avatar_image;
    public static final int offerPanel = R.id.offerPanel;
    public static final int fadingMessage = R.id.fadingMessage;
    public static final int currencySymbol = R.id.currencySymbol;
    public static final int offerAmount = R.id.offerAmount;
    public static final int approxPrice = R.id.approxPrice;
    public static final int sendButton = R.id.sendButton;
    public static final int sendProgress = R.id.sendProgress;
    public static final int scrollView = R.id.scrollView;
    public static final int messageInput = R.id.messageInput;
    public static final int currencyPanel = R.id.currencyPanel;
    public static final int currencyCcRadio = R.id.currencyCcRadio;
    public static final int currencyGroup = R.id.currencyGroup;
    public static final int titleText = R.id.titleText;
    public static final int offerAmountPanel = R.id.offerAmountPanel;
    public static final int offerNote = R.id.offerNote;
    public static final int purchaseInfoButton = R.id.purchaseInfoButton;
    public static final int closeButton = R.id.closeButton;
    public static final int charCounter = R.id.charCounter;
    public static final int posterName = R.id.posterName;
    public static final int contentLayout = R.id.contentLayout;
    public static final int messageSection = R.id.messageSection;
    public static final int levelIcon = R.id.levelIcon;
    public static final int levelText = R.id.levelText;
    public static final int posterPhoto = R.id.posterPhoto;
    public static final int defaultPhoto = R.id.defaultPhoto;
    public static final int locationSettingsButton = R.id.locationSettingsButton;
    public static final int back_button = R.id.back_button;
    public static final int web_view_full = R.id.web_view_full;

    // ---- posting (issue 7) ----

    // ---- coins (issue 8) ----
    public static final int balanceIcon = R.id.balanceIcon;
    public static final int balanceSpinner = R.id.balanceSpinner;
    public static final int balanceText = R.id.balanceText;
    public static final int browseButton = R.id.browseButton;
    public static final int buyCoinsButton = R.id.buyCoinsButton;
    public static final int coinsCancelButton = R.id.coinsCancelButton;
    public static final int coinsConfirmButton = R.id.coinsConfirmButton;
    public static final int coinsPanel = R.id.coinsPanel;
    public static final int coinsPriceText = R.id.coinsPriceText;
    public static final int coinsScroll = R.id.coinsScroll;
    public static final int coinsToggleButton = R.id.coinsToggleButton;
    public static final int currentBalanceText = R.id.currentBalanceText;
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
    public static final int recentQueriesList = R.id.recentQueriesList;
    public static final int noRecentQueriesText = R.id.noRecentQueriesText;
    public static final int recentQueryRowLayout = R.id.recentQueryRowLayout;
    public static final int recentQueryLabel = R.id.recentQueryLabel;
    public static final int recentQueryDivider = R.id.recentQueryDivider;
    public static final int namePanel = R.id.namePanel;
    public static final int searchFieldTitle = R.id.searchFieldTitle;
    public static final int searchNameField = R.id.searchNameField;
    public static final int cancelButton = R.id.cancelButton;
    public static final int saveButton = R.id.saveButton;
    public static final int searchList = R.id.searchList;
    public static final int backButton = R.id.backButton;
    public static final int editButton = R.id.editButton;
    public static final int doneButton = R.id.doneButton;
    public static final int deleteAllButton = R.id.deleteAllButton;
    public static final int rowTitle = R.id.rowTitle;
    public static final int lastCheckedText = R.id.lastCheckedText;
    public static final int savedText = R.id.savedText;
    public static final int staleIcon = R.id.staleIcon;
    public static final int editSettingsButton = R.id.editSettingsButton;
    public static final int doneSettingsButton = R.id.doneSettingsButton;
    public static final int alertToggleButton = R.id.alertToggleButton;
    public static final int settingsHolder = R.id.settingsHolder;
    public static final int summaryHolder = R.id.summaryHolder;
    public static final int settingsPanel = R.id.settingsPanel;
    public static final int categoryText = R.id.categoryText;
    public static final int locationText = R.id.locationText;
    public static final int titleEdit = R.id.titleEdit;
    public static final int clearTitleButton = R.id.clearTitleButton;
    public static final int queryEdit = R.id.queryEdit;
    public static final int clearQueryButton = R.id.clearQueryButton;
    public static final int newPostsBadge = R.id.newPostsBadge;
    public static final int newPostsLabel = R.id.newPostsLabel;
    public static final int separator = R.id.separator;
    public static final int deleteHolder = R.id.deleteHolder;
    public static final int rowClickArea = R.id.rowClickArea;
    public static final int deleteButton = R.id.deleteButton;

    // ---- news and web views (issue 10) ----
    public static final int web_view = R.id.web_view;
    public static final int loading_indicator = R.id.loading_indicator;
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
    public static final int progressOverlay = R.id.progressOverlay;
    public static final int addImageHint = R.id.addImageHint;
    public static final int rootLayout = R.id.rootLayout;
    public static final int addImageButton = R.id.addImageButton;
    public static final int postButton = R.id.postButton;
    public static final int storyImage = R.id.storyImage;
    public static final int storyImageContainer = R.id.storyImageContainer;
    public static final int contentScroll = R.id.contentScroll;
    public static final int progressText = R.id.progressText;
    public static final int storyCard = R.id.storyCard;
    public static final int pullDownScroll = R.id.pullDownScroll;
    public static final int storyText = R.id.storyText;
    public static final int storyHint = R.id.storyHint;

    // ---- blocked users (issue 12) ----
    public static final int blockedUserEmail = R.id.blockedUserEmail;
    public static final int blockedUserName = R.id.blockedUserName;
    public static final int blockedUsersList = R.id.blockedUsersList;
    public static final int homeButton = R.id.homeButton;
    public static final int noBlockedUsersText = R.id.noBlockedUsersText;
    public static final int unblockButton = R.id.unblockButton;
    public static final int unblockingLayout = R.id.unblockingLayout;

    // ---- maps (issue 13) ----
    public static final int directionsButton = R.id.directionsButton;
    public static final int mapFragment = R.id.mapFragment;
    public static final int mapBannerLayout = R.id.mapBannerLayout;
    public static final int mapTitleText = R.id.mapTitleText;
    public static final int mapSubtitleText = R.id.mapSubtitleText;
    public static final int loadingOverlayLayout = R.id.loadingOverlayLayout;
    public static final int loadingBannerLayout = R.id.loadingBannerLayout;
    public static final int loadingSphereLayout = R.id.loadingSphereLayout;
    public static final int headerText = R.id.headerText;
    public static final int directionsWebView = R.id.directionsWebView;

    // ---- push messages (issue 14) ----

    // ---- full-size photo (issue 15) ----
    public static final int full_photo_close = R.id.full_photo_close;
    public static final int full_photo_image = R.id.full_photo_image;
    public static final int full_photo_loading = R.id.full_photo_loading;
    public static final int full_photo_save = R.id.full_photo_save;
}
