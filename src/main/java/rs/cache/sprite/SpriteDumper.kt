/*
 * Writes each frame of one sprite archive as a PNG named archiveId_frame.png in the dump
 * directory, creating that directory first.
 */
package rs.cache.sprite

import java.io.File

import javax.imageio.ImageIO

import properties.PropertyValues

object SpriteDumper {
    fun dump(archiveId: Int) {
        val file = File(PropertyValues.dump_path)
        if (!file.exists()) {
            file.mkdirs()
        }
        // A missing or undecodable archive yields null, so nothing is written.
        SpriteLoader.getArchive(archiveId)?.let { archive ->
            for (frame in 0 until archive.size()) {
                val outputFile = File(PropertyValues.dump_path, "${archiveId}_${frame}.png")
                // A failing frame is logged and skipped, and later frames are still dumped.
                try {
                    ImageIO.write(archive.getSprite(frame), "png", outputFile)
                } catch (e: Exception) {
                    println("Could not dump sprite $archiveId error -> ${e.message}")
                }
            }
        }
    }
}
