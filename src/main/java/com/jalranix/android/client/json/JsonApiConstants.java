/*
 * Holds the JSON key names and values that the client's parsers and writers compare field names
 * against; LockDefinition, for example, matches lockedByMe, createtime, fullname, userid,
 * expiretime, hardlock and locked from here. Every member is a public static final String literal,
 * so the compiler inlines each value into the classes that use it, and changing one needs those
 * classes rebuilt. Several names share one value, so code written against either name matches the
 * same key. The parsers compare with equals, so each value must match the incoming key exactly,
 * including case.
 */
package com.jalranix.android.client.json;

/**
 * Only the static constants matter here; an instance would carry no state.
 */
public class JsonApiConstants {
    /**
     * MESSAGE, TYPE_MESSAGE and ACTION_MESSAGE all hold "message", so a comparison against any of
     * the three gives the same result.
     */
    public static final String MESSAGE = "message";
    public static final String DATA = "data";
	public static final String SECTIONS = "sections";
    public static final String DESCRIPTION = "description";
    public static final String ICON_NAME = "iconName";
    /**
     * MIME_TYPE and MIMETYPE both hold "mimetype", and either can be used to match that key.
     */
    public static final String MIME_TYPE = "mimetype";
    public static final String SIZE = "size";
    public static final String TYPE = "type";
    public static final String REQUESTED = "requested";
    public static final String NAME = "name";
    public static final String TYPE_MESSAGE = "message";
    public static final String LABEL_SECONDARY = "labelSecondary";
    /**
     * Matching is exact, so this value compares equal only to a key spelled exactly as written
     * here.
     */
    public static final String LABEL_TERITARY = "labelTeritary";
    public static final String DELETED = "deleted";
    public static final String FILENAME = "filename";
    public static final String LINK = "link";
    public static final String SOURCE = "source";
    /**
     * ACTIONS and ACTION_ACTIONS share the value "actions".
     */
    public static final String ACTIONS = "actions";
    public static final String ACTION_ACTIONS = "actions";
    public static final String USERNAME = "username";
    public static final String MULTISELECT = "multiselect";
    public static final String DISCRETE_ACTIONS = "discreteActions";
    public static final String ENABLE_ACTIONS = "enableActions";
    public static final String QUERY_PARAM = "queryParam";
    /**
     * "userid" is all lower case; LoginResult reads its own "userID" key, and equals treats the
     * two as different keys.
     */
    public static final String USER_ID = "userid";
    public static final String SEPARATOR_COLOR = "separatorColor";
    public static final String BACKGROUND_COLOR = "backgroundColor";
    public static final String HIGHLIGHT_COLOR = "highlightColor";
    public static final String CAN_EDIT = "canEdit";
    public static final String ROOT_LABEL = "rootLabel";
    public static final String ROOT_ICON_NAME = "rootIconName";

	public static final String NOTIFICATION_COUNT = "notificationCount";
	public static final String VIDEO_CONVERSION_STATUS = "videoConversionStatus";
	public static final String RCID = "rcid";

	public static final String ACTION = "action";
    public static final String FILEDATE = "filedate";
    public static final String PARENT_CONTAINER_ID = "parentContainerId";
    /**
     * TYPE_ITEM and ITEM both hold "item".
     */
    public static final String TYPE_ITEM = "item";
    public static final String LAST_MODIFIED = "lastModified";
    public static final String CAN_MODIFY = "canModify";

    public static final String UNIQUE = "unique";
    /**
     * TYPE_CONTAINER and CONTAINER both hold "container".
     */
    public static final String TYPE_CONTAINER = "container";
    public static final String FAVORITE = "favorite";
    /**
     * PLACEHOLDER_TEXT and SEARCH_PLACEHOLDER share "placeholderText".
     */
    public static final String PLACEHOLDER_TEXT = "placeholderText";

    public static final String CHECKSUM = "checksum";
    public static final String USER = "user";
    public static final String ID = "id";
    /**
     * The hyphen makes "folder-id" a different key from FOLDERID's "folderid".
     */
    public static final String FOLDER_ID = "folder-id";
    public static final String FULLNAME = "fullname";
    public static final String EMAIL = "email";
    public static final String TEAM = "team";
    public static final String TABS = "tabs";
    public static final String ADDRESS = "address";

