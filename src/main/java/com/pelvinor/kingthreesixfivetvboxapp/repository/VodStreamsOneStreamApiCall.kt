/*
 * Requests VOD streams by token, leaving the result in a caller-shared box.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import kotlin.jvm.internal.Ref

// Wrapper for VOD streams (OneStream API)
class VodStreamsOneStreamApiCall(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: ImportDataRepository,
    private val oneStreamToken: String
) {
    suspend fun fetch() {
        // Replaces any earlier value; read it after fetch returns.
        response.element = repository.authRepo.getVodStreamsOneStreamAPI(oneStreamToken)
    }
}
