/*
 * A Compose dialog for editing saved label-to-value pairs, split into one common tab plus one tab
 * per spot ID; tab titles come from the spot-name memo that rememberSpotName keeps in
 * SettingsStore. The first visit to a tab copies its starting rows into the edited map, where they
 * stay while the user switches tabs. Saving, either from the dialog button or from the load-form
 * chip, passes the common rows, every spot's rows and the edited remembered values to onSave in a
 * single call.
 */
package cc.wellaza.autogps.ui.browser

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cc.wellaza.autogps.R
import cc.wellaza.autogps.SettingsStore

/** 공통 탭의 탭 키. 센터 탭은 물리 센터 ID 문자열. */
private const val COMMON = ""

/** 기본 폼 라벨(저장된 정보 없을 때). */
private val DEFAULT_LABELS = listOf("차량 번호", "이름", "입고 예약 번호 / 배차 번호")

/** 탭 표시용 짧은 센터명: "제주 8센터" → "8센터". */
private val CENTER_RE = Regex("""\d+\s*센터""")

/**
 * The empty COMMON key gets the common-tab string resource; any other key shows its memoized short
 * name, or the center string formatted with the raw ID when no name has been stored yet.
 */
@Composable
private fun labelOf(key: String, spotNames: Map<String, String>): String =
    if (key == COMMON) {
        stringResource(R.string.my_info_common)
    } else {
        spotNames[key] ?: stringResource(R.string.my_info_center, key)
    }

/**
 * "제주 8센터" matches the regex as "8센터", and "8 센터" is returned as "8센터" once whitespace is removed.
 * Without a match, a title of ten characters or fewer is returned as is, and a longer one is cut
 * to ten characters and trimmed. A null title gives an empty string.
 */
fun shortSpotName(title: String?): String {
    val t = title?.trim().orEmpty()
    CENTER_RE.find(t)?.value?.let { return it.filterNot(Char::isWhitespace) }
    if (t.length <= 10) return t
    return t.take(10).trim()
}

/**
 * 지금 보는 거점의 페이지 제목을 [SettingsStore.spotNames]에 누적 메모해(spotId→짧은 이름)
 * 내 정보 탭 제목을 사람이 읽는 이름으로 보여준다. 거점 페이지가 아니면 무시.
 */
fun rememberSpotName(store: SettingsStore, pageUrl: String?, title: String?) {
    // Only spot pages with a parseable spot ID are recorded. A blank short name leaves the
    // function without writing anything.
    if (!WaitingApi.isSpotPage(pageUrl)) return
    val spot = WaitingApi.spotIdFrom(pageUrl)?.toString() ?: return
    val name = shortSpotName(title).ifBlank { return }
    val cur = store.spotNames
    // Skips the store write when the stored name is already identical, so each page load does not
    // rewrite settings.
    if (cur[spot] == name) return
    // Adding the pair to the existing map keeps the names of every other spot and replaces only
    // this spot's entry.
    store.spotNames = cur + (spot to name)
}

/**
 * Returns null for a tab that was never opened, so the caller can tell "untouched" apart from
 * "emptied". Rows with blank labels are dropped, and when two rows share a label, toMap keeps the
 * later one.
 */
private fun SnapshotStateMap<String, SnapshotStateList<Pair<String, String>>>.rowsOf(
    key: String,
): Map<String, String>? {
    val list = this[key] ?: return null
    return list.filter { it.first.isNotBlank() }.toMap()
}

