/*
 * Writes the sample cache to the settings' cache path, prints interface 834, and counts one
 * componentHash line for each of its 11 components. It then repeats the print with a settings file
 * that has no paths, and restores the file in `finally`.
 */
package util

import fs.com.alex.Cache
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import sample.SampleCache

class PrinterTest {
    @Test
    fun `printer writes interface 834 of the settings' cache`() {
        SampleCache.main(emptyArray())
        // Clears the store that SampleCache.main left open, so Printer must open the cache itself.
        Cache.store = null
        // Deleted first, so the count reads output written by this run only.
        val print = File("data/prints/interface_834.txt").apply { delete() }
        Printer.main(emptyArray())
        assertEquals(11, Regex("comp.componentHash = ").findAll(print.readText()).count())

        val settings = File("data/settings.properties")
        val saved = settings.readText()
        print.delete()
        try {
            settings.writeText("# no paths: the defaults hold\n")
            Printer.main(emptyArray())
        } finally {
            settings.writeText(saved)
        }
        assertEquals(11, Regex("comp.componentHash = ").findAll(print.readText()).count())
    }
}
