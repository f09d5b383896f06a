package cc.wellaza.autogps.ui.browser

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cc.wellaza.autogps.R

/** Address bar: close the browser, type an address (keyboard Go loads it), reload. */
@Composable
fun BrowserTopBar(
    url: String,
    onClose: () -> Unit,
    onNavigate: (String) -> Unit,
    onReload: () -> Unit,
) {
    val focus = LocalFocusManager.current
    // Follows the page's address until the user edits it.
    var text by remember(url) { mutableStateOf(url) }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        IconButton(onClick = onClose) {
            Icon(painterResource(R.drawable.ic_close), contentDescription = stringResource(R.string.action_close))
        }
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            singleLine = true,
            modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = {
                val typed = text.trim()
                if (typed.isNotEmpty()) {
                    // An address typed without a scheme is opened over https.
                    onNavigate(if (typed.contains("://")) typed else "https://$typed")
                    focus.clearFocus()
                }
            }),
        )
        IconButton(onClick = onReload) {
            Icon(painterResource(R.drawable.ic_refresh), contentDescription = stringResource(R.string.action_refresh))
        }
    }
}

/** One chip per tab (tap selects, × closes) and the new-tab button at the end. */
@Composable
fun TabStrip(
    tabs: List<BrowserTab>,
    activeIndex: Int,
    onSelectTab: (Int) -> Unit,
    onCloseTab: (Int) -> Unit,
    onNewTab: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp),
    ) {
        tabs.forEachIndexed { index, tab ->
            FilterChip(
                selected = index == activeIndex,
                onClick = { onSelectTab(index) },
                label = {
                    Text(
                        tab.title.ifBlank { tab.url },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 140.dp),
                    )
                },
                trailingIcon = {
                    Icon(
                        painterResource(R.drawable.ic_close),
                        contentDescription = stringResource(R.string.tab_close),
                        modifier = Modifier.size(18.dp).clickable { onCloseTab(index) },
                    )
                },
                modifier = Modifier.padding(end = 4.dp),
            )
        }
        IconButton(onClick = onNewTab) {
            Icon(painterResource(R.drawable.ic_add), contentDescription = stringResource(R.string.tab_new))
        }
    }
}

/** Bookmarks, watch, auto fill, and a "more" menu holding add-bookmark and home. */
@Composable
fun BrowserBottomBar(
    watch: WatchState,
    onOpenBookmarks: () -> Unit,
    onWatch: () -> Unit,
    onAutoFill: () -> Unit,
    onAddCurrent: () -> Unit,
    onHome: () -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    // The host already keeps clear of the navigation bar, so no insets are added here.
    NavigationBar(windowInsets = WindowInsets(0, 0, 0, 0)) {
        NavigationBarItem(
            selected = false,
            onClick = onOpenBookmarks,
            icon = { Icon(painterResource(R.drawable.ic_bookmarks), contentDescription = null) },
            label = { Text(stringResource(R.string.bar_bookmarks)) },
        )
        NavigationBarItem(
            selected = watch != WatchState.OFF,
            onClick = onWatch,
            icon = { Icon(painterResource(R.drawable.ic_bell), contentDescription = null) },
            label = { Text(stringResource(watch.label)) },
        )
        NavigationBarItem(
            selected = false,
            onClick = onAutoFill,
            icon = { Icon(painterResource(R.drawable.ic_edit), contentDescription = null) },
            label = { Text(stringResource(R.string.bar_autofill)) },
        )
        NavigationBarItem(
            selected = menuOpen,
            onClick = { menuOpen = true },
            icon = {
                Box {
                    Icon(painterResource(R.drawable.ic_more_vert), contentDescription = null)
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.action_add_bookmark)) },
                            leadingIcon = { Icon(painterResource(R.drawable.ic_star), contentDescription = null) },
                            onClick = { menuOpen = false; onAddCurrent() },
                        )
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.action_home)) },
                            leadingIcon = { Icon(painterResource(R.drawable.ic_home), contentDescription = null) },
                            onClick = { menuOpen = false; onHome() },
                        )
                    }
                }
            },
            label = { Text(stringResource(R.string.bar_more)) },
        )
    }
}
