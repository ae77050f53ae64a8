package de.talnonor.melder

import android.content.Context
import android.media.MediaMetadataRetriever
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

/**
 * Report folders under one root in the app's private files: video.mp4, then report.json once the
 * report is finished.
 */
object Reports {

    fun root(context: Context) = File(context.filesDir, "reports")

    /** Unique, and sorts by time (UTC), so that uploads go oldest first. */
    fun newId(): String {
        val time = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        return "$time-${UUID.randomUUID().toString().take(8)}"
    }

    fun dir(context: Context, id: String) = File(root(context), id).apply { mkdirs() }

    /** Size, and duration and frame size where the file tells them; never throws. */
    fun videoInfo(file: File): JSONObject {
        val info = JSONObject().put("size", file.length())
        val meta = MediaMetadataRetriever()
        try {
            meta.setDataSource(file.path)
            fun put(name: String, key: Int) {
                meta.extractMetadata(key)?.toLongOrNull()?.let { info.put(name, it) }
            }
            put("duration_ms", MediaMetadataRetriever.METADATA_KEY_DURATION)
            put("width", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            put("height", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        } catch (e: Exception) {
            // unlesbare Datei: nur die Größe
        } finally {
            meta.release()
        }
        return info
    }

    /** Written beside and renamed, so that an upload never reads half a report.json. */
    fun writeJson(dir: File, report: JSONObject) {
        val tmp = File(dir, "report.json.tmp")
        tmp.writeText(report.toString(2))
        tmp.renameTo(File(dir, "report.json"))
    }
}
