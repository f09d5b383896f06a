/*
 * Gives physical and audible feedback: alertLoud repeats alert, and alert vibrates and then plays
 * the default notification sound with alarm usage.
 */
package cc.wellaza.autogps.ui.browser

import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlinx.coroutines.delay

/** 기기 진동을 [ms] 동안 한 번 울린다. */
fun vibrate(context: Context, ms: Long) {
    // From API 31 the vibrator comes from VibratorManager; the as? casts yield null rather than
    // throwing.
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
    // VibrationEffect needs API 26, so older devices use the deprecated millisecond overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        @Suppress("DEPRECATION")
        vibrator?.vibrate(ms)
    }
}

/** [alert](진동 + 알림음)를 [rounds]회, [gapMs] 간격으로 반복. 코루틴에서 호출. */
suspend fun alertLoud(context: Context, rounds: Int = 6, gapMs: Long = 900) {
    // Each round suspends only for gapMs, so the defaults give 6 × 900 ms = 5.4 s.
    repeat(rounds) {
        alert(context, 500L)
        delay(gapMs)
    }
}

/** 진동 + 기본 알림음(알람 용도로 재생). 알림음 재생 실패는 무시한다. */
fun alert(context: Context, ms: Long) {
    vibrate(context, ms)
    // Sound failures are swallowed, so the vibration alone still signals.
    runCatching {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        RingtoneManager.getRingtone(context, uri)?.apply {
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            play()
        }
    }
}
