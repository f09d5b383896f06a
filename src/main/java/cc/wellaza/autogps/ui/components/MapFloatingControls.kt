/*
 * Lays out the map's floating overlay inside a Box: a search card at top center, a location button
 * at top end that follows the sheet, and a reveal handle at the bottom.
 */
package cc.wellaza.autogps.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BoxScope.MapFloatingControls(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClear: () -> Unit,
    onHistory: () -> Unit,
    sheetExpanded: Boolean,
    sheetTopPxProvider: () -> Float?,
    onExpandSheet: () -> Unit,
    onMyLocation: () -> Unit,
    onEasterEgg: () -> Unit,
) {
    SearchCard(
        query = query,
        onQueryChange = onQueryChange,
        onSearch = onSearch,
        onClear = onClear,
        onHistory = onHistory,
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    )

    // The sheet top is passed as a lambda, so MyLocationFab reads it inside its offset block when
    // placing the button.
    MyLocationFab(
        sheetTopPxProvider = sheetTopPxProvider,
        onSingleTap = onMyLocation,
        onTripleTap = onEasterEgg,
        modifier = Modifier.align(Alignment.TopEnd),
    )

    // The reveal handle is composed only while the sheet is collapsed and disappears once
    // sheetExpanded becomes true.
    if (!sheetExpanded) {
        SheetReveal(
            onExpand = onExpandSheet,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp),
        )
    }
}
