/*
 * Shared string keys: SharedPreferences keys for saved settings, Intent extra names for passing
 * data between screens, and tab and container identifiers. AndroidApplication.onCreate reads
 * several of the PREF_ keys at startup.
 */
package com.jalranix.android;

public class Constants {
	/**
	 * Preference key values are what is stored on the device, so renaming one makes previously
	 * saved values unreadable.
	 */
	public static final String PREF_USERNAME = "userName";
	public static final String PREF_PASSWORD = "password";
	public static final String PREF_USERID = "userId";
	public static final String PREF_TEAMNAME = "teamName";
	/**
	 * Read at startup into Model.acceptCertFromUrl, with null when nothing was saved.
	 */
	public static final String PREF_ACCEPT_CERT = "acceptCertificate";
	public static final String PREF_HWID_SERIAL = "hwidSerial";
	public static final String PREF_FAVORITES_FINISHED_SHOWN = "offlineFinishedShown";
	public static final String PREF_CLEANUP_TIME = "cleanupTime";
	/**
	 * Read at startup into NetworkUtilities.doOfflineSync, defaulting to true.
	 */
	public static final String PREF_OFFLINE_SYNC = "offlineSync";
	/**
	 * Read at startup into NetworkUtilities.doSyncOnMobileNW, defaulting to false.
	 */
	public static final String PREF_OFFLINE_SYNC_ON_MOBILE_NETWORKS = "mobileOfflineSync";
	public static final String PREF_SHOW_BADGE = "showBadge";

	public static final String PREF_PASSCODE = "passCode";
    public static final String PREF_PASSCODE_VALUE = "passcodeValue";

    public static final String PREF_FAILED_ATTEMPTS = "failedAttempts";
    public static final String PREF_PASSCODE_STAMP = "passcodeStamp";
    public static final String PREF_PASSCODE_FAIL_COUNTER = "passcodeFails";

    public static final String PREF_AUTOLOCK = "autolock";
    public static final String PREF_PASSCODE_REQUIRE_MINUTES = "passcodeRequireMinutes";
    public static final String PREF_PASSCODE_REQUIRE_IMMEDIATELY = "passcodeRequireImmediately";
    public static final String PREF_PASSCODE_ERASE_DATA = "passcodeEraseData";

	public static final String PREF_SORT_ORDER = "sortOrder";
	public static final String PREF_SORT_VALUE = "sortValue";

	/**
	 * EXTRA_ values name Intent extras; sender and receiver must use the same constant.
	 */
	public static final String EXTRA_GROUP_ID = "group_id";
	
	public static final String EXTRA_FORGOT_PASSWORD = "forgot_password";
	public static final String EXTRA_WEB_SIGNUP = "signup";
	public static final String EXTRA_UPLOAD_FINISHED = "uploadFinished";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_URL_VIDEOACTIVITY = "videourl";
	public static final String EXTRA_VIEWER_CONTEXT_ID = "viewerContextId";
	public static final String EXTRA_VIEWER_SELECTED_ID = "viewerSelectedId";
	public static final String EXTRA_REMOTE_ACCESS = "remoteAccess";
	public static final String EXTRA_FILE_ID = "fileId";
	public static final String EXTRA_PARENT_LABEL = "parentLabel";
	public static final String EXTRA_VIDEODAO = "videodao";
	public static final String EXTRA_CONTAINER_ID = "containerId";
	public static final String EXTRA_CONTAINER_MODEL = "containerModel";
	public static final String EXTRA_FOLDER_ID = "folderId";
	public static final String EXTRA_LOGIN_AND_FINISH = "loginAndFinish";

	public static final String EXTRA_PASSCODE_CHANGE = "passcodeChange"; // change existing code
	public static final String EXTRA_PASSCODE_NEW = "passcodeNew"; // user has provided current code
	public static final String EXTRA_PASSCODE_TURNOFF = "passcodeTurnoff";
	public static final String EXTRA_PASSCODE_VERIFY = "passcodeVerify"; // provide current code
	public static final String EXTRA_PASSCODE_ALLOW_BACK = "passcodeAllowBack";

	/**
	 * Tab ids compared as plain strings; TAB_SEARCH and TAB_TYPE_SEARCH share the value "search",
	 * so a comparison cannot tell them apart.
	 */
	public static final String TAB_DASHBOARD = "dashboard";
	public static final String TAB_PROJECTS = "projects";
	public static final String TAB_COMPUTERS = "computer";
	public static final String TAB_MORE = "more";
	public static final String TAB_SEARCH = "search";

	public static final String TAB_TYPE_SEGMENTED = "segmented";
	public static final String TAB_TYPE_CONTAINER = "container";
	public static final String TAB_TYPE_SEARCH = "search";

	/**
	 * Container keys are plain strings too; CONTAINER has the same value as TAB_TYPE_CONTAINER.
	 */
	public static final String CONTAINER_ACTION_DATA = "action_data";
	public static final String CONTAINER = "container";
	public static final String SECTION = "section";
	public static final String ITEM = "item";

}
