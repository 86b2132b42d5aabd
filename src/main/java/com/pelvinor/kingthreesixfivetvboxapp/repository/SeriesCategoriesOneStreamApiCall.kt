/*
 * Runs the token-based series category request, leaving its result in a caller-shared box.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import kotlin.jvm.internal.Ref

// Wrapper for series categories (OneStream API)
class SeriesCategoriesOneStreamApiCall(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: ImportDataRepository,
    private val oneStreamToken: String
) {
    suspend fun fetch() {
        // Overwrites the previous value; read it after fetch returns.
        response.element = repository.authRepo.getSeriesCategoriesOneStreamAPI(oneStreamToken)
    }
}
