/*
 * Requests series streams by token, leaving the result in a caller-shared box.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import kotlin.jvm.internal.Ref

// Wrapper for series streams (OneStream API)
class SeriesStreamsOneStreamApiCall(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: ImportDataRepository,
    private val oneStreamToken: String
) {
    suspend fun fetch() {
        // Replaces any earlier value; read it after fetch returns.
        response.element = repository.authRepo.getSeriesStreamsOneStreamAPI(oneStreamToken)
    }
}
