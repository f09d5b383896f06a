/*
 * Exercises the main screen's dialogs through a launched, signed-in MainActivity and the stores
 * behind them. The flows covered are search results and recents moving the map; saving,
 * reordering, editing, deleting and picking favorites; clipboard and file export and import; full
 * backup and restore; and the settings dialog's admin entry and logout. Taps wait for their node
 * and then go through the semantics OnClick action, and file pickers are answered by pulling the
 * started intent from the activity shadow. The last tests check store and backup rules directly,
 * without UI.
 */
package cc.wellaza.autogps

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * An empty compose rule lets each test launch its own activity, which the backup test needs
     * for its two separate launches.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * These getters build a new store over the app context on every access, so each read goes back
     * to what is stored.
     */
    private val favs get() = FavoritesStore(appContext)
    private val settings get() = SettingsStore(appContext)
    /**
     * Matches any node under a dialog; negated with !, it picks screen controls that share their
     * text with dialog buttons.
     */
    private val inDialog = hasAnyAncestor(isDialog())

    /**
     * Polls for up to 20 s, idling the main looper each time, until a matching node exists, then
     * clicks it through semantics and waits for the UI to settle. This covers dialogs that only
     * open after posted work.
     */
    private fun tap(m: SemanticsMatcher) {
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(m).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }
    private fun tapText(text: String) = tap(hasText(text) and hasClickAction())
    private fun tapDialogText(text: String) = tap(hasText(text) and hasClickAction() and inDialog)
    /**
     * Picks the index-th icon with that description, because each list row has its own move, edit
     * and delete icons.
     */
    private fun tapIcon(cd: Int, index: Int) {
        rule.onAllNodesWithContentDescription(str(cd))[index].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }
    private fun field(m: SemanticsMatcher = hasSetTextAction() and inDialog) = rule.onNode(m)
    private fun toast(): String = ShadowToast.getTextOfLatestToast().toString()
    /**
     * The map's position is read back through the stored last latitude, so waiting on it confirms
     * that the map moved.
     */
    private fun waitLat(lat: Double) = rule.waitUntil(10_000) { settings.lastLat == lat }

    /**
     * The search box is the only text field outside any dialog; submitting it opens the results
     * dialog.
     */
    private fun search(q: String) {
        val box = field(hasSetTextAction() and !inDialog)
        box.performTextReplacement(q)
        box.performImeAction()
        rule.waitForText(str(R.string.search_results_title))
    }

    /** Answers the file picker the app opened (create or open a document) with [uri]. */
    private fun answerPicker(sc: ActivityScenario<MainActivity>, action: String, uri: Uri) = sc.onActivity { a ->
        val sa = shadowOf(a)
        // Reads started activities in order, skipping any with another action, and answers the
        // first match with RESULT_OK and the given document.
        val req = generateSequence { sa.nextStartedActivityForResult }.first { it.intent.action == action }
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun searchResultPickMovesMapAndRecentsArePickedAndCleared() {
        launchSignedIn().use {
            rule.waitForMainScreen()
            search("세종대로")
            // This query gives exactly two tappable hits in the results dialog.
            rule.onAllNodes(hasText("세종대로", substring = true) and hasClickAction() and inDialog).assertCountEquals(2)
            tap(hasText("세종문화회관", substring = true) and inDialog)
            waitLat(37.572473)
            search("경복궁")
            tap(hasText("경복궁 (", substring = true) and inDialog)
            waitLat(37.579617)
            // Each pick is stored as a recent search, so two picks leave two entries.
            assertEquals(2, RecentSearchStore(appContext).load().size)

            // Opening recents and tapping an entry moves the map back to that place, just as
            // picking a fresh search result does.
            tap(hasContentDescription(str(R.string.cd_recent)))
            tap(hasText("세종문화회관", substring = true) and inDialog)
            waitLat(37.572473)

            tap(hasContentDescription(str(R.string.cd_recent)))
            // Clearing empties the store, and reopening recents then shows the empty message
            // instead of a list.
            tapDialogText(str(R.string.action_clear))
            assertTrue(RecentSearchStore(appContext).load().isEmpty())
            tap(hasContentDescription(str(R.string.cd_recent)))
            rule.waitForText(str(R.string.recent_empty))
        }
    }

    @Test
    fun savedFavoritesAreReorderedEditedDeletedAfterConfirmingAndPicked() {
        launchSignedIn().use {
            rule.waitForMainScreen()
            // At the untouched point there is no place name to suggest, and a blank name can't be saved.
            tap(hasText("저장") and !inDialog)
            rule.onNode(hasText(str(R.string.action_save)) and inDialog).assertIsNotEnabled()
            // field() defaults to the only text field inside a dialog, here the name input.
            field().performTextReplacement("집")
            tapDialogText(str(R.string.action_save))
            // After a jump the place's label is suggested.
            search("경복궁")
            tap(hasText("경복궁 (", substring = true) and inDialog)
            tap(hasText("저장") and !inDialog)
            // Saving right away keeps the suggested label as the name, and the new favorite goes
            // to the end of the list.
            tapDialogText(str(R.string.action_save))
            val palace = "경복궁 (서울특별시 종로구 사직로 161)"
            assertEquals(listOf("집", palace), favs.load().map { it.name })

            tapText("목록")
            // Moving the first row down swaps the two favorites.
            tapIcon(R.string.cd_move_down, 0)
            assertEquals(listOf(palace, "집"), favs.load().map { it.name })

            // Editing the second row changes its name and address but keeps its point, as the
            // expected favorite shows.
            tapIcon(R.string.cd_edit, 1)
            field(hasSetTextAction() and hasText(str(R.string.favorite_name_label))).performTextReplacement("우리집")
            field(hasSetTextAction() and hasText(str(R.string.favorite_address_label))).performTextReplacement("세종대로 110")
            tapDialogText(str(R.string.action_save))
            assertEquals(Favorite("우리집", 37.5665, 126.9780, "세종대로 110"), favs.load()[1])

            // Delete asks first with a message naming the favorite, and only the dialog's delete
            // button removes it.
            tapIcon(R.string.cd_delete, 0)
            rule.waitForText(str(R.string.confirm_delete_message, palace))
            tapDialogText(str(R.string.action_delete))
            assertEquals(str(R.string.msg_favorite_deleted), toast())
            assertEquals(listOf("우리집"), favs.load().map { it.name })

            // Tapping a name in the list moves the map there and closes the favorites dialog.
            tapDialogText("우리집")
            waitLat(37.5665)
            rule.onAllNodes(hasText(str(R.string.favorites_title)) and inDialog).assertCountEquals(0)
        }
    }

    @Test
    fun favoritesExportedToClipboardAndFileComeBackByImportMerged() {
        // The two favorites saved before launch are what every export in this test writes.
        favs.save(listOf(Favorite("가", 37.51, 127.01, "가로 1"), Favorite("나", 37.52, 127.02)))
        val clip = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val uri = Uri.parse("content://documents/autogps-favorites.json")
        val file = ByteArrayOutputStream()
        // The resolver shadow captures in memory whatever the app writes to the picked document.
        shadowOf(appContext.contentResolver).registerOutputStream(uri, file)
        // Each manage action goes through the list, then Manage, then the action, with each tap
        // waiting for its dialog.
        fun manage(action: Int) { tapText("목록"); tapDialogText(str(R.string.action_manage)); tapDialogText(str(action)) }
        launchSignedIn().use { sc ->
            rule.waitForMainScreen()
            // An empty clipboard imports nothing.
            clip.setPrimaryClip(ClipData.newPlainText("", ""))
            manage(R.string.manage_import_clip)
            assertEquals(str(R.string.msg_import_empty), toast())

            manage(R.string.manage_export_clip)
            assertEquals(str(R.string.msg_exported_clip), toast())
            manage(R.string.manage_export_file)
            answerPicker(sc, Intent.ACTION_CREATE_DOCUMENT, uri)
            assertEquals(str(R.string.msg_exported_file), toast())
            // With 가 removed, importing the clip adds back only the missing favorite, after the
            // one kept, so the count is 1 and the order is [나, 가].
            favs.removeAt(0)

            manage(R.string.manage_import_clip)
            assertEquals(str(R.string.msg_imported, 1), toast())
            assertEquals(listOf("나", "가"), favs.load().map { it.name })
            favs.removeAt(0)
            // The exported bytes are served back as the document to open, so the file round trip
            // restores the removed favorite as well.
            shadowOf(appContext.contentResolver).registerInputStream(uri, ByteArrayInputStream(file.toByteArray()))
            manage(R.string.manage_import_file)
            answerPicker(sc, Intent.ACTION_OPEN_DOCUMENT, uri)
            assertEquals(str(R.string.msg_imported, 1), toast())
            tapText("목록")
            rule.waitForText("나")
        }
    }

    @Test
    fun backupSavedToFileBringsFavoritesBackInFreshInstall() {
        favs.save(listOf(Favorite("가", 37.51, 127.01, "가로 1"), Favorite("나", 37.52, 127.02)))
        // The document the user picks in the system's file picker.
        val uri = Uri.parse("content://documents/autogps-backup.json")
        val saved = ByteArrayOutputStream()
        shadowOf(appContext.contentResolver).registerOutputStream(uri, saved)
        launchSignedIn().use { sc ->
            rule.waitForMainScreen()
            tap(hasContentDescription(str(R.string.cd_settings)))
            tapDialogText(str(R.string.backup_save))
            answerPicker(sc, Intent.ACTION_CREATE_DOCUMENT, uri)
            assertEquals(str(R.string.msg_exported_file), toast())
        }
        // A fresh install: everything the app stored is gone, sign-in included.
        for (p in listOf("favorites", "settings", "bookmarks", "recent_search")) {
            // commit() writes synchronously, so the second launch starts with none of the four
            // preference files' contents.
            appContext.getSharedPreferences(p, Context.MODE_PRIVATE).edit().clear().commit()
        }
        shadowOf(appContext.contentResolver).registerInputStream(uri, ByteArrayInputStream(saved.toByteArray()))
        launchSignedIn().use { sc ->
            rule.waitForMainScreen()
            tap(hasContentDescription(str(R.string.cd_settings)))
            tapDialogText(str(R.string.backup_restore))
            answerPicker(sc, Intent.ACTION_OPEN_DOCUMENT, uri)
            // The restore toast counts two favorites and zero for each of the other two counts.
            assertEquals(str(R.string.msg_backup_restored, 2, 0, 0), toast())
            tapText("목록")
            rule.waitForText("나")
        }
    }

    @Test
    fun plainAccountSeesNoAdminEntryAndLogoutReturnsToSignIn() {
        launchSignedIn().use {
            rule.waitForMainScreen()
            tap(hasContentDescription(str(R.string.cd_settings)))
            rule.waitForText(str(R.string.backup_title))
            // A plain account's dialog has no node with the admin text at all.
            rule.onAllNodesWithText("관리자 페이지").assertCountEquals(0)
            tapDialogText("로그아웃")
            rule.waitForSignIn()
            // Logout also clears the stored auth token, besides returning to the sign-in screen.
            assertNull(settings.authToken)
        }
    }

    @Test
    fun adminOpensGateAdminPageWithTokenAndClosesIt() {
        // The argument given here signs in an account that is shown the admin entry.
        launchSignedIn("naver").use {
            rule.waitForMainScreen()
            tap(hasContentDescription(str(R.string.cd_settings)))
            tapDialogText("관리자 페이지")
            rule.waitForIdle()
            // The admin page opens in its own dialog window, so its WebView is looked up among the
            // shown dialogs rather than in the activity's views; the URL it loaded must carry the
            // current token.
            val web = ShadowDialog.getShownDialogs().firstNotNullOf { d -> d.window?.let { webViewIn(it.decorView) } }
            assertEquals(AuthClient.adminUrl(settings.authToken!!), shadowOf(web).lastLoadedUrl)
            tap(hasContentDescription(str(R.string.action_close)) and inDialog)
            // Close removes that dialog, so afterwards no node in any dialog has the close
            // description.
            rule.onAllNodes(hasContentDescription(str(R.string.action_close)) and inDialog).assertCountEquals(0)
        }
    }

    /**
     * Depth-first search of a view tree that returns the first WebView found, or null.
     */
    private fun webViewIn(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webViewIn(v.getChildAt(it)) }
        else -> null
    }

    // ---- Rules the jobs rest on ----

    @Test
    fun favoritesStoreDropsStoredDuplicatesAndMovesKeepIndicesValid() {
        val a = Favorite("A", 1.0, 2.0, "x")
        val b = Favorite("B", 3.0, 4.0)
        val c = Favorite("C", 5.0, 6.0)
        // Same name and point with another address is not a duplicate.
        favs.save(listOf(a, b, a, a.copy(address = "y"), c))
        // Saving drops only exact repeats and keeps first occurrences in their order.
        assertEquals(listOf(a, b, a.copy(address = "y"), c), favs.load())
        // The raw stored JSON already holds four items, so duplicates are removed when saving, not
        // only when loading.
        assertEquals(4, FavoritesStore.fromJson(appContext.getSharedPreferences("favorites", 0).getString("items", "")!!).size)
        favs.save(listOf(a, b, c))
        // move(0, 2) takes A out and puts it last. An out-of-range move, remove or update leaves
        // the list as it was and returns it.
        assertEquals(listOf(b, c, a), favs.move(0, 2))
        assertEquals(listOf(b, c, a), favs.move(1, 3))
        assertEquals(listOf(b, c, a), favs.removeAt(5))
        assertEquals(listOf(b, c, a), favs.updateAt(-1, a))
        // Text that isn't JSON gives an empty list. A non-object entry is skipped, and missing
        // fields default to an empty address and NaN coordinates.
        assertEquals(emptyList<Favorite>(), FavoritesStore.fromJson("not json"))
        val odd = FavoritesStore.fromJson("""[1, {"name":"N"}]""").single()
        assertEquals("N", odd.name); assertEquals("", odd.address); assertTrue(odd.latitude.isNaN())
    }

    @Test
    fun favoritesMergeKeepsExistingOnSameNameAndPointAndIgnoresBadInput() {
        val a = Favorite("A", 1.0, 2.0, "old")
        // Incoming holds A with a new address and B twice; the merge keeps the existing A, matched
        // by name and point, and adds B once.
        val incoming = FavoritesBackup.export(listOf(a.copy(address = "new"), Favorite("B", 3.0, 4.0), Favorite("B", 3.0, 4.0)))
        assertEquals(listOf(a, Favorite("B", 3.0, 4.0)), FavoritesBackup.merge(listOf(a), incoming))
        assertEquals(listOf(a), FavoritesBackup.merge(listOf(a), "{oops"))
        // With nothing put on the clipboard, the read gives an empty string.
        assertEquals("", FavoritesBackup.readClipboard(appContext))
    }

    @Test
    fun appBackupImportMergesCountsGrowthAndRejectsGarbageUntouched() {
        favs.save(listOf(Favorite("A", 1.0, 2.0)))
        settings.fillValues = mapOf("이름" to "홍길동")
        settings.fillChoices = mapOf("인원" to listOf("b", "c"))
        settings.autoRefreshSec = 45
        val backup = AppBackup.export(appContext)

        // Garbage input comes back with ok false and leaves the favorites as they were.
        assertFalse(AppBackup.import(appContext, "not json").ok)
        assertEquals(1, favs.load().size)

        favs.save(listOf(Favorite("Z", 9.0, 9.0)))
        settings.fillValues = mapOf("이름" to "다른값")
        settings.fillChoices = mapOf("인원" to listOf("a", "b", "d", "e", "f", "g"))
        settings.autoRefreshSec = 10
        // A is new next to [Z], so it is appended and counts 1. The backup's value replaces the
        // current one under an existing key but counts 0. Remembered choices put the backup's
        // values first and keep six: [b, c] followed by a, d, e, f.
        assertEquals(AppBackup.Result(true, 1, 0, 0), AppBackup.import(appContext, backup))
        assertEquals(listOf("Z", "A"), favs.load().map { it.name })
        assertEquals(mapOf("이름" to "홍길동"), settings.fillValues)
        assertEquals(listOf("b", "c", "a", "d", "e", "f"), settings.fillChoices["인원"])
        // The interval is taken from the backup, replacing the current 10 with 45.
        assertEquals(45, settings.autoRefreshSec)
        // Importing the same again adds nothing; a zero interval keeps the current one.
        assertEquals(AppBackup.Result(true, 0, 0, 0), AppBackup.import(appContext, backup))
        AppBackup.import(appContext, """{"autoRefreshSec": 0, "fillValues": {"새키": "v"}}""").let {
            // A key that was not present before counts as one new fill value.
            assertEquals(1, it.fillValues)
        }
        assertEquals(45, settings.autoRefreshSec)
    }

    @Test
    fun recentSearchesKeepTenNewestAndMoveARepeatedLabelToTheFront() {
        val store = RecentSearchStore(appContext)
        (1..11).forEach { store.add(SearchResult("p$it", it.toDouble(), 0.0)) }
        // Re-adding label p5 with another point replaces its older entry and puts the new one
        // first. The size stays 10: [p5, p11, p10, …, p3, p2], so p2 is last.
        val moved = store.add(SearchResult("p5", 50.0, 0.0))
        assertEquals(10, moved.size)
        assertEquals(SearchResult("p5", 50.0, 0.0), moved.first())
        assertEquals(listOf("p5", "p11", "p10"), store.load().take(3).map { it.label })
        assertEquals("p2", moved.last().label)
        assertFalse(moved.any { it.label == "p1" })
        store.clear()
        assertTrue(store.load().isEmpty())
    }
}