	public static final String INDENTATION = "indentation";
	public static final String AVAILABLE = "available";
	public static final String INLINE_SEARCH_ENABLED = "inlineSearchEnabled";
	public static final String GRID_ACTIONS = "gridActions";
	public static final String BLOCK_ACTIONS = "blockActions";
	public static final String DEFAULT = "default";
	public static final String ROWS_IN_SECTION = "rowsInSection";
	public static final String SECTION_TITLES = "sectionTitles";
	public static final String VALUE_LABELS = "valueLabels";
	public static final String VALUES = "values";
	public static final String IS_VALIDATED = "isValidated";
	public static final String SEGMENTS = "segments";
	public static final String TOTAL = "total";
	public static final String COUNTS = "counts";
	public static final String LABEL = "label";
	public static final String FILENAME_IMAGE = "filename-image";
	public static final String FILENAME_MOVIE = "filename-movie";
	public static final String IMAGE_URL_SMALL = "smallImageURL";
	public static final String IMAGE_URL_MEDIUM = "mediumImageURL";
	public static final String IMAGE_URL_LARGE = "largeImageURL";
	public static final String VIDEO_URL = "videoURL";
	public static final String ITEM = "item";

    public static final String BASEURLS = "baseURLs";
    public static final String CONTENT_SIZE = "contentSize";
    public static final String CONTENTS_URL = "contentsURL";
    public static final String CAN_PRINT = "canPrint";
    public static final String PERMS = "perms";

    public static final String MIMETYPE = "mimetype";
    public static final String CREATETIME = "createtime";
    public static final String LOCK = "lock";
    public static final String LOCKED = "locked";
    public static final String LOCKEDBYME = "lockedByMe";
    /**
     * "hardlock" is all lower case while LOCKEDBYME is "lockedByMe"; LockDefinition compares both
     * exactly, so neither spelling can change without breaking that parse.
     */
    public static final String HARD_LOCK = "hardlock";
    public static final String PATH = "path";

    public static final String EXPIRETIME = "expiretime";
    public static final String FOLDERID = "folderid";
    public static final String OFFLINE = "offline";

    public static final String DOWNLOAD_URL = "downloadURL";
    public static final String PDF_URL = "pdfURL";
    public static final String PDF_CONVERSION_STATUS_URL = "pdfConversionStatusURL";

    public static final String ACTION_OPEN_CONTAINER = "opencontainer";
    public static final String OPTIONS = "options";
    public static final String COPYTEXT = "copyText";
    public static final String SORTED = "sorted";
    /**
     * Written in capitals, unlike the camel-case keys around it; a lower-case
     * "authentication_required" would not compare equal.
     */
    public static final String AUTHENTICATION_REQUIRED = "AUTHENTICATION_REQUIRED";
    public static final String ERROR = "error";

    public static final String UPLOAD = "upload";

    public static final String WEB_URL = "webURL";
    public static final String VIEWER_CONTEXT_SELECT_ID = "viewerContextSelectId";
    public static final String VIEWER_CONTEXT_ID = "viewerContextId";
    public static final String VIEWER_INDEX_ID = "viewerIndexId";
    public static final String VIEWER_LABEL = "viewerLabel";
    public static final String VIEWERCONTEXT = "viewercontext";
    public static final String VIEWERCONTEXTS = "viewercontexts";
    public static final String CAPABILITIES = "capabilities";
    public static final String ERROR_TYPE = "errorType";
    public static final String MAPPING = "mapping";
    /**
     * LoginResult.valueOf compares against the same "result" text as a literal rather than through
     * this constant.
     */
    public static final String RESULT = "result";
    public static final String UPLOAD_URL = "uploadURL";
    public static final String CONTAINERS = "containers";
    public static final String ACTION_MESSAGE = "message";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String HAS_ERROR = "hasError";
    public static final String ACTION_VIEW = "view";
    public static final String UNLOCK = "unlock";
    public static final String PRINT = "print";
    public static final String STATUS_REFRESH_SECONDS = "statusRefreshSeconds";
    public static final String CONTAINER = "container";
    public static final String SEARCH = "search";
    public static final String STATUS = "status";
    public static final String STATUS_MESSAGE = "statusMessage";
    public static final String NOT_MODIFIED = "notModified";
    public static final String PROJECT_ID = "projectId";
    public static final String STAR_ADD = "starAdd";
    public static final String STAR_REMOVE = "starRemove";
    public static final String FOOTER_MESSAGE = "footerMessage";
    public static final String FOOTER_MESSAGE_DETAIL = "footerMessageDetail";
    public static final String DISPLAY = "display";

    public static final String INLINE_SEARCH_HINT = "inlineSearchHint";
    public static final String SECTIONS_INDEX_START = "sectionsIndexStart";
    public static final String SECTIONS_TOTAL = "sectionsTotal";

    public static final String SEARCH_PLACEHOLDER = "placeholderText";
    public static final String SEARCH_CONTEXT = "searchContext";
    public static final String NOTIFICATIONS = "notifications";
    public static final String SEARCH_BAR = "searchBar";
    
    public static final String ICONS = "icons";
    public static final String ICON_URL = "iconURL";
}
