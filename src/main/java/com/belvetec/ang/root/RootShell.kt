package com.belvetec.ang.root

import android.content.Context
import com.belvetec.ang.util.LogUtil
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Runs shell scripts and commands as root through the device's `su` binary.
 */
object RootShell {

    private const val TAG = "site.procosmos.android"

    data class Result(val code: Int, val output: String) {
        val success: Boolean get() = code == 0
    }

    /**
     * Writes [script] into the app-private `root/` directory under [name] and runs it as root
     * with `sh`. The script file is kept on disk afterwards.
     */
    fun runScript(context: Context, name: String, script: String): Result {
        val dir = File(context.filesDir, "root").apply { mkdirs() }
        val scriptFile = File(dir, name).apply {
            writeText(script)
            setExecutable(true, false)
        }
        return exec("sh ${scriptFile.absolutePath}")
    }

    /** Runs a single shell command as root, waiting up to [timeoutSeconds] for it to finish. */
    fun exec(command: String, timeoutSeconds: Long = 30): Result = try {
        // Stderr is merged into stdout, so the returned output holds error text too.
        val process = ProcessBuilder("su", "-c", command)
            .redirectErrorStream(true)
            .start()
        val outcome = ProcessRunner.collect(
            process,
            TimeUnit.SECONDS.toMillis(timeoutSeconds.coerceIn(1, 3600)),
        )
        val output = outcome.output
        if (outcome.timedOut) {
            LogUtil.e(TAG, "RootShell: timed out: $command")
            // -1 marks a timeout; launch failures below also return -1, so the code alone cannot
            // tell the two apart.
            Result(-1, output)
        } else {
            Result(outcome.code, output).also { result ->
                if (!result.success) {
                    LogUtil.w(TAG, "RootShell: '$command' exited ${result.code}: ${output.trim()}")
                }
            }
        }
    } catch (e: Exception) {
        LogUtil.e(TAG, "RootShell: failed to run '$command'", e)
        // Falls back to the exception class name when the exception has no message, so output is
        // never null.
        Result(-1, e.message ?: e.javaClass.simpleName)
    }
}
