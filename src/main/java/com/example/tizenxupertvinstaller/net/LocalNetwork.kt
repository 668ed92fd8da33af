package com.example.tizenxupertvinstaller.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import javax.net.SocketFactory

/**
 * The phone's Wi-Fi network and its IPv4 address. Sockets and HTTP requests made through it go out
 * over the Wi-Fi even when another network (mobile data) is the one with Internet access.
 */
class LocalNetwork private constructor(
    val ip: String,
    private val network: Network,
) {
    /** The first three octets of [ip]: the /24 that is swept for TVs. */
    val prefix: String get() = ip.substringBeforeLast('.')

    /** True when a TCP connection to [ip]:[port] opens within [timeoutMs]. */
    fun isPortOpen(ip: String, port: Int, timeoutMs: Int): Boolean = try {
        socketFactory().createSocket().use { it.connect(InetSocketAddress(ip, port), timeoutMs) }
        true
    } catch (_: IOException) {
        false
    }

    fun openConnection(url: URL): URLConnection = network.openConnection(url)

    fun socketFactory(): SocketFactory = network.socketFactory

    companion object {
        /** The Wi-Fi network with an IPv4 address, or null when the phone has none. */
        fun find(context: Context): LocalNetwork? {
            val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return null
            for (network in connectivity.allNetworks) {
                val capabilities = connectivity.getNetworkCapabilities(network) ?: continue
                if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
                val address = connectivity.getLinkProperties(network)?.linkAddresses.orEmpty()
                    .map { it.address }
                    .firstOrNull { it is Inet4Address && !it.isLinkLocalAddress }
                    ?: continue
                return LocalNetwork(address.hostAddress ?: continue, network)
            }
            return null
        }
    }
}
