package com.belvetec.ang.ui

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.belvetec.ang.enums.PermissionType

/** Base of the screens that ask for runtime permissions. */
open class HelperBaseActivity : AppCompatActivity() {
    private var permissionCallback: (() -> Unit)? = null
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        permissionCallback?.invoke()
        permissionCallback = null
    }

    /** Asks for [permission] when it is needed and missing, then runs [callback] either way. */
    fun checkAndRequestPermission(permission: PermissionType, callback: () -> Unit) {
        val needed = permission != PermissionType.POST_NOTIFICATIONS || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        if (!needed || ContextCompat.checkSelfPermission(this, permission.permission) == PackageManager.PERMISSION_GRANTED) {
            callback()
            return
        }
        permissionCallback = callback
        permissionRequest.launch(permission.permission)
    }
}
