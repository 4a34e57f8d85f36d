package app.util

import app.qualedor.VersionInfo
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI

object ErrorUtils {
    /**
     * Where the latest release is read: the system property segments.release.url. The code names
     * no release address, so without the property no update check is made.
     */
    @JvmStatic
    val releaseUrl: String? get() = System.getProperty("segments.release.url")

    @JvmStatic
    fun checkArgument(message: String, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message)
    }

    @JvmStatic
    fun checkNonNegative(value: Int): Int {
        if (value < 0) throw IllegalArgumentException("value must be non-negative: $value")
        return value
    }

    @JvmStatic
    fun <T : Comparable<*>> compareValues(a: T?, b: T?): Int = kotlin.comparisons.compareValues(a, b)

    /**
     * Reads the latest release ({"version": "x.y.z"}) and compares it with [currentVersion]
     * part by part. Null when there is no release address or the request or body fails.
     */
    @JvmStatic
    fun loadVersionInfo(currentVersion: String): VersionInfo? {
        val url = releaseUrl ?: return null
        return runCatching {
            val connection = URI.create(url).toURL().openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.setRequestProperty("Accept", "application/json")
                if (connection.responseCode != 200) return null
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val latest = JSONObject(body).getString("version")
                VersionInfo(latest, compareVersions(latest, currentVersion) > 0)
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    /** "v1.10" > "1.9.3": numeric parts compared in turn, a missing part counting as 0. */
    private fun compareVersions(a: String, b: String): Int {
        val left = a.trim().removePrefix("v").split('.', '-').map { it.toIntOrNull() ?: 0 }
        val right = b.trim().removePrefix("v").split('.', '-').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(left.size, right.size)) {
            val diff = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }
}
