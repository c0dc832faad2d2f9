package host

import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric

/**
 * The host's part: what a phone gives the app and Robolectric lacks, set up before the app runs in
 * the tests and the start. No app code calls it.
 */
object Host {
    fun install() {
        InMemoryKeyStore.install()
        // A phone runs WorkManager's start-up initialiser from the manifest's provider; Robolectric
        // creates no providers, and keeps the last test's WorkManager in its statics.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }
}
