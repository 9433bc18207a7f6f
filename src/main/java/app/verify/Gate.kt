/*
 * Lets one caller through at a time: tryLock atomically closes an open gate, and unlock reopens it
 * unconditionally.
 */
package app.verify

import java.util.concurrent.atomic.AtomicBoolean

/** A non-blocking, non-reentrant lock: tryLock succeeds only when the gate is open. */
class Gate {
    private val locked = AtomicBoolean(false)

    fun tryLock(): Boolean = locked.compareAndSet(false, true)

    fun unlock() = locked.set(false)

    fun isLocked(): Boolean = locked.get()
}
