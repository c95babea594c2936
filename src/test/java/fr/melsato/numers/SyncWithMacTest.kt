/*
 * Runs the app's sync against a MacStandIn peer that listens and advertises on loopback in this
 * JVM. The peer's socket threads run in real time, while Robolectric's main looper only moves when
 * it is told to. waitUntil therefore sleeps and advances the looper in small steps until a
 * condition holds. The first test edits rows and waits for the peer to record them, then for the
 * sheet's synced mark. The second test sends an unreadable frame followed by a valid hello, and
 * checks that the link keeps reading.
 */
package fr.melsato.numers

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import fr.melsato.numers.data.NumersJson
import fr.melsato.numers.data.SyncEnvelope
import fr.melsato.numers.mac.MacStandIn
import fr.melsato.numers.sync.SyncStatus
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app syncs with the Mac stand-in over loopback mDNS and TCP, in this JVM. */
@RunWith(RobolectricTestRunner::class)
class SyncWithMacTest {
    /**
     * As a field initializer, this starts the peer when the test instance is created, which is
     * before the rule launches the activity.
     */
    private val mac = MacStandIn().start()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stopMac() = mac.stop()

    /** Runs the main looper in real time until [done] holds, for at most 20 s. */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            // The real sleep lets the socket threads make progress. idleFor then moves the main
            // looper's clock by the same 50 ms, so posted and delayed work runs.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // If the 20 s run out first, this assertion fails the test.
        assertTrue(done())
    }

    @Test
    fun typedRowsReachTheMacAndTheSheetIsMarkedSynced() {
        val store = rule.activity.store
        // This is a lambda because the peer replaces the entry for this peer name with each
        // library it receives.
        val library = { mac.libraries[rule.activity.sync.peerName] }
        val day = store.addDay("Mariage")
        val sheet = store.addSpreadsheet(day.id, "Groupe")
        store.updateRow(sheet.id, sheet.rows[0].id, "101", "7")
        // The second row is read from the store again, because filling the first row adds a blank
        // one after it.
        store.updateRow(sheet.id, store.spreadsheet(sheet.id)!!.rows[1].id, "102", "8")
        waitUntil {
            val rows = library()?.spreadsheet(sheet.id)?.rows.orEmpty()
            // take(2) leaves out the blank row that follows the filled ones.
            rows.map { it.photoNumber to it.assignedNumber }.take(2) == listOf("101" to "7", "102" to "8")
        }
        waitUntil { store.isSyncedWithMac(sheet.id) }
        assertEquals("Mariage", library()!!.day(day.id)!!.name)
    }

    @Test
    fun anUnreadableFrameIsSkippedAndTheNextOneHandled() {
        val sync = rule.activity.sync
        // Waiting for the first hello exchange means the app's stream is already among the peer's
        // clients, which sendFrame writes to.
        waitUntil { sync.status.value == SyncStatus.Synced(mac.name) }
        mac.sendFrame("not an envelope".toByteArray())
        val hello = SyncEnvelope.hello("NUMERS Mac after garbage")
        mac.sendFrame(NumersJson.compact.encodeToString(SyncEnvelope.serializer(), hello).toByteArray())
        // Status only changes to the new name if the frame after the garbage was decoded on the
        // same connection.
        waitUntil { sync.status.value == SyncStatus.Synced("NUMERS Mac after garbage") }
    }
}
