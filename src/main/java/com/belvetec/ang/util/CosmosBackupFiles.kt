/*
 * Removes cached backup files. clean deletes cache entries with known name prefixes, plus
 * export-folder entries older than an hour, or all of them when all is set. remove first revokes
 * read grants on the file's FileProvider URI, ignoring any failure there, then deletes the file or
 * directory.
 */
package com.belvetec.ang.util

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.belvetec.ang.R
import java.io.File

object CosmosBackupFiles {
    fun exportDirectory(context: Context) = File(context.cacheDir, "cosmos-backup-exports").apply { mkdirs() }

    fun remove(context: Context, file: File) {
        runCatching {
            context.revokeUriPermission(
                FileProvider.getUriForFile(context, "${context.packageName}.cache", file),
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        // Directories need recursive deletion; plain delete would fail on a non-empty one.
        if (file.isDirectory) file.deleteRecursively() else file.delete()
    }

    fun clean(context: Context, all: Boolean = false) {
        val prefixes = listOf("${context.getString(R.string.app_name)}_", "v2rayNG_", "Cosmos_")
        context.cacheDir.listFiles()?.filter { file -> prefixes.any { file.name.startsWith(it) } }.orEmpty().forEach { remove(context, it) }
        exportDirectory(context).listFiles()
            ?.filter { all || System.currentTimeMillis() - it.lastModified() > 60L * 60 * 1000 }
            .orEmpty()
            .forEach { remove(context, it) }
    }
}
