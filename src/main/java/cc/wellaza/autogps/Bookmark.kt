package cc.wellaza.autogps

/** ブックマーク 1 件（表示名 + URL）。 */
data class Bookmark(val name: String, val url: String)
