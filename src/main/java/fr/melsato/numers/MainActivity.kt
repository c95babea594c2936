package fr.melsato.numers

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import fr.melsato.numers.data.AppearancePreference
import fr.melsato.numers.data.LibraryStore
import fr.melsato.numers.sync.SyncService
import fr.melsato.numers.ui.RootScreen
import fr.melsato.numers.ui.theme.NUMERSTheme

/** Whether this appearance is dark, given whether the system is. */
fun AppearancePreference.toDarkTheme(systemDark: Boolean): Boolean = when (this) {
    AppearancePreference.System -> systemDark
    AppearancePreference.Light -> false
    AppearancePreference.Dark -> true
}

/** The start: creates the store and the sync service, joins them and shows the app. */
class MainActivity : ComponentActivity() {
    lateinit var store: LibraryStore
    lateinit var sync: SyncService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LibraryStore(this)
        sync = SyncService(this, lifecycleScope)
        store.onChange = { sync.schedulePush() }
        sync.libraryProvider = { store.snapshot.value }
        sync.onPushSucceeded = { store.markAllSyncedWithMac() }
        // A recreated activity gets its intent again: the file was imported already.
        if (savedInstanceState == null) importFile(intent)
        setContent {
            val appearance by store.appearance.collectAsState()
            NUMERSTheme(appearance) { RootScreen(store, sync) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        importFile(intent)
    }

    override fun onStart() {
        super.onStart()
        sync.start()
    }

    override fun onStop() {
        sync.stop()
        store.flush()
        super.onStop()
    }

    /** A .numers file opened with the app is merged into the library. */
    private fun importFile(intent: Intent?) {
        val uri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return
        val bytes = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        store.importNumersBytes(bytes ?: ByteArray(0))
    }
}
