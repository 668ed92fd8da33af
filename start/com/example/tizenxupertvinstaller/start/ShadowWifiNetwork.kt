package com.example.tizenxupertvinstaller.start

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/**
 * Host shim for Robolectric: a JVM has no per-network name lookup (Android's
 * InetAddress.getAllByNameOnNet), so a Network resolves names the JVM's way. Registered in
 * robolectric.properties.
 */
@Implements(Network::class)
class ShadowWifiNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
