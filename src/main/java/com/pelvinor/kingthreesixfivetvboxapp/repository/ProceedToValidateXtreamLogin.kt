package com.pelvinor.kingthreesixfivetvboxapp.repository

import com.pelvinor.kingthreesixfivetvboxapp.interfaces.AuthRepositoryInterface
import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import kotlin.jvm.internal.Ref

internal class ProceedToValidateXtreamLogin(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: LoginValidationRepository,
    private val playlistModel: MultiUserDBModel,
) {
    suspend fun execute() {
        val ari: AuthRepositoryInterface = repository.authRepo
        // A null stored username or password is sent as an empty string, because validateLogin is
        // called with non-null String values.
        val storedUsername = playlistModel.getUsername()
        val username: String
        if (storedUsername == null) {
            username = ""
        } else {
            username = storedUsername
        }

        val storedPassword = playlistModel.getPassword()
        val password: String
        if (storedPassword == null) {
            password = ""
        } else {
            password = storedPassword
        }

        // The reply lands in response.element for the caller to read.
        response.element = ari.validateLogin(username, password)
    }
}
