package app.coroutines.context

/** The identity hash of an object in hex, as debug names show it. */
object ObjectAddress {
    fun of(obj: Any): String = Integer.toHexString(System.identityHashCode(obj))
}
