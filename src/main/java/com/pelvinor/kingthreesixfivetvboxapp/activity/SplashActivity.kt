package com.pelvinor.kingthreesixfivetvboxapp.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pelvinor.kingthreesixfivetvboxapp.R
import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import com.pelvinor.kingthreesixfivetvboxapp.repository.CustomNetworkRepositoryClass
import com.pelvinor.kingthreesixfivetvboxapp.repository.LoginValidationRepository
import com.pelvinor.kingthreesixfivetvboxapp.repository.UserRepository
import com.pelvinor.kingthreesixfivetvboxapp.utils.Common
import com.pelvinor.kingthreesixfivetvboxapp.viewmodel.SplashViewModel
import com.pelvinor.kingthreesixfivetvboxapp.viewmodel.SplashViewModel.UiEvent
import kotlinx.coroutines.launch

/** The launcher: authorizes the stored playlist, or sends to the multi-user screen. */
class SplashActivity : BaseActivity() {

    private lateinit var viewModel: SplashViewModel
    private var playlist: MultiUserDBModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        val repo = Common.repo!!
        val authRepo = CustomNetworkRepositoryClass.getAuthRepository(this)
        viewModel = ViewModelProvider(this, viewModelFactory {
            initializer {
                SplashViewModel(
                    loginPrefs, settingsPrefs, authRepo, UserRepository(repo, authRepo, applicationContext),
                    LoginValidationRepository(authRepo, repo, applicationContext)
                )
            }
        })[SplashViewModel::class.java]
        lifecycleScope.launch { viewModel.loginAction.collect(::onEvent) }
        viewModel.checkUserAndProceed()
    }

    private fun onEvent(event: UiEvent) {
        when (event) {
            is UiEvent.AuthorizeUser -> {
                playlist = event.user
                viewModel.authorizeLastLoggedInUser(event.user, true, deviceUUID(), event.user.loggedInUsing)
            }
            UiEvent.ShouldDisplayPlayListAuthorizingMessage -> showMessage(getString(R.string.authorizing_playlist))
            is UiEvent.SetCurrentAppType -> setCurrentAppType(event.appType)
            is UiEvent.SetUserID -> setUserID(event.userID)
            is UiEvent.CheckDNSAvailableInClientArea ->
                playlist?.let { viewModel.handleDNSResponseFromPanel(event.url, Common.getCurrentAPPType(this), it, "splash") }
            is UiEvent.OneStreamAuthTokenResultSuccess ->
                viewModel.validatePlaylistOneStream(event.authToken, event.playlistModel, event.isMultiDNSRequest, event.serverList)
            UiEvent.CheckPlaylistImportStatus -> checkImportStatus(viewModel::checkPlaylistImportStatus)
            UiEvent.ProceedToDashboard -> proceedTo(TVGuideActivity::class.java)
            UiEvent.ProceedToImport -> proceedTo(ImportActivity::class.java)
            UiEvent.ProceedToMultiUser -> proceedTo(MultiUserActivity::class.java)
            UiEvent.ProceedToLogin -> showMessage(getString(R.string.no_playlist))
            is UiEvent.OnAPIResponseError -> showError(event.errorType)
            is UiEvent.ShowPlaylistExpiredStatusMessage -> showMessage(getString(R.string.playlist_expired, event.status))
        }
        if (event is UiEvent.ProceedToLogin || event is UiEvent.OnAPIResponseError || event is UiEvent.ShowPlaylistExpiredStatusMessage) {
            findViewById<View>(R.id.progress)?.visibility = View.GONE
        }
    }
}
