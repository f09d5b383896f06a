/*
 * Shows search hits as a scrollable list of tappable labels in a dialog whose only button is
 * Close. A tap does nothing except call onPick with that result, so whether the dialog closes
 * after a pick is up to the caller.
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cc.wellaza.autogps.R
import cc.wellaza.autogps.SearchResult

/** The places a search found; a tap on one hands it to [onPick]. */
@Composable
fun SearchResultsDialog(
    results: List<SearchResult>,
    onPick: (SearchResult) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) }
        },
        title = { Text(stringResource(R.string.search_results_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Unlike the recent list, there is no empty branch here: with no results the
                // dialog shows only its title and the Close button.
                results.forEachIndexed { i, r ->
                    if (i > 0) HorizontalDivider()
                    // clickable sits before padding, so each whole padded row takes the tap, not
                    // just the text.
                    Text(
                        r.label,
                        Modifier.fillMaxWidth().clickable { onPick(r) }.padding(vertical = 12.dp),
                    )
                }
            }
        },
    )
}
