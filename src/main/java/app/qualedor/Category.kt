package app.qualedor

/** How segments of one category are handled; [key] is the value stored in the preferences. */
enum class Category(val key: String) {
    AUTO("auto"),
    MANUAL("manual"),
    SHOW("show"),
    OFF("off");

    companion object {
        /** A missing or unknown [value] falls back to the mode whose key is [defaultKey]. */
        @JvmStatic
        fun parse(value: String?, defaultKey: String): Category =
            entries.firstOrNull { it.key == value } ?: entries.first { it.key == defaultKey }
    }
}
