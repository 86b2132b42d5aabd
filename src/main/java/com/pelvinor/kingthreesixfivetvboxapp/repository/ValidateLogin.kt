package com.pelvinor.kingthreesixfivetvboxapp.repository

import com.pelvinor.kingthreesixfivetvboxapp.interfaces.AuthRepositoryInterface
import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import kotlin.jvm.internal.Ref

internal class ValidateLogin(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: LoginValidationRepository,
    private val playlistModel: MultiUserDBModel?,
) {
    suspend fun execute() {
        val ari: AuthRepositoryInterface = repository.authRepo
        // A null playlistModel, username or password still triggers validateLogin, with empty
        // strings in their place.
        var storedValue: String? = playlistModel?.getUsername()
        val username: String
        if (storedValue == null) {
            username = ""
        } else {
            username = storedValue
        }

        storedValue = playlistModel?.getPassword()
        var password: String = ""
        if (storedValue != null) {
            password = storedValue
        }

        // The reply is handed back through response.element.
        response.element = ari.validateLogin(username, password)
    }
}
