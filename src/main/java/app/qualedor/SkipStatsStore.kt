/*
 * A class with four public, loosely typed slots whose meaning depends on which constructor filled
 * them. The Application constructor sets up per-process skip counters in SharedPreferences, which
 * readStats and recordSkip update under a lock object. The Typeface/MetadataList constructor reads
 * an offset-table buffer into a char array of codepoints and a MetadataNode. The int constructor
 * prepares a pool, map, list and set, or maps and sparse arrays. dfs and the action-mode methods
 * cast the slots to the types they need, so the slots must hold those types when they are called.
 */
package app.qualedor

import androidx.appcompat.view.ActionMode as SupportActionMode
import actionmode.SupportActionModeWrapper
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.util.SparseArray
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import emojimeta.MetadataEntry
import emojimeta.MetadataNode
import androidx.core.util.Preconditions
import androidx.collection.ArrayMap
import androidx.collection.LongSparseArray
import androidx.collection.SimpleArrayMap
import emojimeta.MetadataList
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuItemWrapperICS
import androidx.appcompat.view.menu.MenuWrapperICS
import androidx.core.util.Pools
import androidx.core.internal.view.SupportMenuItem
import java.security.MessageDigest
import java.util.ArrayList
import java.util.HashSet

// Holds four loosely typed slots; what each slot holds depends on the constructor that filled it.
@Suppress("UNCHECKED_CAST")
class SkipStatsStore {
    /**
     * This slot holds the Application in the stats constructor and the MetadataList in the
     * metadata constructor. The action-mode methods read it as an ActionMode.Callback.
     */
    @JvmField
    var context: Any? = null

    /**
     * This slot holds the process name for stats and the codepoint CharArray for metadata. dfs
     * reads it as the map of edges, and the wrapper methods read it as a Context.
     */
    @JvmField
    var processKey: Any? = null

    /**
     * This slot holds the SharedPreferences for stats and the MetadataNode for metadata.
     * getActionModeWrapper reads it as its list of wrappers.
     */
    @JvmField
    var prefs: Any? = null

    /**
     * This slot is the monitor for the stats methods and the Typeface for metadata.
     * onCreateActionMode reads it as its cache of menu wrappers.
     */
    @JvmField
    var lock: Any? = null

    /**
     * Kind 5 gives a pool, map, list and set; any other kind gives two ArrayMaps and two sparse
     * arrays.
     */
    constructor(kind: Int) {
        when (kind) {
            5 -> {
                context = Pools.SimplePool<Any>(10)
                processKey = SimpleArrayMap<Any?, Any?>()
                prefs = ArrayList<Any?>()
                lock = HashSet<Any?>()
            }
            else -> {
                context = ArrayMap<Any?, Any?>()
                processKey = SparseArray<Any?>()
                prefs = LongSparseArray<Any?>()
                lock = ArrayMap<Any?, Any?>()
            }
        }
    }

