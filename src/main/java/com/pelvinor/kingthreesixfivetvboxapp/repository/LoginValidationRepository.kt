/*
 * No public step throws. Network exceptions map to "unreachable" messages and bad replies map to
 * credential errors. In a multi-DNS request, a failure instead becomes magFailedToLoginMultiDNS
 * carrying the server list, so the caller can move to the next address. All account checks go
 * through checkAccount, which reads the reply and checks auth, status and expiry. onValidAccount
 * then confirms that the playlist is stored and reads back its id and type.
 * checkDNSAvailableInClientArea saves the server the login checks use, and
 * checkPlaylistImportStatus chooses between the dashboard and a new import.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import android.content.Context
import com.google.gson.JsonObject
import com.pelvinor.kingthreesixfivetvboxapp.R
import com.pelvinor.kingthreesixfivetvboxapp.callback.LoginCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.OneStreamAuthTokenCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.SBPPanelDNSCallback
import com.pelvinor.kingthreesixfivetvboxapp.interfaces.AuthRepositoryInterface
import com.pelvinor.kingthreesixfivetvboxapp.layerresponses.DNSAvailabilityResultFromPanelResponse
import com.pelvinor.kingthreesixfivetvboxapp.layerresponses.DNSResponseFromSBPPanel
import com.pelvinor.kingthreesixfivetvboxapp.layerresponses.PlaylistAutoImportStatusResult
import com.pelvinor.kingthreesixfivetvboxapp.layerresponses.PlaylistValidationResult
import com.pelvinor.kingthreesixfivetvboxapp.layerresponses.PlaylistValidationSuccessParams
import com.pelvinor.kingthreesixfivetvboxapp.model.ImportStatusModel
import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import com.pelvinor.kingthreesixfivetvboxapp.sealedclasses.OneStreamAuthTokenResult
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Each step of a playlist's validation: the panel's DNS, the player API's account check, and the
 * OneStream token and account check. Requests go to the server saved under
 * LOGIN_PREF_SERVER_URL_MAG.
 */
