/*
 * Keeps project records in a DAO and project files under the app's files directory, and turns file
 * and content URIs into streams, bitmaps and layer lists. A shared UriMatcher sorts URIs into
 * asset, template, project and user-image types, and most companion functions branch on that type
 * and on isCompressed. New projects are either empty compressed files or byte copies of a
 * compressed asset template, and each is inserted as a row only after its file exists. Editing
 * works in a per-project temp directory: extractProjectToTempDir fills it, saveUserImage adds
 * images to it, and getUserImageStream reads from it before falling back to the stored compressed
 * file.
 */
package com.vallenex.tunnellwp.repository

import android.content.ContentResolver
import android.content.Context
import android.content.UriMatcher
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.LiveData
import com.vallenex.tunnellwp.io.FilenameGenerator
import com.vallenex.tunnellwp.io.assets.Assets
import com.vallenex.tunnellwp.io.project.CompressedProjectIO
import com.vallenex.tunnellwp.io.project.ProjectIO
import com.vallenex.tunnellwp.utils.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.teltanex.facepaint.layers.LayerData

/**
 * All reads and writes of project rows go through the DAO given here, while the file helpers in
 * the companion need only a Context.
 */
class ProjectRepository(private val projectDao: ProjectDao) {

    /**
     * Taken from the DAO once, at construction, so observers share this one LiveData.
     */
    val allProjects: LiveData<List<Project>> = projectDao.getAllProjects()

    /**
     * Returns whatever Long the DAO's insert yields; createNewProject discards it.
     */
    suspend fun insert(project: Project): Long = withContext(Dispatchers.IO) {
        projectDao.insert(project)
    }

    suspend fun delete(project: Project) = withContext(Dispatchers.IO) {
        projectDao.delete(project)
    }

    fun getProjectByName(name: String) = projectDao.getProjectByName(name)

    /**
     * The template path is taken only when the URI both has the file scheme and matches the
     * templates pattern. A null or non-template URI gives an empty compressed file, and the
     * Project is named after the file that was actually created.
     */
    suspend fun createNewProject(context: Context, filename: String, templateUri: Uri? = null): Project {
        val project = if (templateUri != null && isTemplate(templateUri)) {
            createProjectFromTemplate(context, filename, templateUri)
        } else {
            Project(CompressedProjectIO
                    .createEmptyFile(context, getProjectsDir(context), filename).name)
        }

        // Runs after the file exists, so if file creation throws, no row is inserted.
        insert(project)
        return project
    }

    /**
     * Going through getUriFromProject makes the target a project-type URI, so
     * getOrCreateOutputFile keeps the given filename instead of generating a new one. A template
     * that is not compressed throws before any output file is created.
     */
    private suspend fun createProjectFromTemplate(context: Context, filename: String, templateUri: Uri): Project {
        val project = Project(filename)
        val inputStream = if (isCompressed(templateUri)) {
            getProjectInputStream(context, templateUri)
        } else {
            throw IllegalArgumentException("error creating project from $templateUri: only compressed templates are supported")
        }

        val outFile = getOrCreateOutputFile(context, getUriFromProject(project))

        withContext(Dispatchers.IO) {
            // The output stream is opened only after a non-null input stream exists; a null stream
            // throws instead of leaving a copied file. Both streams are closed after the copy.
            inputStream?.use { input -> FileOutputStream(outFile).use { input.copyTo(it) } }
                    ?: throw IllegalArgumentException("error creating project from $templateUri: InputStream could not" +
                            " be created")
        }

        return project
    }

