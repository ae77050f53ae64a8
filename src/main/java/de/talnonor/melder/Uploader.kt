/*
 * Runs each flush on one background thread, so flushes queue and never overlap, and reports
 * progress through onStatus, called on that worker thread. send takes the report folders that
 * already hold report.json, sorted by folder name, and PUTs video.mp4 and then report.json to
 * url/folder/file; a folder is deleted only after both answered 2xx. The first failure ends the
 * flush with the count still waiting, and the next flush starts again from the first folder.
 */
package de.talnonor.melder

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Sends every finished report (a folder with report.json), oldest first, by HTTP PUT to the server
 * in Settings, and deletes it once both files were taken. One flush after the other, off the main
 * thread.
 */
object Uploader {
    @Volatile
    var onStatus: ((String) -> Unit)? = null

    private val worker = Executors.newSingleThreadExecutor()

    fun flush(context: Context) {
        val app = context.applicationContext
        worker.execute { send(app) }
    }

    private fun status(s: String) {
        onStatus?.invoke(s)
    }

    private fun send(context: Context) {
        val cfg = Settings(context)
        // listFiles gives null when the reports folder does not exist yet; orEmpty turns that into
        // zero reports.
        val ready = Reports.root(context).listFiles { d -> File(d, "report.json").exists() }
            .orEmpty().sortedBy { it.name }
        if (cfg.url.isEmpty()) {
            status("Kein Server eingestellt – ${ready.size} Berichte warten")
            return
        }
        ready.forEachIndexed { i, dir ->
            status("Sende ${i + 1} von ${ready.size} …")
            try {
                put(cfg, dir, "video.mp4")
                put(cfg, dir, "report.json")
            } catch (e: Exception) {
                // Reports already sent in this flush are not counted: a 401 on the first of two
                // gives i = 0 and 2 waiting.
                status("Upload-Fehler: ${e.message} – ${ready.size - i} Berichte warten")
                return
            }
            dir.deleteRecursively()
        }
        status("Alle Berichte gesendet")
    }

    private fun put(cfg: Settings, dir: File, name: String) {
        val file = File(dir, name)
        val c = URL("${cfg.url.trimEnd('/')}/${dir.name}/$name").openConnection() as HttpURLConnection
        try {
            c.requestMethod = "PUT"
            c.doOutput = true
            c.setFixedLengthStreamingMode(file.length())
            if (cfg.user.isNotEmpty()) {
                val auth = Base64.encodeToString("${cfg.user}:${cfg.pass}".toByteArray(), Base64.NO_WRAP)
                c.setRequestProperty("Authorization", "Basic $auth")
            }
            file.inputStream().use { input -> c.outputStream.use { input.copyTo(it) } }
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
        } finally {
            c.disconnect()
        }
    }
}
