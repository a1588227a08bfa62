/*
 * An image URI with a colorable flag and a numeric id.
 */
package com.vallenex.tunnellwp.preferences

import android.net.Uri

class ImageInfo(val uri: Uri, val isColorable: Boolean) {

    /**
     * Stays -1 until assigned; Legacy sets it to the entry's key.
     */
    var id = -1L

}
