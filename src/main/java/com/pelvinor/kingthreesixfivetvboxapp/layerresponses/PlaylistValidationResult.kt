/*
 * These are the outcomes a playlist validation can hand back to its caller. It may return an error
 * string resource, or success with the parameters below. It may also return the status text of an
 * inactive or expired account, or a multi-DNS failure that carries the servers to try next.
 * PlaylistValidationSuccessParams bundles the app type, the stored playlist id and whether
 * auto-update is on.
 */
package com.pelvinor.kingthreesixfivetvboxapp.layerresponses

data class PlaylistValidationSuccessParams(
    val currentAppType: String,
    val playlistID: Int,
    val checkPlaylistAutoUpdateStatus: Boolean
)

sealed class PlaylistValidationResult {
    data class OnError(val messageRes: Int) : PlaylistValidationResult()
    data class OnPlaylistValidationSuccess(
        val playlistValidationSuccessParams: PlaylistValidationSuccessParams
    ) : PlaylistValidationResult()
    data class SetCurrentAppType(val appType: String) : PlaylistValidationResult()
    data class SetUserID(val userID: Int) : PlaylistValidationResult()
    data object FetchDNSFromPanel : PlaylistValidationResult()
    /** urlList holds the servers not yet tried. */
    data class magFailedToLoginMultiDNS(val urlList: ArrayList<String>?) : PlaylistValidationResult()
    data class ShowPlaylistStatusExpiresStatus(val status: String) : PlaylistValidationResult()
}
