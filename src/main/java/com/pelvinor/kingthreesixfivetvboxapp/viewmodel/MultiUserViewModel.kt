/*
 * Runs the multi-user playlist picker: it lists the stored playlists, checks that a chosen one has
 * downloaded content, then authorizes it and reports each outcome to the screen as UiEvent values
 * on one shared flow. Authorization either validates the stored server directly or asks a panel
 * for DNS. The panel's DNS comes back to the screen, which passes it into
 * handleDNSResponseFromPanel. From there a single server is validated for its app type, or a
 * comma-separated server list is tried one URL at a time through storeServerUrls,
 * selectNextUrlAndProceedWithValidation and validatePlaylist. The mutable fields currentPlaylist,
 * serverList and serverURL are shared by coroutines launched on viewModelScope. Deleting a
 * playlist wipes its database rows, its picture and, when it is the active one, the login
 * preferences.
 */
package com.pelvinor.kingthreesixfivetvboxapp.viewmodel

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvinor.kingthreesixfivetvboxapp.R
import com.pelvinor.kingthreesixfivetvboxapp.callback.ErrorType
import com.pelvinor.kingthreesixfivetvboxapp.layerresponses.DNSAvailabilityResultFromPanelResponse
import com.pelvinor.kingthreesixfivetvboxapp.layerresponses.DNSResponseFromSBPPanel
import com.pelvinor.kingthreesixfivetvboxapp.layerresponses.PlaylistAutoImportStatusResult
import com.pelvinor.kingthreesixfivetvboxapp.layerresponses.PlaylistValidationResult
import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import com.pelvinor.kingthreesixfivetvboxapp.repository.LoginValidationRepository
import com.pelvinor.kingthreesixfivetvboxapp.repository.UserRepository
import com.pelvinor.kingthreesixfivetvboxapp.sealedclasses.OneStreamAuthTokenResult
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst.DOWNLOADED_STATUS
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst.ENABLE_PROFILE_PICTURE_FEATURE
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst.LOGIN_PREF_PASSWORD
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst.LOGIN_PREF_PLAYLIST_ICON
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst.LOGIN_PREF_PLAYLIST_NAME
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst.LOGIN_PREF_SERVER_URL_MAG
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst.LOGIN_PREF_USERNAME
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst.TYPE_API
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst.TYPE_CODES
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst.TYPE_ONESTREAM_API
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * The login preferences hold the server URL being tried, the chosen playlist's name and icon, and
 * the active code; they are compared against a playlist being deleted. The settings preferences
 * are cleared whole on every deletion.
 */
