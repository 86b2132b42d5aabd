package com.pelvinor.kingthreesixfivetvboxapp.repository

import com.pelvinor.kingthreesixfivetvboxapp.interfaces.AuthRepositoryInterface
import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import kotlin.jvm.internal.Ref

internal class ValidateAndGetAuthTokenOneStream(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: LoginValidationRepository,
    private val playlistModel: MultiUserDBModel?,
) {
    suspend fun execute() {
        val ari: AuthRepositoryInterface = repository.authRepo
        // playlistModel may be null; then both credentials become empty strings and the request is
        // still sent.
        var storedValue: String? = playlistModel?.getUsername()
        val username: String
        if (storedValue == null) {
            username = ""
        } else {
            username = storedValue
        }

        // storedValue is reused for the password; the username has already been copied out.
        storedValue = playlistModel?.getPassword()
        var password: String = ""
        if (storedValue != null) {
            password = storedValue
        }

        response.element = ari.validateAndGetAuthTokenOneStream(username, password)
    }
}
