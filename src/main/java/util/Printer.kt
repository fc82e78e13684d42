/*
 * Command-line entry that loads property values, opens the cache at the configured path, then
 * prints interface 834; loading must come first because cache_path is read from it.
 */
package util

import fs.com.alex.Cache
import javax.swing.UIDefaults
import javax.swing.UIManager
import kotlin.jvm.JvmStatic
import properties.PropertyValues

object Printer {

    @JvmStatic
    fun main(args: Array<String>) {
        // Example usage
        PropertyValues.loadValues()
        Cache.init(PropertyValues.cache_path)
        GenericPrinter.printInterface(834)
    }

    fun printKeys() {
        val d: UIDefaults = UIManager.getDefaults()
        val keysList = java.util.Collections.list(d.keys())
        for (k in keysList) {
            println(k)
        }
    }
}
