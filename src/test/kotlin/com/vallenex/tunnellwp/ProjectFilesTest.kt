/*
 * Checks the project file rules. ProjectIO writes and reads the JSON layer list, including older
 * bare-array forms. CompressedProjectIO reads single zip entries and extracts archives, keeping
 * entries inside the target folder. ProjectRepository classifies uris by scheme, folder and
 * extension, AssetResolver matches texture uris to the bundled textures, and FilenameGenerator
 * builds image and export names. The zip helper builds archives in memory, so no project needs to
 * exist on disk.
 */
package com.vallenex.tunnellwp

import android.net.Uri
import com.vallenex.tunnellwp.io.FilenameGenerator
import com.vallenex.tunnellwp.io.assets.AssetResolver
import com.vallenex.tunnellwp.io.project.CompressedProjectIO
import com.vallenex.tunnellwp.io.project.ProjectIO
import com.vallenex.tunnellwp.repository.ProjectRepository
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import net.teltanex.facepaint.layers.LayerData
import org.json.JSONException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules of the project files, their uris and the bundled assets that the editor and the projects rest on. */
@RunWith(RobolectricTestRunner::class)
class ProjectFilesTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun layerJsonRoundTripsAndReadsOlderForms() = runBlocking {
        val file = File(app.cacheDir, "layers.spj")
        // Every field is set away from its default, so a field dropped by either the writer or the
        // reader breaks the equality below.
        val saved = LayerData("file:///android_asset/textures/star.png", rotation = 30f, color = 0x11223344, mirror = true)
            .apply { translation.set(5f, -7f); scale.set(2f, 3f); id = 99 }
        ProjectIO.saveLayersToJson(file, listOf(saved))
        // single() also asserts that exactly one layer comes back.
        val loaded = ProjectIO.loadLayerData(file.readBytes()).single()
        assertEquals(saved, loaded)
        assertEquals(99L, loaded.id)

