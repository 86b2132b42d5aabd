/*
 * Callback contract with paired success and error methods for two VOD requests: general info and
 * info for a single stream.
 */
package com.pelvinor.kingthreesixfivetvboxapp.interfaces

import com.pelvinor.kingthreesixfivetvboxapp.callback.VODSingleStreamInfoCallback
import com.pelvinor.kingthreesixfivetvboxapp.callback.VodInfoCallback

interface VodInterface : BaseInterface {
    fun vodInfo(vodInfoCallback: VodInfoCallback?)
    /**
     * Receives a nullable message when the general info request fails.
     */
    fun vodInfoError(message: String?)

    fun vodInfoOneStream(vodInfoCallback: VODSingleStreamInfoCallback?)
    fun vodInfoErrorOneStream(message: String?)
}
