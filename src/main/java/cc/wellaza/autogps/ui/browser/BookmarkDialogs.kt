package cc.wellaza.autogps.ui.browser

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cc.wellaza.autogps.Bookmark
import cc.wellaza.autogps.R

/** 书签列表：点击打开；上移/下移、编辑、删除；全部复制 / 从剪贴板粘贴；添加。 */
@Composable
fun BookmarkListDialog(
    bookmarks: List<Bookmark>,
    onPick: (Bookmark) -> Unit,
    onAdd: () -> Unit,
    onEdit: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    onMove: (Int, Int) -> Unit,
    onCopy: () -> Unit,
    onPaste: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onAdd) { Text(stringResource(R.string.action_add_bookmark)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) } },
        title = { Text(stringResource(R.string.bookmarks_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Row {
                    TextButton(onClick = onCopy) { Text(stringResource(R.string.bookmark_copy_all)) }
                    TextButton(onClick = onPaste) { Text(stringResource(R.string.bookmark_paste)) }
                }
                if (bookmarks.isEmpty()) Text(stringResource(R.string.bookmarks_empty))
                bookmarks.forEachIndexed { index, bm ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.weight(1f).clickable { onPick(bm) }.padding(vertical = 8.dp)) {
                            Text(bm.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(
                                bm.url,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (index > 0) {
                            SmallIcon(R.drawable.ic_chevron_up, R.string.cd_move_up) { onMove(index, index - 1) }
                        }
                        if (index < bookmarks.lastIndex) {
                            SmallIcon(R.drawable.ic_chevron_down, R.string.cd_move_down) { onMove(index, index + 1) }
                        }
                        SmallIcon(R.drawable.ic_edit, R.string.cd_edit) { onEdit(index) }
                        SmallIcon(R.drawable.ic_delete, R.string.cd_delete) { onRemove(index) }
                    }
                }
            }
        },
    )
}

/** 书签的名称与网址输入框（新增与编辑共用）。 */
@Composable
fun BookmarkAddDialog(
    initialName: String,
    initialUrl: String,
    onSave: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf(initialName) }
    var url by remember { mutableStateOf(initialUrl) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(name.trim(), url.trim()) }) { Text(stringResource(R.string.action_save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(R.string.bookmarks_title)) },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.bookmark_name_label)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    label = { Text(stringResource(R.string.bookmark_url_label)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
            }
        },
    )
}

@Composable
private fun SmallIcon(icon: Int, description: Int, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp)) {
        Icon(painterResource(icon), contentDescription = stringResource(description), modifier = Modifier.size(20.dp))
    }
}
