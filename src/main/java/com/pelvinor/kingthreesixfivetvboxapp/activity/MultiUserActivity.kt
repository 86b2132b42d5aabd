package com.pelvinor.kingthreesixfivetvboxapp.activity

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvinor.kingthreesixfivetvboxapp.R
import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import com.pelvinor.kingthreesixfivetvboxapp.repository.CustomNetworkRepositoryClass
import com.pelvinor.kingthreesixfivetvboxapp.repository.LoginValidationRepository
import com.pelvinor.kingthreesixfivetvboxapp.repository.UserRepository
import com.pelvinor.kingthreesixfivetvboxapp.utils.Common
import com.pelvinor.kingthreesixfivetvboxapp.viewmodel.MultiUserViewModel
import com.pelvinor.kingthreesixfivetvboxapp.viewmodel.MultiUserViewModel.UiEvent
import kotlinx.coroutines.launch

/** Lists the stored playlists: a click authorizes one, a long press offers to delete it. */
class MultiUserActivity : BaseActivity() {

    private lateinit var viewModel: MultiUserViewModel
    private val playlists = ArrayList<MultiUserDBModel>()
    private var selected: MultiUserDBModel? = null
    private var selectedUserID = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multi_user)
        val repo = Common.repo!!
        val authRepo = CustomNetworkRepositoryClass.getAuthRepository(this)
        viewModel = ViewModelProvider(this, viewModelFactory {
            initializer {
                MultiUserViewModel(
                    loginPrefs, settingsPrefs, UserRepository(repo, authRepo, applicationContext),
                    LoginValidationRepository(authRepo, repo, applicationContext)
                )
            }
        })[MultiUserViewModel::class.java]
        findViewById<RecyclerView>(R.id.rv_playlists)?.apply {
            layoutManager = LinearLayoutManager(this@MultiUserActivity)
            adapter = PlaylistsAdapter()
        }
        lifecycleScope.launch { viewModel.multiUserAction.collect(::onEvent) }
        viewModel.setMultiUserAdapter(true, CALLED_FROM)
    }

    private fun setLoading(loading: Boolean) {
        findViewById<View>(R.id.progress)?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun onEvent(event: UiEvent) {
        when (event) {
            is UiEvent.SetAdapter -> {
                playlists.clear()
                playlists.addAll(event.multiuserList)
                findViewById<RecyclerView>(R.id.rv_playlists)?.adapter?.notifyDataSetChanged()
                showMessage(if (playlists.isEmpty()) getString(R.string.no_playlist) else "")
            }
            is UiEvent.SetUserID -> {
                selectedUserID = event.userID
                setUserID(event.userID)
            }
            is UiEvent.SelectedLoginType -> selected = event.playlist
            is UiEvent.SetCurrentAppType -> setCurrentAppType(event.appType)
            is UiEvent.IsPlaylistPictureUpdatedForTheUser -> showPlaylistOptions(event.isPlaylistPictureAvailableForCurrentPlaylist == "true")
            UiEvent.ShowNoContentAvailableDialog -> AlertDialog.Builder(this)
                .setMessage(R.string.no_content)
                .setPositiveButton(R.string.import_now) { _, _ -> selected?.let { setLoading(true); viewModel.authorizePlaylist(it, deviceUUID()) } }
                .setNegativeButton(R.string.cancel, null)
                .show()
            UiEvent.DismissProgressLoader -> setLoading(false)
            is UiEvent.OnDNSReceivedFromPanel ->
                viewModel.handleDNSResponseFromPanel(event.url, Common.getCurrentAPPType(this), event.playlistModel, CALLED_FROM)
            is UiEvent.OneStreamAuthTokenResultSuccess ->
                viewModel.validatePlaylistOneStream(event.authToken, event.playlistModel, event.isMultiDNSRequest, event.serverList)
            UiEvent.CheckPlaylistImportStatus -> checkImportStatus(viewModel::checkPlaylistImportStatus)
            UiEvent.ProceedToDashboard -> proceedTo(TVGuideActivity::class.java)
            UiEvent.ProceedToImport -> proceedTo(ImportActivity::class.java)
            UiEvent.ProceedToLogin -> showMessage(getString(R.string.invalid_playlist_credentials))
            is UiEvent.OnAPIResponseError -> { setLoading(false); showError(event.errorType) }
            is UiEvent.ShowPlaylistExpiredStatusMessage -> { setLoading(false); showMessage(getString(R.string.playlist_expired, event.message)) }
            UiEvent.OnPlaylistPictureDeleted, is UiEvent.OnVerifyCountAfterPlaylistDeletion -> viewModel.setMultiUserAdapter(false, CALLED_FROM)
        }
    }

    /** After a long press: delete the playlist, and remove its picture when it has one. */
    private fun showPlaylistOptions(hasPicture: Boolean) {
        val playlist = selected ?: return
        val userID = selectedUserID
        val options = if (hasPicture) arrayOf(getString(R.string.delete_playlist), getString(R.string.remove_picture))
        else arrayOf(getString(R.string.delete_playlist))
        AlertDialog.Builder(this)
            .setTitle(playlist.name)
            .setItems(options) { _, which ->
                if (which == 0) viewModel.deletePlaylistInvoked(playlist.loggedInUsing ?: "", userID, playlist)
                else viewModel.deletePlaylistPictureIfExists(playlist.username ?: "", userID, true)
            }
            .show()
    }

    private inner class PlaylistsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = playlists.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val item = TextView(parent.context, null, 0, R.style.GuideControl).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return object : RecyclerView.ViewHolder(item) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val playlist = playlists[position]
            (holder.itemView as TextView).text = playlist.name
            holder.itemView.setOnClickListener {
                setLoading(true)
                viewModel.setCurrentlySelectedPlaylistIDAndType(playlist, CALLED_FROM, deviceUUID())
            }
            holder.itemView.setOnLongClickListener {
                viewModel.onLongClickPerformedOnPlaylist(playlist, CALLED_FROM)
                true
            }
        }
    }

    companion object {
        private const val CALLED_FROM = "multi-user"
    }
}