    companion object {

        private const val PROJECT_PATH_SEGMENT = "user_file"
        private const val USER_IMAGE_PATH_SEGMENT = "user_image"

        /**
         * Codes returned by uriMatcher; a URI that matches no pattern gives UriMatcher.NO_MATCH
         * instead.
         */
        const val URI_TYPE_ASSET = 11
        const val URI_TYPE_TEMPLATE = 12
        const val URI_TYPE_PROJECT = 13
        const val URI_TYPE_USER_IMAGE = 14

        val PROJECT_URI = Uri.Builder().scheme(ContentResolver.SCHEME_FILE).authority("")
                .appendPath(PROJECT_PATH_SEGMENT)
                .appendPath("projects")
                .build()

        val USER_IMAGE_URI = Uri.Builder().authority("")
                .scheme(ContentResolver.SCHEME_CONTENT)
                .appendPath(USER_IMAGE_PATH_SEGMENT)
                .build()

        /**
         * UriMatcher compares only authority and path, not scheme. Sibling nodes are tried in the
         * order they were added, so the templates pattern is registered before the generic
         * two-segment asset pattern and wins for paths under the templates directory.
         */
        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(Assets.ASSET_URI.authority, Assets.ASSET_URI.path + "/${Assets.TEMPLATES_DIRECTORY}/*", URI_TYPE_TEMPLATE)
            addURI(Assets.ASSET_URI.authority, Assets.ASSET_URI.path + "/*/*", URI_TYPE_ASSET)
            addURI(Assets.ASSET_URI.authority, Assets.ASSET_URI.path + "/*", URI_TYPE_ASSET)
            addURI(PROJECT_URI.authority, PROJECT_URI.path + "/*", URI_TYPE_PROJECT)
            addURI(USER_IMAGE_URI.authority, USER_IMAGE_URI.path + "/*/*", URI_TYPE_USER_IMAGE)
            addURI(USER_IMAGE_URI.authority, USER_IMAGE_URI.path + "/*", URI_TYPE_USER_IMAGE)
        }

        private fun getUriType(uri: Uri) = uriMatcher.match(uri)

        /**
         * The scheme check is needed because the matcher itself ignores schemes.
         */
        fun isTemplate(uri: Uri) = uri.scheme == ContentResolver.SCHEME_FILE
                && getUriType(uri) == URI_TYPE_TEMPLATE

        /**
         * Only file-scheme URIs can count: a last segment of x.sp gives true, x.png gives false,
         * and any content URI, user images included, gives false.
         */
        fun isCompressed(uri: Uri): Boolean {
            return if (uri.scheme == ContentResolver.SCHEME_FILE) {
                val lastPathSegment = uri.lastPathSegment
                lastPathSegment != null && lastPathSegment.endsWith("sp")
            } else {
                false
            }
        }

        fun isUserImageUri(uri: Uri) = getUriType(uri) == URI_TYPE_USER_IMAGE

        fun getUriFromProject(project: Project) = Uri.withAppendedPath(PROJECT_URI, project.filename)

        /**
         * A project resolves to the same-named file in the projects directory. For a template the
         * first path segment is dropped, so segments [a, templates, t.sp] open the asset
         * templates/t.sp. The caller must close the returned stream.
         */
        fun getProjectInputStream(context: Context, uri: Uri): InputStream? {
            if (isCompressed(uri)) {
                return when (getUriType(uri)) {
                    URI_TYPE_PROJECT -> {
                        val projectFile =
                                getProjectsDir(context).resolve(uri.lastPathSegment!!)
                        FileInputStream(projectFile)
                    }
                    URI_TYPE_TEMPLATE -> {
                        val assetPath = uri.pathSegments.subList(1, uri.pathSegments.size)
                                .joinToString(File.separator)
                        context.assets.open(assetPath)
                    }
                    else -> {
                        throw IllegalArgumentException("uri [$uri] is not valid")
                    }
                }
            } else {
                throw IllegalArgumentException("uri [$uri] doesn't point to a compatible file")
            }
        }

        /**
         * Opens the compressed project or template and lets CompressedProjectIO pick the texture
         * out of it.
         */
        fun getTextureInputStream(context: Context, uri: Uri): InputStream? {
            if (isCompressed(uri)) {
                return getProjectInputStream(context, uri)?.let {
                    CompressedProjectIO.getTextureInputStream(it)
                }
            } else {
                throw IllegalArgumentException("uri [$uri] doesn't point to a compatible file")
            }
        }

