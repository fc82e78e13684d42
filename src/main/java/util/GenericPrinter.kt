/*
 * Dumps component definitions as Java-style assignment lines into text files under data/prints.
 * Both public entry points look up an interface's components and pass each non-null one to the
 * private printComponent. That method reads every declared field by reflection, filters the fields
 * with shouldPrint, formats them with format, and then appends the "on…" and rightClickOptions
 * fields through printScripts. One writer is shared per output file and flushed after each
 * component, and exceptions are printed rather than rethrown.
 */
package util

import java.io.File
import java.io.FileWriter
import java.lang.reflect.Field
import rs.cache.ComponentDefinition
import rs.cache.IComponentSettings

object GenericPrinter {
    /**
     * Runs once when the object is first used, creating the root folder if it is absent.
     */
    private val outputDir: File = File("data/prints/").apply { if (!exists()) mkdirs() }

    /**
     * Print a single component by interfaceId and componentId.
     * Writes to outputDir/<interfaceId>/component_<componentId>.txt
     */
    fun printComponent(interfaceId: Int, componentId: Int) {
        try {
            // per-interface folder
            val folder = File(outputDir, interfaceId.toString()).apply { if (!exists()) mkdirs() }
            val file = File(folder, "component_${componentId}.txt")
            FileWriter(file).use { out ->
                val comps = ComponentDefinition.getInterface(interfaceId, true)
                // FileWriter has already created or truncated the file by this point, so a failed
                // lookup must remove it.
                if (comps == null || componentId >= comps.size || comps[componentId] == null) {
                    println("Component not found: $interfaceId:$componentId")
                    out.close(); file.delete()
                    // Because use is inline, this returns from the whole function, and use still
                    // closes the writer.
                    return
                }

                printComponent(comps[componentId], out)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Print an entire interface (all components in the interface).
     * Writes to outputDir/interface_<interfaceId>.txt
     */
    fun printInterface(interfaceId: Int) {
        try {
            val file = File(outputDir, "interface_${interfaceId}.txt")
            // An existing interface file is overwritten, not appended to.
            FileWriter(file).use { out ->
                val comps = ComponentDefinition.getInterface(interfaceId, true)
                if (comps == null) {
                    println("Interface not found: $interfaceId")
                    out.close(); file.delete()
                    return
                }
                for (comp in comps) {
                    if (comp == null) continue
                    printComponent(comp, out)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun printComponent(comp: ComponentDefinition?, out: FileWriter) {
        // Starts at the runtime class and climbs superclasses until null, so inherited fields are
        // printed too, after the subclass's own.
        var clazz: Class<in ComponentDefinition>? = comp!!.javaClass
        while (clazz != null) {
            for (field in clazz.declaredFields) {
                // Needed so private fields can be read.
                field.isAccessible = true
                val value = field[comp]
                if (shouldPrint(field, value)) {
                    out.write("comp.${field.name} = ${format(value)};\n")
                }
            }
            clazz = clazz.superclass
        }

        // Only the runtime class's own declared fields are scanned here, not inherited ones.
        printScripts(comp, out)

        out.write("\n\n")
        out.flush()
        println(">>> Copied component: ${comp.interfaceId}:${comp.componentId}")
    }

    private fun shouldPrint(field: Field, value: Any?): Boolean {
        if (value == null) return false
        val name = field.name
        if (name == "componentDefinition" || name == "Companion" || name.startsWith("hash") || name == "storeIndex" || name == "logger") return false

        val type = field.type

        // These fields are held back so printScripts can write them after all the other fields.
        if (name.startsWith("on") || name == "rightClickOptions") {
            return false
        }

        // Blank strings are skipped, so "  " is not printed.
        if (type == String::class.java) return (value as String).trim().isNotEmpty()

        if (type == Boolean::class.java || type == Boolean::class.javaPrimitiveType) {
            return value as Boolean
        }

        // Both 0 and -1 count as unset, so an int of 5 prints, an int of -1 does not, and 0.5
        // prints.
        if (Number::class.java.isAssignableFrom(type) || type.isPrimitive) {
            val n = (value as Number).toDouble()
            return n != 0.0 && n != -1.0 // skip empty or sentinel values
        }

        // [0, -1, 0] is skipped but [0, 3] is printed, while an Object array prints whenever it is
        // non-empty.
        if (type.isArray) {
            return when (value) {
                is Array<*> -> value.isNotEmpty()
                is IntArray -> value.isNotEmpty() && (value.any { it != 0 && it != -1 }) // skip empty/default
                is ByteArray -> value.isNotEmpty() && (value.any { it != 0.toByte() })
                else -> true
            }
        }

        if (IComponentSettings::class.java.isAssignableFrom(type))
            return true

        // Any other non-null value is printed.
        return true
    }

    /** Formats a value as Java source; strings get characters outside printable ASCII escaped as \uXXXX. */
    internal fun format(value: Any?): String = when (value) {
        // Arrays become Java array initializers, and Object array elements are formatted
        // recursively.
        null -> "null"
        is String -> "\"${escapeUnicode(value)}\""
        is IntArray -> value.joinToString(prefix = "new int[]{", postfix = "}", separator = ", ")
        is ByteArray -> value.joinToString(prefix = "new byte[]{", postfix = "}", separator = ", ")
        is Array<*> -> value.joinToString(prefix = "new Object[]{", postfix = "}", separator = ", ") { format(it) }
        is IComponentSettings -> "new IComponentSettings(${value.settings}, ${value.mask})"
        else -> value.toString()
    }

    private fun escapeUnicode(s: String): String {
        val sb = StringBuilder()
        for (c in s) {
            sb.append(
                when (c) {
                    '"', '\\' -> "\\$c"
                    in '\u0020'..'\u007E' -> c // printable ASCII
                    else -> "\\u%04X".format(c.code)
                }
            )
        }
        return sb.toString()
    }

    private fun printScripts(comp: ComponentDefinition?, out: FileWriter) {
        for (field in comp!!.javaClass.declaredFields) {
            field.isAccessible = true
            // Unlike shouldPrint, no value or emptiness filter applies here, so an empty array
            // still prints.
            val value = field[comp] ?: continue // skip nulls
            val name = field.name
            if (name.startsWith("on") || name == "rightClickOptions") {
                out.write("comp.${name} = ${format(value)};\n")
            }
        }
    }
}
