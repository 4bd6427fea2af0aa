/*
 * Maps each permission the app asks for to its Android permission string.
 */
package com.belvetec.ang.enums

import android.Manifest

enum class PermissionType(val permission: String) {
    POST_NOTIFICATIONS(Manifest.permission.POST_NOTIFICATIONS),
}
