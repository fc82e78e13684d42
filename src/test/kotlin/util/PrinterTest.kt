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
        Cache.store = null
        val print = File("data/prints/interface_834.txt").apply { delete() }
        Printer.main(emptyArray())
        assertEquals(11, Regex("comp.componentHash = ").findAll(print.readText()).count())
    }
}