        /**
         * Only project URIs keep their last segment as the filename; any other URI gets a freshly
         * generated compressed-project name. An existing file is returned untouched and is not
         * truncated here.
         */
        fun getOrCreateOutputFile(context: Context, uri: Uri): File {
            val parent = getProjectsDir(context)
            Logger.d("getOrCreateOutputFile\n uri $uri")
            val filename =
                    if (getUriType(uri) == URI_TYPE_PROJECT) uri.lastPathSegment!!
                    else FilenameGenerator.buildCompressedProjectFilename()

            val outFile = parent.resolve(filename)
            if (!outFile.exists()) {
                outFile.createNewFile()
            }

            return outFile
        }

        /**
         * Calls mkdirs on every call, so callers can resolve children without checking the
         * directory first.
         */
        fun getProjectsDir(context: Context): File = File(context.filesDir.absolutePath, ProjectIO.DIRECTORY_PROJECTS).apply {
            mkdirs()
        }

        fun getTempProjectsDir(context: Context): File = File(context.filesDir.absolutePath, ProjectIO.DIRECTORY_TEMP_PROJECTS).apply {
            mkdirs()
        }

        /**
         * Also creates the directory, so the temp-dir getters below always return a directory that
         * has already been created.
         */
        fun getTempDirForProject(context: Context, projectName: String): File = getTempProjectsDir(context)
                .resolve(projectName).apply { mkdirs() }

        /**
         * The directory name is the project name cut from the URI's last segment.
         */
        fun getTempDirForProject(context: Context, projectUri: Uri): File = getTempDirForProject(context, getProjectName(projectUri))

        /**
         * Same result as getTempDirForProject; the only difference is that the file-system calls
         * run on the IO dispatcher.
         */
        suspend fun getOrCreateTempDirForProject(context: Context, projectName: String): File = withContext(Dispatchers.IO) {
            getTempDirForProject(context, projectName).apply { mkdirs() }
        }

        /**
         * When no stream can be opened, the caller gets an empty list.
         */
        suspend fun loadLayers(context: Context, uri: Uri): List<LayerData> {
            return if (isCompressed(uri)) {
                getProjectInputStream(context, uri)?.let {
                    CompressedProjectIO.loadLayers(it)
                }
                        ?: return listOf()
            } else {
                TODO("fix loadLayers()")
            }
        }

        suspend fun saveUserImage(context: Context, projectUri: Uri, data: Uri): Uri {
            val projectName = getProjectName(projectUri)
            val tempDir = getOrCreateTempDirForProject(context, projectName)
            val filename = FilenameGenerator.buildUserImageFilename(data)

            val outputFile = tempDir.resolve(filename)
            if (!outputFile.exists()) {
                Logger.d("creating new user image file: $outputFile")
                withContext(Dispatchers.IO) {
                    outputFile.createNewFile()
                    context.contentResolver.openInputStream(data)?.use { input ->
                        FileOutputStream(outputFile).use { input.copyTo(it) }
                    }
                }
            } else {
                Logger.d("file already exists $outputFile")
            }

            return Uri.withAppendedPath(USER_IMAGE_URI, "$projectName/$filename")
        }

