/*
 * Reads and writes project archives as zip files that hold a layers JSON entry, a PNG texture
 * rendered from those layers, and any user image files the layers point to. Writing starts from a
 * temporary directory: writeToZip reads the layers entry there, parses it through ProjectIO,
 * regenerates the texture with BitmapGenerator, and copies in the referenced user images. Reading
 * goes the other way, either pulling one named entry's bytes out of a stream or unpacking every
 * entry into a directory with extractProject. The suspend functions switch to the IO dispatcher;
 * the stream lookups run on the caller's thread.
 */
package com.vallenex.tunnellwp.io.project

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.vallenex.tunnellwp.io.BitmapGenerator
import com.vallenex.tunnellwp.io.FilenameGenerator
import com.vallenex.tunnellwp.repository.ProjectRepository
import com.vallenex.tunnellwp.utils.Logger

import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.teltanex.facepaint.layers.LayerData

import org.json.JSONArray

object CompressedProjectIO {
    /**
     * Compared as a bare suffix with no leading dot.
     */
    const val FILE_EXTENSION_V1 = "sp"
    const val ENTRY_NAME_LAYERS_JSON = "layers.spj"
    private const val ENTRY_NAME_TEXTURE = "texture.png"

    fun isFileCompatible(filename: String?): Boolean {
        // A null name yields false through the == true comparison rather than throwing.
        return filename?.endsWith(FILE_EXTENSION_V1, ignoreCase = true) == true
    }

    suspend fun createEmptyFile(context: Context, dir: File, filename: String?): File =
        withContext(Dispatchers.IO) {
            dir.resolve(filename ?: FilenameGenerator.buildCompressedProjectFilename())
                .apply {
                    // An existing file is returned untouched; a new one gets "[]" as its layers
                    // entry and a texture generated from an empty layer list.
                    if (!exists()) {
                        createNewFile()
                        ZipOutputStream(BufferedOutputStream(FileOutputStream(this), DEFAULT_BUFFER_SIZE)).use { out ->
                            out.putNextEntry(ZipEntry(ENTRY_NAME_LAYERS_JSON))
                            out.write(JSONArray().toString(0).toByteArray(Charsets.UTF_8))
                            out.closeEntry()
                            out.putNextEntry(ZipEntry(ENTRY_NAME_TEXTURE))
                            val blankTexture = BitmapGenerator.generateTexture(context, emptyList())
                            blankTexture.compress(Bitmap.CompressFormat.PNG, 100, out)
                            out.closeEntry()
                        }
                    }
                }
        }

