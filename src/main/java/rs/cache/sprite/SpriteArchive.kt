/*
 * Converts a multi-frame indexed-colour sprite between its byte form and ARGB images. decode works
 * backwards from the buffer's end: the last short is the frame count; before it sit four arrays of
 * per-frame shorts (x offset, y offset, width, height), before those the canvas width, height and
 * palette count, and before those the palette, while pixel data runs from byte 0. encode writes
 * the same layout, collecting one shared palette while it writes pixels, and throws
 * IllegalArgumentException when the frames use more than 255 colours. setFrame and removeFrame
 * edit the frame list in place.
 */
package rs.cache.sprite

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * A sprite (index 8: archive = sprite id, file 0): frames on a [width] x [height] canvas that share
 * one palette of at most 255 colours besides the transparent one.
 */
class SpriteArchive(var width: Int, var height: Int, frameCount: Int) {

    /**
     * Each frame starts as a blank, fully transparent canvas.
     */
    private val frames = MutableList(frameCount) { BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB) }

    fun size(): Int = frames.size

    fun getSprite(frame: Int): BufferedImage? = frames.getOrNull(frame)

    // Replaces a frame, or adds one when index is size()
    fun setFrame(index: Int, image: BufferedImage) {
        // Any index other than size() must name an existing frame, or the list throws. The canvas
        // only grows: a 40x20 image on a 32x32 sprite makes it 40x32.
        if (index == frames.size) frames.add(image) else frames[index] = image
        width = maxOf(width, image.width)
        height = maxOf(height, image.height)
    }

    fun removeFrame(index: Int) {
        frames.removeAt(index)
    }

    fun encode(): ByteBuffer {
        val palette = LinkedHashMap<Int, Int>()
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        // Frames are written row by row (bit 0x1 is never set) at their own size with offsets 0.
        for (frame in frames) {
            val pixels = frame.getRGB(0, 0, frame.width, frame.height, null, 0, frame.width)
            // Alpha bytes are written only when a pixel is partly transparent; fully clear and
            // fully opaque pixels are carried by the index alone.
            val hasAlpha = pixels.any { (it ushr 24) != 0 && (it ushr 24) != 0xFF }
            out.writeByte(if (hasAlpha) 0x2 else 0)
            for (pixel in pixels) {
                // Alpha 0 maps to index 0; other RGB values get indices in first-seen order
                // starting at 1.
                out.writeByte(if (pixel ushr 24 == 0) 0 else palette.getOrPut(pixel and 0xFFFFFF) { palette.size + 1 })
            }
            if (hasAlpha) pixels.forEach { out.writeByte(it ushr 24) }
        }
        // Checked after the pixels are written, because the palette is complete only then.
        require(palette.size <= MAX_COLOURS) {
            "The sprite has ${palette.size} colours; a sprite holds at most $MAX_COLOURS."
        }
        // Each colour as three bytes: red, then green and blue as one short.
        palette.keys.forEach {
            out.writeByte(it shr 16)
            out.writeShort(it)
        }
        out.writeShort(width)
        out.writeShort(height)
        out.writeByte(palette.size)
        // Offsets are written as zero for every frame.
        frames.forEach { out.writeShort(0) }
        frames.forEach { out.writeShort(0) }
        frames.forEach { out.writeShort(it.width) }
        frames.forEach { out.writeShort(it.height) }
        out.writeShort(frames.size)
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    companion object {
        private const val MAX_COLOURS = 255

        // Reads a sprite; null for data that holds none
        fun decode(buffer: ByteBuffer): SpriteArchive? {
            // With count 2 the per-frame arrays take 16 bytes and the header 5, so the header
            // starts 23 bytes before the end. Null when the buffer is shorter than the trailer or
            // holds no frames.
            val end = buffer.limit()
            if (end < 2) return null
            val count = buffer.u16(end - 2)
            val header = end - 2 - 5 - 8 * count
            if (count == 0 || header < 0) return null

            val archive = SpriteArchive(buffer.u16(header), buffer.u16(header + 2), 0)
            // Index 0 is kept for transparency, so a palette count of 3 gives a 4-entry table.
            val palette = IntArray(buffer.u8(header + 4) + 1)
            val paletteStart = header - 3 * (palette.size - 1)
            for (i in 1 until palette.size) {
                val position = paletteStart + 3 * (i - 1)
                // A stored 0 is read as 1, so only index 0 yields colour 0, which the opaque
                // branch below turns into a transparent pixel.
                palette[i] = ((buffer.u8(position) shl 16) or buffer.u16(position + 1)).takeIf { it != 0 } ?: 1
            }

            var position = 0
            for (frame in 0 until count) {
                val offsetX = buffer.u16(header + 5 + 2 * frame)
                val offsetY = buffer.u16(header + 5 + 2 * (count + frame))
                val w = buffer.u16(header + 5 + 2 * (2 * count + frame))
                val h = buffer.u16(header + 5 + 2 * (3 * count + frame))
                val flags = buffer.u8(position++)
                // Bit 0x1 stores pixels column by column. With w 3, h 2 and i 3, by column gives x
                // 1, y 1; by row gives x 0, y 1.
                val byColumn = flags and 0x1 != 0
                val hasAlpha = flags and 0x2 != 0
                val indices = position
                position += w * h
                val alphas = position
                if (hasAlpha) position += w * h

                // Each frame is drawn at its offset on a canvas of the sprite's size; a frame
                // reaching past it makes setRGB throw.
                val image = BufferedImage(archive.width, archive.height, BufferedImage.TYPE_INT_ARGB)
                for (i in 0 until w * h) {
                    val x = if (byColumn) i / h else i % w
                    val y = if (byColumn) i % h else i / w
                    val colour = palette[buffer.u8(indices + i)]
                    val argb = when {
                        // With alpha bytes, the alpha comes from them even for index 0.
                        hasAlpha -> (buffer.u8(alphas + i) shl 24) or colour
                        colour == 0 -> 0
                        else -> (0xFF shl 24) or colour
                    }
                    image.setRGB(offsetX + x, offsetY + y, argb)
                }
                archive.frames.add(image)
            }
            return archive
        }

        private fun ByteBuffer.u8(position: Int): Int = get(position).toInt() and 0xFF

        private fun ByteBuffer.u16(position: Int): Int = getShort(position).toInt() and 0xFFFF
    }
}
