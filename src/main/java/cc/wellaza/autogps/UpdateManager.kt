/*
 * Checks a remote manifest for a newer version, offers it in a dialog, then downloads the APK
 * behind a progress dialog and hands it to the system installer. checkInBackground and
 * checkManually both fetch and compare, then call prompt. Only checkManually reports failure or
 * being up to date. The dialog field is the shared guard against stacked prompts. Accepting runs
 * startUpdate in a fixed order: install permission check, stop the mock location service, show
 * progress, download, size check, then install through the FileProvider.
 */
package cc.wellaza.autogps

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * 应用内更新.
 */
class UpdateManager(private val activity: AppCompatActivity) {

    /**
     * Last update prompt shown. The isShowing checks on it stop a second check or prompt while one
     * is still visible.
     */
    private var dialog: AlertDialog? = null

    /** 静默检查: 有更新才弹, 无更新/失败静默. */
    fun checkInBackground() {
        val url = BuildConfig.UPDATE_MANIFEST_URL
        // A blank manifest URL turns updating off entirely.
        if (url.isBlank() || dialog?.isShowing == true) return
        activity.lifecycleScope.launch {
            // A null manifest means the fetch failed. The background check then ends without any
            // feedback.
            val info = UpdateChecker.fetchManifest(url) ?: return@launch
            if (UpdateChecker.isUpdateAvailable(BuildConfig.VERSION_CODE, info)) {
                prompt(info)
            }
        }
    }

    /** 手动点击检查: 各分支都给反馈. */
    fun checkManually() {
        val url = BuildConfig.UPDATE_MANIFEST_URL
        if (url.isBlank() || dialog?.isShowing == true) return
        activity.lifecycleScope.launch {
            val info = UpdateChecker.fetchManifest(url)
            when {
                // Null means the fetch failed, which is the only case that shows the failure
                // toast.
                info == null           -> toast(R.string.update_check_failed)
                UpdateChecker.isUpdateAvailable(BuildConfig.VERSION_CODE, info) -> prompt(info)
                else                   -> toast(R.string.update_latest)
            }
        }
    }

    private fun toast(resId: Int) =
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show()

    private fun prompt(info: UpdateInfo) {
        // Checked again because the coroutine can finish after another prompt has appeared.
        if (dialog?.isShowing == true) return
        val builder = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_title, info.versionName))
            .setMessage(info.notes.ifBlank { activity.getString(R.string.update_default_notes) })
            .setPositiveButton(R.string.update_now) { _, _ -> startUpdate(info) }
        // A mandatory update cannot be dismissed. The user either updates or the activity
        // finishes.
        if (info.mandatory) {
            builder.setCancelable(false)
                .setNegativeButton(R.string.update_quit) { _, _ -> activity.finish() }
        } else {
            builder.setNegativeButton(R.string.action_close, null)
        }
        dialog = builder.show()
    }

    private fun startUpdate(info: UpdateInfo) {
        // Without the permission, the user is sent to settings and must tap update again
        // afterwards. No download starts.
        if (!canInstall()) {
            openInstallSettings()
            return
        }
        // 下载安装前先停掉模拟定位服务
        MockLocationService.stop(activity)
        val ui = progressDialog()
        activity.lifecycleScope.launch {
            // The file name carries versionCode, so each version gets its own file under
            // cacheDir/updates. install serves it through the FileProvider, so that provider must
            // expose this path.
            val dest = java.io.File(activity.cacheDir, "updates/autogps-${info.versionCode}.apk")
            // The callback goes through runOnUiThread before touching the view. For example, done
            // 2500000 of total 10000000 shows 25%. When total is 0 or less, the text stays empty
            // and only the spinning indicator shows.
            val ok = UpdateChecker.downloadApk(info.apkUrl, dest, info.size, info.sha256) { done, total ->
                if (total > 0) activity.runOnUiThread { ui.pct.text = "${done * 100 / total}%" }
            }
            ui.dialog.dismiss()
            // 过小的文件不是有效安装包, 不交给系统安装
            if (!ok || dest.length() < MIN_APK_BYTES) {
                note(activity.getString(R.string.update_failed) + " (${dest.length()} bytes)")
                return@launch
            }
            // Any exception from install is shown in a dialog. A null message becomes an empty
            // string.
            try { install(dest) } catch (e: Exception) {
                note(activity.getString(R.string.update_install_failed, e.message ?: ""))
            }
        }
    }

    companion object {
        /** 低于此大小的下载不视为有效安装包. */
        private const val MIN_APK_BYTES = 100_000L
    }

    /**
     * Before API 26 (O) there is no per-app install permission to check.
     */
    private fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()

    private fun openInstallSettings() {
        Toast.makeText(activity, R.string.update_need_permission, Toast.LENGTH_LONG).show()
        // Below O only the toast appears, since the settings screen is not opened there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"))
            )
        }
    }

    /** 居中大环形进度 + 百分比 + 文字, 给明显的"正在下载"反馈. */
    private fun progressDialog(): Prog {
        // Multiplying by density turns dp into pixels. At density 3, the ring is 360 px and the
        // padding is 72 px.
        val d = activity.resources.displayMetrics.density
        val pad = (24 * d).toInt()
        val bar = com.google.android.material.progressindicator.CircularProgressIndicator(activity).apply {
            isIndeterminate = true
            indicatorSize = (120 * d).toInt() // 大
            trackThickness = (9 * d).toInt()  // 粗
        }
        val pct = android.widget.TextView(activity).apply { textSize = 20f }
        // A FrameLayout stacks the percentage text centred on top of the ring.
        val stack = android.widget.FrameLayout(activity).apply {
            addView(bar, android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER))
            addView(pct, android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER))
        }
        val label = android.widget.TextView(activity).apply {
            setText(R.string.update_downloading)
            textSize = 15f
        }
        val col = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            addView(stack)
            addView(label, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = (16 * d).toInt() })
        }
        // Cannot be cancelled. Only startUpdate dismisses it, after downloadApk returns.
        val ad = AlertDialog.Builder(activity).setView(col).setCancelable(false).create()
        ad.show()
        return Prog(ad, pct)
    }

    /**
     * pct is the text view that the download progress callback writes into.
     */
    private class Prog(val dialog: AlertDialog, val pct: android.widget.TextView)

    private fun note(msg: String) {
        AlertDialog.Builder(activity).setMessage(msg).setPositiveButton(R.string.action_close, null).show()
    }

    private fun install(apk: java.io.File) {
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK opens the installer in its own task. The read grant lets it open the
            // content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(intent)
    }
}
