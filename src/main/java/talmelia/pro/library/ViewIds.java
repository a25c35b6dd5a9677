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
    public static final int close_button = R.id.close_button;
    public static final int first_name_text = R.id.first_name_text;
    public static final int root_layout = R.id.root_layout;
    public static final int title_text = R.id.title_text;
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

    // ---- saved searches (issue 9) ----

    // ---- news and web views (issue 10) ----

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

    // ---- maps (issue 13) ----

    // ---- push messages (issue 14) ----

    // ---- full-size photo (issue 15) ----
}
