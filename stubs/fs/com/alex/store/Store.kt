// Stand-in for the cache library's fs.com.alex.store.Store: the indexes of a cache folder.
package fs.com.alex.store

import java.io.File

class Store(path: String) {
    val indexes: Array<Index> = Array(INDEX_COUNT) { Index(File(path, it.toString())) }

    companion object {
        const val INDEX_COUNT = 37
    }
}
