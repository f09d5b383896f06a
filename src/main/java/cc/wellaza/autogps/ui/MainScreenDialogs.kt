/*
 * Draws every modal surface of the main screen from state the caller owns, showing each dialog
 * only while its flag, result list or pending index is set, and closing it through the matching
 * callback. Changes to favorites and recent searches go to their stores first, and the list each
 * store returns is passed up so the caller's state matches storage. File export, import and full
 * backup use the system document pickers, whose results arrive later in launcher callbacks. Only
 * the staged export text and the admin view flag are kept locally.
 */
package cc.wellaza.autogps.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import cc.wellaza.autogps.AppBackup
import cc.wellaza.autogps.AuthClient
import cc.wellaza.autogps.Favorite
import cc.wellaza.autogps.FavoritesBackup
import cc.wellaza.autogps.FavoritesStore
import cc.wellaza.autogps.R
import cc.wellaza.autogps.RecentSearchStore
import cc.wellaza.autogps.SearchResult
import cc.wellaza.autogps.SettingsStore
import cc.wellaza.autogps.ui.auth.AdminWebView
import cc.wellaza.autogps.ui.dialogs.DeleteConfirmDialog
import cc.wellaza.autogps.ui.dialogs.EasterEggDialog
import cc.wellaza.autogps.ui.dialogs.FavoritesDialog
import cc.wellaza.autogps.ui.dialogs.ManageDialog
import cc.wellaza.autogps.ui.dialogs.RecentSearchDialog
import cc.wellaza.autogps.ui.dialogs.SearchResultsDialog
import cc.wellaza.autogps.ui.dialogs.SettingsDialog