class LoginValidationRepository(
    val authRepo: AuthRepositoryInterface,
    val repo: MyCustomRepositoryClass,
    private val context: Context,
) {
    /**
     * Trims, drops trailing slashes and lowercases, so " Srv/ " and "srv" compare equal. A null
     * url gives an empty string.
     */
    private fun normalize(url: String?) = url?.trim()?.trimEnd('/')?.lowercase() ?: ""

    /**
     * device_id is sent empty when no UUID is given. A thrown call gives panel_unreachable. A
     * reply with no body or a blank dns gives panel_error, and that includes a non-2xx reply,
     * whose body Retrofit leaves null.
     */
    suspend fun fetchDNSFromSBPPanel(deviceUUID: String?): DNSResponseFromSBPPanel {
        val response = Ref.ObjectRef<Any?>()
        val body = JsonObject().apply { addProperty("device_id", deviceUUID ?: "") }
        try {
            FetchDNSFromSBPPanel(response, this, body).execute()
        } catch (e: Exception) {
            return DNSResponseFromSBPPanel.ONDNSResponseErrorFromPanel(R.string.panel_unreachable)
        }
        @Suppress("UNCHECKED_CAST")
        val dns = (response.element as? Response<SBPPanelDNSCallback>)?.body()?.dns
        return if (dns.isNullOrBlank()) DNSResponseFromSBPPanel.ONDNSResponseErrorFromPanel(R.string.panel_error)
        else DNSResponseFromSBPPanel.OnDNSReceivedFromPanelSuccess(dns)
    }

    /**
     * Several addresses: the caller tries them in turn (found tells whether the playlist's server
     * is one of them). One address: it must be the playlist's server, which is then saved as the
     * server to validate against.
     */
    fun checkDNSAvailableInClientArea(
        url: String,
        currentAPPType: String?,
        serverURL: String,
        requestedFrom: String,
        playlistModel: MultiUserDBModel
    ): DNSAvailabilityResultFromPanelResponse {
        // The panel's list is split on commas and each entry normalized, so " a/, b ," gives [a,
        // b]; empty entries are dropped.
        val servers = url.split(',').map(::normalize).filter { it.isNotEmpty() }
        return when {
            // With more than one server nothing is saved here. found is true when the normalized
            // playlist server is in the list.
            servers.size > 1 -> DNSAvailabilityResultFromPanelResponse.OnDNSResponseFromPanel(
                currentAPPType ?: "", requestedFrom, playlistModel, url, servers.contains(normalize(serverURL))
            )
            // With exactly one matching server, the caller's serverURL is saved as given, not in
            // its normalized form. No servers, or a single one that does not match, gives
            // dns_not_verified.
            servers.size == 1 && servers[0] == normalize(serverURL) -> {
                context.getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit()
                    .putString(AppConst.LOGIN_PREF_SERVER_URL_MAG, serverURL).apply()
                DNSAvailabilityResultFromPanelResponse.OnDNSVerifiedFromPanelResponseSuccess(currentAPPType ?: "", requestedFrom, playlistModel)
            }
            else -> DNSAvailabilityResultFromPanelResponse.OnDNSVerifiedFromPanelResponseFailed(R.string.dns_not_verified)
        }
    }

    /**
     * Player-API account check; after success the playlist is read back through
     * HandleValidAuthResponse4.
     */
    suspend fun validateLogin(playlistModel: MultiUserDBModel?, isMultiDNSRequest: Boolean, serverList: ArrayList<String>) =
        checkAccount(playlistModel, isMultiDNSRequest, serverList) { ValidateLogin(it, this, playlistModel).execute() }

    /** For a OneStream playlist the token is fetched first and the account checked with it. */
    suspend fun validateLoginMultiDns(playlistModel: MultiUserDBModel?, isMultiDNSRequest: Boolean, serverList: ArrayList<String>): PlaylistValidationResult {
        // Any type other than OneStream takes the player-API check, and so does a null playlist.
        if (playlistModel?.loggedInUsing != AppConst.TYPE_ONESTREAM_API) {
            return validateLogin(playlistModel, isMultiDNSRequest, serverList)
        }
        // Each token failure maps to the matching validation result. On success the account is
        // checked with the token, or with an empty string when it is null.
        return when (val token = validateAndGetAuthTokenOneStream(playlistModel, isMultiDNSRequest, serverList)) {
            is OneStreamAuthTokenResult.magFailedToLoginMultiDNS -> PlaylistValidationResult.magFailedToLoginMultiDNS(token.urlList)
            is OneStreamAuthTokenResult.validateOneStreamAuthTokenFailed -> PlaylistValidationResult.OnError(token.messageRes)
            is OneStreamAuthTokenResult.validateOneStreamAuthTokenSuccess ->
                checkAccount(playlistModel, isMultiDNSRequest, serverList, { id, detail ->
                    HandleOneStreamValidAuthResponse3(id, this, playlistModel, detail).execute()
                }) { it.element = authRepo.getAccountOneStream(token.response?.authTokenOneStream ?: "") }
        }
    }

    /**
     * A null playlist fails at once. serverList is empty and the request is never multi-DNS, so
     * every failure here is OnError.
     */
    suspend fun proceedToValidateXtreamLogin(requestedFrom: String?, playlistModel: MultiUserDBModel?): PlaylistValidationResult {
        if (playlistModel == null) return PlaylistValidationResult.OnError(R.string.invalid_playlist_credentials)
        return checkAccount(playlistModel, false, ArrayList()) { ProceedToValidateXtreamLogin(it, this, playlistModel).execute() }
    }

    suspend fun validateAndGetAuthTokenOneStream(
        playlistModel: MultiUserDBModel?,
        isMultiDNSRequest: Boolean,
        serverList: ArrayList<String>
    ): OneStreamAuthTokenResult {
        // A thrown call means server_unreachable, while a reply without a token means invalid
        // credentials. In a multi-DNS request both become magFailedToLoginMultiDNS with the
        // unchanged server list.
        val response = Ref.ObjectRef<Any?>()
        try {
            ValidateAndGetAuthTokenOneStream(response, this, playlistModel).execute()
        } catch (e: Exception) {
            return if (isMultiDNSRequest) OneStreamAuthTokenResult.magFailedToLoginMultiDNS(serverList)
            else OneStreamAuthTokenResult.validateOneStreamAuthTokenFailed(R.string.server_unreachable)
        }
        @Suppress("UNCHECKED_CAST")
        val body = (response.element as? Response<OneStreamAuthTokenCallback>)?.body()
        return when {
            !body?.authTokenOneStream.isNullOrEmpty() -> OneStreamAuthTokenResult.validateOneStreamAuthTokenSuccess(body)
            isMultiDNSRequest -> OneStreamAuthTokenResult.magFailedToLoginMultiDNS(serverList)
            else -> OneStreamAuthTokenResult.validateOneStreamAuthTokenFailed(R.string.invalid_playlist_credentials)
        }
    }

    /**
     * Checks the account with a token the caller already holds, instead of fetching a new one.
     */
    suspend fun validateLoginOneStream(
        playlistModel: MultiUserDBModel?,
        isMultiDNSRequest: Boolean,
        serverList: ArrayList<String>,
        authToken: String,
        currentPlaylist: String
    ): PlaylistValidationResult = checkAccount(playlistModel, isMultiDNSRequest, serverList, { id, detail ->
        playlistModel?.let { HandleOneStreamValidAuthResponse4(id, this, it, detail).execute() }
    }) { it.element = authRepo.getAccountOneStream(authToken) }

    /**
     * Runs one account check and reads its reply: an active, unexpired account of a stored
     * playlist validates it; a failure in a multi-DNS request hands back the servers not yet tried.
     */
    private suspend fun checkAccount(
        playlistModel: MultiUserDBModel?,
        isMultiDNSRequest: Boolean,
        serverList: ArrayList<String>,
        details: (suspend (Ref.IntRef, Ref.ObjectRef<MultiUserDBModel?>) -> Unit)? = null,
        call: suspend (Ref.ObjectRef<Any?>) -> Unit
    ): PlaylistValidationResult {
        // In a multi-DNS request every failure, whatever its message, hands back the server list;
        // only a single request shows a message.
        val failed = { messageRes: Int ->
            if (isMultiDNSRequest) PlaylistValidationResult.magFailedToLoginMultiDNS(serverList)
            else PlaylistValidationResult.OnError(messageRes)
        }
        val response = Ref.ObjectRef<Any?>()
        try {
            call(response)
        } catch (e: Exception) {
            return failed(R.string.server_unreachable)
        }
        @Suppress("UNCHECKED_CAST")
        val userInfo = (response.element as? Response<LoginCallback>)?.body()?.userInfo
        // auth must be exactly 1. A null playlist fails here, before any storage read.
        if (playlistModel == null || userInfo == null || userInfo.auth != 1) {
            return failed(R.string.invalid_playlist_credentials)
        }
        // exp_date is in seconds, so "1000" becomes 1,000,000 ms, which is already past. A missing
        // or non-numeric value means the account never expires.
        val expDate = userInfo.expDate?.toLongOrNull()
        if (userInfo.status != "Active" || (expDate != null && TimeUnit.SECONDS.toMillis(expDate) < System.currentTimeMillis())) {
            // An account that is active but past expiry reports "Expired". An inactive one reports
            // its own status text, or an empty string when it has none.
            return PlaylistValidationResult.ShowPlaylistStatusExpiresStatus(if (userInfo.status == "Active") "Expired" else userInfo.status ?: "")
        }
        // The storage reads that follow run on the IO dispatcher.
        return withContext(Dispatchers.IO) { onValidAccount(playlistModel, details) }
    }

    /** A stored playlist is read back (its id and details) through details, or as a player-API one. */
    private suspend fun onValidAccount(
        playlistModel: MultiUserDBModel,
        details: (suspend (Ref.IntRef, Ref.ObjectRef<MultiUserDBModel?>) -> Unit)?
    ): PlaylistValidationResult {
        val alreadyExists = Ref.BooleanRef()
        // The playlist must already be stored. An unknown one fails with invalid credentials even
        // though the server accepted it.
        HandleValidAuthResponse2(alreadyExists, this, playlistModel).execute()
        if (!alreadyExists.element) return PlaylistValidationResult.OnError(R.string.invalid_playlist_credentials)
        val autoId = Ref.IntRef()
        val userDetail = Ref.ObjectRef<MultiUserDBModel?>()
        // The OneStream steps pass their own read-back; otherwise the player-API read-back fills
        // autoId and userDetail.
        if (details != null) details(autoId, userDetail)
        else HandleValidAuthResponse4(autoId, this, playlistModel, userDetail).execute()
        // TYPE_CODES is reported as TYPE_API, and a missing record gives an empty type.
        val appType = userDetail.element?.loggedInUsing.let { if (it == AppConst.TYPE_CODES) AppConst.TYPE_API else it ?: "" }
        // Auto-update counts as on when the setting was never saved.
        val autoUpdate = context.getSharedPreferences(AppConst.SETTINGS_SHARED_PREFERENCE, Context.MODE_PRIVATE)
            .getBoolean(AppConst.SETTINGS_PREF_AUTO_UPDATE_CONTENT, true)
        // autoId stays 0 if the read-back set nothing.
        return PlaylistValidationResult.OnPlaylistValidationSuccess(PlaylistValidationSuccessParams(appType, autoId.element, autoUpdate))
    }

    /**
     * No downloaded type: nothing to show yet. Auto-update on and the last import older than the
     * duration (in hours or days): import again. Else the playlist is ready.
     */
    suspend fun checkPlaylistImportStatus(
        userID: Int,
        autoUpdateContentHoursOrDays: String,
        autoUpdateContentDuration: Int,
        checkAutoUpdateContentStatus: Boolean
    ): PlaylistAutoImportStatusResult {
        // A missing status list counts as empty, so the result is NoContentDownloadedInPlaylist.
        val downloaded = (getDateDBStatus(userID) ?: ArrayList()).filter { it.status == AppConst.DOWNLOADED_STATUS }
        if (downloaded.isEmpty()) return PlaylistAutoImportStatusResult.NoContentDownloadedInPlaylist
        // Any value other than "hours" is read as days.
        val unit = if (autoUpdateContentHoursOrDays == "hours") TimeUnit.HOURS else TimeUnit.DAYS
        val lastImport = downloaded.maxOf { it.date }
        // The comparison is strict: with 24 hours, an import 25 hours old triggers a new import,
        // while one exactly 24 hours old does not. With auto-update off the result is always the
        // dashboard.
        return if (checkAutoUpdateContentStatus && System.currentTimeMillis() - lastImport > unit.toMillis(autoUpdateContentDuration.toLong())) {
            PlaylistAutoImportStatusResult.ProceedToImport
        } else {
            PlaylistAutoImportStatusResult.ProceedToDashboard
        }
    }

    /**
     * A null from storage is passed through unchanged; checkPlaylistImportStatus treats it as
     * empty.
     */
    suspend fun getDateDBStatus(userID: Int): ArrayList<ImportStatusModel>? =
        withContext(Dispatchers.IO) { repo.getImportStatus(userID) }
}
