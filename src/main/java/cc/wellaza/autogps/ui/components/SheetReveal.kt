package cc.wellaza.autogps.ui.components

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The round handle shown over the map while the sheet is hidden; a tap brings the sheet back.
 */
@Composable
fun SheetReveal(
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = onExpand,
        modifier = modifier,
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.primary,
        tonalElevation = 4.dp,
        shadowElevation = 6.dp,
        content = SheetRevealParts.reopenIcon,
    )
}
