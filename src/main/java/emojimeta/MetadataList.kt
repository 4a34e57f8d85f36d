package emojimeta

import androidx.emoji2.text.flatbuffer.Table
import java.nio.ByteBuffer

/** A table of the emoji font's flatbuffer metadata (the list, or one of its items) at [position]. */
class MetadataList(buffer: ByteBuffer, position: Int) : Table() {
    init {
        __reset(position, buffer)
    }

    val position: Int get() = bb_pos
    val buffer: ByteBuffer get() = bb

    /** Offset of [field] from the table start, 0 when the field is absent. */
    fun offset(field: Int): Int = __offset(field)

    /** Element [index] of the table vector in [field]. */
    fun table(field: Int, index: Int): MetadataList = MetadataList(bb, __indirect(__vector(__offset(field)) + index * 4))

    /** Element [index] of the int vector in [field]. */
    fun int(field: Int, index: Int): Int = bb.getInt(__vector(__offset(field)) + index * 4)
}

/** Entry [index] of a metadata list (field 6); its item holds the id (field 4) and codepoints (field 16). */
class MetadataEntry(private val list: MetadataList, private val index: Int) {
    fun item(): MetadataList = list.table(6, index)

    fun codepointAt(i: Int): Int = item().int(16, i)
}

/** A trie node over codepoint sequences; the node that ends a sequence holds its entry. */
class MetadataNode(size: Int = 1) {
    private val children = android.util.SparseArray<MetadataNode>(size)
    var data: MetadataEntry? = null

    fun put(entry: MetadataEntry, start: Int, end: Int) {
        val codepoint = entry.codepointAt(start)
        val node = children.get(codepoint) ?: MetadataNode().also { children.put(codepoint, it) }
        if (end > start) node.put(entry, start + 1, end) else node.data = entry
    }
}
