package cc.wellaza.autogps

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that makes the device's location providers report one point. Each start
 * carries the point (a new one at every jump); it stays until stop.
 */
class MockLocationService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var lat = 0.0
    private var lng = 0.0

    /** Providers this service added as test providers; only these are removed again. */
    private val added = mutableListOf<String>()

    // Re-sends the point with a fresh time so apps never see the fix go stale.
    private val refresh = object : Runnable {
        override fun run() {
            push()
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    private val lm: LocationManager
        get() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lat = intent?.getDoubleExtra(EXTRA_LAT, lat) ?: lat
        lng = intent?.getDoubleExtra(EXTRA_LNG, lng) ?: lng
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0,
        )
        // Providers are added on the first start only; later starts just move the point.
        if (added.isEmpty()) addProviders()
        handler.removeCallbacks(refresh)
        refresh.run()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(refresh)
        for (name in added) {
            runCatching { lm.removeTestProvider(name) }
        }
        added.clear()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    private fun addProviders() {
        val names = mutableListOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            LocationManager.FUSED_PROVIDER in lm.allProviders
        ) {
            names.add(LocationManager.FUSED_PROVIDER)
        }
        for (name in names) {
            // A provider left from an earlier run may still be registered; adding it again
            // fails on older releases, so that failure is ignored and the provider still used.
            runCatching {
                lm.addTestProvider(
                    name, false, false, false, false, true, true, true,
                    Criteria.POWER_LOW, Criteria.ACCURACY_FINE,
                )
            }
            val ok = runCatching { lm.setTestProviderEnabled(name, true) }.isSuccess
            if (ok) added.add(name)
        }
    }

    private fun push() {
        for (name in added) {
            val loc = Location(name).apply {
                latitude = lat
                longitude = lng
                altitude = 0.0
                accuracy = ACCURACY_M
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            // The mock-location setting can be withdrawn while running; the service then keeps
            // going without a position rather than crashing the app.
            runCatching { lm.setTestProviderLocation(name, loc) }
        }
    }

    private fun buildNotification() = run {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.notif_channel_name),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val EXTRA_LAT = "lat"
        private const val EXTRA_LNG = "lng"
        private const val CHANNEL_ID = "mock_location"
        private const val NOTIFICATION_ID = 1
        private const val REFRESH_MS = 1000L
        private const val ACCURACY_M = 3f

        /** Starts the service at the point, or moves the point when it already runs. */
        fun start(context: Context, lat: Double, lng: Double) {
            val intent = Intent(context, MockLocationService::class.java)
                .putExtra(EXTRA_LAT, lat)
                .putExtra(EXTRA_LNG, lng)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MockLocationService::class.java))
        }
    }
}