        /**
         * Expects .../projectName/filename: the filename is the last segment and the project name
         * the one before it.
         */
        fun getUserImageStream(context: Context, userImageUri: Uri): InputStream? {
            if (isUserImageUri(userImageUri)) {
                val filename = userImageUri.lastPathSegment!!
                val projectName = userImageUri.pathSegments[userImageUri.pathSegments.size - 2]

                // check the temp directory first if it exists...
                val tempDir = getTempDirForProject(context, projectName)
                if (tempDir.exists()) {
                    val userImageFile = tempDir.resolve(filename)
                    if (userImageFile.exists()) {
                        return FileInputStream(userImageFile)
                    }
                }

                // if not found there, check the non-temp projects directory
                getProjectsDir(context).listFiles()
                        ?.firstOrNull { it.name.substringBefore('.') == projectName }
                        ?.let {
                            // Falls back to the file in the projects directory whose name up to
                            // its first dot is the project name, as getProjectName cuts it, and
                            // reads the image entry from inside it.
                            if (CompressedProjectIO.isFileCompatible(it.name)) {
                                return CompressedProjectIO.getEntryInputStream(
                                        FileInputStream(it), filename)
                            } else {
                                Logger.e("$it is not a compatible file")
                            }
                        }
            }

            return null
        }

        /**
         * Cuts at the first dot, so my.proj.sp gives my, and a name with no dot is returned whole.
         * A URI with no path segments fails on the non-null assertion.
         */
        fun getProjectName(projectUri: Uri): String {
            val filename = projectUri.lastPathSegment!!

            return when {
                filename.contains('.') -> {
                    val extensionIndex = filename.indexOf('.')
                    filename.substring(0, extensionIndex)
                }
                else -> filename
            }
        }

        /**
         * Gives the layers JSON entry's path inside the project's temp directory, creating an
         * empty file if none exists yet.
         */
        fun createTempLayersFileForProject(context: Context, projectUri: Uri): File {
            return getTempDirForProject(context, projectUri).resolve(CompressedProjectIO.ENTRY_NAME_LAYERS_JSON).apply {
                if (!exists()) {
                    createNewFile()
                }
            }
        }

        /**
         * Clears the temp directory before extracting so that files from an earlier session are
         * not mixed with the fresh copy. File.delete returns false for a non-empty subdirectory,
         * so only plain files and empty directories are removed.
         */
        suspend fun extractProjectToTempDir(context: Context, projectUri: Uri) {
            val projectName = getProjectName(projectUri)
            val tempDir = getOrCreateTempDirForProject(context, projectName)

            withContext(Dispatchers.IO) {
                if (tempDir.exists()) {
                    tempDir.listFiles()?.forEach {
                        if (it.exists()) it.delete()
                    }
                } else {
                    tempDir.mkdirs()
                }

                // getProjectInputStream throws for compressed URIs that are neither project nor
                // template.
                if (isCompressed(projectUri)) {
                    getProjectInputStream(context, projectUri)?.use {
                        CompressedProjectIO.extractProject(ZipInputStream(it), tempDir)
                    }
                } else {
                    Logger.e("only compressed projects are supported for extraction")
                }
            }
        }

        /**
         * Chooses the source in this order: the texture inside a project file, then a user image,
         * then an asset whose path contains the asset segment, and finally the content resolver.
         * BitmapFactory gives null for data it cannot decode. Each stream is closed by use.
         */
        suspend fun loadBitmap(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
            if (getUriType(uri) == URI_TYPE_PROJECT) {
                getTextureInputStream(context, uri)?.use {
                    BitmapFactory.decodeStream(it)
                }
            } else if (getUriType(uri) == URI_TYPE_USER_IMAGE) {
                getUserImageStream(context, uri)?.use {
                    BitmapFactory.decodeStream(it)
                }
            } else {
                val path = uri.path
                if (path != null && path.contains(Assets.ASSET_PATH_SEGMENT)) {
                    // As in getProjectInputStream, the first path segment is dropped and the
                    // remaining segments become the asset path.
                    val assetPath = uri.pathSegments.subList(1, uri.pathSegments.size)
                            .joinToString(File.separator)
                    context.assets.open(assetPath).use {
                        BitmapFactory.decodeStream(it)
                    }
                } else {
                    context.contentResolver.openInputStream(uri)?.use {
                        BitmapFactory.decodeStream(it)
                    }
                }
            }
        }
    }
}
