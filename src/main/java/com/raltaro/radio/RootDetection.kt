/*
 * Reports whether the device looks rooted by running three checks in order and stopping at the
 * first hit. The checks are build tags containing test-keys, any known su path that exists, and
 * whether launching su succeeds. Each finding is logged, and an unexpected exception makes the
 * result false.
 */
package com.raltaro.radio

import android.os.Build
import android.util.Log
import java.io.File

object RootDetection {
    fun isDeviceRooted(): Boolean {
        Log.d("App", "RootDetection: проверка наличия root-доступа...")
        try {
            // Check for test-keys
            val buildTags = Build.TAGS
            // Build.TAGS is a platform string, so null is checked before calling contains.
            if (buildTags != null && buildTags.contains("test-keys")) {
                Log.w("App", "RootDetection: обнаружены test-keys")
                return true
            }
            // Check for known su binaries and Superuser.apk
            val paths = arrayOf(
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
            )
            // Paths are tried in array order, and the first one that exists ends the search.
            for (path in paths) {
                if (File(path).exists()) {
                    Log.w("App", "RootDetection: обнаружен su-файл: $path")
                    return true
                }
            }
            // Check shell execution
            try {
                // exec throws when su cannot be started, which lands in the inner catch. If it
                // starts, the process is destroyed at once, since a successful start alone counts
                // as root.
                Runtime.getRuntime().exec("su").destroy()
                Log.w("App", "RootDetection: команда su выполнена успешно")
                return true
            } catch (e: Exception) {
                Log.d("App", "RootDetection: команда su не выполнена: ${e.message}")
            }
        } catch (e: Exception) {
            Log.e("App", "RootDetection: ошибка проверки root: ${e.message}", e)
        }
        // Reached when no check matched or when the outer catch handled an error.
        return false
    }
}
