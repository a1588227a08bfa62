/*
 * A Glide data fetcher for user image uris. loadData resolves the uri to a stream through
 * ProjectRepository and keeps that stream for cleanup. It then reports either the stream or a
 * FileNotFoundException to Glide's callback.
 */
package com.vallenex.tunnellwp.glide

import android.content.Context
import android.net.Uri
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import com.vallenex.tunnellwp.repository.ProjectRepository
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Opens a user image uri through ProjectRepository, from the project's temp dir or its saved file.
 */
class UserImageDataFetcher(private val context: Context, private val uri: Uri) : DataFetcher<InputStream> {
    private var stream: InputStream? = null

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        val inputStream = ProjectRepository.getUserImageStream(context, uri)
        // Kept in a field so cleanup, which Glide calls after decoding, can close it. A null
        // stream leaves nothing to close.
        stream = inputStream
        if (inputStream != null) {
            callback.onDataReady(inputStream)
        } else {
            callback.onLoadFailed(FileNotFoundException("no user image for $uri"))
        }
    }

    override fun cleanup() {
        stream?.close()
    }

    override fun cancel() {
    }

    override fun getDataClass(): Class<InputStream> = InputStream::class.java

    /**
     * LOCAL tells Glide's caches the data came from the device, not from a remote source.
     */
    override fun getDataSource(): DataSource = DataSource.LOCAL
}
