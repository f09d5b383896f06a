/*
 * Checks pure rules of the in-app browser under Robolectric. Opening-hours checks run against
 * fixed Korea-time instants, and waiting-site addresses are parsed into spot ids and form links.
 * The tests also cover the waiting API's cookie-gated reads, bookmark merge and store ordering,
 * and how saved form values and choice lists are matched to field labels. Each test builds its
 * inputs inline and asserts exact outputs, so a change to any edge case shows up as a list or
 * value mismatch.
 */
package cc.wellaza.autogps

import android.webkit.CookieManager
import cc.wellaza.autogps.ui.browser.BusinessHours
import cc.wellaza.autogps.ui.browser.FormField
import cc.wellaza.autogps.ui.browser.FormScan
import cc.wellaza.autogps.ui.browser.WaitingApi
import cc.wellaza.autogps.ui.browser.choicesFor
import cc.wellaza.autogps.ui.browser.parseFormScan
import cc.wellaza.autogps.ui.browser.rememberChoices
import cc.wellaza.autogps.ui.browser.savedValueFor
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules the browser's jobs rest on: opening hours, waiting-site addresses and API, bookmark
// merging, and how saved form values are matched to fields.
@RunWith(RobolectricTestRunner::class)
class BrowserRulesTest {
    /**
     * Builds epoch millis for a wall-clock time in Asia/Seoul. clear() zeroes seconds and
     * milliseconds so results compare exactly, and the month is shifted down by one because
     * Calendar months start at 0.
     */
    private fun kst(y: Int, mo: Int, d: Int, h: Int, mi: Int): Long =
        Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).apply { clear(); set(y, mo - 1, d, h, mi) }.timeInMillis

    @Test
    fun businessHoursOpenFromAMinuteEarlyUntilTheEndAndOutsideTheBreak() {
        // A day open 08:00–20:00 with a break from 15:00 to 16:00, written in the site's month/day
        // hour:minute text form.
        val hours = JSONObject().put("started_at", "5/23 08:00").put("finished_at", "5/23 20:00")
            .put("breaktime_start_at", "5/23 15:00").put("breaktime_end_at", "5/23 16:00")
        // Traced against the expected list: 07:58 is closed and 07:59 open, because one minute
        // early counts. 14:59 is open; 15:00 and 15:58 fall in the break; 15:59 is open again,
        // since the same lead applies after the break. 19:59 is open and 20:00 closed, so the end
        // is exclusive.
        val open = listOf(7 to 58, 7 to 59, 14 to 59, 15 to 0, 15 to 58, 15 to 59, 19 to 59, 20 to 0)
            .map { (h, m) -> BusinessHours.isOpenNow(hours, kst(2026, 5, 23, h, m)) }
        assertEquals(listOf(false, true, true, false, false, true, true, false), open)
        // Missing or unreadable hours never block.
        assertTrue(BusinessHours.isOpenNow(null))
        // A start time that cannot be parsed lets the check pass even at 03:00, hours before the
        // closing time.
        assertTrue(BusinessHours.isOpenNow(JSONObject().put("started_at", "곧").put("finished_at", "5/23 20:00"), kst(2026, 5, 23, 3, 0)))
        // A time takes the year nearest to now: on 1/2, "12/31 23:00" is last year's.
        assertEquals(kst(2026, 12, 31, 23, 0), BusinessHours.parse("12/31 23:00", kst(2027, 1, 2, 10, 0)))
    }

    @Test
    fun waitingAddressesGiveSpotPageAndForm() {
        // The spot id is the number after /spots/ on the site's hosts, with or without the store
        // subdomain; another host gives null, and so does an 11-digit id.
        assertEquals(12, WaitingApi.spotIdFrom("https://store.nowwaiting.co/spots/12/waitings/new"))
        assertNull(WaitingApi.spotIdFrom("https://example.com/spots/12"))
        assertNull(WaitingApi.spotIdFrom("https://nowwaiting.co/spots/99999999999"))
        // A spot page is the bare spot path, with a query allowed; the waiting-form path under it
        // is not a spot page.
        assertTrue(WaitingApi.isSpotPage("https://nowwaiting.co/spots/12?x=1"))
        assertFalse(WaitingApi.isSpotPage("https://nowwaiting.co/spots/12/waitings/new"))
        // formUrlFrom drops the fragment and builds the form link with a redirect back to the
        // spot; text without a scheme gives null. formUrlOf builds the same link from a bare id
        // string.
        assertEquals(
            "https://store.nowwaiting.co/spots/12/waitings/new?redirect_url=/spots/12",
            WaitingApi.formUrlFrom("https://store.nowwaiting.co/spots/12#top"),
        )
        assertNull(WaitingApi.formUrlFrom("nowwaiting.co/spots/12"))
        assertEquals("https://store.nowwaiting.co/spots/42/waitings/new?redirect_url=/spots/42", WaitingApi.formUrlOf("42", null))
    }

    @Test
    fun waitingApiReadsStateAndWaitingsWithTheSiteCookieOnly() = runBlocking {
        // With every cookie removed, both reads give null.
        CookieManager.getInstance().removeAllCookies(null)
        assertNull(WaitingApi.fetchState(1101))
        assertNull(WaitingApi.hasWaiting(1101))
        // Once the site's session cookie is set, reads succeed: spot 1101 comes back open with its
        // state text and two counts, 1102 comes back closed, and an unknown spot gives null.
        CookieManager.getInstance().setCookie("https://nowwaiting.co", "_nowwaiting_session=rules-test")
        val open = WaitingApi.fetchState(1101)!!
        assertEquals(WaitingApi.SpotState(true, "open_waiting", 4, 12), open)
        assertFalse(WaitingApi.fetchState(1102)!!.open)
        assertNull(WaitingApi.fetchState(9999))
        // With the cookie set, hasWaiting gives false instead of the null seen without it.
        assertEquals(false, WaitingApi.hasWaiting(1101))
    }

    @Test
    fun bookmarksMergeKeepsExistingFirstAndDropsRepeats() {
        val a = Bookmark("A", "https://a.example/")
        val b = Bookmark("B", "https://b.example/")
        // Merging keeps existing entries first and appends only new ones: [a] plus incoming [b, a,
        // b] gives [a, b]. Text that isn't JSON leaves the list as it was.
        assertEquals(listOf(a, b), BookmarkBackup.merge(listOf(a), BookmarkStore.toJson(listOf(b, a, b))))
        assertEquals(listOf(a), BookmarkBackup.merge(listOf(a), "not json"))
        val store = BookmarkStore(appContext)
        // Saving drops repeats, so [a, b, a] loads as [a, b]. move(0, 1) then swaps the two to [b,
        // a], and adding a bookmark equal to one already stored returns the list unchanged.
        store.save(listOf(a, b, a))
        assertEquals(listOf(a, b), store.load())
        assertEquals(listOf(b, a), store.move(0, 1))
        assertEquals(listOf(b, a), store.add(Bookmark("A", "https://a.example/")))
    }

    @Test
    fun savedValuesAndChoicesMatchFieldsByLabel() {
        // Labels are compared ignoring spaces: a saved key with a space matches a field label
        // without one, the shorter key "번호" does not win over the full label, and a blank label
        // gets an empty string.
        val saved = mapOf("번호" to "7", "차량 번호" to "12가3456")
        assertEquals("12가3456", savedValueFor("차량 번호", saved))
        assertEquals("12가3456", savedValueFor("차량번호", mapOf("차량 번호" to "12가3456")))
        assertEquals("", savedValueFor(" ", saved))
        val remembered = mapOf("희망 업무" to listOf("출고", "반품"))
        // Choices list the field's own options first, then the remembered values not already among
        // them: options [X, Y] plus remembered [Y, Z] give [X, Y, Z]. The label match ignores the
        // space here too.
        assertEquals(listOf("입고", "출고", "반품"), choicesFor(FormField(0, "희망업무", "", "select", listOf("입고", "출고")), remembered))
        // An unlabelled field is offered no other field's remembered values.
        assertEquals(emptyList<String>(), choicesFor(FormField(1, "", ""), remembered))
        // Ten options with nothing remembered are cut to eight choices.
        assertEquals(8, choicesFor(FormField(0, "x", "", options = (1..10).map { "$it" }), emptyMap()).size)
        // rememberChoices moves the value just used to the front and keeps six: [a..g] with c used
        // becomes [c, a, b, d, e, f]. A blank value under another label adds no entry.
        val used = rememberChoices(mapOf("이름" to listOf("a", "b", "c", "d", "e", "f", "g")), mapOf("이름" to "c", "메모" to ""))
        assertEquals(mapOf("이름" to listOf("c", "a", "b", "d", "e", "f")), used)
        // A scan entry missing its label, value or kind gets empty defaults. An entry without its
        // index fails the whole scan, which then gives no fields and a diag message.
        val scan = parseFormScan("""{"fields":[{"i":3,"label":"희망 업무","kind":"select","options":["입고"]},{"i":4}],"diag":""}""")
        assertEquals(listOf(FormField(3, "희망 업무", "", "select", listOf("입고")), FormField(4, "", "")), scan.fields)
        assertEquals(FormScan(emptyList(), "스캔 결과를 읽지 못했습니다"), parseFormScan("""{"fields":[{"label":"no index"}]}"""))
    }
}
