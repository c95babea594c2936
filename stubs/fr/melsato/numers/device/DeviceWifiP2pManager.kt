// Device stand-in: Robolectric has no Wi‑Fi P2P radio. This shadow, registered for every run under
// Robolectric in robolectric.properties, extends Robolectric's own ShadowWifiP2pManager so that
// the app's Wi‑Fi Direct link can run: discoverPeers answers its listener, createGroup forms a
// group with a generated network name and passphrase that requestGroupInfo then returns, and
// removeGroup forgets it. setNextActionFailure still makes the next action fail.
package fr.melsato.numers.device

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pManager.ActionListener
import android.net.wifi.p2p.WifiP2pManager.Channel
import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class DeviceWifiP2pManager : ShadowWifiP2pManager() {

    @Implementation
    protected fun discoverPeers(channel: Channel, listener: ActionListener?) {
        // Always succeeds and never sends the peers-changed broadcast, so no peer is found. A
        // device can fail here and reports peers by broadcast.
        Handler(Looper.getMainLooper()).post { listener?.onSuccess() }
    }

    @Implementation
    override fun createGroup(channel: Channel, listener: ActionListener?) {
        super.createGroup(channel, object : ActionListener {
            override fun onSuccess() {
                formGroup(channel)
                listener?.onSuccess()
            }

            override fun onFailure(reason: Int) {
                listener?.onFailure(reason)
            }
        })
    }

    @Implementation
    override fun removeGroup(channel: Channel, listener: ActionListener?) {
        setGroupInfo(channel, null)
        setConnectionInfo(channel, null)
        super.removeGroup(channel, listener)
    }

    /** This device becomes the owner of a new group, reachable on this machine only. */
    private fun formGroup(channel: Channel) {
        val owner = WifiP2pDevice().apply {
            deviceName = "NUMERS Android"
            deviceAddress = List(6) { "%02x".format(random.nextInt(256)) }.joinToString(":")
        }
        setGroupInfo(channel, WifiP2pGroup().apply {
            networkName = "DIRECT-" + letters(2) + "-NUMERS"
            passphrase = letters(8)
            setIsGroupOwner(true)
            setOwner(owner)
        })
        setConnectionInfo(channel, WifiP2pInfo().apply {
            groupFormed = true
            isGroupOwner = true
            groupOwnerAddress = InetAddress.getLoopbackAddress()
        })
    }

    private fun letters(count: Int): String {
        val alphabet = ('a'..'z') + ('A'..'Z')
        return List(count) { alphabet[random.nextInt(alphabet.size)] }.joinToString("")
    }

    private companion object {
        val random = java.security.SecureRandom()
    }
}
