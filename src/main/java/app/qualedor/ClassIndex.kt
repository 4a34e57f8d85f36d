package app.qualedor

/** A type together with its position in a list, shown as Name[index]. */
class ClassIndex(val type: Class<*>, val index: Int)
