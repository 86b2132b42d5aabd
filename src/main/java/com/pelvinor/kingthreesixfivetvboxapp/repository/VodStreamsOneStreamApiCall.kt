package com.pelvinor.kingthreesixfivetvboxapp.repository

import com.pelvinor.kingthreesixfivetvboxapp.interfaces.AuthRepositoryInterface
import kotlin.jvm.internal.Ref

// Wrapper for VOD streams (OneStream API)
class VodStreamsOneStreamApiCall(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: ImportDataRepository,
    private val oneStreamToken: String
) {
    /**
     * This token-only variant overwrites the shared ref after the call finishes and leaves it
     * unchanged on failure.
     */
    suspend fun fetch() {
        val ari: AuthRepositoryInterface = repository.authRepo
        response.element = ari.getVodStreamsOneStreamAPI(oneStreamToken)
    }
}
