/*
 * Formats a Uri's scheme, authority, path and path segments as multi-line text, one labelled field
 * per line.
 */
package com.vallenex.tunnellwp.utils

import android.net.Uri

object UriUtils {
    fun buildInfoString(uri: Uri): String {
        return "uri:\n" +
                "scheme: ${uri.scheme}\n" +
                "authority: ${uri.authority}\n" +
                "path: ${uri.path}\n" +
                "pathSegments: ${uri.pathSegments}\n" +
                "lastPathSegment: ${uri.lastPathSegment}\n"
    }
}