        // a bare array is a layer list; entries that are no object or have no image are dropped,
        // a missing id is the entry's index, a missing point is (1, 1)
        val old = ProjectIO.loadLayerData("""[{"image":"a.png"}, 3, {"id":7}, {"image":"b.png"}]""".toByteArray())
        assertEquals(listOf("a.png", "b.png"), old.map { it.uri })
        // Dropped entries still count toward indices: a.png sits at index 0 and b.png at index 3,
        // so their ids are 0 and 3.
        assertEquals(listOf(0L, 3L), old.map { it.id })
        assertEquals(1f, old[0].translation.x)
        // A top-level JSON string yields an empty list, while an object without a version throws
        // JSONException.
        assertTrue(ProjectIO.loadLayerData("\"text\"".toByteArray()).isEmpty())
        try {
            ProjectIO.loadLayerData("""{"layers":[]}""".toByteArray())
            throw AssertionError("an object without a version is refused")
        } catch (expected: JSONException) {
        }
    }

    /**
     * Each name-to-text pair becomes one entry. The use block closes the ZipOutputStream before
     * toByteArray, which writes the central directory; without it the bytes would not form a
     * complete archive.
     */
    private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
        }
    }.toByteArray()

    @Test
    fun zipEntriesAreReadAndExtractedInsideTheTempDir() = runBlocking {
        // The ../escape.txt entry names a path outside the extraction folder.
        val project = zip("layers.spj" to "[]", "texture.png" to "T", "../escape.txt" to "X")
        // Each call gets a fresh ByteArrayInputStream because reading the zip consumes the stream.
        assertArrayEquals("T".toByteArray(), CompressedProjectIO.getEntryBytes(ByteArrayInputStream(project), "texture.png"))
        assertNull(CompressedProjectIO.getEntryBytes(ByteArrayInputStream(project), "missing.png"))
        // An archive without layers.spj loads as an empty layer list rather than failing.
        assertTrue(CompressedProjectIO.loadLayers(ByteArrayInputStream(zip("texture.png" to "T"))).isEmpty())

        val outDir = File(app.cacheDir, "temp/p")
        CompressedProjectIO.extractProject(ZipInputStream(ByteArrayInputStream(project)), outDir)
        // Only the two inner entries land in the folder, and the escaping entry is written neither
        // there nor in its parent.
        assertEquals(setOf("layers.spj", "texture.png"), outDir.list()!!.toSet())
        assertFalse(File(outDir.parentFile, "escape.txt").exists())

        // The extension check ignores case, refuses .spj, and returns false for null.
        assertTrue(CompressedProjectIO.isFileCompatible("a.SP"))
        assertFalse(CompressedProjectIO.isFileCompatible("layers.spj"))
        assertFalse(CompressedProjectIO.isFileCompatible(null))
    }

    @Test
    fun projectUrisAreToldApart() {
        val project = Uri.parse("file:///user_file/projects/my.project.sp")
        assertTrue(ProjectRepository.isCompressed(project))
        // The same .sp path under the content scheme is not treated as a compressed project, so
        // the scheme matters as well as the extension.
        assertFalse(ProjectRepository.isCompressed(Uri.parse("content:///user_file/projects/my.sp")))
        assertFalse(ProjectRepository.isCompressed(Uri.parse("file:///user_file/projects/layers.spj")))
        // the name is cut at the first dot
        assertEquals("my", ProjectRepository.getProjectName(project))
        // Template detection depends on the templates folder under android_asset, not on the .sp
        // extension.
        assertTrue(ProjectRepository.isTemplate(Uri.parse("file:///android_asset/templates/t.sp")))
        assertFalse(ProjectRepository.isTemplate(Uri.parse("file:///android_asset/textures/t.sp")))
        assertTrue(ProjectRepository.isUserImageUri(Uri.parse("content:///user_image/my/img_1.jpg")))
        assertFalse(ProjectRepository.isUserImageUri(project))
        // A uri that is not a user image uri yields a null stream instead of an exception.
        assertNull(ProjectRepository.getUserImageStream(app, project))
        try {
            ProjectRepository.getProjectInputStream(app, Uri.parse("file:///android_asset/textures/circle.png"))
            throw AssertionError("only compressed projects have a project stream")
        } catch (expected: IllegalArgumentException) {
        }
        // a uri that is no project uri gets a generated file name
        assertTrue(ProjectRepository.getOrCreateOutputFile(app, Uri.parse("file:///elsewhere/x.sp")).name.startsWith("project_"))
    }

    @Test
    fun textureUrisResolveToBundledTextures() {
        val resolver = AssetResolver.getInstance(app)
        // Exactly three bundled textures are expected, in this order, so adding a texture changes
        // this check.
        assertEquals(listOf("circle.png", "star.png", "triangle.png"), resolver.textureList.map { it.lastPathSegment })
        val star = resolver.textureList[1]
        // A uri already in the list resolves to an equal uri.
        assertEquals(star, resolver.resolveTextureUri(star.toString()))
        // a texture saved under an older folder layout is found by its file name
        assertEquals(star, resolver.resolveTextureUri("file:///android_asset/textures/old/star.png"))
        // An unknown file name and a null string both resolve to null, and a user image uri passes
        // through unchanged.
        assertNull(resolver.resolveTextureUri("file:///android_asset/textures/gone.png"))
        assertNull(resolver.resolveTextureUri(null as String?))
        val userImage = Uri.parse("content:///user_image/p/img_1.jpg")
        assertEquals(userImage, resolver.resolveTextureUri(userImage))
    }

    @Test
    fun userImageFilenamesComeFromTheMediaIdOrThePath() {
        val media = android.provider.MediaStore.Images.Media.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // For a media-store uri, the id 255 is written in upper-case hex, giving img_FF.jpg.
        assertEquals("img_FF.jpg", FilenameGenerator.buildUserImageFilename(Uri.withAppendedPath(media, "255")))
        val other = Uri.parse("content://downloads/x/pic.png")
        // For other uris, the path's hashCode is widened to Long and printed in hex, so a negative
        // hash keeps a leading minus sign in the expected name.
        val hash = other.path!!.hashCode().toLong().toString(16).uppercase()
        assertEquals("img_$hash.jpg", FilenameGenerator.buildUserImageFilename(other))
        // An exported name only gains the .sp extension.
        assertEquals("name.sp", FilenameGenerator.buildExportedFilename("name"))
    }
}
