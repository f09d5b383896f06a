package cc.wellaza.autogps.ui.browser

/** 폼의 입력 필드. current 는 표시용 현재값. */
data class FormField(
    val index: Int,
    val label: String,
    val current: String,
    /** 입력 종류(기본 text). */
    val kind: String = "text",
    /** 선택지. 없으면 빈 리스트. */
    val options: List<String> = emptyList(),
)
