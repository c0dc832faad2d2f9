/*
 * Reports to the portal every 15 minutes that this paired phone is alive, and saves the shop name
 * from a successful reply. schedule keeps one periodic run that starts only with a network. Once
 * the phone is no longer paired, the worker removes its own schedule, so schedule must be called
 * again after a new pairing.
 */
package com.zenrilor.smsforwarder

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Tells the portal this phone is alive and saves the shop name it returns, while paired. */
class HeartbeatWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val store = try {
            Store(applicationContext)
        } catch (_: Exception) {
            return Result.retry()
        }
        val deviceKey = store.deviceKey
        if (deviceKey.isNullOrBlank()) {
            // Unpaired: the periodic work is cancelled under its own name so it stops firing, and
            // this run still ends as a success.
            WorkManager.getInstance(applicationContext).cancelUniqueWork(NAME)
            return Result.success()
        }
        val beat = try {
            Net.heartbeat(deviceKey)
        } catch (_: IOException) {
            // Timeouts and having no connection both arrive as IOException and lead to a retry.
            return Result.retry()
        }
        // A reply with a status other than 200 still ends as a success but leaves the saved shop
        // name as it was.
        if (beat.ok) store.shopName = beat.shopName
        return Result.success()
    }

    companion object {
        private const val NAME = "heartbeat"

        /** Keeps one periodic heartbeat. */
        fun schedule(context: Context) {
            // KEEP leaves an existing schedule untouched, so calling this on every start doesn't
            // reset the period. 15 minutes is WorkManager's shortest allowed interval.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(HeartbeatWorker::class.java, 15, TimeUnit.MINUTES)
                    .setConstraints(ForwardWorker.ONLINE).build(),
            )
        }
    }
}
