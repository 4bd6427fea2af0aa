package com.belvetec.ang.core

import android.content.Context
import cosmos.core.ProxyCore
import java.io.File

/** Prepares the proxy core's environment: the folder its asset files (geo data) are read from. */
object CoreNativeManager {
    fun assetDir(context: Context) = File(context.filesDir, "assets").apply { mkdirs() }

    fun initCoreEnv(context: Context) {
        ProxyCore.initEnv(assetDir(context).path)
    }
}
