package com.pelvinor.kingthreesixfivetvboxapp.repository

import com.pelvinor.kingthreesixfivetvboxapp.interfaces.AuthRepositoryInterface
import kotlin.jvm.internal.Ref

// Wrapper for VOD categories (OneStream API)
class MovieCategoriesOneStreamApiCall(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: ImportDataRepository,
    private val oneStreamToken: String
) {
    /**
     * Stores the reply in the shared ref. If the call throws, the ref keeps whatever value it held
     * before.
     */
    suspend fun fetch() {
        val ari: AuthRepositoryInterface = repository.authRepo
        response.element = ari.getVodCategoriesOneStreamAPI(oneStreamToken)
    }
}
