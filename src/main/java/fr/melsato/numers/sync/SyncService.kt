/*
 * Announces this device over mDNS with a TCP server on an OS-chosen port, resolves other NUMERS
 * peers, and keeps one active TCP link over which library snapshots travel as length-prefixed JSON
 * frames. A resolved peer goes to considerConnecting, which either dials at once or waits as the
 * side with the lower name. attach installs the socket, sends hello and the library, and then
 * starts receiveLoop, whose drain cuts frames for handle. Socket, output stream and jobs are
 * shared, with replacement and writes serialized by ioMutex. start or restart must run before any
 * connection can form, and stop tears everything down.
 */
package fr.melsato.numers.sync

import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.util.Log
import fr.melsato.numers.data.LibrarySnapshot
import fr.melsato.numers.data.NumersJson
import fr.melsato.numers.data.SyncEnvelope
import fr.melsato.numers.data.SyncEnvelopeKind
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Découverte mDNS et synchronisation de la bibliothèque par TCP. */
class SyncService(context: Context, private val scope: CoroutineScope) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("numers", Context.MODE_PRIVATE)
    /**
     * Relies on prefs being initialized on the line above, because property initializers run in
     * declaration order.
     */
    val peerName: String = loadOrCreatePeerName()
    private val _status = MutableStateFlow<SyncStatus>(SyncStatus.Idle)
    val status: StateFlow<SyncStatus> = _status.asStateFlow()
    private val _nearbyPeers = MutableStateFlow<List<SyncPeer>>(emptyList())
    val nearbyPeers: StateFlow<List<SyncPeer>> = _nearbyPeers.asStateFlow()
    /**
     * Keyed by mDNS service name, so a re-resolved peer overwrites its old entry; serviceRemoved
     * deletes entries and stopDiscovery clears them.
     */
    private val discovered = ConcurrentHashMap<String, SyncPeer>()
    /**
     * While this is null, pushLibraryNow returns without sending anything.
     */
    var libraryProvider: (() -> LibrarySnapshot)? = null
    private var serverSocket: ServerSocket? = null
    private var socket: Socket? = null
    private var output: BufferedOutputStream? = null
    /**
     * Guards socket and output replacement and every write, so frames from concurrent pushes never
     * interleave on the stream.
     */
    private val ioMutex = Mutex()
    private var jmdns: JmDNS? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    internal var started = false
    private var acceptJob: Job? = null
    private var receiveJob: Job? = null
    private var debounceJob: Job? = null
    private var reconnectJob: Job? = null
    private var fallbackJob: Job? = null
    /**
     * Non-null while an outgoing dial is in flight; considerConnecting and the fallback timer
     * refuse to dial while it is set.
     */
    internal var connectingName: String? = null

    private var preferP2pInterface = false
    /**
     * A ready group switches address selection to the p2p interface and rebinds discovery; a lost
     * group rebinds only when no peer is connected.
     */
    val wifiDirect = WifiDirectLink(appContext, scope,
        onGroupReady = {
            preferP2pInterface = true
            if (started) restart() else start()
        },
        onGroupLost = {
            preferP2pInterface = false
            if (started && !_status.value.isConnected) restart()
        })

    var onPushSucceeded: (() -> Unit)? = null

    private val listener = object : ServiceListener {
        override fun serviceAdded(event: ServiceEvent) {
            // Resolution results arrive later in serviceResolved, which is where peers are
            // actually recorded.
            jmdns?.requestServiceInfo(event.type, event.name, true)
        }

        override fun serviceRemoved(event: ServiceEvent) {
            discovered.remove(event.name)
            publishPeers()
        }

        override fun serviceResolved(event: ServiceEvent) {
            val info = event.info ?: return
            // Skips this device's own announcement.
            if (info.name == peerName) return
            val app = info.getPropertyString("app")
            // Records without an app property are accepted; only a different declared app is
            // rejected.
            if (app != null && app != "NUMERS") return
            // Other Android devices are ignored, so this side only pairs with peers announcing
            // another role or none.
            if (info.getPropertyString("role") == "android") return
            // Prefers an IPv4 address and falls back to any address.
            val address = info.inet4Addresses.firstOrNull() ?: info.inetAddresses.firstOrNull() ?: return
            if (info.port <= 0) return
            val peer = SyncPeer(info.name, address, info.port)
            discovered[info.name] = peer
            publishPeers()
            considerConnecting(peer)
        }
    }

    fun start() {
        // Calling start twice does nothing; restart is the way to rebind.
        if (started) return
        started = true
        _status.value = SyncStatus.Searching
        scope.launch(Dispatchers.IO) { startNetworking() }
    }

    fun restart() {
        scope.launch(Dispatchers.IO) {
            dropConnection()
            // Unlike start, this forces started back on even after stop.
            started = true
            _status.value = SyncStatus.Searching
            stopDiscovery()
            startNetworking()
        }
    }

    fun stop() {
        // Cleared first so the accept and receive loops and pending timers see the stop.
        started = false
        debounceJob?.cancel()
        reconnectJob?.cancel()
        fallbackJob?.cancel()
        scope.launch(Dispatchers.IO) {
            dropConnection()
            stopDiscovery()
            _status.value = SyncStatus.Idle
        }
    }

    fun schedulePush() {
        // Coalesces bursts: calls at 0, 100 and 300 ms cancel each other and yield a single push
        // at about 700 ms.
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(400)
            pushLibraryNow()
        }
    }

    fun startWifiDirect() {
        wifiDirect.start()
    }

    fun stopWifiDirect() {
        preferP2pInterface = false
        wifiDirect.stop()
        if (started) restart()
    }

    fun pushLibraryNow() {
        // The snapshot is taken on the caller's thread at call time; only the write moves to IO.
        val snapshot = libraryProvider?.invoke() ?: return
        scope.launch(Dispatchers.IO) {
            send(SyncEnvelope.library(snapshot, peerName))
        }
    }

    private suspend fun startNetworking() {
        try {
            acquireMulticastLock()
            // Falls back from the preferred interface to any site-local IPv4 address, then to
            // getLocalHost.
            val localAddr = preferredLocalAddress(preferP2pInterface) ?: localWifiAddress() ?: InetAddress.getLocalHost()
            // Port 0 lets the OS pick a free port, which the service record then advertises.
            val server = ServerSocket(0).also { serverSocket = it }
            val serviceInfo = ServiceInfo.create(
                SERVICE_TYPE, peerName, server.localPort, 0, 0,
                mapOf("app" to "NUMERS", "role" to "android"),
            )
            val discovery = JmDNS.create(localAddr, peerName).also { jmdns = it }
            discovery.registerService(serviceInfo)
            discovery.addServiceListener(SERVICE_TYPE, listener)

            acceptJob?.cancel()
            acceptJob = scope.launch(Dispatchers.IO) {
                while (isActive && started) {
                    // Failed accepts are skipped; an inbound peer is named by its remote address.
                    val incoming = runCatching { server.accept() }.getOrNull() ?: continue
                    attach(incoming, incoming.inetAddress.hostAddress ?: "Mac")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "startNetworking", e)
            // Any setup failure undoes partial registration and reports Failed.
            stopDiscovery()
            _status.value = SyncStatus.Failed("Wi‑Fi local indisponible")
        }
    }

    private fun publishPeers() {
        // Sorted by name so the list order stays stable between updates.
        _nearbyPeers.value = discovered.values.sortedBy { it.name }
    }

    private fun considerConnecting(peer: SyncPeer) {
        if (_status.value.isConnected) return
        if (socket != null || connectingName != null) return
        // Only one side dials immediately; the other waits 2 seconds before dialing itself, in
        // case the first side never calls.
        if (shouldInitiate(peer.name)) {
            connect(peer)
            return
        }
        fallbackJob?.cancel()
        fallbackJob = scope.launch(Dispatchers.IO) {
            delay(2_000)
            if (started && socket == null && connectingName == null) connect(peer)
        }
    }

    /**
     * Plain string comparison: "NUMERS Android 3f2a" against "NUMERS Mac 1b" is false because 'A'
     * sorts before 'M', so this Android device waits for the Mac to dial.
     */
    private fun shouldInitiate(remoteName: String): Boolean = peerName > remoteName

    private fun connect(peer: SyncPeer) {
        connectingName = peer.name
        _status.value = SyncStatus.Connecting(peer.name)
        scope.launch(Dispatchers.IO) {
            try {
                val client = Socket().apply {
                    tcpNoDelay = true
                    keepAlive = true
                    // Gives up after 8 seconds if the peer does not accept.
                    connect(InetSocketAddress(peer.host, peer.port), 8_000)
                }
                attach(client, peer.name)
            } catch (e: Exception) {
                Log.w(TAG, "connect ${peer.name}", e)
                // Cleared so that a later resolution or the reconnect timer can dial again.
                connectingName = null
                if (started && !_status.value.isConnected) {
                    _status.value = SyncStatus.Searching
                    scheduleReconnect()
                }
            }
        }
    }

    private suspend fun attach(incoming: Socket, name: String) {
        ioMutex.withLock {
            // The first established connection wins; a later inbound or outbound socket is closed
            // at once.
            if (_status.value.isConnected && socket != null) {
                runCatching { incoming.close() }
                return
            }
            // Closes any half-open previous link and cancels its receive job before adopting the
            // new socket.
            dropConnectionLocked()
            incoming.tcpNoDelay = true
            incoming.keepAlive = true
            socket = incoming
            output = BufferedOutputStream(incoming.getOutputStream())
            connectingName = null
            _status.value = SyncStatus.Synced(name)
        }
        // Sent after the lock is released, because send takes ioMutex itself and a Mutex is not
        // reentrant.
        send(SyncEnvelope.hello(peerName))
        pushLibraryNow()

        receiveJob?.cancel()
        receiveJob = scope.launch(Dispatchers.IO) { receiveLoop(incoming, name) }
    }

    private suspend fun receiveLoop(active: Socket, name: String) {
        val input = BufferedInputStream(active.getInputStream())
        // Holds bytes across reads so a frame split over several reads is reassembled by drain.
        val buffer = ArrayList<Byte>()
        val chunk = ByteArray(16 * 1024)
        try {
            while (started && !active.isClosed) {
                // Blocks until data arrives; closing the socket elsewhere makes this throw, which
                // ends the loop.
                val read = input.read(chunk)
                if (read < 0) break
                buffer.addAll(chunk.take(read).toList())
                drain(buffer)
            }
        } catch (e: Exception) {
            Log.w(TAG, "receive", e)
        } finally {
            // Runs on normal end, error and cancellation alike, so every loop exit reaches
            // handleDisconnect.
            handleDisconnect(name, active)
        }
    }

    private fun drain(buffer: ArrayList<Byte>) {
        while (buffer.size >= 4) {
            // Big-endian 4-byte length prefix: bytes 00 00 01 2C give 300.
            val length = ((buffer[0].toInt() and 0xff) shl 24) or
                ((buffer[1].toInt() and 0xff) shl 16) or
                ((buffer[2].toInt() and 0xff) shl 8) or
                (buffer[3].toInt() and 0xff)
            // A length out of range leaves the stream out of step: the connection is dropped.
            if (length < 0 || length >= 8_000_000) throw IOException("frame of $length bytes")
            // A partial frame stays buffered until more bytes arrive.
            if (buffer.size < 4 + length) return
            val payload = buffer.subList(4, 4 + length).toByteArray()
            // Removes the header and payload from the front, leaving any following frame at index
            // 0.
            repeat(4 + length) { buffer.removeAt(0) }
            // A frame that fails to decode is discarded without dropping the connection.
            val envelope = runCatching {
                NumersJson.compact.decodeFromString(SyncEnvelope.serializer(), payload.decodeToString())
            }.getOrNull() ?: continue
            handle(envelope)
        }
    }

    private fun handle(envelope: SyncEnvelope) {
        // Any envelope carrying a non-empty sender name marks the link as synced with that name.
        envelope.peerName?.takeIf { it.isNotEmpty() }?.let {
            _status.value = SyncStatus.Synced(it)
        }
        when (envelope.kind) {
            SyncEnvelopeKind.hello,
            SyncEnvelopeKind.requestLibrary,
            -> pushLibraryNow()
            SyncEnvelopeKind.library -> Unit
        }
    }

    private suspend fun send(envelope: SyncEnvelope) = ioMutex.withLock {
        // With no open link the envelope is silently dropped.
        val out = output ?: return@withLock
        try {
            val payload = NumersJson.compact.encodeToString(SyncEnvelope.serializer(), envelope).toByteArray()
            // Mirrors drain's framing: a 300-byte payload gets header 00 00 01 2C.
            val header = byteArrayOf(
                (payload.size ushr 24 and 0xFF).toByte(),
                (payload.size ushr 16 and 0xFF).toByte(),
                (payload.size ushr 8 and 0xFF).toByte(),
                (payload.size and 0xFF).toByte(),
            )
            out.write(header)
            out.write(payload)
            out.flush()
            if (envelope.kind == SyncEnvelopeKind.library) {
                // Fires on the main thread, and only after a library frame has been flushed.
                withContext(Dispatchers.Main.immediate) { onPushSucceeded?.invoke() }
            }
        } catch (e: Exception) {
            Log.w(TAG, "send", e)
            // A write failure only changes status; the receive loop is what detects the broken
            // link.
            _status.value = SyncStatus.Failed("Envoi impossible")
        }
    }

    private fun handleDisconnect(name: String, active: Socket) {
        scope.launch(Dispatchers.IO) {
            // A loop whose socket was replaced by a newer one leaves that connection alone.
            ioMutex.withLock {
                // Returns when a newer socket has replaced this loop's socket, so a stale loop
                // cannot tear down the current link.
                if (socket != null && socket !== active) return@launch
                dropConnectionLocked()
            }
            // After a stop, the link is dropped without scheduling a reconnect.
            if (!started) return@launch
            _status.value = SyncStatus.Searching
            scheduleReconnect()
        }
    }

    private fun scheduleReconnect() {
        reconnectJob?.cancel()
        reconnectJob = scope.launch(Dispatchers.IO) {
            delay(2_000)
            if (!started || socket != null) return@launch
            // After 2 seconds, dials the alphabetically first known peer if nothing has connected
            // in the meantime.
            discovered.values.sortedBy { it.name }.firstOrNull()?.let { connect(it) }
        }
    }

    private fun restartDiscovery() {
        scope.launch(Dispatchers.IO) {
            stopDiscovery()
            startNetworking()
        }
    }

    private suspend fun dropConnection() {
        ioMutex.withLock { dropConnectionLocked() }
    }

    /**
     * Callers must hold ioMutex; attach and handleDisconnect call this inside the lock, and
     * dropConnection takes the lock first.
     */
    private fun dropConnectionLocked() {
        receiveJob?.cancel()
        runCatching { output?.close() }
        runCatching { socket?.close() }
        output = null
        socket = null
        connectingName = null
    }

    private fun stopDiscovery() {
        acceptJob?.cancel()
        // Closing the server socket unblocks a pending accept in the cancelled accept loop.
        runCatching { serverSocket?.close() }
        serverSocket = null
        runCatching { jmdns?.unregisterAllServices() }
        runCatching { jmdns?.close() }
        jmdns = null
        discovered.clear()
        publishPeers()
        // Released last, after mDNS is closed, since JmDNS needs multicast reception while it
        // runs.
        multicastLock?.release()
        multicastLock = null
    }

    private fun acquireMulticastLock() {
        // Skips a second acquire while the lock is already held.
        if (multicastLock?.isHeld == true) return
        val wm = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        multicastLock = wm.createMulticastLock("numers-mdns").apply {
            // Without reference counting, one release frees the lock however many times it was
            // acquired.
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun loadOrCreatePeerName(): String {
        prefs.getString(PEER_KEY, null)?.takeIf { it.isNotEmpty() }?.let { return it }
        // Adds the first 4 characters of a random UUID; the result is persisted so the name stays
        // stable across launches.
        val name = "NUMERS Android ${UUID.randomUUID().toString().take(4)}"
        prefs.edit().putString(PEER_KEY, name).apply()
        return name
    }

    companion object {
        const val SERVICE_TYPE = "_numers-sync._tcp.local."
        private const val PEER_KEY = "numers.peerName.android.v3"
        private const val TAG = "NUMERS-Sync"

        /**
         * Replaces the platform prefix with a display label, e.g. "NUMERS iOS 7c1e" becomes
         * "iPhone 7c1e"; unknown names pass through unchanged.
         */
        fun friendlyName(peerName: String): String = when {
            peerName.startsWith("NUMERS iOS ") -> "iPhone ${peerName.removePrefix("NUMERS iOS ")}"
            peerName.startsWith("NUMERS Android ") -> "Android ${peerName.removePrefix("NUMERS Android ")}"
            peerName.startsWith("NUMERS Mac ") -> "Mac ${peerName.removePrefix("NUMERS Mac ")}"
            else -> peerName
        }
        fun localWifiAddress(): InetAddress? = preferredLocalAddress(preferP2p = false)

        /** Privilégie l’interface Wi‑Fi Direct (p2p / 192.168.49.x) si demandé. */
        fun preferredLocalAddress(preferP2p: Boolean): InetAddress? {
            // Considers only interfaces that are up, not loopback, and have site-local IPv4
            // addresses.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            var p2pCandidate: InetAddress? = null
            var wifiCandidate: InetAddress? = null
            while (interfaces.hasMoreElements()) {
                val nif = interfaces.nextElement()
                if (!nif.isUp || nif.isLoopback) continue
                for (address in nif.inetAddresses) {
                    if (address !is Inet4Address) continue
                    if (!address.isSiteLocalAddress) continue
                    val nifName = nif.name.lowercase()
                    val addr = address.hostAddress ?: continue
                    // A p2p match keeps the last one seen, while the Wi-Fi candidate keeps the
                    // first one seen.
                    if (nifName.contains("p2p") || addr.startsWith("192.168.49.")) {
                        p2pCandidate = address
                    } else if (wifiCandidate == null) {
                        wifiCandidate = address
                    }
                }
            }
            // Without the p2p preference, a Wi-Fi address wins, and the p2p address is used only
            // when there is no other.
            return when {
                preferP2p && p2pCandidate != null -> p2pCandidate
                wifiCandidate != null -> wifiCandidate
                else -> p2pCandidate
            }
        }
    }
}
