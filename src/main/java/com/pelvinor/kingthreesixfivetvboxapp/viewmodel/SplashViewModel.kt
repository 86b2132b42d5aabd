/*
 * Decides where the app goes after the splash screen by choosing a stored user, validating that
 * user's playlist login through LoginValidationRepository, and emitting each outcome as a UiEvent
 * for the screen to act on. checkUserAndProceed picks between login, multi-user and AuthorizeUser,
 * and authorizeLastLoggedInUser then either validates the user directly or first fetches a DNS
 * from the panel. Some events carry data the screen hands back: a DNS URL for
 * handleDNSResponseFromPanel, or a OneStream token for validatePlaylistOneStream. serverURL and
 * serverList hold the current server and the remaining candidate servers, which are tried one at a
 * time after multi-DNS login failures.
 */
package com.pelvinor.kingthreesixfivetvboxapp.viewmodel

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvinor.kingthreesixfivetvboxapp.R
import com.pelvinor.kingthreesixfivetvboxapp.callback.ErrorType
import com.pelvinor.kingthreesixfivetvboxapp.interfaces.AuthRepositoryInterface
import com.pelvinor.kingthreesixfivetvboxapp.layerresponses.DNSAvailabilityResultFromPanelResponse
import com.pelvinor.kingthreesixfivetvboxapp.layerresponses.DNSResponseFromSBPPanel
import com.pelvinor.kingthreesixfivetvboxapp.layerresponses.PlaylistAutoImportStatusResult
import com.pelvinor.kingthreesixfivetvboxapp.layerresponses.PlaylistValidationResult
import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import com.pelvinor.kingthreesixfivetvboxapp.repository.LoginValidationRepository
import com.pelvinor.kingthreesixfivetvboxapp.repository.UserRepository
import com.pelvinor.kingthreesixfivetvboxapp.sealedclasses.OneStreamAuthTokenResult
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * All public methods launch in viewModelScope, so work still in flight is cancelled when the view
 * model is cleared.
 */
