package cc.wellaza.autogps.ui.browser

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import org.json.JSONObject

object BusinessHours {
    /** 영업시간(`started_at`/`finished_at`/`breaktime_*`)으로 지금 영업 중인지 판정.
     *  예 `"5/23 08:00"`(=월/일). 정보가 없거나 파싱에 실패하면 영업중(true)으로 본다.
     *  시작 시각과 휴게 종료 시각은 [LEAD_MS]만큼 앞당겨 본다. */
    fun isOpenNow(hours: JSONObject?, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (hours == null) return true // 정보 없음 → 막지 않음
        val start = parse(hours.optString("started_at"), nowMs) ?: return true
        val end = parse(hours.optString("finished_at"), nowMs) ?: return true
        // Opening is moved one minute earlier and the end is exclusive: with started_at "5/23
        // 08:00" it counts as open from 07:59, and closed exactly at finished_at.
        if (nowMs < start - LEAD_MS || nowMs >= end) return false // 영업시간 밖
        val bs = parse(hours.optString("breaktime_start_at"), nowMs)
        val be = parse(hours.optString("breaktime_end_at"), nowMs)
        // The break applies only when both ends parse, and it ends one minute before
        // breaktime_end_at.
        if (bs != null && be != null && nowMs >= bs && nowMs < be - LEAD_MS) return false // 휴게
        return true
    }

    /** 영업 시작·휴게 종료를 앞당겨 보는 여유(1분). */
    private const val LEAD_MS = 60_000L
    private val ZONE = TimeZone.getTimeZone("Asia/Seoul")
    private val TEXT_RE = Regex("^(\\d{1,2})/(\\d{1,2}) (\\d{1,2}):(\\d{2})$")

    /** `"M/D H:mm"`(KST, 월/일) → epoch ms. 연도는 [nowMs] 기준 ±1년 중 현재에 가장 가까운 것 선택
     *  (연말·연초 경계를 알아서 처리 = "가장 가까운 시각"). 파싱 실패 시 null. */
    internal fun parse(text: String?, nowMs: Long): Long? {
        val m = TEXT_RE.find(text?.trim() ?: "") ?: return null
        val (mo, d, h, mi) = m.destructured
        val cal = Calendar.getInstance(ZONE).apply { timeInMillis = nowMs }
        val year = cal.get(Calendar.YEAR)
        // On 1/2, "12/31 23:00" resolves to the previous year's Dec 31, because that is nearest to
        // now.
        return listOf(year - 1, year, year + 1).map { y ->
            Calendar.getInstance(ZONE).apply {
                // Clears the current time so leftover seconds and milliseconds do not leak into
                // the result.
                clear()
                set(y, mo.toInt() - 1, d.toInt(), h.toInt(), mi.toInt(), 0)
            }.timeInMillis
        }.minBy { abs(it - nowMs) }
    }
}
