package app.qualedor

/** The latest release and whether it is newer than the running version. */
class VersionInfo(@JvmField val version: String, @JvmField val updateAvailable: Boolean)
