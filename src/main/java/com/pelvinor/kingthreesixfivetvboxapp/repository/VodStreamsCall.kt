/*
 * Requests VOD streams by username and password, leaving the result in a caller-shared box.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import kotlin.jvm.internal.Ref

// Wrapper for VOD streams
class VodStreamsCall(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: ImportDataRepository,
    private val username: String,
    private val password: String
) {
    suspend fun fetch() {
        // Replaces any earlier value in the box.
        response.element = repository.authRepo.getVodStreams(username, password)
    }
}
