/*
 * Sets Robolectric's ConnectivityManager shadow so the app sees exactly one connected Wi-Fi
 * network with a chosen address, or no network at all. connect clears whatever networks were
 * registered, then adds one network under a constant id. That network gets its NetworkInfo, Wi-Fi
 * transport capabilities and link properties holding the address.
 */
package com.example.tizenxupertvinstaller.start

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The phone's Wi-Fi under Robolectric (the app's host here): a Wi-Fi network whose address is on
 * the loopback range, where the stand-in TVs listen (127.0.0.2, 127.0.0.3, …).
 */
object PhoneWifi {
    /**
     * A getter, so each call reads the current test's application context instead of keeping one
     * from an earlier test.
     */
    private val connectivity: ConnectivityManager
        get() = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!

    fun connect(ip: String = "127.0.0.1") {
        val shadow = shadowOf(connectivity)
        // Clearing first means a second connect, for example with another ip, replaces the network
        // rather than adding a second one.
        shadow.clearAllNetworks()
        val network = ShadowNetwork.newInstance(WIFI_NET_ID)
        shadow.addNetwork(
            network,
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
            ),
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadow.setNetworkCapabilities(network, capabilities)
        shadow.setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(ip), 24)) })
    }

    fun disconnect() = shadowOf(connectivity).clearAllNetworks()

    private const val WIFI_NET_ID = 100
}
