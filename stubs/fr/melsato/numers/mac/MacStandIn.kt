// Mac stand-in: the NUMERS Mac app can't be had here, so this small peer plays it, for running and
// testing on this machine. It advertises _numers-sync._tcp.local. with JmDNS on the loopback
// address (TXT app=NUMERS, role=mac), accepts the app's TCP connection, answers a hello with its
// own hello and prints every envelope it receives, a library as its days, sheets and rows. Frames
// are the app's: a 4-byte big-endian length, then compact JSON. Run main() from a terminal (see the
// README) or start()/stop() it from a test.
package fr.melsato.numers.mac

import fr.melsato.numers.data.LibrarySnapshot
import fr.melsato.numers.data.NumersJson
import fr.melsato.numers.data.SyncEnvelope
import fr.melsato.numers.data.SyncEnvelopeKind
import fr.melsato.numers.sync.SyncService
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlin.concurrent.thread

class MacStandIn(val name: String = "NUMERS Mac ${UUID.randomUUID().toString().take(4)}") {
    /** The last library received from each app, by its peer name, for a test to look at. */
    val libraries = ConcurrentHashMap<String, LibrarySnapshot>()
    private val clients = CopyOnWriteArrayList<DataOutputStream>()
    private var server: ServerSocket? = null
    private var jmdns: JmDNS? = null

    fun start(): MacStandIn {
        val local = InetAddress.getLoopbackAddress()
        val listening = ServerSocket(0, 8, local).also { server = it }
        thread(isDaemon = true, name = "mac-accept") {
            while (!listening.isClosed) {
                val socket = runCatching { listening.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "mac-peer") { serve(socket) }
            }
        }
        val info = ServiceInfo.create(
            SyncService.SERVICE_TYPE, name, listening.localPort, 0, 0,
            mapOf("app" to "NUMERS", "role" to "mac"),
        )
        jmdns = JmDNS.create(local, name).also { it.registerService(info) }
        println("[mac] $name listening on ${local.hostAddress}:${listening.localPort}")
        return this
    }

    fun stop() {
        runCatching { jmdns?.close() }
        runCatching { server?.close() }
        clients.forEach { runCatching { it.close() } }
        clients.clear()
    }

    /** Sends one frame of raw bytes to every connected app. */
    fun sendFrame(payload: ByteArray) = clients.forEach { write(it, payload) }

    private fun write(out: DataOutputStream, payload: ByteArray) = synchronized(out) {
        out.writeInt(payload.size)
        out.write(payload)
        out.flush()
    }

    private fun encode(envelope: SyncEnvelope): ByteArray =
        NumersJson.compact.encodeToString(SyncEnvelope.serializer(), envelope).toByteArray()

    private fun serve(socket: Socket) {
        println("[mac] connection from ${socket.remoteSocketAddress}")
        val out = DataOutputStream(socket.getOutputStream()).also { clients += it }
        val input = DataInputStream(socket.getInputStream().buffered())
        try {
            while (true) {
                val payload = ByteArray(input.readInt()).also { input.readFully(it) }
                val envelope = runCatching {
                    NumersJson.compact.decodeFromString(SyncEnvelope.serializer(), payload.decodeToString())
                }.getOrNull()
                if (envelope == null) {
                    println("[mac] unreadable frame of ${payload.size} bytes")
                    continue
                }
                show(envelope)
                if (envelope.kind == SyncEnvelopeKind.hello) {
                    write(out, encode(SyncEnvelope(SyncEnvelopeKind.hello, platform = "mac", peerName = name)))
                }
            }
        } catch (e: Exception) {
            println("[mac] connection closed (${e.javaClass.simpleName})")
        } finally {
            clients -= out
            runCatching { socket.close() }
        }
    }

    private fun show(envelope: SyncEnvelope) {
        println("[mac] ${envelope.kind} from ${envelope.peerName ?: "?"} (${envelope.platform})")
        val library = envelope.snapshot ?: return
        libraries[envelope.peerName ?: "?"] = library
        println("[mac]   ${library.days.size} day(s), ${library.spreadsheets.size} sheet(s)")
        for (day in library.sortedDays) {
            println("[mac]   day \"${day.name}\"")
            for (sheet in library.spreadsheets(day.id)) {
                println("[mac]     sheet \"${sheet.title}\", ${sheet.rows.size} row(s)")
                sheet.rows.forEachIndexed { i, row ->
                    println("[mac]       ${i + 1}. photo ${row.photoNumber.ifEmpty { "-" }} → ${row.assignedNumber.ifEmpty { "-" }}")
                }
            }
        }
    }
}

fun main() {
    val mac = MacStandIn().start()
    Runtime.getRuntime().addShutdownHook(Thread { mac.stop() })
    println("[mac] waiting for the app; Ctrl-C stops")
    Thread.currentThread().join()
}
