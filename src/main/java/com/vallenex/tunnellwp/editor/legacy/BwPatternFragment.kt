/*
 * Pattern sheet that lists the asset resolver's texture URIs.
 */
package com.vallenex.tunnellwp.editor.legacy

import android.net.Uri

import com.vallenex.tunnellwp.io.assets.AssetResolver

class BwPatternFragment : LegacyPatternsFragment() {
    override fun createList(): List<Uri> {
        return AssetResolver.getInstance(requireContext()).textureList
    }
}
