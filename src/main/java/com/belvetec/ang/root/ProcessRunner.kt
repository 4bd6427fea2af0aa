/*
 * Waits for a child process up to a time limit while a daemon thread collects its standard output
 * line by line.
 */
package com.belvetec.ang.root

import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object ProcessRunner {
    data class Outcome(val output: String, val timedOut: Boolean, val code: Int)

    /** Reads the process's merged output until it exits; past the timeout it is killed. */
    fun collect(process: Process, timeoutMillis: Long): Outcome {
        val output = StringBuilder()
        val reader = thread(isDaemon = true) {
            runCatching { process.inputStream.bufferedReader().forEachLine { synchronized(output) { output.appendLine(it) } } }
        }
        val finished = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)
        if (!finished) process.destroyForcibly()
        /**
         * Gives the reader up to one more second to drain the remaining lines; anything arriving
         * later is left out.
         */
        reader.join(1_000)
        /**
         * After a timeout the code is -1 and timedOut is true; otherwise the exit value is read.
         */
        return Outcome(synchronized(output) { output.toString() }, !finished, if (finished) process.exitValue() else -1)
    }
}
