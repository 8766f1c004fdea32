package com.brivomex.printagent

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * In-memory ring buffer of recent agent activity, capped at [MAX_LINES] lines.
 */
object AgentLog {
    const val MAX_LINES = 500
    private val lines = ArrayDeque<String>()
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    /**
     * Both methods lock on the object because the deque and the SimpleDateFormat are shared
     * between threads.
     */
    @Synchronized
    fun log(message: String) {
        val line = "[${fmt.format(Date())}] $message"
        lines.addLast(line)
        // This drops the oldest lines so at most MAX_LINES are kept.
        while (lines.size > MAX_LINES) lines.removeFirst()
        // The listener runs on the caller's thread while the lock is still held.
        listener?.invoke(line)
    }

    @Synchronized
    fun all(): List<String> = lines.toList()

    /** Receives each new line as it is logged. */
    @Volatile
    var listener: ((String) -> Unit)? = null
}
