package common

object ErrorUtils {
    @JvmStatic
    fun categoryLabel(id: String): String = app.util.categoryLabel(id)
}
