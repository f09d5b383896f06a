/*
 * Builds the settings dialog as one column: a backup heading and hint, buttons that call
 * onExportBackup and onImportBackup, a divider, an admin-page button only when isAdmin is true,
 * and a logout button in the error colour. The dialog only forwards taps and holds no state.
 * Closing after an action is left to the caller, and Close or an outside tap goes to onDismiss.
 */
package cc.wellaza.autogps.ui.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cc.wellaza.autogps.R

/**
 * Settings: saving and restoring the full backup, logging out, and for an admin ([isAdmin]) the
 * entry to the gate's admin page.
 */
@Composable
fun SettingsDialog(
    onExportBackup: () -> Unit,
    onImportBackup: () -> Unit,
    onLogout: () -> Unit,
    onDismiss: () -> Unit,
    isAdmin: Boolean,
    onOpenAdmin: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) }
        },
        title = { Text(stringResource(R.string.cd_settings)) },
        text = {
            Column {
                Text(stringResource(R.string.backup_title), style = MaterialTheme.typography.titleSmall)
                Text(
                    stringResource(R.string.backup_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Only the first backup button gets top padding, which separates the pair from the
                // hint text; the second button sits directly under it.
                OutlinedButton(onClick = onExportBackup, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Text(stringResource(R.string.backup_save))
                }
                OutlinedButton(onClick = onImportBackup, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.backup_restore))
                }
                HorizontalDivider(Modifier.padding(vertical = 12.dp))
                // For a non-admin this button is not composed at all, so no node carries its text;
                // the settings test for a plain account counts on this.
                if (isAdmin) {
                    OutlinedButton(onClick = onOpenAdmin, modifier = Modifier.fillMaxWidth()) {
                        Text("관리자 페이지")
                    }
                }
                // The admin and logout labels are literal text rather than string resources, so
                // the tests find them by these exact strings.
                TextButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
                    Text("로그아웃", color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