@Composable
fun MainScreenDialogs(
    favoritesStore: FavoritesStore,
    recentStore: RecentSearchStore,
    settingsStore: SettingsStore,
    searchResults: List<SearchResult>?,
    onSearchResults: (List<SearchResult>?) -> Unit,
    recent: List<SearchResult>,
    onRecent: (List<SearchResult>) -> Unit,
    showRecent: Boolean,
    onShowRecent: (Boolean) -> Unit,
    favorites: List<Favorite>,
    onFavorites: (List<Favorite>) -> Unit,
    showFavorites: Boolean,
    onShowFavorites: (Boolean) -> Unit,
    showManage: Boolean,
    onShowManage: (Boolean) -> Unit,
    deletePending: Int?,
    onDeletePending: (Int?) -> Unit,
    showSettings: Boolean,
    onShowSettings: (Boolean) -> Unit,
    showEasterEgg: Boolean,
    onShowEasterEgg: (Boolean) -> Unit,
    onLogout: () -> Unit,
    goToLocation: (Double, Double, String) -> Unit,
    onFavoriteRename: (Int) -> Unit,
) {
    val context = LocalContext.current
    // Short-duration toast shared by every callback below.
    fun toast(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

    // Shared by the file and clipboard import paths. Blank text stops before the store is read or
    // written. Otherwise the JSON is merged into the stored favorites, saved, and pushed up. The
    // toast reports the change in list size, so 10 stored and 13 after merging reports 3.
    fun applyImport(json: String) {
        if (json.isBlank()) {
            toast(context.getString(R.string.msg_import_empty)); return
        }
        val before = favoritesStore.load()
        val merged = FavoritesBackup.merge(before, json)
        favoritesStore.save(merged)
        onFavorites(merged)
        toast(context.getString(R.string.msg_imported, merged.size - before.size))
    }

    // The picker callback runs after the user picks a location, so the favorites JSON is built
    // when the button is pressed and held here until then; remember keeps it across recompositions
    // while the picker is open.
    var pendingExport by remember { mutableStateOf("") }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri: Uri? ->
        if (uri != null) {
            FavoritesBackup.writeToUri(context, uri, pendingExport)
            toast(context.getString(R.string.msg_exported_file))
        }
    }
    // Text read from the chosen file goes through the same merge path as clipboard text.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) applyImport(FavoritesBackup.readFromUri(context, uri))
    }

    // Unlike the favorites export, the full backup snapshot is taken only after a destination is
    // chosen.
    val backupSaveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri: Uri? ->
        if (uri != null) {
            AppBackup.writeToUri(context, uri, AppBackup.export(context))
            toast(context.getString(R.string.msg_exported_file))
        }
    }
    val backupRestoreLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            // A failed restore shows the same message as an empty import. On success, favorites
            // are reloaded from the store so the caller's list reflects the restored data, and the
            // toast shows the restored counts of favorites, bookmarks and fill values.
            val r = AppBackup.import(context, AppBackup.readFromUri(context, uri))
            if (!r.ok) toast(context.getString(R.string.msg_import_empty))
            else {
                onFavorites(favoritesStore.load())
                toast(context.getString(R.string.msg_backup_restored, r.favorites, r.bookmarks, r.fillValues))
            }
        }
    }

    // A non-null list means results are showing. A pick is first added to the recent store, whose
    // returned list replaces the caller's, then the results are cleared to close the dialog before
    // moving the map.
    if (searchResults != null) {
        SearchResultsDialog(
            results = searchResults,
            onPick = { picked ->
                onRecent(recentStore.add(picked))
                onSearchResults(null)
                goToLocation(picked.latitude, picked.longitude, picked.label)
            },
            onDismiss = { onSearchResults(null) },
        )
    }

    // Clearing all empties both the store and the caller's list before closing.
    if (showRecent) {
        RecentSearchDialog(
            entries = recent,
            onPick = {
                onShowRecent(false)
                goToLocation(it.latitude, it.longitude, it.label)
            },
            onClearAll = { recentStore.clear(); onRecent(emptyList()); onShowRecent(false) },
            onDismiss = { onShowRecent(false) },
        )
    }

    if (showFavorites) {
        // Moving to a favorite uses its address as the label, falling back to its name when the
        // address is blank.
        FavoritesDialog(
            favorites = favorites,
            onPick = {
                onShowFavorites(false)
                goToLocation(it.latitude, it.longitude, it.address.takeIf { a -> a.isNotBlank() } ?: it.name)
            },
            onRename = { index -> onFavoriteRename(index) },
            onDeletePending = { onDeletePending(it) },
            onReorder = { from, to -> onFavorites(favoritesStore.move(from, to)) },
            onOpenManage = { onShowFavorites(false); onShowManage(true) },
            onDismiss = { onShowFavorites(false) },
        )
    }

    // Every action closes the manage dialog before it starts its work, so a picker never opens
    // over it; back returns to the favorites list.
    if (showManage) {
        ManageDialog(
            onExportFile = {
                onShowManage(false)
                pendingExport = FavoritesBackup.export(favoritesStore.load())
                exportLauncher.launch("autogps-favorites.json")
            },
            onExportClipboard = {
                onShowManage(false)
                FavoritesBackup.copyToClipboard(context, FavoritesBackup.export(favoritesStore.load()))
                toast(context.getString(R.string.msg_exported_clip))
            },
            onImportFile = {
                onShowManage(false)
                importLauncher.launch(arrayOf("application/json", "text/*", "*/*"))
            },
            onImportClipboard = {
                onShowManage(false)
                applyImport(FavoritesBackup.readClipboard(context))
            },
            onBack = { onShowManage(false); onShowFavorites(true) },
            onDismiss = { onShowManage(false) },
        )
    }

    // deletePending is an index into the current favorites list and is used both to read the name
    // and to remove the entry, so it must be in range when set. Confirming uses the list the store
    // returns after removal.
    if (deletePending != null) {
        DeleteConfirmDialog(
            name = favorites[deletePending].name,
            onConfirm = {
                onFavorites(favoritesStore.removeAt(deletePending))
                onDeletePending(null)
                toast(context.getString(R.string.msg_favorite_deleted))
            },
            onDismiss = { onDeletePending(null) },
        )
    }

    // A separate SettingsStore from the settingsStore parameter, remembered once per composition
    // and read only for the auth status and token.
    val appSettings = remember { SettingsStore(context) }
    // Kept outside the settings dialog so the admin view survives closing it.
    var showAdmin by remember { mutableStateOf(false) }

    // The admin entry is enabled only when the last stored auth status equals "admin"; opening it
    // closes settings and raises the local admin flag.
    if (showSettings) {
        SettingsDialog(
            onExportBackup = {
                onShowSettings(false)
                backupSaveLauncher.launch(AppBackup.FILE_NAME)
            },
            onImportBackup = {
                onShowSettings(false)
                backupRestoreLauncher.launch(arrayOf("application/json", "text/*", "*/*"))
            },
            onLogout = {
                onShowSettings(false)
                onLogout()
            },
            onDismiss = { onShowSettings(false) },
            isAdmin = appSettings.lastAuthStatus == "admin",
            onOpenAdmin = { onShowSettings(false); showAdmin = true },
        )
    }

    if (showAdmin) {
        // The URL is rebuilt from the stored token on each recomposition while the admin view is
        // open, with an empty string passed when no token is stored.
        val url = AuthClient.adminUrl(appSettings.authToken ?: "")
        AdminWebView(url = url, onDismiss = { showAdmin = false })
    }

    // Shown while the caller's flag is set; dismissing hands the close back to the caller.
    if (showEasterEgg) {
        EasterEggDialog(onDismiss = { onShowEasterEgg(false) })
    }
}
