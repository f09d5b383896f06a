package cc.wellaza.autogps

/** 검색 결과 항목: 이름과 좌표. */
data class SearchResult(
    val label: String,
    val latitude: Double,
    val longitude: Double
)
