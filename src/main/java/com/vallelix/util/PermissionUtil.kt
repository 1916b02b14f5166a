package com.vallelix.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object PermissionUtil {
    /**
     * Keep this distinct from the activity's other request codes, so its result is told apart.
     */
    private const val STORAGE_REQUEST_CODE = 1

    /** Below Android 10 the download manager writes the public Downloads folder only with this permission. */
    fun needsStoragePermission(context: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED

    /** Asks for the storage permission when downloads need it and it is not granted yet. */
    fun ensureStoragePermission(activity: FragmentActivity) {
        if (needsStoragePermission(activity)) {
            // The answer arrives later in the activity's onRequestPermissionsResult with this
            // request code.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_REQUEST_CODE)
        }
    }
}
