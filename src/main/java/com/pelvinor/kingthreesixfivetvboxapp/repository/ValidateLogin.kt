/*
 * Runs the auth repository's login check for a playlist that may be null and puts the response in
 * a reference cell that the caller reads.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import kotlin.jvm.internal.Ref

internal class ValidateLogin(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: LoginValidationRepository,
    private val playlistModel: MultiUserDBModel?,
) {
    suspend fun execute() {
        // A null model or null fields become empty strings, so the request is always made.
        val username = playlistModel?.getUsername() ?: ""
        val password = playlistModel?.getPassword() ?: ""

        response.element = repository.authRepo.validateLogin(username, password)
    }
}
