package com.pelvinor.kingthreesixfivetvboxapp.activity

import android.content.Intent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.pelvinor.kingthreesixfivetvboxapp.R
import com.pelvinor.kingthreesixfivetvboxapp.callback.ErrorType
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst

/** The parent of every screen of the app. */
open class BaseActivity : FragmentActivity() {

    protected val loginPrefs get() = getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, MODE_PRIVATE)
    protected val settingsPrefs get() = getSharedPreferences(AppConst.SETTINGS_SHARED_PREFERENCE, MODE_PRIVATE)

    /** Opens another screen in place of this one. */
    protected fun proceedTo(screen: Class<*>) {
        startActivity(Intent(this, screen))
        finish()
    }

    protected fun showMessage(text: CharSequence) {
        findViewById<TextView>(R.id.tv_message)?.text = text
    }

    protected fun showError(errorType: ErrorType) = showMessage(
        getString(
            when (errorType) {
                is ErrorType.ERROR_TYPE_SBP_PANEL_API -> errorType.messageRes
                is ErrorType.ERROR_TYPE_LOGIN_API -> errorType.messageRes
            }
        )
    )

    protected fun setCurrentAppType(appType: String) =
        loginPrefs.edit().putString(AppConst.LOGIN_PREF_CURRENT_APP_TYPE, appType).apply()

    protected fun setUserID(userID: Int) = loginPrefs.edit().putInt(AppConst.LOGIN_PREF_USER_ID, userID).apply()

    /** The import check with the auto-update settings, their defaults when unset. */
    protected fun checkImportStatus(check: (Int, String, Int, Boolean) -> Unit) = check(
        loginPrefs.getInt(AppConst.LOGIN_PREF_USER_ID, -1),
        settingsPrefs.getString(AppConst.SETTINGS_PREF_AUTO_UPDATE_HOURS_OR_DAYS, "days") ?: "days",
        settingsPrefs.getInt(AppConst.SETTINGS_PREF_AUTO_UPDATE_DURATION, 1),
        settingsPrefs.getBoolean(AppConst.SETTINGS_PREF_AUTO_UPDATE_CONTENT, true)
    )

    /** The panel's id for this device, made once and kept in the login preferences. */
    protected fun deviceUUID(): String = loginPrefs.getString(AppConst.LOGIN_PREF_DEVICE_UUID, null)
        ?: java.util.UUID.randomUUID().toString().also { loginPrefs.edit().putString(AppConst.LOGIN_PREF_DEVICE_UUID, it).apply() }
}
