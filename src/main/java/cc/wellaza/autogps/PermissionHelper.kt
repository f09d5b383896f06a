/*
 * Collects the permission list the app requests, the fine-location check that gates system
 * location reads, and a shortcut that opens a settings screen.
 */
package cc.wellaza.autogps

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

object PermissionHelper {

    fun requiredPermissions(): Array<String> {
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // The notification permission exists only from Android 13, so older versions request just
        // the two location permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        return perms.toTypedArray()
    }

    /**
     * Only fine location is checked, so a grant of coarse location alone counts as no permission
     * here.
     */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    fun openDeveloperSettings(context: Context) {
        // NEW_TASK lets this start from a non-activity context. If the fallback screen also fails
        // to start, its exception reaches the caller.
        val devIntent = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(devIntent)
        } catch (_: Throwable) {
            // 개발자 옵션 화면을 열 수 없으면 기기 정보 화면으로 대체.
            context.startActivity(
                Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
