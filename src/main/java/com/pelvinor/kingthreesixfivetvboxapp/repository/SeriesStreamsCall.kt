package com.pelvinor.kingthreesixfivetvboxapp.repository

import com.pelvinor.kingthreesixfivetvboxapp.interfaces.AuthRepositoryInterface
import kotlin.jvm.internal.Ref

// Wrapper for series streams
class SeriesStreamsCall(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: ImportDataRepository,
    private val username: String,
    private val password: String
) {
    /**
     * The reply replaces the ref's previous value. Username and password are passed through
     * exactly as given.
     */
    suspend fun fetch() {
        val ari: AuthRepositoryInterface = repository.authRepo
        response.element = ari.getSeriesStreams(username, password)
    }
}
