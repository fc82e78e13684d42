package rs.cache.sprite

import fs.com.alex.Cache
import fs.com.alex.store.Index

import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic

/**
 * A central manager that loads, caches, and manages access to [SpriteArchive]s
 * stored in the cache index (index 8).
 */
object SpriteLoader {

    private val spriteCache = ConcurrentHashMap<Int, SpriteArchive>()

    /**
     * Returns the number of sprite archive groups in the sprite index.
     */
    val numSprites: Int
        get() = spriteIndex.lastArchiveId + 1

    /**
     * Loads a [SpriteArchive] by its [archiveId] from the sprite index, decodes it,
     * caches the result, and returns it. Returns `null` if not found.
     */
    fun getArchive(archiveId: Int): SpriteArchive? {
        // Only successfully decoded archives are cached. A missing or undecodable archive is
        // looked up in the index again on every call.
        spriteCache[archiveId]?.let { return it }

        // Every archive keeps its sprite data in file 0 of its group.
        val data = spriteIndex.getFile(archiveId, 0) ?: return null
        val archive = SpriteArchive.decode(ByteBuffer.wrap(data))
            ?: return null
        spriteCache[archiveId] = archive

        return archive
    }

    /**
     * Retrieves the first sprite from a sprite archive as a [BufferedImage].
     * Returns `null` if the sprite archive cannot be found.
     */
    @JvmStatic
    fun getSprite(archiveId: Int): BufferedImage? {
        // This overload always returns frame 0.
        return getSprite(archiveId, 0)
    }

    /**
     * Retrieves a specific frame in an [archiveId] sprite as a [BufferedImage].
     */
    private fun getSprite(archiveId: Int, frame: Int): BufferedImage? {
        return getArchive(archiveId)?.getSprite(frame)
    }

    /**
     * Returns the raw sprite data as a [ByteBuffer] of the specified [archiveId] or `null` if it doesn't exist.
     */
    fun getRaw(archiveId: Int): ByteBuffer? {
        // This reads the index on every call and skips the decoded-archive cache.
        val file = spriteIndex.getFile(archiveId, 0) ?: return null
        return ByteBuffer.wrap(file)
    }

    /**
     * Attempts to write a sprite archive to the cache.
     *
     * @param archiveId The archive ID to write to.
     * @param data The byte array of encoded sprite data.
     * @return `true` if the sprite was successfully written, `false` otherwise.
     */
    fun put(archiveId: Int, data: ByteArray): Boolean {
        // The cached archive is evicted only when the write succeeds. A failed write leaves the
        // old decoded archive in place.
        val success = spriteIndex.putFile(archiveId, 0, data)
        if (success) {
            // Invalidate any cached version of this sprite
            spriteCache.remove(archiveId)
            println("[SpriteLoader] Sprite $archiveId written to cache (${data.size} bytes)")
        } else {
            println("[SpriteLoader] Failed to write sprite [$archiveId]")
        }
        return success
    }

    /**
     * Attempts to remove a sprite from the cache.
     *
     * @param archiveId The sprite ID to remove.
     * @return `true` if the sprite was successfully removed, `false` otherwise.
     */
    fun removeArchive(archiveId: Int): Boolean {
        // Remove from cache
        spriteCache.remove(archiveId)
        // The cache entry is already gone before this write, so it stays evicted even if the write
        // fails.
        val success = spriteIndex.putFile(archiveId, 0, ByteArray(0)) // Write empty data

        if (success) {
            println("[SpriteLoader] Sprite $archiveId removed from cache")
        } else {
            println("[SpriteLoader] Failed to remove sprite [$archiveId]")
        }
        return success
    }

    /**
     * Retrieves the main sprite [Index], containing all [SpriteArchive] groups.
     */
    private val spriteIndex: Index
        get() = Cache.getStore()!!.indexes[8]
}
