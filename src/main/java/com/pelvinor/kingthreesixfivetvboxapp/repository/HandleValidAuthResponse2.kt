/*
 * Asks the user repository whether the playlist is already registered and stores the answer in a
 * shared boolean cell that the caller checks afterwards.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import kotlin.jvm.internal.Ref

internal class HandleValidAuthResponse2(
    private val alreadyExists: Ref.BooleanRef,
    private val repository: LoginValidationRepository,
    private val playlist: MultiUserDBModel,
) {
    suspend fun execute() {
        alreadyExists.element = repository.repo.checkRegistration(playlist)
    }
}
