package host

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part: what a phone gives the app and Robolectric lacks, set up before the app runs in
 * the tests and the start. No app code calls it.
 */
object Host {
    fun install() {
        InMemoryKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        // A phone online: Robolectric's network is connected but not validated.
        val network = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, online)
        // What WorkManager's start-up initialiser does on a phone, from the manifest's provider:
        // Robolectric creates no providers, and keeps the last test's WorkManager in its statics.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        WorkManager.initialize(app, Configuration.Builder().build())
    }
}
