package cc.wellaza.autogps

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.os.Process

object MockLocationProvider {

    /**
     * True when this app is the one chosen under "Select mock location app" in developer options,
     * which the system records as the MOCK_LOCATION app-op being allowed for this uid and package.
     */
    fun isMockEnabled(context: Context): Boolean {
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return false
        val mode = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.packageName)
            } else {
                @Suppress("DEPRECATION")
                ops.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.packageName)
            }
        } catch (_: SecurityException) {
            return false
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }
}
