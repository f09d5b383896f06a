/*
 * Provides a Compose editor row for one labelled value, plus helpers that fetch suggestions and
 * prune history by fuzzy label-to-key matching. InfoRow holds only its dropdown flag; every edit,
 * chip toggle, history pick and deletion goes out through callbacks, so the caller owns the value,
 * history and rows. matchFor and removeHistory both resolve keys through matchKey, so reading and
 * deleting pick the same key for a label.
 */
package cc.wellaza.autogps.ui.browser

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// MyInfo 编辑始终可用。
@Composable
internal fun InfoRow(
    label: String,
    value: String,
    warn: Boolean = false,
    options: List<String>,
    history: List<String>,
    onValue: (String) -> Unit,
    onDeleteHistory: (String) -> Unit,
    onRemoveRow: () -> Unit,
) {
    // Kept with remember so the open state survives recomposition; it is never passed to the
    // caller.
    var menuOpen by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.weight(1f)) {
            OutlinedTextField(
                value = value,
                onValueChange = onValue,
                label = { Text(label) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                isError = warn,
                trailingIcon = if (history.isNotEmpty()) {
                    {
                        // With an empty history no icon is shown, so the menu has no way to open.
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(Icons.Filled.ArrowDropDown, contentDescription = "选择")
                        }
                    }
                } else null,
            )
            if (options.isNotEmpty()) {
                FlowRow(modifier = Modifier.fillMaxWidth()) {
                    options.forEach { o ->
                        val sel = value == o
                        // Chips act as a toggle. For example, with value "A" and chips A and B,
                        // tapping A sends "" and tapping B sends "B".
                        FilterChip(
                            selected = sel,
                            onClick = { onValue(if (sel) "" else o) },
                            label = { Text(o) },
                            modifier = Modifier.padding(end = 6.dp),
                        )
                    }
                }
            }
            // Picking an entry sets the value and closes the menu. The delete icon only calls
            // onDeleteHistory and leaves the menu open.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                history.forEach { h ->
                    DropdownMenuItem(
                        text = { Text(h) },
                        onClick = { onValue(h); menuOpen = false },
                        trailingIcon = {
                            IconButton(onClick = { onDeleteHistory(h) }) {
                                Icon(Icons.Filled.Delete, contentDescription = "删除该历史")
                            }
                        },
                    )
                }
            }
        }
        Spacer(Modifier.width(4.dp))
        // Removes the whole row through the caller, unlike the per-entry delete icons in the menu.
        IconButton(onClick = onRemoveRow, modifier = Modifier.padding(top = 8.dp)) {
            Icon(Icons.Filled.Delete, contentDescription = "删除这一行")
        }
    }
}

/** 按空白无关、两向包含从 keys 找到与 label 对应的 key。 */
private fun matchKey(label: String, keys: Set<String>): String? {
    // Whitespace is stripped from both sides but case is kept. For example, label "Zip code
    // (home)" contains key "Zip code", while "zip" would not match "Zip".
    val norm = label.filterNot { it.isWhitespace() }
    // An empty normalised label would be contained in every key, so it returns null instead of the
    // first key.
    if (norm.isBlank()) return null
    return keys.firstOrNull { key ->
        val k = key.filterNot { it.isWhitespace() }
        // A blank key is skipped for the same reason. The first match in the key set's iteration
        // order wins.
        !k.isBlank() && (norm.contains(k) || k.contains(norm))
    }
}

/**
 * Yields an empty list when no key matches, so callers never see null.
 */
internal fun matchFor(label: String, source: Map<String, List<String>>): List<String> =
    matchKey(label, source.keys)?.let { source[it] } ?: emptyList()

/** 从历史中删掉某 label 对应 key 下的一条 value。 */
internal fun removeHistory(label: String, value: String, history: MutableMap<String, List<String>>) {
    val key = matchKey(label, history.keys) ?: return
    val rest = (history[key] ?: emptyList()).filterNot { it == value }
    // Every copy of the value is dropped, and a key whose list ends up empty is removed entirely.
    if (rest.isEmpty()) history.remove(key) else history[key] = rest
}