class SplashViewModel(
    private val loginSharedPrefs:SharedPreferences,
    private val settingsSharedPrefs: SharedPreferences,
    private val authRepo: AuthRepositoryInterface,
    private val userRepo: UserRepository,
    private val loginValidationRepository: LoginValidationRepository
): ViewModel() {

    /**
     * Stays -1 until authorizeLastLoggedInUser resolves the stored user's auto ID through
     * userRepo.
     */
    private var loggedInUserID = -1
    /**
     * Current server address. It starts from the user's magportal, is replaced each time a next
     * candidate server is chosen, and is passed to checkDNSAvailableInClientArea.
     */
    private var serverURL = ""
    
    /**
     * Created with no replay and no buffer, so emit suspends until every active collector has
     * taken the event, and an event emitted while nothing collects is lost.
     */
    private val _uiEventAction = MutableSharedFlow<UiEvent>()
    val loginAction: SharedFlow<UiEvent> = _uiEventAction.asSharedFlow()

    /**
     * Candidate servers parsed by storeServerUrls. This same list object is handed to validation
     * and shrinks as each tried URL is removed.
     */
    private var serverList = ArrayList<String>()

    /**
     * Each event is a command to the screen, and events that carry data give the screen what it
     * needs for its next call back into this view model.
     */
    sealed class UiEvent {
        data object ShouldDisplayPlayListAuthorizingMessage: UiEvent()
        data object ProceedToDashboard: UiEvent()
        data object ProceedToImport: UiEvent()
        data object ProceedToLogin: UiEvent()
        data object ProceedToMultiUser: UiEvent()
        data object CheckPlaylistImportStatus: UiEvent()
        data class OnAPIResponseError(val errorType: ErrorType): UiEvent()
        data class AuthorizeUser(val user: MultiUserDBModel): UiEvent()
        data class SetCurrentAppType(val appType: String): UiEvent()
        data class SetUserID(val userID: Int): UiEvent()
        data class CheckDNSAvailableInClientArea(val url: String): UiEvent()
        data class ShowPlaylistExpiredStatusMessage(val status: String): UiEvent()
        // Carries every argument validatePlaylistOneStream takes except the requested-from tag, so
        // the screen can continue the OneStream login with it.
        data class OneStreamAuthTokenResultSuccess(
            val authToken: String, val playlistModel: MultiUserDBModel?,
            val isMultiDNSRequest: Boolean,
            val serverList: ArrayList<String>): UiEvent()
    }

    //Get dns server from sbp panel
    private suspend fun fetchDNSFromPanel(deviceUUID:String?){
        // A failure becomes an SBP panel error. A success sends finalDNS to the screen to be
        // checked, in the form handleDNSResponseFromPanel accepts.
        when(val result = loginValidationRepository.fetchDNSFromSBPPanel(deviceUUID)){
            is DNSResponseFromSBPPanel.ONDNSResponseErrorFromPanel -> {
                _uiEventAction.emit(UiEvent.OnAPIResponseError(ErrorType.ERROR_TYPE_SBP_PANEL_API(result.messageRes)))
            }
            is DNSResponseFromSBPPanel.OnDNSReceivedFromPanelSuccess -> {
                _uiEventAction.emit(UiEvent.CheckDNSAvailableInClientArea(result.finalDNS))
            }
        }
    }

    //On playlist validation error from Backend or panel
    private suspend fun onPlaylistValidationError(messageRes: Int) {
        // Every validation failure in this class is reported as a login API error that carries a
        // string resource ID.
        _uiEventAction.emit(UiEvent.OnAPIResponseError(ErrorType.ERROR_TYPE_LOGIN_API(messageRes)))
    }
    
    //on playlist validation success from Backend or panel
    private suspend fun onPlaylistValidationSuccess(result: PlaylistValidationResult.OnPlaylistValidationSuccess) {
        // App type and user ID are emitted before the navigation event, so the screen has both
        // when it proceeds.
        _uiEventAction.emit(UiEvent.SetCurrentAppType(result.playlistValidationSuccessParams.currentAppType))
        _uiEventAction.emit(UiEvent.SetUserID(result.playlistValidationSuccessParams.playlistID))
        // When the playlist needs an auto-update check, the screen is sent to
        // checkPlaylistImportStatus instead of straight to the dashboard.
        if (result.playlistValidationSuccessParams.checkPlaylistAutoUpdateStatus) {
            _uiEventAction.emit(UiEvent.CheckPlaylistImportStatus)
        } else {
            _uiEventAction.emit(UiEvent.ProceedToDashboard)
        }
    }

    //on playlist validation success after multi dns validation
    private suspend fun onPlaylistValidationSuccessAfterMultiDns(result:PlaylistValidationResult.OnPlaylistValidationSuccess){
        // Emits the same event sequence as onPlaylistValidationSuccess. It is used on the
        // multi-DNS retry path.
        _uiEventAction.emit(UiEvent.SetCurrentAppType(result.playlistValidationSuccessParams.currentAppType))
        _uiEventAction.emit(UiEvent.SetUserID(result.playlistValidationSuccessParams.playlistID))
        if (result.playlistValidationSuccessParams.checkPlaylistAutoUpdateStatus) {
            _uiEventAction.emit(UiEvent.CheckPlaylistImportStatus)
        } else {
            _uiEventAction.emit(UiEvent.ProceedToDashboard)
        }
    }

    /**
     * Makes url the current server, saves it, removes it from urlList so it is not retried, points
     * the model at it and validates again in multi-DNS mode. Example: url "b" with list [a, b, c]
     * leaves serverURL "b" and the list [a, c]. A null url gives serverURL "" and, since indexOf
     * finds nothing, leaves the list unchanged.
     */
    private suspend fun selectNextUrlAndProceedWithValidation(url : String?,urlList : ArrayList<String>,playlistModel: MultiUserDBModel?) {
        try {
            this.serverURL = url ?: ""
            loginSharedPrefs.edit()?.putString(AppConst.LOGIN_PREF_SERVER_URL_MAG, serverURL)?.apply()
            val index = urlList.indexOf(url)
            if(index != -1){
                urlList.removeAt(index)
            }
            // The model is changed in place, so later steps see the new portal.
            playlistModel?.magportal = this.serverURL
            validatePlaylist(playlistModel, true, urlList)
        }catch(e: Exception){

        }
    }

    /**
     * Validates without multi-DNS, passing an empty server list. App type and user ID results are
     * forwarded to the screen, and the remaining non-success results emit nothing.
     */
    private suspend fun validateLastLoggedInXtreamPlaylistFromSplash(lastLoggedInUser: MultiUserDBModel?) {
        val serverList: ArrayList<String> = ArrayList<String>()
        when (val result = loginValidationRepository.validateLogin(lastLoggedInUser,false,serverList)) {
            is PlaylistValidationResult.OnError -> onPlaylistValidationError(result.messageRes)
            is PlaylistValidationResult.OnPlaylistValidationSuccess -> onPlaylistValidationSuccess(result)
            is PlaylistValidationResult.SetCurrentAppType -> _uiEventAction.emit(UiEvent.SetCurrentAppType(result.appType))
            is PlaylistValidationResult.SetUserID -> _uiEventAction.emit(UiEvent.SetUserID(result.userID))
            PlaylistValidationResult.FetchDNSFromPanel -> Unit
            is PlaylistValidationResult.magFailedToLoginMultiDNS -> Unit
            is PlaylistValidationResult.ShowPlaylistStatusExpiresStatus -> Unit
        }
    }

    /**
     * First step of a OneStream login. On success, the token, the model, the multi-DNS flag and
     * the server list go to the screen so it can call validatePlaylistOneStream.
     */
    private suspend fun validateOneStreamAuthToken(
        playlistModel: MultiUserDBModel?,
        isMultiDNSRequest: Boolean,
        arrayList: ArrayList<String>
    ) {
        when(val result = loginValidationRepository.validateAndGetAuthTokenOneStream(playlistModel,isMultiDNSRequest,arrayList)){
            is OneStreamAuthTokenResult.magFailedToLoginMultiDNS -> Unit
            is OneStreamAuthTokenResult.validateOneStreamAuthTokenFailed -> {
                onPlaylistValidationError(result.messageRes)
            }
            is OneStreamAuthTokenResult.validateOneStreamAuthTokenSuccess -> {
                // A null response yields an empty token.
                val authToken = result.response?.authTokenOneStream ?:""
                _uiEventAction.emit(UiEvent.OneStreamAuthTokenResultSuccess(authToken,playlistModel,isMultiDNSRequest,arrayList))
            }
        }
    }

    /**
     * Starts a new coroutine, so the caller returns before validation finishes. Each multi-DNS
     * failure retries with the first URL in the returned list until that list is empty. Example:
     * [x, y] tries x with [y] left, then y with [] left, then reports invalid credentials.
     */
    private suspend fun validatePlaylist(
        playlistModel: MultiUserDBModel?,
        isMultiDNSRequest: Boolean,
        serverList: ArrayList<String>
    ) {
        viewModelScope.launch{
            when(val result = loginValidationRepository.validateLoginMultiDns(playlistModel,isMultiDNSRequest,serverList)){
                is PlaylistValidationResult.OnError -> onPlaylistValidationError(result.messageRes)
                is PlaylistValidationResult.OnPlaylistValidationSuccess -> onPlaylistValidationSuccessAfterMultiDns(result)
                is PlaylistValidationResult.SetCurrentAppType -> Unit
                is PlaylistValidationResult.SetUserID -> Unit
                is PlaylistValidationResult.FetchDNSFromPanel -> Unit
                is PlaylistValidationResult.ShowPlaylistStatusExpiresStatus -> onPlaylistValidationError(R.string.invalid_playlist_credentials)
                is PlaylistValidationResult.magFailedToLoginMultiDNS -> {
                    val urlList = result.urlList ?: ArrayList<String>()
                    if (!urlList.isEmpty()) {
                        val nextUrl = urlList[0]
                        selectNextUrlAndProceedWithValidation(nextUrl,urlList,playlistModel)
                    } else {
                        onPlaylistValidationError(R.string.invalid_playlist_credentials)
                    }
                }
            }
        }
    }

    /**
     * An expired playlist shows its status message here, and only the error and success results
     * lead anywhere else.
     */
    private suspend fun validateXtreamLoginPlaylist(
        currentAppType: String?,
        requestedFrom: String?,
        playlistModel: MultiUserDBModel?
    ) {
        when(val result = loginValidationRepository.proceedToValidateXtreamLogin(requestedFrom,playlistModel)){
            is PlaylistValidationResult.OnError -> onPlaylistValidationError(result.messageRes)
            is PlaylistValidationResult.OnPlaylistValidationSuccess -> onPlaylistValidationSuccess(result)
            is PlaylistValidationResult.SetCurrentAppType -> Unit
            is PlaylistValidationResult.SetUserID -> Unit
            PlaylistValidationResult.FetchDNSFromPanel -> Unit
            is PlaylistValidationResult.magFailedToLoginMultiDNS -> Unit
            is PlaylistValidationResult.ShowPlaylistStatusExpiresStatus -> _uiEventAction.emit(UiEvent.ShowPlaylistExpiredStatusMessage(result.status))
        }
    }

    /**
     * Empty credentials send the user to login. Otherwise the app type is set, and after a 250 ms
     * pause the user is either validated against the stored server or the server is first fetched
     * from the panel using deviceUUID.
     */
    fun authorizeLastLoggedInUser(lastLoggedInUser: MultiUserDBModel?, shouldDisplayPlayListAuthorizingMessage: Boolean, deviceUUID: String?, currentAPPType: String?) {
        viewModelScope.launch {
            loggedInUserID = userRepo.getLoggedInUserAutoID(lastLoggedInUser)
            serverURL = lastLoggedInUser?.magportal ?: ""
            val username = lastLoggedInUser?.username
            val password = lastLoggedInUser?.password
            when {
                // Only an empty string counts, because a null username or password makes the
                // comparison false and validation continues.
                username?.isEmpty() == true || password?.isEmpty() == true -> _uiEventAction.emit(UiEvent.ProceedToLogin)
                else -> {
                    if (shouldDisplayPlayListAuthorizingMessage) {
                        _uiEventAction.emit(UiEvent.ShouldDisplayPlayListAuthorizingMessage)
                    }
                    when (lastLoggedInUser?.loggedInUsing) {
                        AppConst.TYPE_CODES -> {
                            // Activation-code users have their code saved and then run under the
                            // TYPE_API app type.
                            loginSharedPrefs.edit()?.putString(AppConst.LOGIN_PREF_ACTIVE_CODE, lastLoggedInUser?.activationCode)?.apply()
                            _uiEventAction.emit(UiEvent.SetCurrentAppType(AppConst.TYPE_API))
                        }
                        else -> _uiEventAction.emit(UiEvent.SetCurrentAppType(lastLoggedInUser?.loggedInUsing?:""))
                    }
                    delay(250L)
                    when {
                        // This constant chooses between validating against the user's own portal
                        // and fetching the DNS from the panel.
                        AppConst.HARDCODED -> {
                            // Saves the user's portal as the current server before validation
                            // runs.
                            loginSharedPrefs.edit()?.putString(AppConst.LOGIN_PREF_SERVER_URL_MAG, serverURL)?.apply()
                            // OneStream users get an auth token first; TYPE_API and TYPE_CODES
                            // users are validated as Xtream logins.
                            when {
                                lastLoggedInUser?.loggedInUsing == AppConst.TYPE_ONESTREAM_API -> {
                                    validateOneStreamAuthToken(lastLoggedInUser,false,ArrayList<String>())
                                }
                                lastLoggedInUser?.loggedInUsing == AppConst.TYPE_API || lastLoggedInUser?.loggedInUsing == AppConst.TYPE_CODES -> validateLastLoggedInXtreamPlaylistFromSplash(lastLoggedInUser)
                            }
                        }
                        else -> fetchDNSFromPanel(deviceUUID)
                    }
                }
            }
        }
    }

    /**
     * Both "no content downloaded" and "proceed to import" send the user to import. Only
     * ProceedToDashboard skips it.
     */
    fun checkPlaylistImportStatus(
        userID: Int,
        autoUpdateContentHoursOrDays: String,
        autoUpdateContentDuration: Int,
        checkAutoUpdateContentStatus: Boolean
    ){
        viewModelScope.launch {
            when(val result = loginValidationRepository.checkPlaylistImportStatus(userID,autoUpdateContentHoursOrDays,autoUpdateContentDuration,checkAutoUpdateContentStatus)){
                PlaylistAutoImportStatusResult.NoContentDownloadedInPlaylist -> _uiEventAction.emit(UiEvent.ProceedToImport)
                PlaylistAutoImportStatusResult.ProceedToDashboard -> _uiEventAction.emit(UiEvent.ProceedToDashboard)
                PlaylistAutoImportStatusResult.ProceedToImport -> _uiEventAction.emit(UiEvent.ProceedToImport)
            }
        }
    }

    /**
     * No users sends the user to login. More than one user with multi-user active opens the user
     * picker. Otherwise the last user is authorized, so three users with multi-user off authorize
     * the third.
     */
    fun checkUserAndProceed() {
        viewModelScope.launch {
            val list = userRepo.getAllUsers()
            try {
                when {
                    list.isEmpty() -> _uiEventAction.emit(UiEvent.ProceedToLogin)
                    AppConst.MULTIUSER_ACTIVE && list.size > 1 -> _uiEventAction.emit(UiEvent.ProceedToMultiUser)
                    else -> _uiEventAction.emit(UiEvent.AuthorizeUser(list.last()))
                }
            }
            catch (exception: Exception){
                // If deciding or emitting throws, the user falls back to login.
                _uiEventAction.emit(UiEvent.ProceedToLogin)
            }
        }
    }

    /**
     * Checks the panel's DNS against the client area using the current serverURL. A returned
     * server list goes to storeServerUrls, and a verified DNS starts validation chosen by app
     * type.
     */
    fun handleDNSResponseFromPanel(
        url: String,
        currentAPPType: String?,
        playlistModel: MultiUserDBModel,
        requestedFrom: String
    ) {
        viewModelScope.launch {
            when(val result = loginValidationRepository.checkDNSAvailableInClientArea(url,currentAPPType,serverURL,requestedFrom,playlistModel)){
                is DNSAvailabilityResultFromPanelResponse.OnDNSResponseFromPanel -> {
                    storeServerUrls(result.finalDNS, playlistModel, result.found)
                }
                is DNSAvailabilityResultFromPanelResponse.OnDNSVerifiedFromPanelResponseFailed -> {
                    onPlaylistValidationError(result.messageRes)
                }
                is DNSAvailabilityResultFromPanelResponse.OnDNSVerifiedFromPanelResponseSuccess -> {
                    when(result.currentAppType){
                        AppConst.TYPE_API -> validateXtreamLoginPlaylist(result.currentAppType,result.requestedFrom,result.playlistModel)
                        // OneStream users need a token first. Every other app type, TYPE_CODES
                        // included, is validated as an Xtream login.
                        AppConst.TYPE_ONESTREAM_API -> validateOneStreamAuthToken(result.playlistModel,false,ArrayList<String>())
                        AppConst.TYPE_CODES -> validateXtreamLoginPlaylist(result.currentAppType,result.requestedFrom,result.playlistModel)
                        else -> validateXtreamLoginPlaylist(result.currentAppType,result.requestedFrom,result.playlistModel)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds serverList from a comma-separated string, trimmed, lowercased and with blanks
     * dropped, then starts multi-DNS validation. Example: " A.com, ,b.com" gives [a.com, b.com].
     * With found false, a.com is tried first and [b.com] is left.
     */
    fun storeServerUrls(urls: String?, playlistModel: MultiUserDBModel?, found: Boolean) {
        viewModelScope.launch {
            if (serverList.isNotEmpty()) {
                serverList.clear()
            }
            if (!urls.isNullOrEmpty()) {
                serverList.addAll(urls.split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() })
            }

            if (serverList.isEmpty()) {
                // Nothing usable was parsed, so there is no server to try.
                onPlaylistValidationError(R.string.invalid_playlist_credentials)
                return@launch
            } else {
                // found starts with the model's current portal, which is removed from the list if
                // present. Otherwise the first parsed server is used.
                if (found) {
                    selectNextUrlAndProceedWithValidation(playlistModel?.magportal,serverList,playlistModel)
                } else {
                    selectNextUrlAndProceedWithValidation(serverList[0],serverList,playlistModel)
                }
            }
        }
    }

    /**
     * Second step of a OneStream login, run with the token from validateOneStreamAuthToken and
     * marked as requested from the splash screen. Success follows the same dashboard-or-import
     * path as an Xtream login.
     */
    fun validatePlaylistOneStream(authToken: String, playlistModel: MultiUserDBModel?, isMultiDNSRequest: Boolean, serverList: ArrayList<String>){
        viewModelScope.launch {
            when(val result = loginValidationRepository.validateLoginOneStream(playlistModel, isMultiDNSRequest, serverList, authToken, "splash")){
                PlaylistValidationResult.FetchDNSFromPanel -> Unit
                is PlaylistValidationResult.OnError -> onPlaylistValidationError(result.messageRes)
                is PlaylistValidationResult.OnPlaylistValidationSuccess -> onPlaylistValidationSuccess(result)
                is PlaylistValidationResult.SetCurrentAppType -> _uiEventAction.emit(UiEvent.SetCurrentAppType(result.appType))
                is PlaylistValidationResult.SetUserID -> _uiEventAction.emit(UiEvent.SetUserID(result.userID))
                is PlaylistValidationResult.ShowPlaylistStatusExpiresStatus -> _uiEventAction.emit(UiEvent.ShowPlaylistExpiredStatusMessage(result.status))
                is PlaylistValidationResult.magFailedToLoginMultiDNS -> Unit
            }
        }
    }

}
