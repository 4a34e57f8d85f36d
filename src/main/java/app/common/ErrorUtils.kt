package app.common

object ErrorUtils {
    @JvmStatic
    fun displayName(id: String): String = app.util.categoryLabel(id)
}
