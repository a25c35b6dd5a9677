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
    public static final int adContainer = R.id.adContainer;
    public static final int categoryButton = R.id.categoryButton;
    public static final int categoryTitle = R.id.categoryTitle;
    public static final int clearSearchButton = R.id.clearSearchButton;
    public static final int contactContainer = R.id.contactContainer;
    public static final int contactSeller = R.id.contactSeller;
    public static final int detailContainer = R.id.detailContainer;
    public static final int detailsContainer = R.id.detailsContainer;
    public static final int expiredContainer = R.id.expiredContainer;
    public static final int expiredLabel = R.id.expiredLabel;
    public static final int expiredNote = R.id.expiredNote;
    public static final int expiredTitle = R.id.expiredTitle;
    public static final int fadeOverlay = R.id.fadeOverlay;
    public static final int favoriteButton = R.id.favoriteButton;
    public static final int favoriteContainer = R.id.favoriteContainer;
    public static final int followCounts = R.id.followCounts;
    public static final int followText = R.id.followText;
    public static final int galleryButton = R.id.galleryButton;
    public static final int headerLabel = R.id.headerLabel;
    public static final int listingDetail = R.id.listingDetail;
    public static final int listingMiles = R.id.listingMiles;
    public static final int listingRecycler = R.id.listingRecycler;
    public static final int listingTitle = R.id.listingTitle;
    public static final int loadingOverlay = R.id.loadingOverlay;
    public static final int locationTitle = R.id.locationTitle;
    public static final int mapButton = R.id.mapButton;
    public static final int mapContainer = R.id.mapContainer;
    public static final int mapView = R.id.mapView;
    public static final int messageContainer = R.id.messageContainer;
    public static final int nameAge = R.id.nameAge;
    public static final int nestedImage = R.id.nestedImage;
    public static final int nestedPrice = R.id.nestedPrice;
    public static final int nestedProgress = R.id.nestedProgress;
    public static final int nestedTitle = R.id.nestedTitle;
    public static final int newPostingButton = R.id.newPostingButton;
    public static final int noPhotosLabel = R.id.noPhotosLabel;
    public static final int noThanksButton = R.id.noThanksButton;
    public static final int noteContainer = R.id.noteContainer;
    public static final int noteInput = R.id.noteInput;
    public static final int noteLabel = R.id.noteLabel;
    public static final int otherContainer = R.id.otherContainer;
    public static final int otherHeader = R.id.otherHeader;
    public static final int otherList = R.id.otherList;
    public static final int pageCounter = R.id.pageCounter;
    public static final int photoImage = R.id.photoImage;
    public static final int photoList = R.id.photoList;
    public static final int photoPlaceholder = R.id.photoPlaceholder;
    public static final int photoProgress = R.id.photoProgress;
    public static final int photoRow = R.id.photoRow;
    public static final int posterName = R.id.posterName;
    public static final int posterNameButton = R.id.posterNameButton;
    public static final int posterPhoto = R.id.posterPhoto;
    public static final int profilePhoto = R.id.profilePhoto;
    public static final int profilePhotoRow = R.id.profilePhotoRow;
    public static final int profileProgress = R.id.profileProgress;
    public static final int questionsButton = R.id.questionsButton;
    public static final int rateNowButton = R.id.rateNowButton;
    public static final int reportButton = R.id.reportButton;
    public static final int revealButtonContainer = R.id.revealButtonContainer;
    public static final int revealNoteButton = R.id.revealNoteButton;
    public static final int reviewCount = R.id.reviewCount;
    public static final int reviewsButton = R.id.reviewsButton;
    public static final int rootContainer = R.id.rootContainer;
    public static final int searchHistoryContainer = R.id.searchHistoryContainer;
    public static final int searchInput = R.id.searchInput;
    public static final int shareButton = R.id.shareButton;
    public static final int similarContainer = R.id.similarContainer;
    public static final int similarHeader = R.id.similarHeader;
    public static final int similarList = R.id.similarList;
    public static final int starContainer = R.id.starContainer;
    public static final int subcategoryButton = R.id.subcategoryButton;
    public static final int thumbContainer = R.id.thumbContainer;
    public static final int thumbLeft = R.id.thumbLeft;
    public static final int thumbRight = R.id.thumbRight;
    public static final int galleryPhotos = R.id.galleryPhotos;
    public static final int galleryCounter = R.id.galleryCounter;
    public static final int screenTitle = R.id.screenTitle;
    public static final int screenBody = R.id.screenBody;
    public static final int screenList = R.id.screenList;

    // ---- contact (issue 6) ----

    // ---- posting (issue 7) ----

    // ---- coins (issue 8) ----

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
    public static final int titleText = R.id.titleText;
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

    // ---- story (issue 11) ----

    // ---- blocked users (issue 12) ----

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
}
