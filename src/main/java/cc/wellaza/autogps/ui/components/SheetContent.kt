package cc.wellaza.autogps.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cc.wellaza.autogps.R

/**
 * The bottom sheet's content: title (long-press → [onTitleLongClick]), version (tap →
 * [onCheckUpdate]), settings, the status line, the start/stop toggle, save and list, and the
 * in-app browser.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SheetContent(
    statusLine: String,
    mocking: Boolean,
    version: String,
    onStartStop: () -> Unit,
    onSaveCurrent: () -> Unit,
    onShowFavorites: () -> Unit,
    onShowSettings: () -> Unit,
    onOpenBrowser: () -> Unit,
    onCheckUpdate: () -> Unit,
    onTitleLongClick: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.app_name),
                modifier = Modifier.combinedClickable(onClick = {}, onLongClick = onTitleLongClick),
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = "v$version",
                modifier = Modifier.clickable(onClick = onCheckUpdate).padding(8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            IconButton(
                onClick = onShowSettings,
                content = SheetContentParts.settingsIcon,
            )
        }
        Text(
            text = statusLine,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The label follows `mocking`, so this content captures it and is not kept in SheetContentParts.
        Button(onClick = onStartStop, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(if (mocking) R.string.action_stop else R.string.action_start))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(
                onClick = onSaveCurrent,
                modifier = Modifier.weight(1f),
                content = SheetContentParts.saveLabel,
            )
            OutlinedButton(
                onClick = onShowFavorites,
                modifier = Modifier.weight(1f),
                content = SheetContentParts.listLabel,
            )
        }
        FilledTonalButton(
            onClick = onOpenBrowser,
            modifier = Modifier.fillMaxWidth(),
            content = SheetContentParts.waitingLabel,
        )
    }
}
