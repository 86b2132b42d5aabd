/*
 * Holds the app's shared repository reference and small helpers that read the login and settings
 * preferences, locate a playlist's picture file and check the text direction of the current
 * locale. The helpers keep no state of their own: each call reads the preferences, the file system
 * or the configuration afresh.
 */
package com.pelvinor.kingthreesixfivetvboxapp.utils

import android.content.Context
import android.text.TextUtils
import android.view.View
import com.pelvinor.kingthreesixfivetvboxapp.model.PlaylistPictureFilePathExistsModel
import com.pelvinor.kingthreesixfivetvboxapp.repository.MyCustomRepositoryClass
import java.io.File
import java.util.Locale

object Common {
    /** The app's one store, made when the app starts. */
    var repo: MyCustomRepositoryClass? = null

    /** A playlist's picture is kept in the app's files as <username>_<userID>.png. */
    fun checkPlaylistPictureFileExists(context: Context, username: String, userID: Int): PlaylistPictureFilePathExistsModel {
        // For username "guest" and id 4 the path is filesDir/playlist_pictures/guest_4.png; the
        // username is used as it stands, so its characters become part of the file name.
        val file = File(File(context.filesDir, "playlist_pictures"), "${username}_$userID.png")
        // The File is returned whether or not it exists, along with the existence flag read at
        // this moment.
        return PlaylistPictureFilePathExistsModel(file.exists(), file)
    }

    /**
     * Empty string when no storage mode is saved.
     */
    fun getAppStoragePreferenceMode(context: Context): String =
        context.getSharedPreferences(AppConst.SETTINGS_SHARED_PREFERENCE, Context.MODE_PRIVATE)
            .getString(AppConst.SETTINGS_PREF_APP_STORAGE_MODE, "") ?: ""

    /**
     * Reads the same key as the repository's currentAppType, so both see the same current API.
     */
    fun getCurrentAPPType(context: Context): String =
        context.getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, Context.MODE_PRIVATE)
            .getString(AppConst.LOGIN_PREF_CURRENT_APP_TYPE, "") ?: ""

    fun isSelectedLocaleRTL(context: Context): Boolean {
        // Takes the first locale of the configuration, or the default locale when that is null.
        val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
        return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL
    }
}
