// Stand-in for DexKit's bridge: scans the host's compiled classes (a folder or an archive of .class files) for methods matching a query.
package org.luckypray.dexkit

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.ZipFile
import org.luckypray.dexkit.query.FindMethod
import org.luckypray.dexkit.result.MethodData

class DexKitBridge private constructor(private val path: File) : AutoCloseable {
    private val methods: List<MethodData> by lazy { scan() }

    // The stand-in scans on the calling thread, one query at a time: these limits always hold.
    fun setThreadNum(num: Int) {}

    fun setMaxConcurrentQueries(num: Int) {}

    fun findMethod(init: FindMethod.() -> Unit): List<MethodData> {
        val matcher = FindMethod().apply(init).methodMatcher
        return methods.filter { matcher.matches(it) }
    }

    /**
     * Does nothing in this stub, unlike DexKit's bridge, whose close frees the native scanner it
     * holds.
     */
    override fun close() {}

    /**
     * Reads JVM .class files from a folder tree or a zip archive, whereas DexKit reads the dex
     * files inside an APK.
     */
    private fun scan(): List<MethodData> {
        val index = LinkedHashMap<String, MethodData>()
        if (path.isDirectory) {
            path.walkTopDown().filter { it.name.endsWith(".class") }.forEach { readClass(it.readBytes(), index) }
        } else {
            ZipFile(path).use { zip ->
                zip.entries().asSequence().filter { it.name.endsWith(".class") }
                    .forEach { entry -> readClass(zip.getInputStream(entry).readBytes(), index) }
            }
        }
        return index.values.toList()
    }

    // Reads one class file: each method's loaded strings (ldc, and the constant parts of string concatenation) and calls.
    private fun readClass(bytes: ByteArray, index: MutableMap<String, MethodData>) {
        val input = DataInputStream(ByteArrayInputStream(bytes))
        input.skipBytes(8)
        val count = input.readUnsignedShort()
        val tags = IntArray(count)
        val utf = arrayOfNulls<String>(count)
        val refs = Array(count) { IntArray(2) }
        var i = 1
        while (i < count) {
            val tag = input.readUnsignedByte()
            tags[i] = tag
            when (tag) {
                1 -> utf[i] = input.readUTF()
                3, 4 -> input.skipBytes(4)
                5, 6 -> { input.skipBytes(8); i++ }
                7, 8, 16, 19, 20 -> refs[i][0] = input.readUnsignedShort()
                15 -> { input.skipBytes(1); refs[i][0] = input.readUnsignedShort() }
                else -> { refs[i][0] = input.readUnsignedShort(); refs[i][1] = input.readUnsignedShort() }
            }
            i++
        }
        fun className(classIndex: Int) = utf[refs[classIndex][0]]!!
        input.skipBytes(2)
        val owner = className(input.readUnsignedShort()).replace('/', '.')
        input.skipBytes(2)
        input.skipBytes(2 * input.readUnsignedShort())
        repeat(input.readUnsignedShort()) {
            input.skipBytes(6)
            repeat(input.readUnsignedShort()) { input.skipBytes(2); input.skipBytes(input.readInt()) }
        }
        class Found(val name: String, val desc: String, val strings: MutableList<String>, val invokes: List<String>, val dynamic: List<Int>)
        val found = ArrayList<Found>()
        repeat(input.readUnsignedShort()) {
            input.skipBytes(2)
            val name = utf[input.readUnsignedShort()]!!
            val desc = utf[input.readUnsignedShort()]!!
            val strings = ArrayList<String>()
            val invokes = ArrayList<String>()
            val dynamic = ArrayList<Int>()
            repeat(input.readUnsignedShort()) {
                val attr = utf[input.readUnsignedShort()]
                val body = ByteArray(input.readInt()).also { input.readFully(it) }
                if (attr != "Code") return@repeat
                val code = DataInputStream(ByteArrayInputStream(body, 8, body.size - 8))
                val length = ByteBuffer.wrap(body).getInt(4)
                fun pc() = body.size - 8 - code.available()
                while (pc() < length) {
                    val at = pc()
                    val op = code.readUnsignedByte()
                    val size = when (op) {
                        0x12, 0x13 -> {
                            val cp = if (op == 0x12) code.readUnsignedByte() else code.readUnsignedShort()
                            if (tags[cp] == 8) strings += utf[refs[cp][0]]!!
                            0
                        }
                        in 0xb6..0xb9 -> {
                            val ref = refs[code.readUnsignedShort()]
                            val nameAndType = refs[ref[1]]
                            invokes += "L${className(ref[0])};->${utf[nameAndType[0]]}${utf[nameAndType[1]]}"
                            if (op == 0xb9) 2 else 0
                        }
                        0xba -> { dynamic += refs[code.readUnsignedShort()][0]; 2 }
                        0xaa, 0xab -> {
                            code.skipBytes((4 - (at + 1) % 4) % 4 + 4)
                            if (op == 0xaa) { val low = code.readInt(); (code.readInt() - low + 1) * 4 } else code.readInt() * 8
                        }
                        0xc4 -> if (code.readUnsignedByte() == 0x84) 4 else 2
                        0x10, 0xa9, 0xbc, in 0x15..0x19, in 0x36..0x3a -> 1
                        0x11, 0x14, 0x84, in 0x99..0xa8, in 0xb2..0xb5, 0xbb, 0xbd, 0xc0, 0xc1, 0xc6, 0xc7 -> 2
                        0xc5 -> 3
                        0xc8, 0xc9 -> 4
                        else -> 0
                    }
                    code.skipBytes(size)
                }
            }
            found += Found(name, desc, strings, invokes, dynamic)
        }
        // The constant parts of string concatenation sit in the class's bootstrap method arguments.
        val bootstrapStrings = HashMap<Int, List<String>>()
        repeat(input.readUnsignedShort()) {
            val attr = utf[input.readUnsignedShort()]
            val body = ByteArray(input.readInt()).also { input.readFully(it) }
            if (attr != "BootstrapMethods") return@repeat
            val bootstrap = DataInputStream(ByteArrayInputStream(body))
            repeat(bootstrap.readUnsignedShort()) { n ->
                bootstrap.skipBytes(2)
                bootstrapStrings[n] = List(bootstrap.readUnsignedShort()) { bootstrap.readUnsignedShort() }
                    .filter { tags[it] == 8 }
                    .flatMap { utf[refs[it][0]]!!.split('\u0001', '\u0002') }
                    .filter { it.isNotEmpty() }
            }
        }
        found.forEach { method ->
            method.dynamic.forEach { method.strings += bootstrapStrings[it].orEmpty() }
            val data = MethodData(owner, method.name, method.desc, method.strings, method.invokes, index)
            index[data.descriptor] = data
        }
    }

    companion object {
        @JvmStatic
        fun create(apkPath: String): DexKitBridge {
            val path = File(apkPath)
            require(path.exists()) { "no such file: $apkPath" }
            return DexKitBridge(path)
        }
    }
}
