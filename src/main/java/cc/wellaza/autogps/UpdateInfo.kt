package cc.wellaza.autogps

/**
 * The release manifest. Versioned by [versionCode]. [size] + [sha256] let the
 * updater size-check and integrity-check the download.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
    val mandatory: Boolean,
    val size: Long = -1L,     // expected APK byte length, or -1 when unknown
    val sha256: String? = null, // hex digest of the APK, or null when unknown
)
