package cc.wellaza.autogps.ui.browser

/** 폼 파싱 결과 + 사람이 읽는 진단 문자열. */
data class FormScan(val fields: List<FormField>, val diag: String)
