/*
 * Gathers the string keys and flags shared across the app: the api values stored with content
 * rows, the names and keys of the login, settings and panel preference files, and a few mutable
 * process-wide fields. The login keys are what MyCustomRepositoryClass and Common read to find the
 * current playlist's id and app type. The mutable fields live as long as the process and are seen
 * by every caller.
 */
package com.pelvinor.kingthreesixfivetvboxapp.utils

object AppConst {
    /**
     * TYPE_API and TYPE_ONESTREAM_API are the only values the repository writes to the api column
     * of categories and streams, and its reads compare that column with the saved current app
     * type.
     */
    const val TYPE_API = "api"
    const val TYPE_CODES = "codes"
    const val TYPE_ONESTREAM_API = "onestream_api"
    const val TYPE_M3U = "m3u"

    /** When true the stored server is validated directly, without asking the panel. */
    @JvmField var HARDCODED = false
    const val MULTIUSER_ACTIVE = true
    const val ENABLE_PROFILE_PICTURE_FEATURE = true

    const val DOWNLOADED_STATUS = "downloaded"
    const val NOT_DOWNLOADED_STATUS = "not_downloaded"

    /**
     * The repository reads the current user id and app type from this file.
     */
    const val LOGIN_SHARED_PREFERENCE = "loginPrefs"
    const val LOGIN_PREF_SERVER_URL_MAG = "serverUrlMAG"
    const val LOGIN_PREF_ACTIVE_CODE = "activeCode"
    const val LOGIN_PREF_USERNAME = "username"
    const val LOGIN_PREF_PASSWORD = "password"
    const val LOGIN_PREF_PLAYLIST_NAME = "playlistName"
    const val LOGIN_PREF_PLAYLIST_ICON = "playlistIcon"
    const val LOGIN_PREF_CURRENT_APP_TYPE = "currentAppType"
    /**
     * Read as an Int, with -1 as the value when it is missing.
     */
    const val LOGIN_PREF_USER_ID = "userID"
    const val LOGIN_PREF_DEVICE_UUID = "deviceUUID"

    const val SETTINGS_SHARED_PREFERENCE = "settingsPrefs"
    const val SETTINGS_PREF_APP_STORAGE_MODE = "appStorageMode"
    const val SETTINGS_PREF_AUTO_UPDATE_CONTENT = "autoUpdateContent"
    const val SETTINGS_PREF_AUTO_UPDATE_HOURS_OR_DAYS = "autoUpdateHoursOrDays"
    const val SETTINGS_PREF_AUTO_UPDATE_DURATION = "autoUpdateDuration"
    const val APP_STORAGE_PREF_MODE_FIREBASE = "firebase"

    /** Kept apart from the settings, which deleting a playlist clears. */
    const val PANEL_SHARED_PREFERENCE = "panelPrefs"
    const val PANEL_PREF_URL = "panelUrl"

    /** Stream ids of the favourite live channels. */
    @JvmField val liveFavouritesList = ArrayList<String>()
    @JvmField var shouldAnimateFragmentOnResume = true
}