    /**
     * On API 28 and later the process name comes from Application.getProcessName; earlier it is
     * read by reflection. Any failure or null yields an empty string, and a blank name falls back
     * to the package name.
     */
    constructor(app: Application) {
        context = app
        val processName = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName().orEmpty()
        } else {
            runCatching {
                Class.forName("android.app.ActivityThread")
                    .getDeclaredMethod("currentProcessName")
                    .invoke(null) as? String
            }.getOrNull().orEmpty()
        }).ifBlank { app.packageName }
        processKey = processName
        // The file name ends with the first 16 hex characters of the SHA-256 of the process name,
        // so each process keeps its own counters.
        prefs = app.getSharedPreferences(
            "bili_sponsor_skip_local_stats_v2_${sha256Hex(processName.toByteArray()).take(16)}",
            Context.MODE_PRIVATE
        )
        // The lock is a fresh object for each instance, so two instances for the same process do
        // not lock against each other.
        lock = Any()
    }

    constructor(typeface: Typeface, metadataList: MetadataList) {
        lock = typeface
        context = metadataList
        prefs = MetadataNode(1024)
        // Length of the vector stored in field slot 6 of the metadata table.
        val listOffset = metadataList.offset(6)
        val charCount: Int
        // An offset of 0 means the field is absent, giving a length of 0. Otherwise the int at the
        // field is a relative offset to the vector, and the first int of the vector is its length.
        if (listOffset != 0) {
            val vectorField = listOffset + metadataList.position
            val vectorStart = metadataList.buffer.getInt(vectorField) + vectorField
            charCount = metadataList.buffer.getInt(vectorStart)
        } else {
            charCount = 0
        }
        // There are two chars per entry, so even codepoints that need a surrogate pair fit; for
        // example, 3 entries give 6 chars.
        processKey = CharArray(charCount * 2)
        // This reads the same slot 6 again, so entryCount always equals charCount.
        val entriesOffset = metadataList.offset(6)
        val entryCount: Int
        if (entriesOffset != 0) {
            val vectorField = entriesOffset + metadataList.position
            val vectorStart = metadataList.buffer.getInt(vectorField) + vectorField
            entryCount = metadataList.buffer.getInt(vectorStart)
        } else {
            entryCount = 0
        }
        for (index in 0 until entryCount) {
            val entry = MetadataEntry(metadataList, index)
            val idItem = entry.item()
            val idOffset = idItem.offset(4)
            // An absent codepoint field reads as 0.
            val codepoint = if (idOffset != 0) idItem.buffer.getInt(idOffset + idItem.position) else 0
            val charIndex = index * 2
            Character.toChars(codepoint, processKey as CharArray, charIndex)
            // Length of the codepoints vector in field slot 16 of the item.
            val checkedItem = entry.item()
            val checkedOffset = checkedItem.offset(16)
            val checkedLength: Int
            if (checkedOffset != 0) {
                val vectorField = checkedOffset + checkedItem.position
                val vectorStart = checkedItem.buffer.getInt(vectorField) + vectorField
                checkedLength = checkedItem.buffer.getInt(vectorStart)
            } else {
                checkedLength = 0
            }
            // An absent or empty codepoints vector throws IllegalArgumentException and aborts the
            // constructor.
            Preconditions.checkArgument(checkedLength > 0, "invalid metadata codepoint length")
            val lengthItem = entry.item()
            val lengthOffset = lengthItem.offset(16)
            val codepointLength: Int
            if (lengthOffset != 0) {
                val vectorField = lengthOffset + lengthItem.position
                val vectorStart = lengthItem.buffer.getInt(vectorField) + vectorField
                codepointLength = lengthItem.buffer.getInt(vectorStart)
            } else {
                codepointLength = 0
            }
            // For a codepoints vector of length 2, this passes lastIndex 1.
            val lastIndex = codepointLength - 1
            (prefs as MetadataNode).put(entry, 0, lastIndex)
        }
    }

    /**
     * This leaves every slot null, so readStats and recordSkip would throw NullPointerException at
     * lock!!.
     */
    constructor()

    /**
     * readStats returns null when the generation is missing or fails IdGenerator.isValid, or when
     * both counters are zero. Negative stored counters read as 0.
     */
    fun readStats(): SkipStats? {
        synchronized(lock!!) {
            val preferences = prefs as SharedPreferences
            val generation = preferences.getString(GENERATION_KEY, null)?.takeIf { IdGenerator.isValid(it) } ?: return null
            val count = preferences.getLong(COUNT_KEY, 0L).takeIf { it >= 0L } ?: 0L
            val savedMs = preferences.getLong(SAVED_MS_KEY, 0L).takeIf { it >= 0L } ?: 0L
            if (count == 0L && savedMs == 0L) return null
            return SkipStats((context as Application).packageName, processKey as String, generation, count, savedMs)
        }
    }

    /** Counts one skip that saved [savedMs]; a missing or invalid generation starts a new one. */
    fun recordSkip(savedMs: Long) {
        // The read-modify-write sits inside the lock, so concurrent recordSkip calls on the same
        // instance do not lose increments. apply() then writes to disk asynchronously.
        synchronized(lock!!) {
            val preferences = prefs as SharedPreferences
            val generation = preferences.getString(GENERATION_KEY, null)?.takeIf { IdGenerator.isValid(it) }
                ?: IdGenerator.generate()
            // Worked case: a stored count of 4 and saved_ms of 12000, followed by
            // recordSkip(3000), stores count 5 and saved_ms 15000. A stored count of -2 is clamped
            // to 0 and becomes 1.
            preferences.edit()
                .putString(GENERATION_KEY, generation)
                .putLong(COUNT_KEY, preferences.getLong(COUNT_KEY, 0L).coerceAtLeast(0L) + 1)
                .putLong(SAVED_MS_KEY, preferences.getLong(SAVED_MS_KEY, 0L).coerceAtLeast(0L) + savedMs)
                .apply()
        }
    }

    // Depth-first walk that appends every dependency before the node itself.
    fun dfs(node: Any?, result: ArrayList<Any?>, visiting: HashSet<Any?>) {
        // Nodes already in result are skipped, so a shared dependency appears only once.
        if (result.contains(node)) {
            return
        }
        // A node still in visiting is on the current path, so reaching it again means a cycle.
        if (visiting.contains(node)) {
            throw RuntimeException("This graph contains cyclic dependencies")
        }
        visiting.add(node)
        // A node with no entry in the map is a leaf. For edges A→B and B→C, dfs(A) yields [C, B,
        // A].
        val edges = (processKey as SimpleArrayMap<Any?, Any?>).getOrDefault(node, null) as ArrayList<*>?
        if (edges != null) {
            val size = edges.size
            for (i in 0 until size) {
                dfs(edges[i], result, visiting)
            }
        }
        visiting.remove(node)
        result.add(node)
    }

    /**
     * This is a linear search by identity. A new wrapper is appended and reused for later calls
     * with the same mode, and nothing here removes entries.
     */
    fun getActionModeWrapper(mode: SupportActionMode): SupportActionModeWrapper {
        val wrappers = prefs as ArrayList<SupportActionModeWrapper?>
        val size = wrappers.size
        for (i in 0 until size) {
            val wrapper = wrappers[i]
            if (wrapper != null && wrapper.wrappedMode === mode) {
                return wrapper
            }
        }
        val wrapper = SupportActionModeWrapper(processKey as Context, mode)
        wrappers.add(wrapper)
        return wrapper
    }

    fun onActionItemClicked(mode: SupportActionMode, item: MenuItem): Boolean {
        val wrapper = getActionModeWrapper(mode)
        // A new item wrapper is built on every click, unlike menu wrappers, which are cached.
        val wrappedItem = MenuItemWrapperICS(processKey as Context, item as SupportMenuItem)
        return (context as ActionMode.Callback).onActionItemClicked(wrapper, wrappedItem)
    }

    fun onCreateActionMode(mode: SupportActionMode, menu: MenuBuilder): Boolean {
        val wrapper = getActionModeWrapper(mode)
        // Menu wrappers are cached by their MenuBuilder, so repeated calls for one menu pass the
        // same wrapper to the callback.
        val menus = lock as SimpleArrayMap<Any?, Any?>
        var wrappedMenu = menus.getOrDefault(menu, null) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapperICS(processKey as Context, menu)
            menus.put(menu, wrappedMenu)
        }
        return (context as ActionMode.Callback).onCreateActionMode(wrapper, wrappedMenu)
    }

    /**
     * This yields 64 lowercase hex characters.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * These are the preference keys shared by readStats and recordSkip.
     */
    private companion object {
        const val GENERATION_KEY = "generation"
        const val COUNT_KEY = "count"
        const val SAVED_MS_KEY = "saved_ms"
    }
}
