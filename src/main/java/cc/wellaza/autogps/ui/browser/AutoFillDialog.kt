/*
 * Shows a dialog where the user reviews and edits values for form fields before auto-fill runs.
 * Each field's text lives in one state map keyed by field index. That map is seeded from the field
 * or a saved value, then changed by typing or by tapping suggestion chips. On confirm, non-blank
 * entries go to onRun both by index and by label.
 */
package cc.wellaza.autogps.ui.browser

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cc.wellaza.autogps.R

@Composable
fun AutoFillDialog(
  fields: List<FormField>,
  saved: Map<String, String>,
  remembered: Map<String, List<String>>,
  onRun: (Map<Int, String>, Map<String, String>) -> Unit,
  onDismiss: () -> Unit,
) {
  // index → текущий текст поля; пустые не передаются в onRun.
  val edits = remember(fields) {
    mutableStateMapOf<Int, String>().apply {
      // A field with blank current text falls back to what savedValueFor returns for its label
      // from saved. remember(fields) rebuilds this map when the fields list changes, which drops
      // unsent edits.
      fields.forEach { f -> put(f.index, f.current.ifBlank { savedValueFor(f.label, saved) }) }
    }
  }
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      if (fields.isNotEmpty()) {
        // The run button appears only when there is at least one field. byLabel skips unlabeled
        // fields and blank values, and if two fields share a label the later one wins because
        // toMap keeps the last pair.
        TextButton(onClick = {
          val toEnter = edits.filterValues { it.isNotBlank() }.toMap()
          // Ключуем «запомненные» значения по метке поля, если она известна.
          val byLabel = fields.filter { it.label.isNotBlank() }
            .mapNotNull { f -> toEnter[f.index]?.let { f.label to it } }
            .toMap()
          onRun(toEnter, byLabel)
        }) { Text(stringResource(R.string.auto_fill_run)) }
      }
    },
    dismissButton = {
      TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
    },
    title = { Text(stringResource(R.string.auto_fill_title)) },
    text = {
      Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text(stringResource(R.string.auto_fill_hint), style = MaterialTheme.typography.bodySmall)
        Text(
          stringResource(R.string.auto_fill_save_hint),
          color = MaterialTheme.colorScheme.primary,
          style = MaterialTheme.typography.bodySmall,
        )
        // Counts fields with no entry or only whitespace, so three fields with one filled gives 2.
        val blank = fields.count { edits[it.index].isNullOrBlank() }
        if (blank > 0) {
          Text(
            stringResource(R.string.my_info_blank_warn, blank),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
          )
        }
        Spacer(Modifier.height(8.dp))
        fields.forEach { f ->
          val value = edits[f.index].orEmpty()
          // An unlabeled field shows a 1-based number, so index 0 reads "#1". It is marked as an
          // error while blank, since onRun will skip it.
          OutlinedTextField(
            value = value,
            onValueChange = { edits[f.index] = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(f.label.ifBlank { "#${f.index + 1}" }) },
            isError = value.isBlank(),
            singleLine = true,
          )
          val choices = choicesFor(f, remembered)
          if (choices.isNotEmpty()) {
            FlowRow(modifier = Modifier.fillMaxWidth()) {
              choices.forEach { choice ->
                val selected = edits[f.index] == choice
                // A chip shows as selected whenever the text equals it exactly, even if typed.
                // Tapping a selected chip clears the field, and tapping another replaces the text.
                FilterChip(
                  selected = selected,
                  onClick = { edits[f.index] = if (selected) "" else choice },
                  label = { Text(choice) },
                  modifier = Modifier.padding(end = 6.dp),
                )
              }
            }
          }
          Spacer(Modifier.height(8.dp))
        }
      }
    },
  )
}
