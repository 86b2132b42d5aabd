/*
 * Validates the playlist's credentials and fetches an auth token in one suspending call, then puts
 * the response in a reference cell that the caller reads.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import kotlin.jvm.internal.Ref

internal class ValidateAndGetAuthTokenOneStream(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: LoginValidationRepository,
    private val playlistModel: MultiUserDBModel?,
) {
    suspend fun execute() {
        // When the model itself is null, both values fall back to empty strings instead of
        // skipping the request.
        val username = playlistModel?.getUsername() ?: ""
        val password = playlistModel?.getPassword() ?: ""

        response.element = repository.authRepo.validateAndGetAuthTokenOneStream(username, password)
    }
}
