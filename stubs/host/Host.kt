package host

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.RuntimeEnvironment

/**
 * The host's part: what a phone gives the app and Robolectric lacks, set up before the app runs in
 * the tests and the start. No app code calls it.
 */
object Host {
    fun install() {
        InMemoryKeyStore.install()
        // What WorkManager's start-up initialiser does on a phone, from the manifest's provider:
        // Robolectric creates no providers, and keeps the last test's WorkManager in its statics.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build())
    }
}
