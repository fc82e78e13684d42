// Stand-in for the cache library's fs.com.alex.Cache (Alex's cache library, served by no registry):
// opens a cache folder as a plain Store, where file F of archive A of index I is the file I/A/F.
package fs.com.alex

import fs.com.alex.store.Store

object Cache {
    @JvmField
    var store: Store? = null

    fun init(path: String) {
        store = Store(path)
    }

    fun getStore(): Store? = store
}
