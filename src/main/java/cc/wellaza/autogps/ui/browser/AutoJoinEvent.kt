package cc.wellaza.autogps.ui.browser

// 자동 참여 진행 이벤트.
enum class AutoJoinEvent { OPEN, NEXT, DONE }