/**
 * 저장된 내 정보를 편집한다. 공통 탭은 전체 거점 공용, 센터 탭은 그 거점 고유 정보
 * (없으면 공통에서 시작). 공통과 편집한 모든 거점 정보가 [onSave] 한 번에 함께 저장된다.
 * [currentSpot]이 있으면 그 탭으로 시작한다. [onLoadForm]은 편집 내용을 저장한 뒤
 * 현재 탭 키로 호출된다.
 *
 * [remembered] = 라벨별로 기억해둔 값. 입력란 제안에 쓰이고 저장 때 함께 넘겨진다.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MyInfoEditor(
    common: Map<String, String>,
    bySpot: Map<String, Map<String, String>>,
    spotNames: Map<String, String>,
    currentSpot: String?,
    diag: String,
    onLoadForm: (String) -> Unit = {},
    remembered: Map<String, List<String>> = emptyMap(),
    options: Map<String, List<String>> = emptyMap(),
    onSave: (common: Map<String, String>, bySpot: Map<String, Map<String, String>>, remembered: Map<String, List<String>>) -> Unit,
    onDismiss: () -> Unit,
) {
    // 탭 = 공통 + 등록된 거점 + 현재 거점. 거점은 정렬해 안정.
    val tabs = remember(bySpot, currentSpot) { listOf(COMMON) + (bySpot.keys + listOfNotNull(currentSpot)).distinct().sorted() }
    // A null currentSpot opens the dialog on the common tab.
    val startTab = if (currentSpot != null && currentSpot in tabs) currentSpot else COMMON
    // Because remember has no keys, startTab applies only to the first composition. After that,
    // the selected tab changes only through clicks.
    var tab by remember { mutableStateOf(startTab) }
    // Holds one row list per tab key, created on that tab's first visit, so unsaved edits survive
    // switching between tabs.
    val edited = remember { mutableStateMapOf<String, SnapshotStateList<Pair<String, String>>>() }
    // 기억 정보는 편집할 수 있고 저장 때 함께 넘긴다.
    val history = remember { mutableStateMapOf(*remembered.toList().toTypedArray()) }
    var adding by remember { mutableStateOf(false) }
    var newLabel by remember { mutableStateOf("") }

    // 현재 탭의 행(rows) — 편집 상태. 센터 탭은 그 거점 고유 정보를
    // 채우되(없으면 공통으로 시작), 이렇게 만든 센터 행도 저장 때 센터별로 저장된다.
    val rows = edited.getOrPut(tab) {
        val src = if (tab == COMMON) common
        else (bySpot[tab]?.takeIf { it.isNotEmpty() } ?: common)
        val clean = src.filterKeys { it.isNotBlank() }
        mutableStateListOf<Pair<String, String>>().apply {
            // With no usable source pairs, the tab starts with the default labels and blank
            // values, so the form is never empty the first time it is seen.
            if (clean.isEmpty()) DEFAULT_LABELS.forEach { add(it to "") }
            else clean.forEach { (k, v) -> add(k to v) }
        }
    }

    // 모든 탭을 한 번에 저장 — 편집한 탭은 그 행으로, 나머지 거점은 기존 값 유지.
    val commit = {
        val c = edited.rowsOf(COMMON) ?: common
        val bs = edited.keys
            .filter { it != COMMON }
            .mapNotNull { k -> edited.rowsOf(k)?.let { k to it } }
        onSave(c, bySpot + bs, history.toMap())
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = commit) { Text(stringResource(R.string.my_info_save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(R.string.my_info_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // coerceAtLeast(0) turns indexOf's -1 into 0. That happens if the selected key is
                // no longer among the tabs, for example after bySpot changes.
                ScrollableTabRow(
                    selectedTabIndex = tabs.indexOf(tab).coerceAtLeast(0),
                    edgePadding = 0.dp,
                ) {
                    tabs.forEach { k ->
                        Tab(
                            selected = k == tab,
                            onClick = { tab = k },
                            text = { Text(labelOf(k, spotNames), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) },
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(if (tab == COMMON) R.string.my_info_hint else R.string.my_info_center_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (diag.isNotBlank()) {
                    // Remembered inside the if block, so the toggle resets to hidden whenever diag
                    // turns blank and then returns.
                    var showDiag by remember { mutableStateOf(false) }
                    TextButton(onClick = { showDiag = !showDiag }) {
                        Text(stringResource(R.string.my_info_diag))
                    }
                    if (showDiag) {
                        Text(diag, style = MaterialTheme.typography.bodySmall)
                    }
                }

                if (tab != COMMON) {
                    // 복사 출처: 공통 + 저장된 거점 탭(현재 탭 제외). 클릭 시 이 탭을 그 정보로 채운다.
                    // 비어 있는 센터는 칩에서 숨긴다.
                    val sources = (listOf(COMMON) + tabs.filter { it != COMMON && it != tab })
                        .filter { it == COMMON || bySpot[it]?.isNotEmpty() == true }
                    if (sources.isNotEmpty()) {
                        FlowRow(Modifier.fillMaxWidth()) {
                            // 편집 내용을 먼저 저장하고 현재 탭 키로 [onLoadForm]을 호출한다.
                            AssistChip(
                                onClick = {
                                    val spot = tab
                                    commit()
                                    onLoadForm(spot)
                                },
                                label = { Text(stringResource(R.string.my_info_load_form)) },
                                modifier = Modifier.padding(end = 6.dp),
                            )
                            sources.forEach { src ->
                                val srcMap = if (src == COMMON) common else (bySpot[src] ?: emptyMap())
                                AssistChip(
                                    onClick = {
                                        rows.clear()
                                        srcMap.filterKeys { it.isNotBlank() }.forEach { (k, v) -> rows.add(k to v) }
                                    },
                                    label = { Text(stringResource(R.string.my_info_copy_from, labelOf(src, spotNames))) },
                                    modifier = Modifier.padding(end = 6.dp),
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))

                // The row callbacks work by list index. onValue rewrites the value at its index
                // and keeps that row's label.
                rows.forEachIndexed { index, (label, value) ->
                    // 라벨에 맞는 선택지와 기억해둔 값을 제안한다.
                    InfoRow(
                        label = label,
                        value = value,
                        warn = value.isBlank(),
                        options = matchFor(label, options),
                        history = matchFor(label, history),
                        onValue = { rows[index] = rows[index].first to it },
                        onDeleteHistory = { option -> removeHistory(label, option, history) },
                        onRemoveRow = { rows.removeAt(index) },
                    )
                    Spacer(Modifier.height(8.dp))
                }

                if (adding) {
                    OutlinedTextField(
                        value = newLabel,
                        onValueChange = { newLabel = it },
                        label = { Text(stringResource(R.string.my_info_label)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row {
                        TextButton(onClick = {
                            if (newLabel.isNotBlank()) rows.add(newLabel.trim() to "")
                            newLabel = ""; adding = false
                        }) { Text(stringResource(R.string.my_info_add)) }
                        TextButton(onClick = { newLabel = ""; adding = false }) { Text(stringResource(R.string.action_cancel)) }
                    }
                } else {
                    TextButton(onClick = { adding = true }) { Text(stringResource(R.string.my_info_add)) }
                }

                // Counts only rows that have a label, because rows with blank labels are discarded
                // on save. For rows labelled A="x", B="" and ""="", the count is 1.
                val blankCount = rows.count { it.first.isNotBlank() && it.second.isBlank() }
                if (blankCount > 0) {
                    Text(
                        stringResource(R.string.my_info_blank_warn, blankCount),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}
