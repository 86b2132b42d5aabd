package com.pelvinor.kingthreesixfivetvboxapp.repository

import com.pelvinor.kingthreesixfivetvboxapp.interfaces.AuthRepositoryInterface
import kotlin.jvm.internal.Ref

// Wrapper for series episodes
class SeriesEpisodeRequestCall(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: ImportDataRepository,
    private val username: String,
    private val password: String,
    private val seriesId: String
) {
    /**
     * The series id is passed after the credentials. The ref changes only if the call returns
     * normally.
     */
    suspend fun fetch() {
        val ari: AuthRepositoryInterface = repository.authRepo
        response.element = ari.seasonsEpisode(username, password, seriesId)
    }
}
