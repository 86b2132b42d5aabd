package com.pelvinor.kingthreesixfivetvboxapp.repository

import com.pelvinor.kingthreesixfivetvboxapp.interfaces.AuthRepositoryInterface
import kotlin.jvm.internal.Ref

// Wrapper for series categories
class SeriesCategoriesCall(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: ImportDataRepository,
    private val username: String,
    private val password: String
) {
    /**
     * Overwrites the shared ref with the reply, so the caller should read it only after fetch
     * returns.
     */
    suspend fun fetch() {
        val ari: AuthRepositoryInterface = repository.authRepo
        response.element = ari.getSeriesCategories(username, password)
    }
}
