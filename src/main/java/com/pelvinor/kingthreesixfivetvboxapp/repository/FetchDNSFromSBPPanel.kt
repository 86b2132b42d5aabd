package com.pelvinor.kingthreesixfivetvboxapp.repository

import com.google.gson.JsonObject
import com.pelvinor.kingthreesixfivetvboxapp.interfaces.AuthRepositoryInterface
import kotlin.jvm.internal.Ref

internal class FetchDNSFromSBPPanel(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: LoginValidationRepository,
    private val jsobObject: JsonObject,
) {
    /**
     * Returns nothing; the caller reads the panel reply from response.element once this completes.
     */
    suspend fun execute() {
        val ari: AuthRepositoryInterface = repository.authRepo
        response.element = ari.getDNSFromPanel(jsobObject)
    }
}
