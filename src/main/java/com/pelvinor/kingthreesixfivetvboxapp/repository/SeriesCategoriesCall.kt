/*
 * Runs the series category request with username and password, leaving its result in a
 * caller-shared box.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import kotlin.jvm.internal.Ref

// Wrapper for series categories
class SeriesCategoriesCall(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: ImportDataRepository,
    private val username: String,
    private val password: String
) {
    suspend fun fetch() {
        // Overwrites the box's previous value.
        response.element = repository.authRepo.getSeriesCategories(username, password)
    }
}
