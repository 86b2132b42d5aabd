/*
 * Requests seasons and episodes for one series by username and password, leaving the result in a
 * caller-shared box.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import kotlin.jvm.internal.Ref

// Wrapper for series episodes
class SeriesEpisodeRequestCall(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: ImportDataRepository,
    private val username: String,
    private val password: String,
    private val seriesId: String
) {
    suspend fun fetch() {
        // Replaces any earlier value.
        response.element = repository.authRepo.seasonsEpisode(username, password, seriesId)
    }
}
