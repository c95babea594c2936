/*
 * Asks the system Wi‑Fi P2P service to host a group on this device, then reads the group's name,
 * passphrase and owner address and publishes them as a Ready state through a StateFlow. start()
 * creates the channel, registers a broadcast receiver, and runs peer discovery followed by group
 * creation. Each successful outcome ends in refreshGroup, which queries group info and then
 * connection info and hands both to applyGroup. The receiver drops Ready back to Idle when the p2p
 * connection goes down, and reports Failed when Wi‑Fi P2P is switched off while starting or ready.
 * onGroupReady runs only after a delay and a bounded wait for a local address, once per transition
 * into Ready; stop() cancels that wait, removes the group and unregisters the receiver.
 */
package fr.melsato.numers.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Parcelable
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Crée un groupe Wi-Fi Direct sur cet appareil et publie ses identifiants
 * via [state]. Le groupe repasse à l'état inactif dès que la connexion p2p tombe.
 */
class WifiDirectLink(
    context: Context,
    private val scope: CoroutineScope,
    private val onGroupReady: () -> Unit,
    private val onGroupLost: () -> Unit,
) {
    private val appContext = context.applicationContext
    /**
     * Null when the device has no Wi‑Fi P2P service; start() then reports Failed and does nothing
     * else.
     */
    private val manager = appContext.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager

    private val _state = MutableStateFlow<WifiDirectState>(WifiDirectState.Idle)
    val state: StateFlow<WifiDirectState> = _state.asStateFlow()

    /**
     * Created once in start() and reused on later starts; stop() removes the group but keeps the
     * channel.
     */
    private var channel: WifiP2pManager.Channel? = null
    /**
     * Guards registration so the receiver is registered at most once and unregistered only when it
     * is registered.
     */
    private var receiverRegistered = false
    /**
     * Holds the pending ready-notification coroutine so a new transition into Ready, or stop(),
     * can cancel the previous one.
     */
    private var rebindJob: Job? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.action) {
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    val networkInfo = intent.parcelableExtra<NetworkInfo>(WifiP2pManager.EXTRA_NETWORK_INFO)
                    // A connected p2p network re-reads the group, which can turn Starting into
                    // Ready or refresh the published credentials.
                    if (networkInfo?.isConnected == true) {
                        refreshGroup()
                    } else if (_state.value is WifiDirectState.Ready) {
                        // Connexion p2p perdue : le groupe n'est plus prêt.
                        _state.value = WifiDirectState.Idle
                        onGroupLost()
                    }
                }
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                    val state = intent.getIntExtra(
                        WifiP2pManager.EXTRA_WIFI_STATE,
                        WifiP2pManager.WIFI_P2P_STATE_DISABLED,
                    )
                    // A missing extra counts as disabled, so any value other than enabled moves
                    // Starting or Ready to Failed, while Idle and Failed stay unchanged.
                    if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED && _state.value.isActive) {
                        _state.value = WifiDirectState.Failed("Activez le Wi‑Fi pour le lien direct")
                    }
                }
            }
        }
    }

    /** Listener sans effet, pour les actions dont l'issue n'importe pas. */
    private val silentAction = object : WifiP2pManager.ActionListener {
        override fun onSuccess() = Unit
        override fun onFailure(reason: Int) = Unit
    }

    fun start() {
        val manager = this.manager
        if (manager == null) {
            _state.value = WifiDirectState.Failed("Wi‑Fi Direct indisponible sur cet appareil")
            return
        }
        // Already starting or ready, so only the group is re-read and no second group is
        // requested.
        if (_state.value is WifiDirectState.Ready || _state.value is WifiDirectState.Starting) {
            refreshGroup()
            return
        }
        _state.value = WifiDirectState.Starting
        if (channel == null) {
            // The lambda runs when the framework reports the channel lost, and it moves the state
            // to Failed.
            channel = manager.initialize(appContext, appContext.mainLooper) {
                Log.w(TAG, "canal Wi‑Fi Direct perdu")
                _state.value = WifiDirectState.Failed("Lien direct interrompu")
            }
        }
        registerReceiver()
        discoverThenCreate(manager)
    }

    fun stop() {
        rebindJob?.cancel()
        val manager = this.manager
        val channel = this.channel
        if (manager != null && channel != null) {
            // The result of removeGroup is ignored, and the state becomes Idle whatever it
            // reports.
            manager.removeGroup(channel, silentAction)
        }
        unregisterReceiver()
        _state.value = WifiDirectState.Idle
    }

    /** Lance la découverte des pairs puis crée le groupe, quel qu'en soit le résultat. */
    private fun discoverThenCreate(manager: WifiP2pManager) {
        val channel = this.channel ?: return
        manager.discoverPeers(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() = createGroup(manager)

            override fun onFailure(reason: Int) {
                // La découverte n'est qu'un préalable, pas une condition.
                createGroup(manager)
            }
        })
    }

    private fun createGroup(manager: WifiP2pManager) {
        val channel = this.channel ?: return
        manager.createGroup(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() = refreshGroup()

            override fun onFailure(reason: Int) {
                if (reason == WifiP2pManager.BUSY) {
                    // Occupé : un groupe existe peut-être déjà, on relit ses identifiants.
                    refreshGroup()
                    return
                }
                _state.value = WifiDirectState.Failed(describe(reason))
            }
        })
    }

    private fun refreshGroup() {
        val manager = this.manager ?: return
        val channel = this.channel ?: return
        // Connection info is requested only after group info arrives, so applyGroup gets both
        // answers together, and either may be null.
        manager.requestGroupInfo(channel) { group ->
            manager.requestConnectionInfo(channel) { info ->
                applyGroup(group, info)
            }
        }
    }

    private fun applyGroup(group: WifiP2pGroup?, info: WifiP2pInfo?) {
        val name = group?.networkName?.takeIf(String::isNotBlank)
        val pass = group?.passphrase?.takeIf(String::isNotBlank)
        // Without both a non-blank name and passphrase the current state is kept, so a Ready state
        // is never downgraded here.
        if (name == null || pass == null) {
            if (_state.value !is WifiDirectState.Starting) return
            _state.value = WifiDirectState.Starting
            return
        }
        // Adresse du propriétaire de groupe, sinon l'adresse matérielle de l'appareil propriétaire.
        val pairHost = info?.groupOwnerAddress?.hostAddress
            ?: group.owner?.deviceAddress
        // Read before the state is overwritten, so refreshing a group that is already ready
        // updates its credentials without firing onGroupReady again.
        val wasReady = _state.value is WifiDirectState.Ready
        _state.value = WifiDirectState.Ready(
            WifiDirectCredentials(ssid = name, passphrase = pass, ownerAddress = pairHost)
        )
        if (!wasReady) {
            // On attend que l'interface p2p ait une adresse avant de signaler le groupe prêt.
            rebindJob?.cancel()
            rebindJob = scope.launch(Dispatchers.IO) {
                // 700 ms, then at most 8 × 250 ms of polling, so onGroupReady runs about 0.7 to
                // 2.7 s after Ready, on the IO dispatcher.
                delay(700)
                waitForP2pAddress()
                onGroupReady()
            }
        }
    }

    private suspend fun waitForP2pAddress() {
        // Returns at the first non-null address; after eight misses it falls through silently and
        // the caller still signals ready.
        repeat(8) {
            if (SyncService.preferredLocalAddress(true) != null) return
            delay(250)
        }
    }

    private fun registerReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        }
        // The receiver listens for system Wi‑Fi P2P broadcasts and is registered on the
        // application context, which outlives any single screen.
        ContextCompat.registerReceiver(appContext, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        receiverRegistered = true
    }

    private fun unregisterReceiver() {
        if (!receiverRegistered) return
        // Any exception from unregistering is swallowed, and the flag is cleared either way.
        runCatching { appContext.unregisterReceiver(receiver) }
        receiverRegistered = false
    }

    /**
     * Turns a WifiP2pManager failure code into the message carried by Failed; unknown codes keep
     * their number in the text.
     */
    private fun describe(reason: Int): String = when (reason) {
        WifiP2pManager.P2P_UNSUPPORTED -> "Wi‑Fi Direct non pris en charge"
        WifiP2pManager.BUSY -> "Wi‑Fi Direct occupé, réessayez"
        WifiP2pManager.ERROR -> "Impossible d’ouvrir le lien direct"
        else -> "Lien direct refusé ($reason)"
    }

    companion object {
        private const val TAG = "NUMERS-P2P"

        /**
         * From API 33 the typed overload is used; older versions fall back to the untyped,
         * deprecated call.
         */
        private inline fun <reified T : Parcelable> Intent.parcelableExtra(key: String): T? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelableExtra(key, T::class.java)
            } else {
                @Suppress("DEPRECATION")
                getParcelableExtra(key)
            }
    }
}
