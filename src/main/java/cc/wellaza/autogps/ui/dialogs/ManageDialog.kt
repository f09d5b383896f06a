package cc.wellaza.autogps.ui.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import cc.wellaza.autogps.R

/** Favorites export and import, to and from a file or the clipboard. [onBack] returns to the list. */
@Composable
fun ManageDialog(
    onExportFile: () -> Unit,
    onExportClipboard: () -> Unit,
    onImportFile: () -> Unit,
    onImportClipboard: () -> Unit,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) }
        },
        dismissButton = {
            TextButton(onClick = onBack) { Text(stringResource(R.string.action_favorites)) }
        },
        title = { Text(stringResource(R.string.action_manage)) },
        text = {
            Column {
                ManageButton(R.string.manage_export_file, onExportFile)
                ManageButton(R.string.manage_export_clip, onExportClipboard)
                ManageButton(R.string.manage_import_file, onImportFile)
                ManageButton(R.string.manage_import_clip, onImportClipboard)
            }
        },
    )
}

@Composable
private fun ManageButton(label: Int, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(stringResource(label)) }
}
