package app.qualedor

import java.security.SecureRandom

/** Makes and checks the private user IDs and segment UUIDs: at least 32 characters. */
object IdGenerator {
    private val random = SecureRandom()

    /** 32 random lower-case hex digits. */
    @JvmStatic
    fun generate(): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    @JvmStatic
    fun isValid(id: String?): Boolean = id != null && id.length >= 32
}
