/*
 * Drives SplashViewModel and MultiUserViewModel against a local server and the shared repository,
 * collecting the UiEvents they emit and asserting on their order. authorize mirrors the launcher:
 * it registers a panel device, stores a playlist and starts authorization. It then answers the two
 * events that need a follow-up call, polling until a chosen event appears. Other tests cover
 * routing by playlist count, import-status decisions, choosing a playlist on the multi-user screen
 * and playlist pictures. Some tests set the global AppConst.HARDCODED flag, so tearDown resets it.
 */
package com.pelvinor.kingthreesixfivetvboxapp

import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.addPlaylist
import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.collect
import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.context
import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.loginPrefs
import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.repo
import com.pelvinor.kingthreesixfivetvboxapp.TestSupport.waitFor
import com.pelvinor.kingthreesixfivetvboxapp.callback.ErrorType
import com.pelvinor.kingthreesixfivetvboxapp.model.ImportStatusModel
import com.pelvinor.kingthreesixfivetvboxapp.repository.CustomNetworkRepositoryClass
import com.pelvinor.kingthreesixfivetvboxapp.repository.LoginValidationRepository
import com.pelvinor.kingthreesixfivetvboxapp.repository.UserRepository
import com.pelvinor.kingthreesixfivetvboxapp.utils.AppConst
import com.pelvinor.kingthreesixfivetvboxapp.utils.Common
import com.pelvinor.kingthreesixfivetvboxapp.viewmodel.MultiUserViewModel
import com.pelvinor.kingthreesixfivetvboxapp.viewmodel.SplashViewModel
import com.pelvinor.kingthreesixfivetvboxapp.viewmodel.SplashViewModel.UiEvent
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val server = StandInServer().start()
    /**
     * Getters, so every use builds fresh repositories; all three share repo and context from
     * TestSupport.
     */
    private val authRepo get() = CustomNetworkRepositoryClass.getAuthRepository(context)
    private val userRepo get() = UserRepository(repo, authRepo, context)
    private val validation get() = LoginValidationRepository(authRepo, repo, context)

    @After
    fun tearDown() {
        server.stop()
        AppConst.HARDCODED = false
    }

    /**
     * The same loginPrefs() result is passed for both preference arguments.
     */
    private fun splash() = SplashViewModel(loginPrefs(), loginPrefs(), authRepo, userRepo, validation)

    /** Authorizes a playlist from the splash screen as the launcher does, answering its events. */
    private fun authorize(username: String, password: String, type: String = AppConst.TYPE_API, magportal: String = server.address,
                          device: String = "tv-box-1", until: (Any) -> Boolean): List<UiEvent> {
        // The panel at the server address answers for the default device tv-box-1; other ids, such
        // as stranger below, are refused by the panel.
        TestSupport.setPanel(server.address, device)
        addPlaylist(username, username, password, magportal, type)
        // The playlist just added is taken as the last stored user.
        val user = repo.getAllUsers()!!.last()
        val viewModel = splash()
        // Collection starts before authorizeLastLoggedInUser, so no early event is missed.
        val events = collect(viewModel.loginAction)
        viewModel.authorizeLastLoggedInUser(user, true, device, type)
        // handled counts the events already answered, so each poll reacts only to new ones;
        // without it, a DNS event would trigger a follow-up call again on every poll.
        var handled = 0
        waitFor {
            events.drop(handled).forEach {
                // CheckDNSAvailableInClientArea and OneStreamAuthTokenResultSuccess each need the
                // follow-up call the launcher screen would make; all other events are only
                // recorded.
                when (it) {
                    is UiEvent.CheckDNSAvailableInClientArea -> viewModel.handleDNSResponseFromPanel(it.url, type, user, "splash")
                    is UiEvent.OneStreamAuthTokenResultSuccess -> viewModel.validatePlaylistOneStream(it.authToken, it.playlistModel, it.isMultiDNSRequest, it.serverList)
                    else -> Unit
                }
            }
            handled = events.size
            // The block returns true once any collected event satisfies until, and that is what
            // ends the wait.
            events.any(until)
        }
        return events
    }

    @Test
    fun theLauncherRoutesByHowManyPlaylistsAreStored() {
        val viewModel = splash()
        val events = collect(viewModel.loginAction)
        // With no playlists stored, the first call yields ProceedToLogin. With one stored, it
        // yields AuthorizeUser for that playlist, and with two it yields ProceedToMultiUser.
        viewModel.checkUserAndProceed()
        // Waiting between calls keeps each event paired with the store state that produced it.
        waitFor { events.size == 1 }
        addPlaylist("One", "alice", "secret", server.address)
        viewModel.checkUserAndProceed()
        waitFor { events.size == 2 }
        addPlaylist("Two", "bob", "hunter2", server.address)
        viewModel.checkUserAndProceed()
        waitFor { events.size == 3 }
        assertEquals(UiEvent.ProceedToLogin, events[0])
        assertEquals("One", (events[1] as UiEvent.AuthorizeUser).user.name)
        assertEquals(UiEvent.ProceedToMultiUser, events[2])
    }

    @Test
    fun aPlayerAPIPlaylistIsAuthorizedThroughThePanel() {
        val events = authorize("alice", "secret") { it == UiEvent.CheckPlaylistImportStatus }
        assertTrue(events.contains(UiEvent.ShouldDisplayPlayListAuthorizingMessage))
        assertTrue(events.contains(UiEvent.CheckDNSAvailableInClientArea(server.address)))
        // The final three events are the app type, user id 1 and the import-status check, in that
        // order.
        assertEquals(listOf(UiEvent.SetCurrentAppType(AppConst.TYPE_API), UiEvent.SetUserID(1), UiEvent.CheckPlaylistImportStatus), events.takeLast(3))
    }

    @Test
    fun aOneStreamPlaylistIsAuthorizedWithItsStoredServer() {
        // The flag is global; tearDown resets it so later tests are unaffected.
        AppConst.HARDCODED = true
        val events = authorize("bob", "hunter2", AppConst.TYPE_ONESTREAM_API) { it == UiEvent.CheckPlaylistImportStatus }
        assertTrue(events.any { it is UiEvent.OneStreamAuthTokenResultSuccess && it.authToken.isNotEmpty() })
        // takeLast(3).take(2) skips the final CheckPlaylistImportStatus and checks the two events
        // before it.
        assertEquals(listOf(UiEvent.SetCurrentAppType(AppConst.TYPE_ONESTREAM_API), UiEvent.SetUserID(1)), events.takeLast(3).take(2))
        // A second playlist of type TYPE_CODES gets user id 2, following the first one's id 1.
        assertTrue(authorize("alice", "secret", AppConst.TYPE_CODES) { it == UiEvent.CheckPlaylistImportStatus }.contains(UiEvent.SetUserID(2)))
    }

    @Test
    fun theNextServerOfThePanelsListIsTriedWhenOneFails() {
        // For tv-box-multi the panel lists an entry that fails ahead of the working one. After
        // authorization, the saved MAG server URL must be the working server address.
        authorize("alice", "secret", magportal = "http://old.example", device = "tv-box-multi") { it == UiEvent.CheckPlaylistImportStatus }
        assertEquals(server.address, loginPrefs().getString(AppConst.LOGIN_PREF_SERVER_URL_MAG, ""))
    }

    @Test
    fun refusalsReachTheScreenAsErrors() {
        AppConst.HARDCODED = true
        // With HARDCODED on, a wrong password ends in a login error with
        // invalid_playlist_credentials.
        assertTrue(authorize("alice", "wrong") { it is UiEvent.OnAPIResponseError }
            .contains(UiEvent.OnAPIResponseError(ErrorType.ERROR_TYPE_LOGIN_API(R.string.invalid_playlist_credentials))))
        AppConst.HARDCODED = false
        // This stored account is answered as expired, and the message carries the status text
        // Expired.
        assertTrue(authorize("carol", "oldpass") { it is UiEvent.ShowPlaylistExpiredStatusMessage }
            .contains(UiEvent.ShowPlaylistExpiredStatusMessage("Expired")))
        // An unregistered device id ends in a panel error rather than a login error.
        assertTrue(authorize("alice", "secret", device = "stranger") { it is UiEvent.OnAPIResponseError }
            .contains(UiEvent.OnAPIResponseError(ErrorType.ERROR_TYPE_SBP_PANEL_API(R.string.panel_error))))
        // A portal that is not in the panel's list ends in a login error with dns_not_verified.
        assertTrue(authorize("alice", "secret", magportal = "http://elsewhere") { it is UiEvent.OnAPIResponseError }
            .contains(UiEvent.OnAPIResponseError(ErrorType.ERROR_TYPE_LOGIN_API(R.string.dns_not_verified))))
    }

    @Test
    fun theImportStatusDecidesBetweenImportAndTheGuide() {
        val id = addPlaylist("One", "alice", "secret", server.address)
        TestSupport.setCurrent(id, AppConst.TYPE_API, server.address)
        val viewModel = splash()
        val events = collect(viewModel.loginAction)
        // This call is made before any status row exists, so it yields ProceedToImport.
        viewModel.checkPlaylistImportStatus(id, "hours", 2, true)
        // Three hours ago is older than the two-hour window passed below.
        val old = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3)
        repo.importDataStatusArrayList(arrayListOf(ImportStatusModel("live", AppConst.DOWNLOADED_STATUS, old)), AppConst.TYPE_API)
        waitFor { events.size == 1 }
        // With 2 hours, the three-hour-old row gives ProceedToImport again. With 1 day it gives
        // ProceedToDashboard, since 3 < 24 hours. With the last argument false, the same stale row
        // leads to the dashboard.
        viewModel.checkPlaylistImportStatus(id, "hours", 2, true)
        waitFor { events.size == 2 }
        viewModel.checkPlaylistImportStatus(id, "days", 1, true)
        waitFor { events.size == 3 }
        viewModel.checkPlaylistImportStatus(id, "hours", 2, false)
        waitFor { events.size == 4 }
        assertEquals(listOf(UiEvent.ProceedToImport, UiEvent.ProceedToImport, UiEvent.ProceedToDashboard, UiEvent.ProceedToDashboard), events)
    }

    @Test
    fun aChosenPlaylistIsAuthorizedOnlyWithContent() {
        AppConst.HARDCODED = true
        val id = addPlaylist("One", "alice", "secret", server.address)
        val viewModel = MultiUserViewModel(loginPrefs(), loginPrefs(), userRepo, validation)
        val events = collect(viewModel.multiUserAction)
        // The first event is SetAdapter with the stored playlists, and single() asserts there is
        // exactly one.
        viewModel.setMultiUserAdapter(true, "multi-user")
        waitFor { events.isNotEmpty() }
        val playlist = (events[0] as MultiUserViewModel.UiEvent.SetAdapter).multiuserList.single()
        viewModel.setCurrentlySelectedPlaylistIDAndType(playlist, "multi-user", "tv-box-1")
        // Before any downloaded status exists, choosing the playlist ends in
        // ShowNoContentAvailableDialog.
        waitFor { events.contains(MultiUserViewModel.UiEvent.ShowNoContentAvailableDialog) }
        TestSupport.setCurrent(id, AppConst.TYPE_API, server.address)
        // A downloaded live row counts as content, so the second choice goes on to SetUserID and
        // the import check.
        repo.importDataStatusArrayList(arrayListOf(ImportStatusModel("live", AppConst.DOWNLOADED_STATUS)), AppConst.TYPE_API)
        // Clearing the list keeps events from the first attempt out of the assertions below.
        events.clear()
        viewModel.setCurrentlySelectedPlaylistIDAndType(playlist, "multi-user", "tv-box-1")
        waitFor { events.contains(MultiUserViewModel.UiEvent.CheckPlaylistImportStatus) }
        assertTrue(events.contains(MultiUserViewModel.UiEvent.SetUserID(id)))
        assertFalse(events.contains(MultiUserViewModel.UiEvent.ShowNoContentAvailableDialog))
    }

    @Test
    fun aPlaylistPictureIsFoundAndRemoved() {
        val id = addPlaylist("One", "alice", "secret", server.address)
        // checkPlaylistPictureFileExists gives the path expected for this username and id; the
        // test creates that file with three bytes so the long click finds it.
        val picture = Common.checkPlaylistPictureFileExists(context, "alice", id).filePath
        picture.parentFile!!.mkdirs()
        picture.writeBytes(byteArrayOf(1, 2, 3))
        val viewModel = MultiUserViewModel(loginPrefs(), loginPrefs(), userRepo, validation)
        val events = collect(viewModel.multiUserAction)
        viewModel.onLongClickPerformedOnPlaylist(repo.getUserDetails(id)!!, "multi-user")
        waitFor { events.any { it is MultiUserViewModel.UiEvent.IsPlaylistPictureUpdatedForTheUser } }
        // The answer is the string "true", not a Boolean.
        assertTrue(events.contains(MultiUserViewModel.UiEvent.IsPlaylistPictureUpdatedForTheUser("true")))
        viewModel.deletePlaylistPictureIfExists("alice", id, true)
        waitFor { events.contains(MultiUserViewModel.UiEvent.OnPlaylistPictureDeleted) }
        assertFalse(picture.exists())
    }
}
