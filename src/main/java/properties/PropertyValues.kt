/*
 * Holds the cache and dump paths as mutable global state that loadValues fills from the settings
 * file; loadValues throws if that file cannot be opened.
 */
package properties

import java.io.File
import java.util.Properties

// The editor's settings, read from data/settings.properties
object PropertyValues {
    private const val SETTINGS_FILE = "data/settings.properties"

    var cache_path: String = ""
    var dump_path: String = ""

    fun loadValues() {
        val properties = Properties()
        File(SETTINGS_FILE).reader().use { properties.load(it) }
        cache_path = properties.getProperty("cache_path", "data/cache")
        dump_path = properties.getProperty("dump_path", "data/dumps")
    }

    fun setCachePath(path: String) {
        cache_path = path
    }
}
