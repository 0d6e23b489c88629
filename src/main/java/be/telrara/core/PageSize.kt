package be.telrara.core

/** Dimensions d'une page PDF, en points. */
data class PageSize(
    val width: Float,
    val height: Float,
)
