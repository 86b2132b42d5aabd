/*
 * Sealed set of outcomes for checking a playlist's DNS against a panel response, so a when over it
 * can cover all three cases exhaustively.
 */
package com.pelvinor.kingthreesixfivetvboxapp.layerresponses

import com.pelvinor.kingthreesixfivetvboxapp.model.MultiUserDBModel

sealed class DNSAvailabilityResultFromPanelResponse {

    data class OnDNSVerifiedFromPanelResponseSuccess(
        val currentAppType: String,
        val requestedFrom: String,
        val playlistModel: MultiUserDBModel
    ) : DNSAvailabilityResultFromPanelResponse()

    /**
     * Failure carries only an Int messageRes, with no playlist or DNS data.
     */
    data class OnDNSVerifiedFromPanelResponseFailed(val messageRes: Int) :
            DNSAvailabilityResultFromPanelResponse()

    /**
     * Unlike the verified-success case, this one also carries finalDNS and a found flag that may
     * be true or false.
     */
    data class OnDNSResponseFromPanel(
        val currentAppType: String,
        val requestedFrom: String,
        val playlistModel: MultiUserDBModel,
        val finalDNS: String,
        val found: Boolean
    ) : DNSAvailabilityResultFromPanelResponse()
}
