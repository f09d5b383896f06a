/*
 * Sealed set of login states: deciding, signed out, under review, rejected, profile missing with a
 * name, or authorized with an admin flag.
 */
package cc.wellaza.autogps.ui.auth

/** 极简的登录状态机。 */
sealed interface AuthState {
    data object Loading : AuthState              // 判定中
    data object NeedLogin : AuthState            // 未登录
    data object Pending : AuthState              // 等待审核
    data object Rejected : AuthState             // 审核未通过
    data class NeedProfile(val name: String) : AuthState  // 尚未填写个人信息
    data class Authorized(val isAdmin: Boolean) : AuthState
}
