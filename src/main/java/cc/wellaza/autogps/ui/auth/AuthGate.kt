/*
 * Decides which auth screen to show from a stored token and the server's status reply. AuthGate
 * keeps the current AuthState and recomputes it with resolveAuth whenever refreshKey or its own
 * localRefresh counter changes. resolveAuth runs on the IO dispatcher and calls
 * AuthClient.fetchStatus. It reads and writes the token and the cached last status in
 * SettingsStore, which logout also clears. Profile submission, pending refresh and logout never
 * set the state directly; each bumps localRefresh, so the state is always recomputed by the same
 * path.
 */
package cc.wellaza.autogps.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import cc.wellaza.autogps.AuthClient
import cc.wellaza.autogps.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 授权总闸门：在应用「正常功能」之前先判定登录态。
 * 它负责根据 token 判定当前该展示登录 / 资料 / 待审 / 封禁 / 正常界面哪一个。
 *
 * 判定流程：
 *  1. 没 token → 登录页
 *  2. 有 token → 走「联网 + 缓存兜底」拿状态：
 *     - status=="admin" → 直接放行，不必填资料
 *     - 资料未填 → 资料页
 *     - banned/rejected → 封禁页
 *     - approved → 放行正常界面
 *     - 其他状态 → 待审页
 *  3. refreshKey 或 localRefresh 变化都会重跑以上判定
 */
@Composable
fun AuthGate(
    refreshKey: Int,
    onCheckUpdate: () -> Unit,
    content: @Composable (onLogout: () -> Unit) -> Unit
) {
    val context = LocalContext.current
    // Scope follows this composition, so a profile submission still running is cancelled if the
    // gate leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered so one store instance is used across recompositions instead of a new one on each
    // pass.
    val store = remember { SettingsStore(context) }

    // 闸门内的刷新计数：退出/提交资料/待审刷新 都靠它拉动重新判定
    val localRefresh = remember { mutableIntStateOf(0) }

    // Only the first composition shows Loading; on later refreshes the previous screen stays
    // visible until resolveAuth returns.
    var state by remember { mutableStateOf<AuthState>(AuthState.Loading) }

    // 任一刷新源变化都重新判定登录态
    LaunchedEffect(refreshKey, localRefresh.intValue) {
        state = resolveAuth(store)
    }

    when (val s = state) {
        is AuthState.Loading -> LoadingScreen()

        is AuthState.NeedLogin -> LoginScreen(
            onLogin = { provider -> AuthClient.startLogin(context, provider) },
            onVersionClick = onCheckUpdate
        )

        is AuthState.NeedProfile -> ProfileScreen(
            initialName = s.name,
            onSubmit = { name, phone, memo ->
                scope.launch {
                    val ok = withContext(Dispatchers.IO) {
                        AuthClient.submitProfile(store.authToken.orEmpty(), name, phone, memo)
                    }
                    // On failure nothing changes and the profile form stays. On success the
                    // counter bump reruns the effect, which fetches the status again instead of
                    // assuming approval.
                    if (ok) localRefresh.intValue++
                }
            },
            onLogout = { logout(store, localRefresh) }
        )

        is AuthState.Pending -> PendingScreen(
            onRefresh = { localRefresh.intValue++ },
            onLogout = { logout(store, localRefresh) }
        )

        is AuthState.Rejected -> RejectedScreen(
            onLogout = { logout(store, localRefresh) }
        )

        is AuthState.Authorized -> content { logout(store, localRefresh) }
    }
}

/**
 * 由 status 字符串映射到 AuthState；未知状态按待审处理。
 */
private fun statusToState(status: String) = when (status) {
    "admin" -> AuthState.Authorized(isAdmin = true)
    "approved" -> AuthState.Authorized(isAdmin = false)
    "banned", "rejected" -> AuthState.Rejected
    else -> AuthState.Pending
}

/**
 * 联网 + 缓存兜底 拿登录态。
 *  - 有 token → 联网拉 status：
 *      成功 → 记住 status（供离线兜底用）；admin 直接放行；
 *             未填资料 → 资料页；否则按 status 映射
 *      401 → 清 token 回登录页
 *      网络错 → 查缓存的 status：banned/rejected → 封禁，pending → 待审，
 *              admin/approved → 放行，其余 → 登录页
 *  - 无 token → 登录页
 */
private suspend fun resolveAuth(store: SettingsStore): AuthState = withContext(Dispatchers.IO) {
    val token = store.authToken ?: return@withContext AuthState.NeedLogin
    when (val r = AuthClient.fetchStatus(token)) {
        is AuthClient.Status.Ok -> {
            // Cached before branching, so a later offline launch can fall back to it. For example,
            // a cached "approved" still opens the main content without network.
            store.lastAuthStatus = r.status
            when {
                // Checked before profileDone, so an admin with no profile still skips the profile
                // screen.
                r.status == "admin" -> AuthState.Authorized(isAdmin = true)
                !r.profileDone -> AuthState.NeedProfile(name = r.name)
                else -> statusToState(r.status)
            }
        }
        AuthClient.Status.Unauthorized -> {
            // With the token cleared, the next resolve returns NeedLogin at the token check
            // without calling the network.
            store.authToken = null
            AuthState.NeedLogin
        }
        // Profile completion is not cached, so offline a cached "pending" shows the pending screen
        // even if the profile was never filled. A missing or unknown cached value falls back to
        // login.
        AuthClient.Status.NetworkError -> when (val last = store.lastAuthStatus.orEmpty()) {
            "banned", "rejected" -> AuthState.Rejected
            "pending" -> AuthState.Pending
            "admin", "approved" -> statusToState(last)
            else -> AuthState.NeedLogin
        }
    }
}

/**
 * Clears the cached status too, so the offline fallback cannot restore the old session. The
 * counter bump makes resolveAuth run again, and with no token it returns NeedLogin.
 */
private fun logout(store: SettingsStore, localRefresh: MutableIntState) {
    store.authToken = null
    store.lastAuthStatus = null
    localRefresh.intValue++
}
