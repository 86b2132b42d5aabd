/*
 * Models the three outcomes of validating a OneStream auth token: failure with a list of URLs,
 * failure with a message resource id, or success carrying the callback, which may be null.
 */
package com.pelvinor.kingthreesixfivetvboxapp.sealedclasses

import com.pelvinor.kingthreesixfivetvboxapp.callback.OneStreamAuthTokenCallback

sealed class OneStreamAuthTokenResult {
    data class magFailedToLoginMultiDNS(val urlList: ArrayList<String>?) : OneStreamAuthTokenResult()
    data class validateOneStreamAuthTokenFailed(val messageRes: Int) : OneStreamAuthTokenResult()
    data class validateOneStreamAuthTokenSuccess(val response: OneStreamAuthTokenCallback?) : OneStreamAuthTokenResult()
}
