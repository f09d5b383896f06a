package cc.wellaza.autogps

/** Un favorito: nombre, sus coordenadas y su dirección. */
data class Favorite(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val address: String = "",
)
