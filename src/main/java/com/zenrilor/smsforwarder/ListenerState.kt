/*
 * Holds in memory, for the whole process, whether the listener is bound and one screen callback.
 * Both are volatile so a write on one thread is seen on others.
 */
package com.zenrilor.smsforwarder

/** Whether the notification listener is bound now, and whom to tell when that changes. */
object ListenerState {
    @Volatile
    var bound = false

    /** Set by MainActivity while it is shown; PaymentListener calls it on each change. */
    @Volatile
    var onChange: (() -> Unit)? = null
}
