/*
 * Sends the playlist's credentials to the auth repository's login check and puts the raw response
 * in a shared cell that the caller reads after this suspends and resumes.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import kotlin.jvm.internal.Ref

internal class ProceedToValidateXtreamLogin(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: LoginValidationRepository,
    private val playlistModel: MultiUserDBModel,
) {
    suspend fun execute() {
        // A null username or password is sent as an empty string, so the call still runs.
        val username = playlistModel.getUsername() ?: ""
        val password = playlistModel.getPassword() ?: ""

        response.element = repository.authRepo.validateLogin(username, password)
    }
}
