/*
 * Two-case sealed result of a panel DNS lookup: an Int messageRes on error, or the final DNS
 * string on success.
 */
package com.pelvinor.kingthreesixfivetvboxapp.layerresponses

sealed class DNSResponseFromSBPPanel {

    data class ONDNSResponseErrorFromPanel(val messageRes: Int) :
            DNSResponseFromSBPPanel()

    data class OnDNSReceivedFromPanelSuccess(val finalDNS: String) :
            DNSResponseFromSBPPanel()
}