    suspend fun writeToZip(context: Context, tempDir: File, outFile: File) =
        withContext(Dispatchers.IO) {
            if (!outFile.exists()) {
                outFile.createNewFile()
            }
            // FileOutputStream truncates, so any earlier archive content is replaced rather than
            // appended to.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(outFile), DEFAULT_BUFFER_SIZE)).use { out ->
                val imageLayersFile = File(tempDir, ENTRY_NAME_LAYERS_JSON)
                val layersBytes = imageLayersFile.readBytes()
                val layers = ProjectIO.loadLayerData(
                    layersBytes
                )
                // Only layers with a URI that ProjectRepository treats as a user image are
                // bundled, keyed by the last path segment; a URI ending in "/img_1.png" becomes
                // entry "img_1.png", read from tempDir.
                val userImageUris = layers
                    .mapNotNull { it.uri?.let(Uri::parse) }
                    .filter { ProjectRepository.isUserImageUri(it) }
                val userImageFilenames = userImageUris.mapNotNull { it.lastPathSegment }
                Logger.d("layers: $layers")
                Logger.d("user images: $userImageFilenames")
                // The layers bytes are copied verbatim, so the archive keeps the exact JSON that
                // was parsed above.
                writeEntryBytes(out, ENTRY_NAME_LAYERS_JSON, layersBytes)
                val textureBitmap = BitmapGenerator.generateTexture(context, layers)
                val textureStream = ByteArrayOutputStream()
                textureBitmap.compress(Bitmap.CompressFormat.PNG, 100, textureStream)
                writeEntryBytes(out, ENTRY_NAME_TEXTURE, textureStream.toByteArray())
                userImageFilenames.forEach {
                    val srcFile = tempDir.resolve(it)
                    // An image missing from tempDir is skipped without error, so the archive is
                    // still produced.
                    if (srcFile.exists()) {
                        writeEntryBytes(out, it, srcFile.readBytes())
                    }
                }
            }
        }

    /**
     * ZipOutputStream accepts one open entry at a time, so each entry is fully written and closed
     * before the next starts.
     */
    private fun writeEntryBytes(zipOutputStream: ZipOutputStream, name: String, bytes: ByteArray) {
        val entry = ZipEntry(name)
        Logger.d("writing entry <$name>")
        zipOutputStream.putNextEntry(entry)
        zipOutputStream.write(bytes)
        zipOutputStream.closeEntry()
    }

    fun getLayersInputStream(inputStream: InputStream): InputStream? {
        return getEntryInputStream(inputStream, ENTRY_NAME_LAYERS_JSON)
    }

    fun getTextureInputStream(inputStream: InputStream): InputStream? {
        return getEntryInputStream(inputStream, ENTRY_NAME_TEXTURE)
    }

    fun getLayersBytes(inputStream: InputStream): ByteArray? {
        return getEntryBytes(inputStream, ENTRY_NAME_LAYERS_JSON)
    }

    /**
     * The whole entry is buffered in memory before being wrapped as a stream.
     */
    fun getEntryInputStream(inputStream: InputStream, entryName: String): ByteArrayInputStream? {
        val bytes = getEntryBytes(inputStream, entryName)
        return if (bytes != null) {
            ByteArrayInputStream(bytes)
        } else null
    }

    /**
     * Scans entries in order and returns the first exact name match. The given stream is consumed
     * and closed in every case, so each lookup needs a fresh stream. Entry names are collected
     * only for the log message when nothing matches. A read failure logs and returns null.
     */
    fun getEntryBytes(inputStream: InputStream, entryName: String): ByteArray? {
        ZipInputStream(inputStream).use { zis ->
            val availableEntries = mutableListOf<String>()
            var entry = zis.nextEntry

            while (entry != null) {
                availableEntries.add(entry.name)
                if (entry.name == entryName) {
                    try {
                        val bytes = zis.readBytes()
                        zis.closeEntry()
                        return bytes
                    } catch (e: Exception) {
                        Logger.e("error reading entry <$entryName> from file", e)
                        return null
                    }

                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
            Logger.e("error reading entry <$entryName> from file entry not found in $availableEntries")
            return null
        }
    }

    suspend fun extractProject(zipInputStream: ZipInputStream, outDir: File) =
        withContext(Dispatchers.IO) {
            outDir.mkdirs()
            // Entries are written flat under outDir using their stored names; an existing file
            // with the same name is overwritten.
            zipInputStream.use { zis ->
                var entry: ZipEntry? = zis.nextEntry
                while (entry != null) {
                    val entryFile = File(outDir, entry.name)
                    // entries whose names would resolve outside outDir are skipped
                    if (entryFile.canonicalPath.startsWith(outDir.canonicalPath + File.separator)) {
                        BufferedOutputStream(entryFile.outputStream()).use { outputStream ->
                            zis.copyTo(outputStream)
                        }
                    }
                    // Closing the entry skips any unread data, so rejected entries do not
                    // desynchronise the stream.
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
        }

    /**
     * An absent layers entry and a null parse both produce an empty list, so callers see the same
     * result as for a project with no layers.
     */
    suspend fun loadLayers(projectInputStream: InputStream): List<LayerData> {
        val bytes = getLayersBytes(projectInputStream)
        return if (bytes != null) {
            ProjectIO.loadLayerData(bytes) ?: emptyList()
        } else {
            emptyList()
        }
    }
}
