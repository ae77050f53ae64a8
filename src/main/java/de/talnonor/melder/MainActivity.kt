/*
 * Runs a single-screen recorder. Once the camera permission is granted and the screen is in the
 * foreground, it binds a back-camera preview and video capture through CameraX and starts a
 * recording of at most 20 seconds into a fresh report folder. While recording, a main-thread timer
 * collects one SensorTracker sample per second into a JSON array. The CameraX Finalize event
 * closes that series, checks the video file, and then either asks a yes/no question or submits at
 * once. Submitting builds a report JSON on a one-thread executor, writes it with Reports and
 * triggers Uploader, while the three-value state drives every label and button through render().
 */
package de.talnonor.melder

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.Range
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Enforced twice: CameraX ends the file at this length via setDurationLimitMillis, and
         * tick() schedules no periodic sample past it, so the series holds at most 21 samples at
         * 0..20 s, plus possibly one closing sample.
         */
        const val MAX_MS = 20_000L       // hartes 20-s-Cap
        /**
         * Requested as the fixed range 10..10 on VideoCapture and reported as fps_requested; the
         * rate actually achieved is not checked here.
         */
        const val TARGET_FPS = 10
        /**
         * Sampling period; 2/5 of it (400 ms) is also the gap that triggers the extra closing
         * sample in onVideoEvent.
         */
        const val SAMPLE_INTERVAL_MS = 1_000L
    }

    // --- Views ---
    private lateinit var preview: PreviewView
    private lateinit var statusV: TextView
    private lateinit var timerV: TextView
    private lateinit var sensorsV: TextView
    private lateinit var uploadV: TextView
    private lateinit var actionB: Button
    private lateinit var recDot: ImageView
    /**
     * Overlay holding the yes/no buttons; it is visible only in the ASKING state.
     */
    private lateinit var askV: FrameLayout

    // --- Zustand ---
    private val main = Handler(Looper.getMainLooper())
    // One thread, ended when idle, so no activity instance leaves it behind.
    private val io: ExecutorService = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())
        .apply { allowCoreThreadTimeOut(true) }
    /**
     * Started in proceed() with the location flag and stopped in onStop().
     */
    private lateinit var tracker: SensorTracker
    private lateinit var cfg: Settings

    /**
     * IDLE goes to RECORDING in startRecording(). RECORDING goes to ASKING or IDLE in the Finalize
     * handler. ASKING goes back to IDLE in answer() or onStop().
     */
    private enum class State { IDLE, RECORDING, ASKING }
    private var state = State.IDLE

    private var videoCapture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null
    private var curDir: File? = null
    private var curId = ""
    /**
     * Wall-clock time, taken at the Start event rather than at the request, so it matches the
     * first recorded frame time-wise.
     */
    private var startUtc = 0L
    private var t0 = 0L                              // elapsedRealtime bei Start
    /**
     * Index of the last sample taken, so sampleRunnable can continue the sequence with the next
     * one.
     */
    private var sampleIndex = 0
    private var samples = JSONArray()
    /**
     * Only the first reason is kept until startRecording() resets it, so a user stop followed by
     * onStop() still reports "user".
     */
    private var stopReason: String? = null
    /**
     * True between onStart() and onStop(). It gates the permission callback and the automatic
     * start, and it decides between asking and submitting at Finalize.
     */
    private var foreground = false
    /**
     * Limits the automatic permission request to once per activity instance; later requests come
     * only from the action button.
     */
    private var askedPermissions = false

    // abgeschlossene Aufnahme, die auf eine Antwort wartet
    private var finished: Finished? = null

    /**
     * Keeps its own samples reference; startRecording() assigns a new array instead of clearing
     * the old one, so a waiting snapshot keeps its data.
     */
    private class Finished(
        val id: String, val dir: File, val startUtc: Long,
        val durationMs: Long, val reason: String, val samples: JSONArray
    )

    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * reaches STARTED.
     */
    private val permLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // nur im Vordergrund weitermachen
            if (foreground) proceed()
        }

    // ---------- Lifecycle ----------
    private val uiTick = object : Runnable {
        // Reposts itself every 250 ms until onStop() removes it. The timer is capped for display,
        // e.g. 23 400 ms elapsed shows "20 / 20 s"; while t0 is still 0 the timer is left
        // untouched.
        override fun run() {
            sensorsV.text = tracker.describe()
            if (state == State.RECORDING && t0 > 0) {
                val s = (SystemClock.elapsedRealtime() - t0) / 1000
                timerV.text = "${s.coerceAtMost(MAX_MS / 1000)} / ${MAX_MS / 1000} s"
            }
            main.postDelayed(this, 250)
        }
    }

    /**
     * Only wires views and listeners; camera binding and any recording start later, in onStart()
     * via proceed().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tracker = SensorTracker(this)
        cfg = Settings(this)

        preview = findViewById(R.id.preview)
        statusV = findViewById(R.id.status)
        timerV = findViewById(R.id.timer)
        sensorsV = findViewById(R.id.sensors)
        uploadV = findViewById(R.id.upload)
        actionB = findViewById(R.id.action)
        recDot = findViewById(R.id.recDot)
        askV = findViewById(R.id.ask)

        actionB.setOnClickListener { onAction() }
        findViewById<Button>(R.id.yes).setOnClickListener { answer(true) }
        findViewById<Button>(R.id.no).setOnClickListener { answer(false) }
        findViewById<View>(R.id.settings).setOnClickListener { showSettings() }

        render()
    }

    /**
     * Status updates are posted through the main handler, so Uploader may report from any thread.
     * Each start also flushes pending reports and, through proceed(), may begin a new recording
     * right away.
     */
    override fun onStart() {
        super.onStart()
        foreground = true
        Uploader.onStatus = { s -> main.post { uploadV.text = s } }
        Uploader.flush(this)
        proceed()
        main.post(uiTick)
    }

    /**
     * stop() only requests the end; the Finalize event is delivered later through the main
     * executor, when foreground is already false, so that recording is submitted without an
     * answer.
     */
    override fun onStop() {
        foreground = false
        Uploader.onStatus = null
        main.removeCallbacks(uiTick)
        if (state == State.RECORDING) stopRecording("app_left")
        // offene Antwort unbeantwortet absenden, nicht weiter warten
        finished?.let { f ->
            finished = null
            submit(f, null)
            state = State.IDLE
            render()
        }
        tracker.stop()
        super.onStop()
    }

    private fun has(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    // ---------- Setup ----------
    private fun proceed() {
        val camOk = has(Manifest.permission.CAMERA)
        if (!camOk) {
            if (!askedPermissions) {
                askedPermissions = true
                permLauncher.launch(needed)
            } else {
                state = State.IDLE; render()
            }
            return
        }
        val locOk = has(Manifest.permission.ACCESS_FINE_LOCATION) ||
            has(Manifest.permission.ACCESS_COARSE_LOCATION)
        tracker.start(locOk)
        // Auto-starts only if the screen is still shown and idle when the asynchronous binding
        // completes; because onStop() clears ASKING, every return to the foreground with camera
        // access starts a new recording.
        bindCamera {
            if (foreground && state == State.IDLE) startRecording()
        }
    }

    /**
     * Location is requested together with the camera, but only the camera decides whether setup
     * continues.
     */
    private val needed = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    // ---------- CameraX (an den Lifecycle gebunden) ----------
    private fun bindCamera(onReady: () -> Unit) {
        // The provider arrives asynchronously, and its listener runs on the main executor, so
        // views and fields can be touched directly.
        val providerF = ProcessCameraProvider.getInstance(this)
        providerF.addListener({
            try {
                val provider = providerF.get()
                val previewUse = Preview.Builder().build().also {
                    it.setSurfaceProvider(preview.surfaceProvider)
                }
                // Tries UHD, then FHD, then HD; if none is supported, CameraX falls back relative
                // to SD.
                val recorder = Recorder.Builder()
                    .setQualitySelector(
                        QualitySelector.fromOrderedList(
                            listOf(Quality.UHD, Quality.FHD, Quality.HD),
                            FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)
                        )
                    ).build()
                val vc = VideoCapture.Builder(recorder)
                    .setTargetFrameRate(Range(TARGET_FPS, TARGET_FPS))
                    .build()
                // Unbinding first keeps repeated onStart() calls from stacking use cases on the
                // lifecycle.
                provider.unbindAll()
                provider.bindToLifecycle(
                    this, CameraSelector.DEFAULT_BACK_CAMERA, previewUse, vc
                )
                videoCapture = vc
                onReady()
            } catch (e: Exception) {
                // On failure onReady is not called, so no recording starts and only the status
                // line shows the message.
                statusV.text = "Kamera-Fehler: ${e.message}"
            }
        }, ContextCompat.getMainExecutor(this))
    }

    // ---------- Aufnahme ----------
    private fun startRecording() {
        // Requires a bound camera and the idle state; otherwise the call does nothing.
        val vc = videoCapture ?: return
        if (state != State.IDLE) return

        curId = Reports.newId()
        val dir = Reports.dir(this, curId).also { curDir = it }
        val file = File(dir, "video.mp4")
        val opts = FileOutputOptions.Builder(file)
            .setDurationLimitMillis(MAX_MS)        // hartes Cap per CameraX
            .build()

        samples = JSONArray()
        stopReason = null
        // Zero tells uiTick to leave the timer alone until CameraX reports the real start.
        t0 = 0L                                      // Timer wartet auf Start
        state = State.RECORDING
        render()

        // Events arrive on the main executor, so onVideoEvent shares the main thread with tick()
        // and the UI without locking.
        recording = vc.output.prepareRecording(this, opts)
            .start(ContextCompat.getMainExecutor(this)) { event ->
                onVideoEvent(event, file)
            }
    }

    private fun stopRecording(reason: String) {
        // Calling this when no recording exists only records the reason, because recording is null
        // after Finalize.
        if (stopReason == null) stopReason = reason
        recording?.stop()
    }

    private fun onVideoEvent(ev: VideoRecordEvent, file: File) {
        when (ev) {
            is VideoRecordEvent.Start -> {
                // Sample 0 is taken here, at t_ms of about 0, and it starts the 1-second chain.
                t0 = SystemClock.elapsedRealtime()
                startUtc = System.currentTimeMillis()
                tick(0)
            }
            is VideoRecordEvent.Finalize -> {
                // Cancels the pending periodic sample so it cannot append to the array after the
                // recording ends.
                main.removeCallbacks(sampleRunnable)
                recording = null

                // Abschlussprobe am Aufnahmeende, falls die letzte Probe
                // mehr als 400 ms zurückliegt.
                val durationMs = ev.recordingStats.recordedDurationNanos / 1_000_000
                val lastSampleMs = if (samples.length() > 0) {
                    samples.getJSONObject(samples.length() - 1).getLong("t_ms")
                } else {
                    -1L
                }
                // Example: if the last sample was at 7 000 ms, a duration of 7 250 ms adds nothing
                // (a 250 ms gap), while 7 600 ms adds a sample at 7 600. With no samples,
                // lastSampleMs is -1, so one sample is always added.
                if (durationMs - lastSampleMs > SAMPLE_INTERVAL_MS * 2 / 5) {
                    samples.put(tracker.sample(durationMs))
                }

                // Aufnahme nur verwertbar, wenn Datei geschrieben wurde
                val usable = file.exists() && file.length() > 0 &&
                    (!ev.hasError() || ev.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED
                        || ev.error == VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE)
                // An empty or missing file, or any other error code, discards the whole report
                // folder.
                if (!usable) {
                    curDir?.deleteRecursively()
                    state = State.IDLE; render()
                    statusV.text = "Aufnahme fehlgeschlagen (Code ${ev.error})"
                    return
                }
                // Without an error code the stop came from stopRecording(), so its reason is used;
                // "error" remains only for an accepted error such as an inactive source with no
                // stop request.
                val reason = when (ev.error) {
                    VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED -> "limit"
                    else -> stopReason ?: "error"  // "user"/"app_left" behalten ihre Ursache
                }
                // curDir is set in startRecording() before any event for this recording can
                // arrive.
                val rec = Finished(curId, curDir!!, startUtc, durationMs, reason, samples)
                if (foreground) {
                    finished = rec
                    state = State.ASKING
                    render()
                } else {
                    // Sicherheitsnetz: ohne Live-Antwort → unbeantwortet
                    submit(rec, null)
                    state = State.IDLE; render()
                }
            }
            else -> Unit
        }
    }

    // ---------- 1-Hz-Sensor-Stichprobe ----------
    private val sampleRunnable = Runnable { tick(sampleIndex + 1) }

    /**
     * Targets are absolute from t0, so handler delays do not accumulate: if tick 3 runs at 3 050
     * ms, the next one is due at 4 000 and is posted with a 950 ms delay. A late target gives a
     * zero delay, and the chain stops once the state is no longer RECORDING.
     */
    private fun tick(k: Int) {
        sampleIndex = k
        samples.put(tracker.sample(SystemClock.elapsedRealtime() - t0))
        // nächste Stichprobe am Sollzeitpunkt (k+1)*1000, nicht über das Cap hinaus
        if (state == State.RECORDING && (k + 1) * SAMPLE_INTERVAL_MS <= MAX_MS) {
            val due = t0 + (k + 1) * SAMPLE_INTERVAL_MS
            main.postDelayed(sampleRunnable, (due - SystemClock.elapsedRealtime()).coerceAtLeast(0))
        }
    }

    // ---------- Antwort & Submit ----------
    private fun answer(yes: Boolean) {
        // Clearing finished first makes a second tap a no-op, so a report is submitted once.
        val rec = finished ?: return
        finished = null
        submit(rec, yes)
        state = State.IDLE; render()
        statusV.text = "Gesendet – danke!"
    }

    private fun submit(rec: Finished, answer: Boolean?) {
        // Only the application context is passed to the upload flush.
        val appCtx = applicationContext
        // The executor has a single thread, so reports are written and flushed one at a time, in
        // the order submitted.
        io.execute {
            val videoFile = File(rec.dir, "video.mp4")
            val videoInfo = Reports.videoInfo(videoFile)
            val report = JSONObject().apply {
                put("schema", 1)
                put("report_id", rec.id)
                // A missing answer (submitted from onStop() or in the background) becomes JSON
                // null rather than false.
                put("answer", answer ?: JSONObject.NULL)
                put("end_reason", rec.reason)
                put("device", JSONObject()
                    .put("platform", "android")
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("os_sdk", Build.VERSION.SDK_INT)
                    .put("app_version", appVersion()))
                videoInfo.put("file", "video.mp4")
                videoInfo.put("fps_requested", TARGET_FPS)
                videoInfo.put("start_utc_ms", rec.startUtc)
                // A duration already present in videoInfo wins over the CameraX recorded duration.
                if (!videoInfo.has("duration_ms")) videoInfo.put("duration_ms", rec.durationMs)
                put("video", videoInfo)
                put("sample_interval_ms", SAMPLE_INTERVAL_MS)
                put("samples", rec.samples)
            }
            Reports.writeJson(rec.dir, report)
            Uploader.flush(appCtx)
        }
    }

    /**
     * Returns an empty string when the version name is null or the lookup throws.
     */
    @Suppress("DEPRECATION")
    private fun appVersion(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }

    // ---------- UI ----------
    private fun onAction() {
        // Without the camera, the system request is shown again while rationale is allowed;
        // otherwise the app's system settings page opens. ASKING has no branch, and the button is
        // disabled then anyway.
        when {
            !has(Manifest.permission.CAMERA) -> {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    permLauncher.launch(needed)
                } else {
                    // permanent verweigert → in Systemeinstellungen
                    startActivity(Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null)
                    ))
                }
            }
            state == State.RECORDING -> stopRecording("user")
            state == State.IDLE -> startRecording()
        }
    }

    /**
     * A missing camera permission overrides the state's texts. In ASKING the timer keeps its last
     * value and the button is disabled and dimmed to 0.4 alpha.
     */
    private fun render() {
        val camOk = has(Manifest.permission.CAMERA)
        askV.visibility = if (state == State.ASKING) View.VISIBLE else View.GONE
        recDot.visibility = if (state == State.RECORDING) View.VISIBLE else View.INVISIBLE
        when {
            !camOk -> {
                statusV.text = "Kamera-Berechtigung fehlt"
                actionB.text = "Berechtigungen erteilen"
                timerV.text = ""
            }
            state == State.RECORDING -> {
                statusV.text = "Aufnahme läuft"
                actionB.text = "Aufnahme beenden"
                timerV.text = "0 / ${MAX_MS / 1000} s"
            }
            state == State.ASKING -> {
                statusV.text = "Aufnahme beendet"
                actionB.text = "Aufnahme beenden"
                // Timer behält den letzten Stand
            }
            else -> {
                statusV.text = "Bereit"
                actionB.text = "Neue Aufnahme"
                timerV.text = ""
            }
        }
        actionB.isEnabled = state != State.ASKING
        actionB.alpha = if (actionB.isEnabled) 1f else 0.4f
    }

    private fun showSettings() {
        fun field(hint: String, value: String, type: Int): EditText =
            EditText(this).apply {
                this.hint = hint
                setText(value)
                inputType = type
                setTextColor(getColor(R.color.text))
                setHintTextColor(getColor(R.color.faint))
            }

        // Converts 16 dp to pixels, e.g. 44 px at a density of 2.75.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val urlF = field("Server-URL, z. B. https://nas.example/schwarm", cfg.url,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val userF = field("Benutzer (optional)", cfg.user, InputType.TYPE_CLASS_TEXT)
        val passF = field("Passwort (optional)", cfg.pass,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
            addView(urlF); addView(userF); addView(passF)
        }
        AlertDialog.Builder(this, R.style.Theme_Schwarm_Dialog)
            .setTitle("Server")
            .setView(layout)
            .setPositiveButton("Speichern") { _, _ ->
                cfg.url = urlF.text.toString()
                // Saving writes all three values and flushes at once, so pending reports are sent
                // with the new settings; cancelling changes nothing.
                cfg.user = userF.text.toString()
                cfg.pass = passF.text.toString()
                Uploader.flush(this)
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }
}
