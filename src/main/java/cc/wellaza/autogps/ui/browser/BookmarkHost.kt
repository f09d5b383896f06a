/*
 * Coordinates the bookmark dialogs around one remembered store. The list dialog and the add dialog
 * are shown by the caller's flags, and the edit dialog by the local editIndex. Changes go through
 * the store, and the list it returns replaces the local bookmarks state, so all three dialogs read
 * the same list. The caller owns visibility of the list and add dialogs and clears it through the
 * close callbacks.
 */
package cc.wellaza.autogps.ui.browser

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import cc.wellaza.autogps.Bookmark
import cc.wellaza.autogps.BookmarkBackup
import cc.wellaza.autogps.BookmarkStore
import cc.wellaza.autogps.R

/**
 * 书签相关对话框的有状态编排，自持 [BookmarkStore] 与书签列表：
 * - [showList]：书签列表，点击跳转 URL
 * - [addTarget]：保存当前页（name to url）进书签
 */
@Composable
fun BookmarkHost(
  showList: Boolean,
  addTarget: Pair<String, String>?,
  onCloseList: () -> Unit,
  onCloseAdd: () -> Unit,
  onOpenAdd: () -> Unit,
  onPickUrl: (String) -> Unit
) {
  val context = LocalContext.current
  // remember keeps one store across recompositions, and the initial load from it likewise runs
  // only once.
  val store = remember { BookmarkStore(context) }
  // 书签列表状态：增删改经 [store] 处理后刷新本引用；列表与编辑框共用
  var bookmarks by remember { mutableStateOf(store.load()) }
  // 正在编辑的书签下标；null 表示非编辑
  var editIndex by remember { mutableStateOf<Int?>(null) }

  // Picking a bookmark or choosing add closes the list first, then hands control to the caller.
  if (showList) {
    BookmarkListDialog(
      bookmarks = bookmarks,
      onPick = { bm ->
        onCloseList()
        onPickUrl(bm.url)
      },
      onAdd = {
        onCloseList()
        onOpenAdd()
      },
      onEdit = { index -> editIndex = index },
      onRemove = { index -> bookmarks = store.removeAt(index) },
      onMove = { from, to -> bookmarks = store.move(from, to) },
      onCopy = {
        BookmarkBackup.copyToClipboard(context, BookmarkBackup.export(bookmarks))
        toast(context, R.string.msg_bookmark_copied)
      },
      onPaste = {
        val before = bookmarks.size
        // 合并剪贴板内容；没有新增条目时仅给提示
        val merged = BookmarkBackup.merge(
          bookmarks,
          BookmarkBackup.readClipboard(context)
        )
        if (merged.size == before) {
          toast(context, R.string.msg_bookmark_paste_empty)
        } else {
          // Success is judged by growth: with 5 bookmarks and 7 after merging, the list is saved
          // and the message is formatted with 2.
          store.save(merged)
          bookmarks = merged
          // Built inline because this message takes a count argument, unlike the plain resource
          // messages shown by toast.
          Toast.makeText(
            context,
            context.getString(R.string.msg_bookmark_pasted, merged.size - before),
            Toast.LENGTH_SHORT
          ).show()
        }
      },
      onDismiss = onCloseList
    )
  }

  // Stays visible until the caller clears addTarget after onCloseAdd; a blank name falls back to
  // the url.
  addTarget?.let { (name, url) ->
    BookmarkAddDialog(
      initialName = name,
      initialUrl = url,
      onSave = { newName, newUrl ->
        val finalName = newName.ifBlank { newUrl }
        bookmarks = store.add(Bookmark(finalName, newUrl))
        onCloseAdd()
        toast(context, R.string.msg_bookmark_saved)
      },
      onDismiss = onCloseAdd
    )
  }

  editIndex?.let { index ->
    // 预填既有 name/url，保存时覆盖该下标的项（空名回退为 url，与添加一致）
    // 而非新增；下标越界无害地忽略。
    val bm = bookmarks.getOrNull(index) ?: return@let
    // Clearing editIndex on save or dismiss removes this dialog.
    BookmarkAddDialog(
      initialName = bm.name,
      initialUrl = bm.url,
      onSave = { newName, newUrl ->
        val finalName = newName.ifBlank { newUrl }
        bookmarks = store.updateAt(index, Bookmark(finalName, newUrl))
        editIndex = null
        toast(context, R.string.msg_bookmark_saved)
      },
      onDismiss = { editIndex = null }
    )
  }
}

/**
 * Shows a short toast for a string resource that needs no arguments.
 */
private fun toast(context: Context, resId: Int) {
  Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
}
