package cc.wellaza.autogps.ui.components

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/**
 * "My location" FAB placed just above the top of the sheet, as reported by
 * `sheetTopPxProvider` (a null value leaves the FAB unshifted).
 *
 * Tap once → fires `onSingleTap`.
 * Tap three times in a row → fires `onTripleTap` instead.
 */
@Composable
fun MyLocationFab(
    sheetTopPxProvider: () -> Float?,
    onSingleTap: () -> Unit,
    onTripleTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Counts consecutive taps to tell a triple tap from a single one.
    val taps = rememberTapTracker()
    FloatingActionButton(
        onClick = {
            if (taps.tap()) onTripleTap() else onSingleTap()
        },
        // Move the FAB down so it sits 72dp above the sheet's top, but never
        // above its anchor position.
        modifier = modifier
            .padding(end = 16.dp)
            .offset {
                // Evaluated during placement rather than composition, so a moving sheet top
                // repositions the FAB without recomposing it.
                sheetTopPxProvider()?.let { sheetTop ->
                    val top = (sheetTop - 72.dp.toPx()).coerceAtLeast(0f)
                    IntOffset(0, top.toInt())
                } ?: IntOffset.Zero
            },
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.primary,
        content = MyLocationFabParts.myLocationIcon,
    )
}
