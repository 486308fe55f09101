/*
 * Holds a second set of JSON key names in the same package. It mostly repeats names and values
 * from JsonApiConstants, so a key taken from one class compares equal to the same-named key in the
 * other. A few entries differ: JSON_URL ("jsonURL") appears only here, and the "rootLabel" key is
 * named ROOTLABEL here rather than ROOT_LABEL. Each member is a public static final String literal
 * that the compiler inlines into the classes using it. Editing a value here leaves
 * JsonApiConstants unchanged and needs the dependent classes rebuilt.
 */
package com.jalranix.android.client.json;

/**
 * Serves only as a holder for the static constants; no instance state exists.
 */
public class JsonConstants {
	/**
	 * MESSAGE, TYPE_MESSAGE and ACTION_MESSAGE all hold "message" and compare equal to one
	 * another.
	 */
	public static final String MESSAGE = "message";
	public static final String DATA = "data";
	public static final String SECTIONS = "sections";
	public static final String DESCRIPTION = "description";
	public static final String ICON_NAME = "iconName";
	/**
	 * Same "mimetype" value as JsonApiConstants.MIME_TYPE and MIMETYPE.
	 */
	public static final String MIME_TYPE = "mimetype";
	public static final String SIZE = "size";
	public static final String TYPE = "type";
	public static final String NAME = "name";
	public static final String TYPE_MESSAGE = "message";
	public static final String LABEL_SECONDARY = "labelSecondary";
	public static final String LABEL_TERITARY = "labelTeritary";
	public static final String DELETED = "deleted";
	public static final String FILENAME = "filename";
	public static final String LINK = "link";
	public static final String SOURCE = "source";
	/**
	 * This class has only ACTION_ACTIONS for "actions"; JsonApiConstants also has ACTIONS with the
	 * same value.
	 */
	public static final String ACTION_ACTIONS = "actions";
	public static final String MULTISELECT = "multiselect";
	public static final String DISCRETE_ACTIONS = "discreteActions";
	public static final String ENABLE_ACTIONS = "enableActions";
	public static final String QUERY_PARAM = "queryParam";
	public static final String USER_ID = "userid";
	public static final String USERNAME = "username";
	public static final String SEPARATOR_COLOR = "separatorColor";
	public static final String BACKGROUND_COLOR = "backgroundColor";
	public static final String HIGHLIGHT_COLOR = "highlightColor";
	/**
	 * Same value as JsonApiConstants.ROOT_LABEL under a name without the underscore, so renaming
	 * one does not rename the other.
	 */
	public static final String ROOTLABEL = "rootLabel";

	public static final String VIDEO_CONVERSION_STATUS = "videoConversionStatus";
	public static final String RCID = "rcid";

	public static final String ACTION = "action";

	public static final String CONTENTS_URL = "contentsURL";
	
	public static final String LAST_MODIFIED = "lastModified";
	/**
	 * Has no counterpart in JsonApiConstants; code that needs "jsonURL" must use this class.
	 */
	public static final String JSON_URL = "jsonURL";
	public static final String CAN_MODIFY = "canModify";

	public static final String UNIQUE = "unique";
	/**
	 * TYPE_CONTAINER and TYPE_ITEM hold the bare "container" and "item" values used for the type
	 * field.
	 */
	public static final String TYPE_CONTAINER = "container";
	public static final String FAVORITE = "favorite";
	/**
	 * Named SEARCH_PLACEHOLDER but holds the plain "placeholderText" key.
	 */
	public static final String SEARCH_PLACEHOLDER = "placeholderText";
	public static final String CHECKSUM = "checksum";
	public static final String USER = "user";
	public static final String ID = "id";
	/**
	 * "folder-id" and FOLDERID's "folderid" are distinct keys; equals never matches one against
	 * the other.
	 */
	public static final String FOLDER_ID = "folder-id";
	public static final String TEAM = "team";

	public static final String INDENTATION = "indentation";
	public static final String AVAILABLE = "available";
	public static final String GRID_ACTIONS = "gridActions";
	public static final String BLOCK_ACTIONS = "blockActions";
	public static final String VALUE_LABELS = "valueLabels";
	public static final String VALUES = "values";

	public static final String TYPE_ITEM = "item";
	public static final String LABEL = "label";
	public static final String FILENAME_IMAGE = "filename-image";
	public static final String FILENAME_MOVIE = "filename-movie";
	public static final String IMAGE_URL_SMALL = "smallImageURL";
	public static final String IMAGE_URL_MEDIUM = "mediumImageURL";
	public static final String IMAGE_URL_LARGE = "largeImageURL";
	public static final String VIDEO_URL = "videoURL";
	public static final String ADDRESS = "address";
	public static final String PARENT_CONTAINER_ID = "parentContainerId";

	public static final String PRINT = "print";
	public static final String COUNTS = "counts";
	public static final String EMAIL = "email";
	public static final String OFFLINE = "offline";
	public static final String PATH = "path";
	public static final String STAR_ADD = "starAdd";
	public static final String OPTIONS = "options";
	public static final String COPYTEXT = "copyText";
	/**
	 * Upper-case value; the exact-case comparison means only this spelling matches.
	 */
	public static final String AUTHENTICATION_REQUIRED = "AUTHENTICATION_REQUIRED";
	public static final String ACTION_OPEN_CONTAINER = "opencontainer";
	public static final String ACTION_MESSAGE = "message";
	public static final String ACTION_VIEW = "view";
	public static final String SEARCH_BAR = "searchBar";
	public static final String SEARCH_CONTEXT = "searchContext";
	public static final String ERROR = "error";

	public static final String DOWNLOAD_URL = "downloadURL";
	public static final String UPLOAD_URL = "uploadURL";
	public static final String FOLDERID = "folderid";
	public static final String WEB_URL = "webURL";
	public static final String VIEWER_CONTEXT_SELECT_ID = "viewerContextSelectId";
	public static final String VIEWER_CONTEXT_ID = "viewerContextId";
	public static final String VIEWER_INDEX_ID = "viewerIndexId";
	public static final String VIEWER_LABEL = "viewerLabel";
	public static final String UPLOAD = "upload";

	public static final String STAR_REMOVE = "starRemove";

	public static final String CAPABILITIES = "capabilities";
	public static final String RESULT = "result";
	public static final String FOOTER_MESSAGE = "footerMessage";
	public static final String FOOTER_MESSAGE_DETAIL = "footerMessageDetail";
	public static final String STATUS = "status";
	public static final String STATUS_MESSAGE = "statusMessage";
	public static final String NOT_MODIFIED = "notModified";

	public static final String STATUS_REFRESH_SECONDS = "statusRefreshSeconds";

}
