/*
 * Runs the token-based VOD category request, leaving its result in a caller-shared box.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import kotlin.jvm.internal.Ref

// Wrapper for VOD categories (OneStream API)
class MovieCategoriesOneStreamApiCall(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: ImportDataRepository,
    private val oneStreamToken: String
) {
    suspend fun fetch() {
        // Replaces any earlier value; read it only after fetch returns.
        response.element = repository.authRepo.getVodCategoriesOneStreamAPI(oneStreamToken)
    }
}
