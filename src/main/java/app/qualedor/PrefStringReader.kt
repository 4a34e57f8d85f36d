package app.qualedor

class PrefStringReader(val prefs: PrefsReader, val kind: Int) : (String, String) -> String {
    /**
     * Kind 0 reads primary and any other kind reads secondary. A null result becomes the fallback.
     */
    override fun invoke(key: String, fallback: String): String =
        when (kind) {
            0 -> prefs.primary.getString(key, fallback) ?: fallback
            else -> prefs.secondary.getString(key, fallback) ?: fallback
        }
}
