// Stand-in for the cache library's fs.com.alex.store.Index: one index of a cache folder, where file F
// of archive A is the file A/F under the index's folder. Writes reach the disk at once.
package fs.com.alex.store

import java.io.File

class Index(private val folder: File) {
    // archive id -> its file ids, read from the folder
    private val table = sortedMapOf<Int, MutableSet<Int>>()
    private val cachedFiles = mutableMapOf<Long, ByteArray>()

    init {
        rewriteTable()
    }

    val lastArchiveId: Int
        get() = if (table.isEmpty()) -1 else table.lastKey()

    fun getLastFileId(archive: Int): Int = table[archive]?.maxOrNull() ?: -1

    fun getFile(archive: Int, file: Int): ByteArray? {
        if (table[archive]?.contains(file) != true) return null
        return cachedFiles.getOrPut(key(archive, file)) { fileOf(archive, file).readBytes() }
    }

    fun putFile(archive: Int, file: Int, data: ByteArray): Boolean {
        val target = fileOf(archive, file)
        if (!target.parentFile.isDirectory && !target.parentFile.mkdirs()) return false
        target.writeBytes(data)
        table.getOrPut(archive) { sortedSetOf() }.add(file)
        cachedFiles[key(archive, file)] = data.copyOf()
        return true
    }

    fun removeFile(archive: Int, file: Int) {
        fileOf(archive, file).delete()
        cachedFiles.remove(key(archive, file))
        table[archive]?.let { files ->
            files.remove(file)
            if (files.isEmpty()) table.remove(archive)
        }
    }

    fun resetCachedFiles() {
        cachedFiles.clear()
    }

    // Reads the table of archives and files again from the folder
    fun rewriteTable() {
        table.clear()
        folder.listFiles()?.forEach { archive ->
            val id = archive.name.toIntOrNull() ?: return@forEach
            val files = archive.listFiles()?.mapNotNull { it.name.toIntOrNull() }.orEmpty()
            if (files.isNotEmpty()) table[id] = files.toSortedSet()
        }
    }

    private fun fileOf(archive: Int, file: Int) = File(File(folder, archive.toString()), file.toString())

    private fun key(archive: Int, file: Int) = (archive.toLong() shl 32) or file.toLong()
}
