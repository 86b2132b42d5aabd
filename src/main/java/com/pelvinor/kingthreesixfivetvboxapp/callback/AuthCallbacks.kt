package com.pelvinor.kingthreesixfivetvboxapp.callback

import com.google.gson.annotations.SerializedName

/** The panel's answer for a device: one server address, or several joined by commas. */
class SBPPanelDNSCallback {
    @SerializedName("dns") var dns: String? = null
}

/** The account check of the player API (and of OneStream, for a token). */
class LoginCallback {
    @SerializedName("user_info") var userInfo: UserInfo? = null

    class UserInfo {
        @SerializedName("auth") var auth: Int = 0
        @SerializedName("status") var status: String? = null
        /** Expiry as epoch seconds; null for an account that never expires. */
        @SerializedName("exp_date") var expDate: String? = null
    }
}

class OneStreamAuthTokenCallback {
    @SerializedName("token") var authTokenOneStream: String? = null
}

sealed class ErrorType {
    data class ERROR_TYPE_SBP_PANEL_API(val messageRes: Int) : ErrorType()
    data class ERROR_TYPE_LOGIN_API(val messageRes: Int) : ErrorType()
}

// Replies of calls that this program declares but does not make (VPNInterface, VodInterface).

class VPNServersCallback

class VodInfoCallback

class VODSingleStreamInfoCallback
