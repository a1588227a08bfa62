package com.vallenex.tunnellwp

import android.app.Application
import android.net.Uri
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.bumptech.glide.Glide
import com.vallenex.tunnellwp.io.workers.SetupProjectWorker
import com.vallenex.tunnellwp.repository.PreferenceRepository
import com.vallenex.tunnellwp.repository.ProjectRepository
import com.vallenex.tunnellwp.repository.ProjectRoomDatabase
import java.io.InputStream
import net.teltanex.facepaint.glide.UserImageLoaderFactory

/**
 * Holds the repositories that the view models, the renderer and the wallpaper share. WorkManager
 * is initialised on demand through Configuration.Provider.
 */
open class App : Application(), Configuration.Provider {
    lateinit var preferenceRepository: PreferenceRepository
    lateinit var projectRepository: ProjectRepository

    override fun onCreate() {
        super.onCreate()
        preferenceRepository = PreferenceRepository.getInstance(this)
        projectRepository = ProjectRepository(ProjectRoomDatabase.getInstance(this).projectDao)
        // Prepended, so user image uris reach this loader before Glide's own uri loaders.
        Glide.get(this).registry.prepend(Uri::class.java, InputStream::class.java, UserImageLoaderFactory(this))
        if (preferenceRepository.setupRequired) {
            WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(SetupProjectWorker::class.java))
        }
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
