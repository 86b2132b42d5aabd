/*
 * Runs a suspending panel lookup with the given JSON body and puts the result in a shared
 * reference cell that the caller reads once execute returns.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref

internal class FetchDNSFromSBPPanel(
    private val response: Ref.ObjectRef<Any?>,
    private val repository: LoginValidationRepository,
    private val jsonObject: JsonObject,
) {
    suspend fun execute() {
        response.element = repository.authRepo.getDNSFromPanel(jsonObject)
    }
}
