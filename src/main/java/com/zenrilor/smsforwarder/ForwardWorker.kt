/*
 * Moves captured payments to the portal. submit, called by the SMS receiver and the notification
 * listener, drops null payments and anything that arrives while unpaired or paused, appends the
 * rest to Store's persistent queue and schedules one run that needs a network. doWork then drains
 * that queue in order and removes each payment only after the portal took it, recording it as the
 * last one forwarded. Because the queue lives in Store, payments survive the process being killed,
 * and a retried run starts where the last one stopped.
 */
package com.zenrilor.smsforwarder

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException
import java.time.Instant

/** Sends the queued payments to the portal and records the last one forwarded. */
class ForwardWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val store = try {
            Store(applicationContext)
        } catch (_: Exception) {
            // Store throws when it can't be opened; asking for a retry lets WorkManager try again
            // later instead of losing the queue.
            return Result.retry()
        }
        // Unpaired: nothing can be sent, so the run ends as a success and leaves the queue as it
        // is.
        val deviceKey = store.deviceKey ?: return Result.success()
        // queued() is a snapshot. A payment queued during this loop is sent by the run that submit
        // appended after this one.
        for (payment in store.queued()) {
            try {
                Net.sendPayment(deviceKey, payment)
            } catch (_: IOException) {
                // Any failed send ends the loop here, including a refusal, since sendPayment
                // throws IOException for any status other than 200. The failed payment and all
                // later ones stay queued in their order for the retry.
                return Result.retry()
            }
            // The payment is dequeued only after the send returned. A crash between the two steps
            // sends it again with the same id.
            store.dequeue(payment.id)
            store.lastForwardedAt = Instant.now().toString()
            store.lastForwardedKind = payment.kind
            store.lastForwardedAmount = payment.amount
            store.lastForwardedSource = payment.source
            if (store.paymentAlert) PaymentAlert.post(applicationContext, payment)
        }
        return Result.success()
    }

    companion object {
        /**
         * HeartbeatWorker uses this too: work waits until the phone has a connected network.
         */
        val ONLINE: Constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** Runs the worker once the network is up, after any run already waiting. */
        fun enqueue(context: Context) {
            // APPEND_OR_REPLACE chains the new run after one already queued or running, so two
            // runs never work on the queue at once. If that earlier run failed or was cancelled,
            // the new one replaces it instead of failing with it.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "forward", ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequest.Builder(ForwardWorker::class.java).setConstraints(ONLINE).build(),
            )
        }

        /** Queues a payment that came in, while this phone is paired and not paused. */
        fun submit(context: Context, payment: Payment?) {
            if (payment == null) return
            val store = try {
                Store(context)
            } catch (_: Exception) {
                return
            }
            // A blank key counts as unpaired, as in HeartbeatWorker. A payment that arrives while
            // paused is dropped, not held for later.
            if (store.deviceKey.isNullOrBlank() || store.paused) return
            store.queue(payment)
            enqueue(context)
        }
    }
}
