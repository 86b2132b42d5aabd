/*
 * Callback contract for receiving the VPN server list; the body may arrive null.
 */
package com.pelvinor.kingthreesixfivetvboxapp.interfaces

import com.pelvinor.kingthreesixfivetvboxapp.callback.VPNServersCallback

interface VPNInterface : BaseInterface {
    fun vpnServersResponse(body: VPNServersCallback?)
}
