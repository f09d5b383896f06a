package cc.wellaza.autogps.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cc.wellaza.autogps.Favorite
import cc.wellaza.autogps.R

/**
 * The saved favorites in their stored order. A tap on a row picks it; each row can be edited,
 * deleted (the caller asks first) or moved one place up or down. Every action reports the row's
 * index in [favorites].
 */
@Composable
fun FavoritesDialog(
    favorites: List<Favorite>,
    onPick: (Favorite) -> Unit,
    onRename: (Int) -> Unit,
    onDeletePending: (Int) -> Unit,
    onReorder: (Int, Int) -> Unit,
    onOpenManage: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) }
        },
        dismissButton = {
            TextButton(onClick = onOpenManage) { Text(stringResource(R.string.action_manage)) }
        },
        title = { Text(stringResource(R.string.favorites_title)) },
        text = {
            if (favorites.isEmpty()) {
                Text(
                    stringResource(R.string.favorites_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    favorites.forEachIndexed { i, f ->
                        if (i > 0) HorizontalDivider()
                        FavoriteRow(
                            favorite = f,
                            canMoveUp = i > 0,
                            canMoveDown = i < favorites.lastIndex,
                            onPick = { onPick(f) },
                            onEdit = { onRename(i) },
                            onDelete = { onDeletePending(i) },
                            onMoveUp = { onReorder(i, i - 1) },
                            onMoveDown = { onReorder(i, i + 1) },
                        )
                    }
                }
            }
        },
    )
}

@Composable
private fun FavoriteRow(
    favorite: Favorite,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onPick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).clickable(onClick = onPick).padding(vertical = 8.dp)) {
            Text(favorite.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (favorite.address.isNotBlank()) {
                Text(
                    favorite.address,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        RowIcon(R.drawable.ic_chevron_up, R.string.cd_move_up, canMoveUp, onMoveUp)
        RowIcon(R.drawable.ic_chevron_down, R.string.cd_move_down, canMoveDown, onMoveDown)
        RowIcon(R.drawable.ic_edit, R.string.cd_edit, true, onEdit)
        RowIcon(R.drawable.ic_delete, R.string.cd_delete, true, onDelete)
    }
}

@Composable
private fun RowIcon(icon: Int, description: Int, enabled: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(painterResource(icon), contentDescription = stringResource(description))
    }
}
