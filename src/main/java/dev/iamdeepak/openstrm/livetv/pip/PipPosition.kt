package dev.iamdeepak.openstrm.livetv.pip

/** The corner the picture-in-picture window sits in, stored by [key]. */
enum class PipPosition(val key: String) {
    TOP_LEFT("top_left"),
    TOP_RIGHT("top_right"),
    BOTTOM_LEFT("bottom_left"),
    BOTTOM_RIGHT("bottom_right");

    companion object {
        /** An absent or unknown key gives the bottom right corner. */
        fun fromKey(key: String?): PipPosition = entries.firstOrNull { it.key == key } ?: BOTTOM_RIGHT
    }
}

/** The size of the picture-in-picture window, stored by [key]. */
enum class PipSize(val key: String) {
    SMALL("small"),
    MEDIUM("medium"),
    LARGE("large");

    companion object {
        /** An absent or unknown key gives the medium size. */
        fun fromKey(key: String?): PipSize = entries.firstOrNull { it.key == key } ?: MEDIUM
    }
}
