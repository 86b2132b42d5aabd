/*
 * The three outcomes of checkPlaylistImportStatus, which tell the caller where to go next.
 */
package com.pelvinor.kingthreesixfivetvboxapp.layerresponses

sealed class PlaylistAutoImportStatusResult {
    data object NoContentDownloadedInPlaylist : PlaylistAutoImportStatusResult()
    data object ProceedToDashboard : PlaylistAutoImportStatusResult()
    data object ProceedToImport : PlaylistAutoImportStatusResult()
}
