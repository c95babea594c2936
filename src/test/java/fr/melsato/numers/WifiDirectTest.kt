/*
 * Drives the Wi‑Fi Direct dialog against DeviceWifiP2pManager, which answers discoverPeers with
 * success and has createGroup form a group with a generated "DIRECT-" name and passphrase. open()
 * taps the icon and then "Ouvrir". It waits for idle so that the listener callbacks posted to the
 * main looper can reach the dialog's state. The first test takes the expected network name and
 * password from the sync object's state and checks them against the dialog and the clipboard. The
 * second test makes the next action fail.
 */
package fr.melsato.numers

import android.content.ClipboardManager
import android.net.wifi.p2p.WifiP2pManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import fr.melsato.numers.sync.WifiDirectState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Wi‑Fi Direct dialog, on the device's stand-in (stubs/.../DeviceWifiP2pManager). */
@RunWith(RobolectricTestRunner::class)
class WifiDirectTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun open() {
        rule.onNodeWithContentDescription("Wi‑Fi Direct").performClick()
        rule.onNodeWithText("Ouvrir").performClick()
        // Without waitForIdle, the group's callbacks would not have run yet and the state would
        // not be Ready.
        rule.waitForIdle()
    }

    @Test
    fun openShowsTheNetworkCopiesThePasswordAndCloses() {
        open()
        // The cast throws if opening did not reach Ready.
        val credentials = (rule.activity.sync.wifiDirect.state.value as WifiDirectState.Ready).credentials
        assertTrue(credentials.ssid.startsWith("DIRECT-"))
        // The label and the value form one node's text, joined by a newline.
        rule.onNodeWithText("Réseau\n${credentials.ssid}").assertExists()
        rule.onNodeWithText("Mot de passe\n${credentials.passphrase}").assertExists()
        rule.onNodeWithText("Copier").performClick()
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)
        // The copied text must be exactly the passphrase the state holds.
        assertEquals(credentials.passphrase, clipboard!!.primaryClip!!.getItemAt(0).text)
        rule.onNodeWithText("Fermer").performClick()
        // "Ouvrir" showing again means the dialog returned to its closed state.
        rule.onNodeWithText("Ouvrir").assertExists()
    }

    @Test
    fun aRefusedGroupShowsWhy() {
        val manager = rule.activity.getSystemService(WifiP2pManager::class.java)
        // discoverPeers is overridden and never looks at this failure. createGroup goes through
        // the super implementation, so it is the call that reports ERROR.
        shadowOf(manager).setNextActionFailure(WifiP2pManager.ERROR)
        open()
        rule.onNodeWithText("Impossible d’ouvrir le lien direct").assertExists()
        // After the failure, the open button is still offered.
        rule.onNodeWithText("Ouvrir").assertExists()
    }
}
