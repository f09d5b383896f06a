/*
 * Lists recent searches in a scrollable dialog, each label a full-width tappable row with dividers
 * between rows. A tap calls onPick with that entry, Clear calls onClearAll, and Close or an
 * outside tap calls onDismiss. The dialog holds no state of its own: entries arrive already
 * ordered, and after a clear the caller must pass the new empty list before the empty message can
 * appear.
 */
package cc.wellaza.autogps.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cc.wellaza.autogps.R
import cc.wellaza.autogps.SearchResult

/** Recent searches, newest first; a tap on one goes there again, and all can be cleared at once. */
@Composable
fun RecentSearchDialog(
    entries: List<SearchResult>,
    onPick: (SearchResult) -> Unit,
    onClearAll: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) }
        },
        // Clearing is offered only when there is something to clear.
        dismissButton = {
            if (entries.isNotEmpty()) {
                TextButton(onClick = onClearAll) { Text(stringResource(R.string.action_clear)) }
            }
        },
        title = { Text(stringResource(R.string.action_recent)) },
        text = {
            if (entries.isEmpty()) {
                // With no entries the body is a muted message instead of a list, which matches the
                // Clear button being hidden.
                Text(
                    stringResource(R.string.recent_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // verticalScroll keeps a long list inside the dialog, and rememberScrollState
                // keeps the scroll position across recompositions.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // A divider goes before every row except the first, so n entries get n−1
                    // dividers.
                    entries.forEachIndexed { i, r ->
                        if (i > 0) HorizontalDivider()
                        // clickable comes before padding in the chain, so the 12 dp above and
                        // below each label are part of the tap target.
                        Text(
                            r.label,
                            Modifier.fillMaxWidth().clickable { onPick(r) }.padding(vertical = 12.dp),
                        )
                    }
                }
            }
        },
    )
}