class MultiUserViewModel(
    private val loginSharedPrefs: SharedPreferences,
    private val settingsSharedPrefs: SharedPreferences,
    val userRepo: UserRepository,
    private val loginValidationRepository: LoginValidationRepository
) : ViewModel() {

    /**
     * Written when a playlist is selected, authorized or sent to the panel for DNS.
     */
    private var currentPlaylist = MultiUserDBModel()
    /**
     * Candidate server URLs parsed from the panel's DNS string, trimmed and lowercased. This same
     * list instance is handed to selectNextUrlAndProceedWithValidation, so the URL it removes for
     * each attempt is removed from this field too.
     */
    private var serverList = ArrayList<String>()
    /**
     * The server URL currently being validated; it is also written to LOGIN_PREF_SERVER_URL_MAG
     * before each multi-DNS attempt.
     */
    private var serverURL = ""
    /**
     * Built with default arguments, so there is no replay or buffer. emit suspends until every
     * current collector takes the event, and an event emitted while nothing collects is lost.
     */
    private val _uiEventAction = MutableSharedFlow<UiEvent>()
    val multiUserAction = _uiEventAction.asSharedFlow()

    /**
     * Each subclass is an instruction or a result for the screen; the view model never touches
     * views itself.
     */
    sealed class UiEvent {
        data class SetAdapter(
            val multiuserList: ArrayList<MultiUserDBModel>,
            val isFirstTime: Boolean,
            val calledFrom: String
        ) : UiEvent()

        // Carries the text "true" or "false" rather than a Boolean; onLongClickPerformedOnPlaylist
        // sends only those two values.
        data class IsPlaylistPictureUpdatedForTheUser(
            val isPlaylistPictureAvailableForCurrentPlaylist: String
        ) : UiEvent()
        data object ProceedToLogin : UiEvent()
        data object ProceedToImport : UiEvent()
        data object CheckPlaylistImportStatus : UiEvent()
        data class SetCurrentAppType(val appType: String) : UiEvent()
        data object ShowNoContentAvailableDialog : UiEvent()
        data object ProceedToDashboard : UiEvent()
        data class SetUserID(val userID: Int) : UiEvent()

        // Carries the panel's raw DNS string with the playlist, ready to be passed back into
        // handleDNSResponseFromPanel.
        data class OnDNSReceivedFromPanel(
            val url: String,
            val playlistModel: MultiUserDBModel
        ) : UiEvent()
        data class ShowPlaylistExpiredStatusMessage(val message: String) : UiEvent()
        data object DismissProgressLoader : UiEvent()
        data object OnPlaylistPictureDeleted : UiEvent()
        // The count that userRepo.checkUserExists returns for the deleted user ID once all the
        // delete steps have run.
        data class OnVerifyCountAfterPlaylistDeletion(val count: Int) : UiEvent()
        data class OnAPIResponseError(val errorType: ErrorType) : UiEvent()
        data class SelectedLoginType(
            val playlist: MultiUserDBModel,
            val calledFrom: String,
        ) : UiEvent()
        // Echoes the multi-DNS flag and server list next to the token, so the screen can hand all
        // three back to validatePlaylistOneStream.
        data class OneStreamAuthTokenResultSuccess(
            val authToken: String,
            val playlistModel: MultiUserDBModel?,
            val isMultiDNSRequest: Boolean,
            val serverList: ArrayList<String>,
        ) : UiEvent()
    }

    /**
     * The work runs in a separate coroutine launched on viewModelScope, so this suspend call
     * returns before the panel answers. A panel failure is reported as an SBP panel error, not as
     * a login error.
     */
    private suspend fun fetchDNSFromSBPPanel(deviceUUID: String, playlistModel: MultiUserDBModel) {
        viewModelScope.launch {
            currentPlaylist = playlistModel
            when (val dnsResult = loginValidationRepository.fetchDNSFromSBPPanel(deviceUUID)) {
                is DNSResponseFromSBPPanel.OnDNSReceivedFromPanelSuccess -> {
                    _uiEventAction.emit(UiEvent.OnDNSReceivedFromPanel(dnsResult.finalDNS,
                        playlistModel))
                }
                is DNSResponseFromSBPPanel.ONDNSResponseErrorFromPanel -> {
                    _uiEventAction.emit(UiEvent.OnAPIResponseError(ErrorType.ERROR_TYPE_SBP_PANEL_API(dnsResult.messageRes)))
                }
            }
        }
    }

    /**
     * Every validation failure in this class that carries a string resource is reported through
     * this helper as a login API error.
     */
    private suspend fun onPlaylistValidationError(messageRes: Int) {
        _uiEventAction.emit(UiEvent.OnAPIResponseError(ErrorType.ERROR_TYPE_LOGIN_API(messageRes)))
    }

    /**
     * The order matters: app type and user ID are emitted before the navigation event, so the
     * screen has both when it moves on. With the auto-update flag set, the screen is asked to run
     * the import-status check instead of going straight to the dashboard.
     */
    private suspend fun onPlaylistValidationSuccess(validationResult: PlaylistValidationResult.OnPlaylistValidationSuccess) {
        _uiEventAction.emit(UiEvent.SetCurrentAppType(validationResult.playlistValidationSuccessParams.currentAppType))
        _uiEventAction.emit(UiEvent.SetUserID(validationResult.playlistValidationSuccessParams.playlistID))
        if (validationResult.playlistValidationSuccessParams.checkPlaylistAutoUpdateStatus) {
            _uiEventAction.emit(UiEvent.CheckPlaylistImportStatus)
        } else {
            _uiEventAction.emit(UiEvent.ProceedToDashboard)
        }
    }

    /**
     * Same order as onPlaylistValidationSuccess, but with the auto-update flag set it skips the
     * status check and emits ProceedToImport directly. Only the multi-DNS validatePlaylist path
     * uses this variant.
     */
    private suspend fun onPlaylistValidationSuccessAfterMultiDns(validationResult: PlaylistValidationResult.OnPlaylistValidationSuccess) {
        _uiEventAction.emit(UiEvent.SetCurrentAppType(validationResult.playlistValidationSuccessParams.currentAppType))
        _uiEventAction.emit(UiEvent.SetUserID(validationResult.playlistValidationSuccessParams.playlistID))
        if (validationResult.playlistValidationSuccessParams.checkPlaylistAutoUpdateStatus) {
            _uiEventAction.emit(UiEvent.ProceedToImport)
        } else {
            _uiEventAction.emit(UiEvent.ProceedToDashboard)
        }
    }

    /**
     * One multi-DNS attempt. With urlList [a, b, c] and currentUrl b, serverURL becomes b and is
     * saved, the list shrinks to [a, c], the playlist's magportal is set to b, and validation runs
     * with [a, c]. A null or unlisted currentUrl leaves the list whole, and a null currentUrl
     * gives an empty serverURL.
     */
    private suspend fun selectNextUrlAndProceedWithValidation(
        currentUrl: String?, urlList: ArrayList<String>, playlistModel: MultiUserDBModel?
    ) {
        try {
            serverURL = currentUrl ?: ""
            // Saved before validation starts, so the stored server URL is the candidate being
            // tried.
            loginSharedPrefs.edit()?.putString(LOGIN_PREF_SERVER_URL_MAG, serverURL)?.apply()
            val urlIndexToRemove = urlList.indexOf(currentUrl)
            if (urlIndexToRemove != -1) {
                urlList.removeAt(urlIndexToRemove)
            }
            // Mutates the caller's model, so the playlist object itself now points at the
            // candidate server.
            playlistModel?.apply { this.magportal = serverURL }
            validatePlaylist(playlistModel, true, urlList)
        } catch (e: Exception) {
        }
    }

    /**
     * New lists are built on every call, so each SetAdapter event carries its own list instances.
     */
    fun setMultiUserAdapter(isFirstTime: Boolean, calledFrom: String) {
        val multiuserList = ArrayList<MultiUserDBModel>()
        val filteredList = ArrayList<MultiUserDBModel>()
        viewModelScope.launch {
            doSetMultiUserAdapter( filteredList, this@MultiUserViewModel, multiuserList, isFirstTime, calledFrom )
        }
    }

    /**
     * Emits the user ID and login type first, waits 400 ms, then reads the status rows for that
     * ID. It authorizes only when a row has DOWNLOADED_STATUS: with rows [other, downloaded] it
     * authorizes, while with [other] or no rows it dismisses the loader and shows the no-content
     * dialog. A null result counts as no rows.
     */
    fun setCurrentlySelectedPlaylistIDAndType(
        playlist: MultiUserDBModel,
        calledFrom: String,
        deviceUUID: String?
    ) {
        viewModelScope.launch {
            currentPlaylist = playlist
            val userID = userRepo.getLoggedInUserAutoID(playlist)
            _uiEventAction.emit(UiEvent.SetUserID(userID))
            _uiEventAction.emit(UiEvent.SelectedLoginType(playlist, calledFrom))
            delay(400)
            val listData = loginValidationRepository.getDateDBStatus(userID) ?: ArrayList()
            if (listData.isNotEmpty()) {
                val downloadedStatusContent =
                    listData.firstOrNull { it.status == DOWNLOADED_STATUS }
                val statusDownLoaded = downloadedStatusContent != null
                if (statusDownLoaded) {
                    // The icon and name are stored only on the downloaded path, just before
                    // authorization.
                    loginSharedPrefs.edit()
                        ?.putString(LOGIN_PREF_PLAYLIST_ICON, playlist.playlistIcon)?.apply()
                    loginSharedPrefs.edit()?.putString(LOGIN_PREF_PLAYLIST_NAME, playlist.name)
                        ?.apply()
                    // authorizePlaylist launches its own coroutine, so this coroutine finishes
                    // without waiting for the authorization result.
                    authorizePlaylist(playlist, deviceUUID)
                } else {
                    _uiEventAction.emit(UiEvent.DismissProgressLoader)
                    _uiEventAction.emit(UiEvent.ShowNoContentAvailableDialog)
                }
            } else {
                _uiEventAction.emit(UiEvent.DismissProgressLoader)
                _uiEventAction.emit(UiEvent.ShowNoContentAvailableDialog)
            }
        }
    }

    /**
     * Public entry that skips the downloaded-content check done in
     * setCurrentlySelectedPlaylistIDAndType.
     */
    fun authorizePlaylist(playlist: MultiUserDBModel, deviceUUID: String?) {
        viewModelScope.launch {
            doAuthorizePlaylist( playlist, this@MultiUserViewModel, deviceUUID)
        }
    }

    /**
     * On success, the token (empty when the response is null) goes to the screen along with the
     * same flag and list; the login call itself happens later in validatePlaylistOneStream. A
     * failure is reported as a login error, and the multi-DNS failure result emits nothing here.
     */
    private suspend fun validateOneStreamAuthToken(
        playlistModel: MultiUserDBModel?, isMultiDNSRequest: Boolean, serverList: ArrayList<String>
    ) {
        val authTokenResult = loginValidationRepository.validateAndGetAuthTokenOneStream(
            playlistModel, isMultiDNSRequest, serverList
        )
        when (authTokenResult) {
            is OneStreamAuthTokenResult.validateOneStreamAuthTokenFailed -> {
                onPlaylistValidationError(authTokenResult.messageRes)
            }
            is OneStreamAuthTokenResult.validateOneStreamAuthTokenSuccess -> {
                val authToken = authTokenResult.response?.authTokenOneStream ?: ""
                _uiEventAction.emit(
                    UiEvent.OneStreamAuthTokenResultSuccess(
                        authToken, playlistModel, isMultiDNSRequest, serverList
                    )
                )
            }

            is OneStreamAuthTokenResult.magFailedToLoginMultiDNS -> {
            }
        }
    }

    /**
     * Runs in its own coroutine. A multi-DNS failure retries with the first URL of the list the
     * repository returns; a null or empty list ends with the invalid-credentials error. An expired
     * status is also reported as invalid credentials here, unlike the Xtream path, and any other
     * result emits nothing.
     */
    private suspend fun validatePlaylist(playlistModel: MultiUserDBModel?, isMultiDNSRequest: Boolean, serverList: ArrayList<String>) {
        viewModelScope.launch {
            when (val validationResult = loginValidationRepository.validateLoginMultiDns(playlistModel, isMultiDNSRequest, serverList)) {
                is PlaylistValidationResult.OnPlaylistValidationSuccess -> {
                    onPlaylistValidationSuccessAfterMultiDns(validationResult)
                }

                is PlaylistValidationResult.OnError -> {
                    onPlaylistValidationError(validationResult.messageRes)
                }

                is PlaylistValidationResult.magFailedToLoginMultiDNS -> {
                    val urlListNew = validationResult.urlList ?: ArrayList()
                    if (urlListNew.isNotEmpty()) {
                        selectNextUrlAndProceedWithValidation(
                            urlListNew[0], urlListNew, playlistModel
                        )
                    } else {
                        onPlaylistValidationError(R.string.invalid_playlist_credentials)
                    }
                }

                is PlaylistValidationResult.ShowPlaylistStatusExpiresStatus -> {
                    onPlaylistValidationError(R.string.invalid_playlist_credentials)
                }

                else -> {
                    // do nothing.
                }
            }
        }
    }

    /**
     * Used for TYPE_API, TYPE_CODES and any app type other than TYPE_ONESTREAM_API. An expired
     * playlist shows the repository's status text. Success uses the handler that may ask for an
     * import-status check.
     */
    private suspend fun validateXtreamLoginPlaylist(
        currentAppType: String,
        requestedFrom: String,
        playlistModel: MultiUserDBModel?
    ) {
        when (val validationResult = loginValidationRepository.proceedToValidateXtreamLogin(
            requestedFrom, playlistModel
        )) {
            is PlaylistValidationResult.OnPlaylistValidationSuccess -> {
                onPlaylistValidationSuccess(validationResult)
            }

            is PlaylistValidationResult.ShowPlaylistStatusExpiresStatus -> {
                _uiEventAction.emit(UiEvent.ShowPlaylistExpiredStatusMessage(validationResult.status))
            }

            is PlaylistValidationResult.OnError -> {
                onPlaylistValidationError(validationResult.messageRes)
            }

            else -> {
                // do nothing.
            }
        }
    }

    /**
     * Maps the repository's three outcomes onto navigation. Both an empty playlist and a due
     * auto-update lead to import, and only ProceedToDashboard skips it.
     */
    fun checkPlaylistImportStatus(
        userID: Int,
        autoUpdateContentHoursOrDays: String,
        autoUpdateContentDuration: Int,
        checkAutoUpdateContentStatus: Boolean
    ) {
        viewModelScope.launch {
            when (val autoImportStatusResult =
                loginValidationRepository.checkPlaylistImportStatus(
                    userID,
                    autoUpdateContentHoursOrDays,
                    autoUpdateContentDuration,
                    checkAutoUpdateContentStatus
                )) {
                PlaylistAutoImportStatusResult.NoContentDownloadedInPlaylist -> {
                    _uiEventAction.emit(UiEvent.ProceedToImport)
                }

                PlaylistAutoImportStatusResult.ProceedToDashboard -> {
                    _uiEventAction.emit(UiEvent.ProceedToDashboard)
                }

                PlaylistAutoImportStatusResult.ProceedToImport -> {
                    _uiEventAction.emit(UiEvent.ProceedToImport)
                }
            }
        }
    }

    /**
     * The database rows are wiped first, then the login preferences are checked, then the settings
     * preferences are cleared, and finally the remaining user count is reported. An exception in
     * any wipe call skips the wipes after it, but the preference and count steps still run.
     */
    fun deletePlaylistInvoked(currentUserLoginType: String, userID: Int, playlist: MultiUserDBModel?) {
        viewModelScope.launch {
            try {
                // Clean from database
                    userRepo.makeEmptyLiveCategory(userID, currentUserLoginType, "user")
                    userRepo.makeEmptyLiveStreams(userID, currentUserLoginType, "user", true)

                userRepo.makeEmptyMovieCategory(userID, currentUserLoginType, "user")
                userRepo.makeEmptyVODStreams(userID, currentUserLoginType, "user", true)

                userRepo.makeEmptySeriesCategories(userID, currentUserLoginType, "user")
                userRepo.makeEmptySeriesStreams(userID, currentUserLoginType, "user", true)

                userRepo.makeEmptyEPGWithUserID(userID, currentUserLoginType)
                userRepo.deleteAllEPGSources(userID, currentUserLoginType)

                userRepo.deleteFromParentalPasswordSkipStatus(userID)
                userRepo.makeEmptySortingTable(true)
                userRepo.deleteDataForUser(userID)
                userRepo.deletePasswordDataForUser(userID, currentUserLoginType)
                userRepo.deleteImportStatusForUser(userID, currentUserLoginType)
                userRepo.deleteALLLiveRecentlyWatched()
                userRepo.deleteALLRecentwatchMoviesSeries()
                userRepo.deleteFromRecentMoviesSeriesInfoTable(userID)
                userRepo.deleteFromRecentMoviesSeriesInfoTableOneStream(userID)
                // Uses the username as the picture ID. This launches a separate coroutine with
                // informing turned off, so the deletion is not awaited and no
                // OnPlaylistPictureDeleted event is sent.
                deletePlaylistPictureIfExists(playlist?.username ?: "", userID, false)
                // The user's API row is removed last among the database steps, after everything
                // keyed by its ID.
                userRepo.deleteUserAPI(userID)

            } catch (e: java.lang.Exception) {
                // do nothing
            }

            // Each value defaults to an empty string when it is unset, for the comparison below.
            val savedLoginPrefPlaylistName = loginSharedPrefs.getString(LOGIN_PREF_PLAYLIST_NAME, "")
            val savedLoginPrefUsername = loginSharedPrefs.getString(LOGIN_PREF_USERNAME, "")
            val savedLoginPrefPassword = loginSharedPrefs.getString(LOGIN_PREF_PASSWORD, "")
            val savedLoginPrefServerUrlMag = loginSharedPrefs.getString(LOGIN_PREF_SERVER_URL_MAG, "")

            //check for current active playlist is being deleted or not
                if (playlist?.name != null && playlist.username != null && playlist.password != null && playlist.magportal != null){
                    // Name, username and password must match exactly, but the server is matched
                    // with contains: a stored URL that is a substring of the playlist's magportal
                    // counts as the same server.
                    if (playlist.name == savedLoginPrefPlaylistName
                        && playlist.magportal!!.contains(savedLoginPrefServerUrlMag ?: "")
                        && playlist.username == savedLoginPrefUsername
                        && playlist.password == savedLoginPrefPassword
                    ){
                        // Login preferences are cleared only when the deleted playlist is the
                        // active one.
                        loginSharedPrefs.edit()
                            ?.clear()?.apply()// Remove fields from login preference.
                }
            }

                // Settings preferences are cleared whichever playlist is deleted.
                settingsSharedPrefs.edit()
                    ?.clear()?.apply()// Remove fields from settings preference.
            val existingCount = userRepo.checkUserExists(userID)
            _uiEventAction.emit(UiEvent.OnVerifyCountAfterPlaylistDeletion(existingCount))
        }
    }

    /**
     * The picture is reported as "true" only when the feature flag is on, the repository marks the
     * file as existing, and its path is a regular file. Any exception, a flag that is off, or a
     * missing file gives "false". The user ID and login type are emitted first.
     */
    fun onLongClickPerformedOnPlaylist(playlist: MultiUserDBModel, calledFrom: String) {
        viewModelScope.launch {
            val userID = userRepo.getLoggedInUserAutoID(playlist)
            _uiEventAction.emit(UiEvent.SetUserID(userID))
            _uiEventAction.emit(UiEvent.SelectedLoginType(playlist, calledFrom))
            if (ENABLE_PROFILE_PICTURE_FEATURE) {
                try {
                    val playlistPictureModel = userRepo.checkPlaylistPictureExists(playlist.username ?: "", userID)
                    if (playlistPictureModel.isFileExists && playlistPictureModel.filePath.isFile) {
                        _uiEventAction.emit(UiEvent.IsPlaylistPictureUpdatedForTheUser("true"))
                    } else {
                        _uiEventAction.emit(UiEvent.IsPlaylistPictureUpdatedForTheUser("false"))
                    }
                } catch (e: java.lang.Exception) {
                    _uiEventAction.emit(UiEvent.IsPlaylistPictureUpdatedForTheUser("false"))
                }
            } else {
                _uiEventAction.emit(UiEvent.IsPlaylistPictureUpdatedForTheUser("false"))
            }
        }
    }

    /**
     * Launches the work so callers need not suspend; the caller decides whether the screen hears
     * about the deletion.
     */
    fun deletePlaylistPictureIfExists(pictureID: String, userID: Int, shouldInformCallerActivity: Boolean) {
        // Delete the image
        viewModelScope.launch {
            doDeletePlaylistPictureIfExists( pictureID, this@MultiUserViewModel, userID, shouldInformCallerActivity )
        }
    }

    /**
     * The repository checks the panel's DNS against the playlist's own server. A verified response
     * is routed by app type: only TYPE_ONESTREAM_API goes to token validation, and every other
     * type, named or not, goes to Xtream validation. A DNS-list response starts the multi-DNS
     * attempts with the repository's found flag.
     */
    fun handleDNSResponseFromPanel(urls: String, currentAPPType: String?, playlistModel: MultiUserDBModel, requestedFrom: String) {
        viewModelScope.launch {
            val serverUrl = playlistModel.magportal ?: ""
            val result = loginValidationRepository.checkDNSAvailableInClientArea(
                urls, currentAPPType, serverUrl, requestedFrom, playlistModel
            )
            when (result) {
                is DNSAvailabilityResultFromPanelResponse.OnDNSVerifiedFromPanelResponseFailed -> {
                    onPlaylistValidationError(result.messageRes)
                }

                is DNSAvailabilityResultFromPanelResponse.OnDNSVerifiedFromPanelResponseSuccess -> {
                    if (result.currentAppType == TYPE_API) {
                        validateXtreamLoginPlaylist(result.currentAppType, result.requestedFrom, result.playlistModel)
                    } else if (result.currentAppType == TYPE_ONESTREAM_API) {
                        validateOneStreamAuthToken(result.playlistModel, false, ArrayList())
                    } else if (result.currentAppType == TYPE_CODES) {
                        validateXtreamLoginPlaylist(result.currentAppType, result.requestedFrom, result.playlistModel)
                    } else {
                        validateXtreamLoginPlaylist(result.currentAppType, result.requestedFrom, result.playlistModel)
                    }
                }

                is DNSAvailabilityResultFromPanelResponse.OnDNSResponseFromPanel -> {
                    storeServerUrls(result.finalDNS, playlistModel, result.found)
                }
            }
        }
    }

    /**
     * The string "Srv1, ,srv2 " becomes [srv1, srv2]. If found is true, the first attempt uses the
     * playlist's own magportal, which is removed from the list only on an exact, case-sensitive
     * match; otherwise the first listed URL is tried. An empty result reports invalid credentials.
     */
    fun storeServerUrls(urls: String?, playlistModel: MultiUserDBModel?, found: Boolean){
        viewModelScope.launch {
            // Cleared first so URLs from an earlier panel response do not pile up in the list.
            if (serverList.isNotEmpty()){
                serverList.clear()
            }
            if (!urls.isNullOrEmpty()){
                serverList.addAll(urls.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() })
            }
            if (serverList.isEmpty()){
                onPlaylistValidationError(R.string.invalid_playlist_credentials)
            }else if (found){
                selectNextUrlAndProceedWithValidation(currentUrl = playlistModel?.magportal, urlList = serverList, playlistModel = playlistModel)
            }else{
                selectNextUrlAndProceedWithValidation(currentUrl = serverList[0], urlList = serverList, playlistModel = playlistModel)
            }
        }
    }

    /**
     * The parameter serverList shadows the field of the same name. Success uses the standard
     * handler, so an auto-update check may follow. SetUserID and SetCurrentAppType results are
     * forwarded one by one, while the multi-DNS failure and FetchDNSFromPanel results emit
     * nothing.
     */
    fun validatePlaylistOneStream(
        authToken: String,
        playlistModel: MultiUserDBModel?,
        isMultiDNSRequest: Boolean,
        serverList: ArrayList<String>
    ) {
        viewModelScope.launch {
            when (val validationResult = loginValidationRepository.validateLoginOneStream(
                playlistModel = playlistModel,
                isMultiDNSRequest = isMultiDNSRequest,
                serverList = serverList,
                authToken = authToken,
                currentPlaylist = "multi-user",
            )) {
                is PlaylistValidationResult.OnPlaylistValidationSuccess -> {
                    onPlaylistValidationSuccess(validationResult)
                }

                is PlaylistValidationResult.OnError -> {
                    onPlaylistValidationError(validationResult.messageRes)
                }

                is PlaylistValidationResult.magFailedToLoginMultiDNS -> {
                }

                is PlaylistValidationResult.SetUserID -> {
                    _uiEventAction.emit(UiEvent.SetUserID(validationResult.userID))
                }

                is PlaylistValidationResult.SetCurrentAppType -> {
                    _uiEventAction.emit(UiEvent.SetCurrentAppType(validationResult.appType))
                }

                is PlaylistValidationResult.ShowPlaylistStatusExpiresStatus -> {
                    _uiEventAction.emit(UiEvent.ShowPlaylistExpiredStatusMessage(validationResult.status))
                }

                is PlaylistValidationResult.FetchDNSFromPanel -> {
                }
            }
        }
    }

    /** Lists the stored playlists for the screen. */
    private suspend fun doSetMultiUserAdapter(
        filteredList: ArrayList<MultiUserDBModel>,
        viewModel: MultiUserViewModel,
        multiuserList: ArrayList<MultiUserDBModel>,
        isFirstTime: Boolean,
        calledFrom: String
    ) {
        // No filter is applied on this path: filteredList receives every stored user, in the order
        // getAllUsers returns them.
        multiuserList.addAll(viewModel.userRepo.getAllUsers())
        filteredList.addAll(multiuserList)
        viewModel._uiEventAction.emit(UiEvent.SetAdapter(filteredList, isFirstTime, calledFrom))
    }

    /**
     * Authorizes the chosen playlist as the splash screen does its last one: empty credentials go
     * to login; else the stored server is validated directly (HARDCODED) or the panel is asked.
     */
    private suspend fun doAuthorizePlaylist(playlist: MultiUserDBModel, viewModel: MultiUserViewModel, deviceUUID: String?) {
        // Both fields are set before any branch, including the early return to login.
        viewModel.currentPlaylist = playlist
        viewModel.serverURL = playlist.magportal ?: ""
        // Only empty strings send the user to login; a null username or password makes the check
        // false, so validation goes ahead. For example, a null username with the password "x" is
        // validated, not sent to login.
        if (playlist.username?.isEmpty() == true || playlist.password?.isEmpty() == true) {
            viewModel._uiEventAction.emit(UiEvent.ProceedToLogin)
            return
        }
        // A codes login saves its activation code and reports TYPE_API, since codes are validated
        // through the Xtream path below.
        if (playlist.loggedInUsing == TYPE_CODES) {
            loginSharedPrefs.edit()?.putString(AppConst.LOGIN_PREF_ACTIVE_CODE, playlist.activationCode)?.apply()
            viewModel._uiEventAction.emit(UiEvent.SetCurrentAppType(TYPE_API))
        } else {
            viewModel._uiEventAction.emit(UiEvent.SetCurrentAppType(playlist.loggedInUsing ?: ""))
        }
        // Here the stored server is saved and validated at once. A loggedInUsing value other than
        // the three listed types emits only the app type and stops there.
        if (AppConst.HARDCODED) {
            loginSharedPrefs.edit()?.putString(LOGIN_PREF_SERVER_URL_MAG, viewModel.serverURL)?.apply()
            when (playlist.loggedInUsing) {
                TYPE_ONESTREAM_API -> viewModel.validateOneStreamAuthToken(playlist, false, ArrayList())
                TYPE_API, TYPE_CODES -> viewModel.validateXtreamLoginPlaylist(TYPE_API, "multi-user", playlist)
            }
        } else {
            // A null device UUID is sent to the panel as an empty string.
            viewModel.fetchDNSFromSBPPanel(deviceUUID ?: "", playlist)
        }
    }

    /** Deletes the playlist's picture when there is one; tells the screen when asked to. */
    private suspend fun doDeletePlaylistPictureIfExists(
        pictureID: String,
        viewModel: MultiUserViewModel,
        userID: Int,
        shouldInformCallerActivity: Boolean
    ) {
        val picture = viewModel.userRepo.checkPlaylistPictureExists(pictureID, userID)
        // Relies only on the repository's existence flag; unlike the long-click check, it does not
        // confirm that the path is a regular file.
        if (picture.isFileExists) {
            viewModel.userRepo.deletePlaylistPicturePath(picture.filePath)
        }
        if (shouldInformCallerActivity) {
            viewModel._uiEventAction.emit(UiEvent.OnPlaylistPictureDeleted)
        }
    }
}
