package com.pelvinor.kingthreesixfivetvboxapp.repository

import com.pelvinor.kingthreesixfivetvboxapp.interfaces.AuthRepositoryInterface
import kotlin.jvm.internal.Ref

// Wrapper for series categories (OneStream API)
class SeriesCategoriesOneStreamApiCall(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: ImportDataRepository,
    private val oneStreamToken: String
) {
    /**
     * The result goes into the caller's ref instead of being returned. A thrown error leaves the
     * ref untouched.
     */
    suspend fun fetch() {
        val ari: AuthRepositoryInterface = repository.authRepo
        response.element = ari.getSeriesCategoriesOneStreamAPI(oneStreamToken)
    }
}
