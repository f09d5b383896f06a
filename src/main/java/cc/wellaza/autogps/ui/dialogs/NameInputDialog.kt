/*
 * Shows a dialog with one single-line field for a favorite's name, seeded from initialName; Save
 * stays disabled while the text is blank or only spaces and hands the trimmed text to onConfirm,
 * while Cancel or a tap outside calls onDismiss.
 */
package cc.wellaza.autogps.ui.dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import cc.wellaza.autogps.R

/** Asks for the name of a new favorite, prefilled with [initialName]; a blank name can't be saved. */
@Composable
fun NameInputDialog(
    initialName: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so the field is seeded from initialName only on first composition; a
    // later change to initialName while the dialog is up does not reset what the user typed.
    var name by remember { mutableStateOf(initialName) }
    // Save passes name.trim(), so "  집 " is stored as "집"; the isNotBlank check on the button
    // means trimming can never produce an empty name.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) {
                Text(stringResource(R.string.action_save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
        title = { Text(stringResource(R.string.favorite_name_title)) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.favorite_name_label)) },
                singleLine = true,
            )
        },
    )
}
