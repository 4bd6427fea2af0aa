/*
 * Keeps the running Application in a lateinit static set first in onCreate, then starts MMKV
 * storage and error reporting.
 */
package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.util.CosmosErrorReports
import com.tencent.mmkv.MMKV

class AngApplication : Application() {
    companion object {
        lateinit var application: AngApplication
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        MMKV.initialize(this)
        CosmosErrorReports.install(this)
    }
}
