/*
 * Round-trip tests for SpriteArchive. Frames set from BufferedImages are encoded, decoded from a
 * ByteBuffer and compared pixel by pixel. A hand-built encoding checks where a frame is placed,
 * and a palette overflow must fail with a message.
 */
package rs.cache.sprite

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SpriteArchiveTest {
    /**
     * Reads every pixel as an ARGB int in row order, so two images can be compared as lists.
     */
    private fun pixels(image: BufferedImage) = image.getRGB(0, 0, image.width, image.height, null, 0, image.width).toList()

    private fun image(width: Int, height: Int, argb: (Int, Int) -> Int) = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).apply {
        for (x in 0 until width) for (y in 0 until height) setRGB(x, y, argb(x, y))
    }

    @Test
    fun `transparent, opaque and half-transparent frames come back the same`() {
        // Pixels on the diagonal x == y are fully transparent 0; every other pixel is opaque, with
        // a colour that changes with its position.
        val opaque = image(4, 3) { x, y -> if (x == y) 0 else 0xFF000000.toInt() or (x * 0x40 shl 16) or (y * 0x30) or 0x100 }
        // Alpha grows as x*60 + y, from 0 at the origin to 182, so the frame mixes fully
        // transparent and partly transparent pixels of one colour.
        val translucent = image(4, 3) { x, y -> ((x * 60 + y) shl 24) or 0x00AA55 }
        val archive = SpriteArchive(4, 3, 2)
        archive.setFrame(0, opaque)
        archive.setFrame(1, translucent)
        archive.setFrame(2, opaque)

        val data = archive.encode()
        val decoded = SpriteArchive.decode(ByteBuffer.wrap(data.array()))!!
        assertEquals(3, decoded.size())
        assertEquals(4 to 3, decoded.width to decoded.height)
        assertEquals(pixels(opaque), pixels(decoded.getSprite(0)!!))
        // A pixel with alpha 0 comes back as 0 and loses its colour bits, while every other alpha
        // is kept.
        assertEquals(pixels(translucent).map { if (it ushr 24 == 0) 0 else it }, pixels(decoded.getSprite(1)!!))
        assertEquals(pixels(opaque), pixels(decoded.getSprite(2)!!))
        // Index 3 is past the last of the three frames and reads as null.
        assertNull(decoded.getSprite(3))
        // Re-encoding the decoded archive must give the same bytes.
        assertContentEquals(data.array(), decoded.encode().array())
        // An empty buffer decodes to null instead of throwing.
        assertNull(SpriteArchive.decode(ByteBuffer.wrap(ByteArray(0))))
    }

    @Test
    fun `a frame stored column by column sits at its offset`() {
        // Writes the archive by hand as big-endian DataOutputStream fields, so the decoder is
        // checked against bytes that encode did not produce.
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            writeByte(1)
            write(byteArrayOf(1, 2, 0, 2, 1, 1))
            writeByte(0); writeShort(0x0000FF)
            writeByte(0xFF); writeShort(0)
            writeShort(4); writeShort(5); writeByte(2)
            writeShort(1); writeShort(2); writeShort(2); writeShort(3)
            writeShort(1)
        }
        val frame = SpriteArchive.decode(ByteBuffer.wrap(bytes.toByteArray()))!!.getSprite(0)!!
        assertEquals(4 to 5, frame.width to frame.height)
        val blue = 0xFF0000FF.toInt()
        val red = 0xFFFF0000.toInt()
        assertEquals(listOf(blue, red, 0), (2..4).map { y -> frame.getRGB(1, y) })
        assertEquals(listOf(red, blue, blue), (2..4).map { y -> frame.getRGB(2, y) })
        assertEquals(0, frame.getRGB(0, 0))
    }

    @Test
    fun `more colours than the palette holds fail with a message`() {
        val archive = SpriteArchive(16, 16, 1)
        // A 16 by 17 frame with a distinct opaque colour per pixel holds 16*17 = 272 colours, and
        // the error message must quote that count.
        archive.setFrame(0, image(16, 17) { x, y -> 0xFF000000.toInt() or (y * 16 + x + 1) })
        val error = assertFailsWith<IllegalArgumentException> { archive.encode() }
        assertTrue(error.message!!.contains("272 colours"))
    }
}
