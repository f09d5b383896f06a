/*
 * Builds the app's main screen, where the user picks a coordinate on an osmdroid map and starts or
 * stops a mock location service at that point. The point can be set by tapping the map, dragging
 * the pin, choosing a search result or favorite, or using the device's own location. `pickedCoord`
 * is the single source of the chosen point, and an effect pushes each change to the pin, the map
 * and `SettingsStore`. The map arrives asynchronously through `onMapReady`, so the pin, favorite
 * layer and location controller are built in an effect keyed on `map`. Permission-gated actions go
 * through `ensurePermission`, and dialogs are driven by nullable or boolean state flags.
 */
package cc.wellaza.autogps.ui

import android.Manifest
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cc.wellaza.autogps.BuildConfig
import cc.wellaza.autogps.Favorite
import cc.wellaza.autogps.FavoriteMarkers
import cc.wellaza.autogps.FavoritesStore
import cc.wellaza.autogps.GeocodingClient
import cc.wellaza.autogps.MockLocationProvider
import cc.wellaza.autogps.MockLocationService
import cc.wellaza.autogps.MyLocationController
import cc.wellaza.autogps.PermissionHelper
import cc.wellaza.autogps.PickerInfoWindow
import cc.wellaza.autogps.R
import cc.wellaza.autogps.RecentSearchStore
import cc.wellaza.autogps.SearchResult
import cc.wellaza.autogps.SettingsStore
import cc.wellaza.autogps.enableInfoWindowToggle
import cc.wellaza.autogps.ui.browser.BrowserHost
import cc.wellaza.autogps.ui.components.MapFloatingControls
import cc.wellaza.autogps.ui.components.SheetContent
import cc.wellaza.autogps.ui.dialogs.FavoriteEditDialog
import cc.wellaza.autogps.ui.dialogs.NameInputDialog
import cc.wellaza.autogps.ui.map.OsmdroidMapView
import cc.wellaza.autogps.ui.map.lastKnownLocation
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * The two callbacks are only passed through, to the sheet and to `MainScreenDialogs`. Everything
 * else the screen needs is created or remembered here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    onCheckUpdate: () -> Unit = {},
    onLogout: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The stores are wrapped in `remember` so each is built once per composition rather than on
    // every recomposition.
    val favoritesStore = remember { FavoritesStore(context) }
    val recentStore = remember { RecentSearchStore(context) }
    val settings = remember { SettingsStore(context) }

    // With `skipHiddenState` false the sheet may also reach the hidden state. It starts expanded,
    // and its peek height of 0 is set on the scaffold.
    val sheetState = rememberStandardBottomSheetState(
        initialValue = SheetValue.Expanded,
        skipHiddenState = false,
    )
    val scaffoldState = rememberBottomSheetScaffoldState(bottomSheetState = sheetState)
    // Only `query` and `mocking` are saveable, so they survive configuration changes while the
    // other flags and references reset.
    var query by rememberSaveable { mutableStateOf("") }
    var mocking by rememberSaveable { mutableStateOf(false) }
    // The favorites and recents lists are read once here. They are reloaded when their lists are
    // opened and otherwise replaced by the list each store write returns.
    var favorites by remember { mutableStateOf(favoritesStore.load()) }
    var recents by remember { mutableStateOf(recentStore.load()) }
    var lastPlaceName by remember { mutableStateOf("") }
    // The saved coordinate is restored only when both latitude and longitude are present; if
    // either is null, `DEFAULT_CENTER` is used.
    var pickedCoord by remember {
        mutableStateOf(
            settings.lastLat
                ?.let { lat -> settings.lastLng?.let { lng -> GeoPoint(lat, lng) } }
                ?: DEFAULT_CENTER,
        )
    }
    // Read before the effect below writes the current point to settings, so a fresh install still
    // centers on the first fix.
    val hasSavedPoint = remember { settings.lastLat != null }
    // These four stay null until the map effect runs, so every use goes through a safe call or a
    // null check.
    var map by remember { mutableStateOf<MapView?>(null) }
    var picker by remember { mutableStateOf<Marker?>(null) }
    var layer by remember { mutableStateOf<FavoriteMarkers?>(null) }
    var locationKit by remember { mutableStateOf<MyLocationController?>(null) }
    var results by remember { mutableStateOf<List<SearchResult>?>(null) }
    var showRecents by remember { mutableStateOf(false) }
    var showFavorites by remember { mutableStateOf(false) }
    var showManage by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showEasterEgg by remember { mutableStateOf(false) }
    // `pendingDelete` and `pendingEdit` hold an index into `favorites`, not a `Favorite`, and null
    // means no dialog.
    var pendingDelete by remember { mutableStateOf<Int?>(null) }
    var pendingName by remember { mutableStateOf<NamePrompt?>(null) }
    var pendingEdit by remember { mutableStateOf<Int?>(null) }
    var showInAppBrowser by remember { mutableStateOf(false) }

    // This holds the one action waiting on the permission result. It is cleared before anything
    // runs, so a later result can never replay it.
    var pendingAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        val action = pendingAction
        pendingAction = null
        // Only fine location decides the outcome. If just coarse location is granted, the stored
        // action is dropped and the toast is shown instead.
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            action?.invoke()
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.msg_location_permission),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    // Every named jump goes through here: search results, favorites and the user's own location.
    // It also sets `lastPlaceName`, which later becomes the default name and address of a saved
    // favorite.
    fun navigateTo(lat: Double, lng: Double, label: String) {
        keyboard?.hide()
        focus.clearFocus()
        pickedCoord = GeoPoint(lat, lng)
        lastPlaceName = label
        map?.let { m ->
            m.controller?.apply {
                setZoom(RESULT_ZOOM)
                animateTo(GeoPoint(lat, lng), null, ANIM_MS)
            }
        }
        // While a mock session is active, the service is started again with the new point so the
        // mocked position follows the jump. When idle, only the map and pin move.
        if (mocking) MockLocationService.start(context, lat, lng)
    }

    // If permission is already held, the action runs at once. Otherwise it is parked in
    // `pendingAction`, and a second call before the result arrives replaces the first.
    fun ensurePermission(onGranted: () -> Unit) {
        if (PermissionHelper.hasLocationPermission(context)) {
            onGranted()
            return
        }
        pendingAction = onGranted
        permLauncher.launch(PermissionHelper.requiredPermissions())
    }

    // When `isMockEnabled` reports false, the user is sent to developer settings and nothing
    // starts, so `mocking` stays false.
    fun attemptStart() {
        if (!MockLocationProvider.isMockEnabled(context)) {
            Toast.makeText(
                context,
                context.getString(R.string.msg_need_dev_option),
                Toast.LENGTH_SHORT,
            ).show()
            PermissionHelper.openDeveloperSettings(context)
            return
        }
        MockLocationService.start(context, pickedCoord.latitude, pickedCoord.longitude)
        // `mocking` flips only after the service start call, so the status line and toggle
        // change together with the session.
        mocking = true
    }

    // Stopping needs no permission; only starting goes through the permission gate.
    fun handleToggle() {
        if (mocking) {
            MockLocationService.stop(context)
            mocking = false
        } else {
            ensurePermission(::attemptStart)
        }
    }

    // A live fix from `locationKit` is preferred, with `lastKnownLocation` as fallback. If neither
    // exists, only a toast appears. The empty label clears `lastPlaceName`.
    fun handleMyLocation() {
        ensurePermission {
            val live = locationKit?.current()
            val seed = live ?: lastKnownLocation(context)
            if (seed != null) {
                navigateTo(seed.latitude, seed.longitude, "")
            } else {
                Toast.makeText(
                    context,
                    context.getString(R.string.msg_locating),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    // A blank or whitespace-only query is ignored. The search runs in the composition's scope, so
    // it is cancelled if the screen leaves.
    fun submitSearch() {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return
        scope.launch {
            runCatching { GeocodingClient.search(trimmed) }
                .onSuccess { r ->
                    if (r.isEmpty()) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.msg_no_results),
                            Toast.LENGTH_SHORT,
                        ).show()
                    } else {
                        results = r
                    }
                }
                .onFailure {
                    Toast.makeText(
                        context,
                        context.getString(R.string.msg_search_failed),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
        }
    }

    // This runs again whenever `map` changes and returns early while it is null. The pin is
    // anchored at center-bottom so its tip sits on the coordinate.
    LaunchedEffect(map) {
        val m = map ?: return@LaunchedEffect
        val p = Marker(m).apply {
            position = pickedCoord
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            isDraggable = true
            infoWindow = PickerInfoWindow(m, scope)
        }.also { it.enableInfoWindowToggle() }
        p.setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) = Unit

            override fun onMarkerDrag(marker: Marker) {
                // Reopening the info window on every drag step keeps it attached to the moving
                // pin.
                marker.infoWindow?.open(marker, marker.position, 0, 0)
            }

            // `pickedCoord` is committed only when the drag ends, not on each step. The label is
            // cleared because the point no longer matches a named place.
            override fun onMarkerDragEnd(marker: Marker) {
                pickedCoord = marker.position
                lastPlaceName = ""
                marker.infoWindow?.open(marker, marker.position, 0, 0)
            }
        })
        // The pin is added before the favorite layer is created.
        m.overlays.add(p)
        picker = p
        layer = FavoriteMarkers(context, m, scope)
        val kit = MyLocationController(context, m)
        locationKit = kit
        // With a saved point, the map animates to it. Otherwise it centers once on the first GPS
        // fix, skipped during a mock session so the pin is not pulled off the mocked point.
        if (hasSavedPoint) {
            m.controller.animateTo(pickedCoord)
        } else {
            kit.centerOnceOnFirstFix { gp ->
                if (!mocking) {
                    pickedCoord = GeoPoint(gp.latitude, gp.longitude)
                    m.controller.animateTo(gp)
                }
            }
        }
        // The map is redrawn so the newly added pin overlay appears without waiting for user
        // input.
        m.invalidate()
    }
    // This runs again when the list or the layer changes, so markers appear once the layer exists.
    // A marker tap navigates using the address, or the name if the address is blank.
    LaunchedEffect(favorites, layer) {
        layer?.refresh(favorites) { f ->
            navigateTo(f.latitude, f.longitude, f.address.ifBlank { f.name })
        }
    }
    // This runs on first composition and after every change, writing the current point to
    // settings, including a restored or default one.
    LaunchedEffect(pickedCoord) {
        picker?.position = pickedCoord
        map?.invalidate()
        settings.lastLat = pickedCoord.latitude
        settings.lastLng = pickedCoord.longitude
    }

    // `navigationBarsPadding` keeps both the sheet and the browser host clear of the system
    // navigation bar.
    Box(Modifier.fillMaxSize().navigationBarsPadding()) {
        // A peek height of 0 means a partially expanded sheet shows nothing, leaving the map full
        // screen.
        BottomSheetScaffold(
            scaffoldState = scaffoldState,
            sheetPeekHeight = 0.dp,
            sheetTonalElevation = 4.dp,
            sheetShadowElevation = 6.dp,
            sheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            sheetContent = {
                val statusLine =
                    if (mocking) "모의 위치 적용 중"
                    else stringResource(R.string.status_idle)

                SheetContent(
                    statusLine = statusLine,
                    mocking = mocking,
                    version = BuildConfig.VERSION_NAME,
                    onStartStop = ::handleToggle,
                    onSaveCurrent = {
                        val lat = pickedCoord.latitude
                        val lng = pickedCoord.longitude
                        pendingName = NamePrompt(lastPlaceName) { name ->
                            favorites = favoritesStore.add(
                                Favorite(name = name, latitude = lat, longitude = lng, address = lastPlaceName),
                            )
                            // Latitude and longitude were captured when the prompt opened.
                            // Clearing `pendingName` after the store write closes the name dialog.
                            pendingName = null
                            Toast.makeText(context, context.getString(R.string.msg_favorite_saved), Toast.LENGTH_SHORT).show()
                        }
                    },
                    onShowFavorites = { favorites = favoritesStore.load(); showFavorites = true },
                    onShowSettings = { showSettings = true },
                    onOpenBrowser = { showInAppBrowser = true },
                    onCheckUpdate = onCheckUpdate,
                    onTitleLongClick = { showEasterEgg = true },
                )
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // `initialPoint` matches `pickedCoord` only when a saved latitude exists;
                // otherwise the map opens on `DEFAULT_CENTER`.
                OsmdroidMapView(
                    modifier = Modifier.fillMaxSize(),
                    initialPoint = if (settings.lastLat != null) pickedCoord else DEFAULT_CENTER,
                    onMapReady = { map = it },
                    onMapClick = { gp ->
                        pickedCoord = GeoPoint(gp.latitude, gp.longitude)
                        lastPlaceName = ""
                    },
                )

                // `requireOffset` throws before the sheet has been laid out, so `runCatching`
                // turns that case into null for the controls.
                MapFloatingControls(
                    query = query,
                    onQueryChange = { query = it },
                    onSearch = ::submitSearch,
                    onClear = { query = "" },
                    onHistory = { recents = recentStore.load(); showRecents = true },
                    sheetExpanded = sheetState.currentValue == SheetValue.Expanded,
                    sheetTopPxProvider = { runCatching { sheetState.requireOffset() }.getOrNull() },
                    onExpandSheet = {
                        scope.launch {
                            // Since the peek height is 0, `partialExpand` slides the sheet fully
                            // out of view, and `expand` brings it back.
                            if (sheetState.currentValue == SheetValue.Expanded) sheetState.partialExpand()
                            else sheetState.expand()
                        }
                    },
                    onMyLocation = ::handleMyLocation,
                    onEasterEgg = { showEasterEgg = true },
                )
            }
        }
        // The coordinate lambda is read lazily and yields a pair only during a mock session,
        // otherwise null.
        BrowserHost(show = showInAppBrowser, mockingCoord = { if (mocking) pickedCoord.latitude to pickedCoord.longitude else null }, onDismiss = { showInAppBrowser = false })
    }

    // Each dialog flag is passed with its setter, so `MainScreenDialogs` changes screen state only
    // through these callbacks.
    MainScreenDialogs(
        favoritesStore = favoritesStore,
        recentStore = recentStore,
        settingsStore = settings,
        searchResults = results, onSearchResults = { results = it },
        recent = recents, onRecent = { recents = it },
        showRecent = showRecents, onShowRecent = { showRecents = it },
        favorites = favorites, onFavorites = { favorites = it },
        showFavorites = showFavorites, onShowFavorites = { showFavorites = it },
        showManage = showManage, onShowManage = { showManage = it },
        deletePending = pendingDelete, onDeletePending = { pendingDelete = it },
        showSettings = showSettings, onShowSettings = { showSettings = it },
        showEasterEgg = showEasterEgg, onShowEasterEgg = { showEasterEgg = it },
        onLogout = onLogout,
        goToLocation = ::navigateTo,
        onFavoriteRename = { i -> pendingEdit = i },
    )

    // `NamePrompt` bundles the suggested name with the save callback built in `onSaveCurrent`.
    // Dismissing only clears the prompt.
    pendingName?.let { p ->
        NameInputDialog(initialName = p.initial, onConfirm = p.onSave, onDismiss = { pendingName = null })
    }

    // `copy` keeps the coordinates and changes only the name and address. `updateAt` returns the
    // new list, which replaces `favorites`.
    pendingEdit?.let { i ->
        val f = favorites[i]
        FavoriteEditDialog(
            currentName = f.name,
            currentAddress = f.address,
            onSave = { newName, newAddress ->
                val updated = f.copy(name = newName, address = newAddress)
                favorites = favoritesStore.updateAt(i, updated)
                pendingEdit = null
                Toast.makeText(context, context.getString(R.string.msg_favorite_renamed), Toast.LENGTH_SHORT).show()
            },
            onDismiss = { pendingEdit = null },
        )
    }
}

/**
 * Duration in milliseconds of the `navigateTo` camera animation.
 */
private const val ANIM_MS = 1000L

/**
 * The osmdroid zoom level that `navigateTo` sets before animating.
 */
private const val RESULT_ZOOM = 16.0

/**
 * The fallback point used when no saved coordinate exists.
 */
private val DEFAULT_CENTER = GeoPoint(37.5665, 126.9780) // Seoul
