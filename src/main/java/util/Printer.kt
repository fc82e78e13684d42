package util

import javax.swing.UIDefaults
import javax.swing.UIManager
import kotlin.jvm.JvmStatic

object Printer {

    @JvmStatic
    fun main(args: Array<String>) {
        // Example usage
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
