/*
 * Maps component type numbers to display names and back, and splits semicolon-separated property
 * text into script and trigger arrays. Every function is stateless and reads only the fixed name
 * table.
 */
package fs.com.alex.utils

import rs.cache.ComponentDefinition

object Utils {
    private val componentTypes = mapOf(
        0 to "layer",
        1 to "model list",
        2 to "inventory",
        3 to "figure",
        4 to "text",
        5 to "sprite",
        6 to "model",
        9 to "line"
    )

    fun getTypeName(type: Int): String = componentTypes[type] ?: "unknown"

    /**
     * Matching ignores case, so "Line" gives 9, and a name that is not in the table gives -1.
     */
    fun getTypeId(name: String): Int =
        componentTypes.entries.firstOrNull { it.value.equals(name, ignoreCase = true) }?.key ?: -1

    fun isHidden(comp: ComponentDefinition): Boolean = comp.hidden

    // Reads a script written as "id;arg;arg": numbers become Int, other text String
    fun getScriptArray(text: String): Array<Any?>? {
        if (text.isBlank()) return null
        return text.split(";").map { it.trim().toIntOrNull() ?: it.trim() }.toTypedArray()
    }

    // Reads a trigger list written as "id;id;id"
    fun getConfigArray(text: String): IntArray? {
        if (text.isBlank()) return null
        // Pieces that are not whole numbers are dropped instead of failing the parse.
        return text.split(";").mapNotNull { it.trim().toIntOrNull() }.toIntArray()
    }
}
