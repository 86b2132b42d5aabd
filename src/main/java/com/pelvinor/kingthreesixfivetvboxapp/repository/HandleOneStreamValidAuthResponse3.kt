/*
 * Finds the stored user that matches an existing playlist and writes both its auto ID and its
 * details into reference cells that the caller owns.
 */
package com.pelvinor.kingthreesixfivetvboxapp.repository

import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel
import kotlin.jvm.internal.Ref

internal class HandleOneStreamValidAuthResponse3(
    private val autoId: Ref.IntRef,
    private val repository: LoginValidationRepository,
    private val alreadyExistedPlaylist: MultiUserDBModel,
    private val currentUserDetail: Ref.ObjectRef<MultiUserDBModel?>,
) {
    suspend fun execute() {
        // The auto ID must be set first, because the details lookup below reads it back from the
        // same cell.
        autoId.element = repository.repo
            .getLoggedInUserAutoID(alreadyExistedPlaylist)
        // A missing record becomes an empty model, so this cell is never left null.
        currentUserDetail.element = repository.repo.getUserDetails(autoId.element) ?: MultiUserDBModel()
    }
}
