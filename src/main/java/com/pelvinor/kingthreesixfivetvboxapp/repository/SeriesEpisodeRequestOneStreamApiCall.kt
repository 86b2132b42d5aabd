/*
 * Requests one series' seasons and episodes by token, leaving the result in a caller-shared box.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import kotlin.jvm.internal.Ref

// Wrapper for series episodes (OneStream API)
class SeriesEpisodeRequestOneStreamApiCall(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: ImportDataRepository,
    private val seriesId: String,
    private val oneStreamToken: String
) {
    suspend fun fetch() {
        // Series id goes before the token here.
        response.element = repository.authRepo.seasonEpisodeOneStream(seriesId, oneStreamToken)
    }
}
