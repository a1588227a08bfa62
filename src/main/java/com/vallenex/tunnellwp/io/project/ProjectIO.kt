/*
 * Converts a list of LayerData to a versioned JSON project and reads such projects back into
 * layers. Saving builds a root object holding a version string and a "layers" array, with each
 * layer produced by layerToJson, then writes the text on the IO dispatcher. Loading reads all
 * bytes and accepts either a bare array of layers or the versioned root object. Each array entry
 * goes through readLayerData, and absent optional fields fall back to defaults instead of failing.
 */
package com.vallenex.tunnellwp.io.project

import android.graphics.Color
import android.graphics.PointF
import com.vallenex.tunnellwp.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.teltanex.facepaint.layers.LayerData
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.io.InputStream

object ProjectIO {

    const val DIRECTORY_PROJECTS = "projects"
    const val DIRECTORY_TEMP_PROJECTS = "temp_projects"
    const val DIRECTORY_USER_IMAGES = "user_images"

    const val NONE = "none"
    const val FILE_EXTENSION_JSON = "spj"
    const val FILE_EXTENSION_XML = "spx"

    private const val NAME_VERSION = "version"
    private const val NAME_LAYERS = "layers"
    private const val NAME_ID = "id"
    private const val NAME_IMAGE = "image"
    private const val NAME_TRANSLATION = "translation"
    private const val NAME_SCALE = "scale"
    private const val NAME_ROTATION = "rotation"
    private const val NAME_COLOR = "color"
    private const val NAME_MIRROR = "mirror"
    private const val NAME_X = "x"
    private const val NAME_Y = "y"

    private const val VERSION_1_0 = "1.0"

    suspend fun saveLayersToJson(file: File, layers: List<LayerData>) {
        Logger.d("saving layers to ${file.absolutePath}")
        val root = JSONObject()
        root.put(NAME_VERSION, VERSION_1_0)
        val jsonArray = JSONArray()
        layers.forEach {
            jsonArray.put(layerToJson(it))
        }
        root.put(NAME_LAYERS, jsonArray)
        // The whole JSON text is built on the caller's dispatcher, and only the file work below
        // switches to Dispatchers.IO.
        val jsonStr = root.toString(0)
        withContext(Dispatchers.IO) {
            if (file.parentFile?.exists() == false) {
                file.parentFile?.mkdirs()
            }
            if (!file.exists()) {
                file.createNewFile()
            }
            // bufferedWriter truncates any existing file and writes UTF-8, so saving over a
            // project replaces its earlier content completely.
            file.bufferedWriter().use { writer ->
                writer.write(jsonStr)
                writer.flush()
            }
        }
    }

    private fun layerToJson(layerData: LayerData): JSONObject {
        val json = JSONObject()
        json.put(NAME_ID, layerData.id)
        json.put(NAME_IMAGE, layerData.uri)
        json.put(
            NAME_TRANSLATION, pointToJson(
                layerData.translation.x,
                layerData.translation.y
            )
        )
        json.put(NAME_SCALE, pointToJson(layerData.scale.x, layerData.scale.y))
        json.put(NAME_ROTATION, layerData.rotation)
        json.put(NAME_COLOR, layerData.color)
        json.put(NAME_MIRROR, layerData.mirror)
        return json
    }

    private fun pointfToJson(point: PointF): JSONObject {
        val json = JSONObject()
        json.put(NAME_X, point.x)
        json.put(NAME_Y, point.y)
        return json
    }

    private fun pointToJson(x: Float, y: Float): JSONObject {
        val json = JSONObject()
        json.put(NAME_X, x)
        json.put(NAME_Y, y)
        return json
    }

    suspend fun loadLayerData(inputStream: InputStream): List<LayerData> = withContext(Dispatchers.IO) {
        // use closes the stream after reading, even when readBytes throws.
        val data = inputStream.use {
            it.readBytes()
        }
        loadLayerData(data)
    }

    suspend fun loadLayerData(bytes: ByteArray): List<LayerData> = withContext(Dispatchers.IO) {
        Logger.d("loading layer data template")
        // Decodes with the platform default charset, which is UTF-8 on Android, so it matches what
        // saveLayersToJson writes.
        val inJsonStr = String(bytes)
        lateinit var layersJsonArray: JSONArray
        val jsonTokener = JSONTokener(inJsonStr)
        // nextValue parses only the first JSON value. Empty input throws, and a top-level string
        // or number gives an empty layer list.
        when (val jsonToken = jsonTokener.nextValue()) {
            is JSONArray -> {
                layersJsonArray = jsonToken
            }
            is JSONObject -> {
                // throws if the version entry is missing
                jsonToken.getString(NAME_VERSION)
                // The version value is only checked for presence and never compared. A root object
                // without a "layers" array also throws here.
                layersJsonArray = jsonToken.getJSONArray(NAME_LAYERS)
            }
            else -> layersJsonArray = JSONArray()
        }
        val layers = mutableListOf<LayerData>()
        for (index in 0 until layersJsonArray.length()) {
            // optJSONObject returns null for entries that are not objects, so those entries are
            // skipped silently.
            val layerJsonObject = layersJsonArray.optJSONObject(index)
            if (layerJsonObject != null) {
                val layerData = readLayerData(layerJsonObject, index)
                if (layerData != null) {
                    layers.add(layerData)
                }
            }
        }
        layers
    }

    internal fun readLayerData(jsonObject: JSONObject, index: Int): LayerData? {
        // A missing id falls back to the entry's array position, so a third entry without an id
        // gets 2. Duplicate ids are not detected.
        val id = jsonObject.optLong(NAME_ID, index.toLong())
        val uri = jsonObject.optString(NAME_IMAGE)
        // optString gives an empty string when "image" is absent, and such a layer is dropped.
        // Skipped entries still use up their index, so later default ids keep their array
        // positions.
        if (uri.isEmpty()) return null
        val translation = readPointF(jsonObject.optJSONObject(NAME_TRANSLATION))
        val scale = readPointF(jsonObject.optJSONObject(NAME_SCALE))
        // optDouble also falls back to 0.0 when the value is not a number.
        val rotation = jsonObject.optDouble(NAME_ROTATION, 0.0).toFloat()
        val color = jsonObject.optInt(NAME_COLOR, Color.WHITE)
        val mirror = jsonObject.optBoolean(NAME_MIRROR, false)
        // The constructor takes rotation before scale, unlike the write order, and the id is
        // assigned after construction.
        val layerData = LayerData(uri, translation, rotation, scale, color, mirror)
        layerData.id = id
        return layerData
    }

    private fun readPointF(jsonObject: JSONObject?): PointF {
        // Both translation and scale default to (1, 1). A missing translation object therefore
        // reads as (1, 1), and {"x":5} reads as (5, 1).
        val point = PointF(1f, 1f)
        if (jsonObject != null) {
            point.x = jsonObject.optDouble(NAME_X, 1.0).toFloat()
            point.y = jsonObject.optDouble(NAME_Y, 1.0).toFloat()
        }
        return point
    }
}
