/*
 * Drives MainActivity under Robolectric through permission handling, recording, the question after
 * a recording, sensor samples and uploads, checking status texts and the report folders written.
 * Time moves only as the tests advance the main looper: pass idles it for a given span, while
 * until polls a condition, idling the looper and sleeping 10 ms between tries, which also gives
 * the upload thread and the local HTTP server time to answer. Recordings run on the camera
 * shadows, so video length follows the simulated clock. ProcessCameraProvider is shut down after
 * every test.
 */
package de.talnonor.melder

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.lifecycle.ProcessCameraProvider
import de.talnonor.melder.stubs.UploadServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor

/** Starts MainActivity as the app starts, with the camera stand-in of stubs/. */
@RunWith(RobolectricTestRunner::class)
class MelderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private lateinit var c: ActivityController<MainActivity>
    private val a get() = c.get()

    private fun launch(vararg granted: String) {
        shadowOf(app).grantPermissions(*granted)
        // Frame callbacks run without a simulated frame delay, so idling the main looper also runs
        // them.
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
        c = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Only with CAMERA does a recording start; waiting for its status here makes each pass()
        // span count from the recording's start, as the timer and t_ms checks assume.
        if (CAMERA in granted) until { text(R.id.status) == "Aufnahme läuft" }
    }

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun tap(id: Int) = a.findViewById<View>(id).performClick().also { looper.idle() }
    private fun pass(ms: Long) = looper.idleFor(Duration.ofMillis(ms))
    private fun until(ok: () -> Boolean) {
        // Up to 1000 rounds of at least 10 ms real time each, so ten seconds or more before
        // failing.
        repeat(1000) { if (ok()) return; looper.idle(); Thread.sleep(10) }
        fail("timed out")
    }

    /**
     * Sorted by folder name, the same order the uploader sends in.
     */
    private fun reports() = Reports.root(app).listFiles().orEmpty().sorted()
    private fun report(i: Int): JSONObject {
        // Waits for report.json, not the folder, because the folder of a running recording exists
        // before its report is written.
        until { reports().size > i && File(reports()[i], "report.json").exists() }
        return JSONObject(File(reports()[i], "report.json").readText())
    }
    private fun times(r: JSONObject) = r.getJSONArray("samples").let { s -> List(s.length()) { s.getJSONObject(it).getLong("t_ms") } }

    /** Opens the settings dialog and returns what it shows; saves the values given, else types and cancels. */
    private fun settings(vararg values: String): List<String> {
        tap(R.id.settings)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Server", d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The dialog's custom view holds one group whose first three children are the URL, user
        // and password fields, in that order.
        val box = d.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup
        val fields = List(3) { box.getChildAt(it) as EditText }
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, fields[0].inputType)
        val shown = fields.map { it.text.toString() }
        // Without values the URL is changed to x and the dialog cancelled, so a later call can
        // show that cancelling saved nothing.
        if (values.isEmpty()) fields[0].setText("x")
        values.forEachIndexed { i, v -> fields[i].setText(v) }
        d.getButton(if (values.isEmpty()) AlertDialog.BUTTON_NEGATIVE else AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
        return shown
    }

    @After fun shutdown() {
        ProcessCameraProvider.shutdown()
    }

    @Test fun startAsksOnceThenAgainOrOpensDetails() {
        launch()
        assertEquals("Kamera-Berechtigung fehlt", text(R.id.status))
        assertEquals("Berechtigungen erteilen", text(R.id.action))
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(CAMERA, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        // All three permissions denied (-1).
        @Suppress("DEPRECATION") a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(3) { -1 })
        c.pause().stop().restart().resume()
        looper.idle()
        // The same request object means that coming back after a denial did not ask again.
        assertSame(asked, shadowOf(a).lastRequestedPermission)

        // While a rationale may be shown the action button asks again; once it may not, the button
        // opens the app's details page in system settings.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        tap(R.id.action)
        assertNotSame(asked, shadowOf(a).lastRequestedPermission)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, false)
        tap(R.id.action)
        val details = shadowOf(a).nextStartedActivity
        assertEquals(ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:de.talnonor.melder", details.dataString)
    }

    @Test fun recordStopAnswerThenRecordAgain() {
        launch(CAMERA)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.recDot).visibility)
        pass(5000)
        assertEquals("5 / 20 s", text(R.id.timer))
        assertTrue(text(R.id.sensors).contains("kein Standort"))
        pass(500)
        tap(R.id.action)
        assertEquals("Aufnahme beendet", text(R.id.status))
        assertFalse(a.findViewById<View>(R.id.action).isEnabled)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ask).visibility)
        tap(R.id.yes)
        assertEquals("Gesendet – danke!", text(R.id.status))
        val r = report(0)
        assertEquals(reports()[0].name, r.getString("report_id"))
        assertEquals(true, r.get("answer"))
        assertEquals("user", r.getString("end_reason"))
        assertEquals(5500, r.getJSONObject("video").getLong("duration_ms"))
        assertEquals(10, r.getJSONObject("video").getInt("fps_requested"))
        // One sample at start, one per whole second of the simulated clock, and one at the stop at
        // 5500 ms.
        assertEquals(listOf(0L, 1000, 2000, 3000, 4000, 5000, 5500), times(r))
        assertTrue(r.getJSONArray("samples").getJSONObject(0).isNull("lat"))
        assertTrue(File(reports()[0], "video.mp4").length() > 0)

        tap(R.id.action)
        assertEquals("Aufnahme läuft", text(R.id.status))
    }

    @Test fun limitEndsRecordingAt20s() {
        launch(CAMERA)
        pass(20_000)
        assertEquals("20 / 20 s", text(R.id.timer))
        tap(R.id.no)
        val r = report(0)
        assertEquals(false, r.get("answer"))
        assertEquals("limit", r.getString("end_reason"))
        // Whole seconds from 0 to 20 000 ms give 21 samples, so the end at the limit adds none
        // beyond the one at 20 s.
        assertEquals(21, r.getJSONArray("samples").length())
    }

    @Test fun recordingWithoutDataIsDropped() {
        launch(CAMERA)
        tap(R.id.action)
        // Stopped before any simulated time passed, the recording finalizes with code 8 and leaves
        // no report folder.
        assertEquals("Aufnahme fehlgeschlagen (Code 8)", text(R.id.status))
        assertEquals(listOf<File>(), reports())
    }

    @Test fun leavingSendsUnanswered() {
        launch(CAMERA)
        pass(2000)
        // Leaving the app ends the recording with reason app_left and a report whose answer is
        // null.
        c.pause().stop()
        looper.idle()
        assertEquals("app_left", report(0).getString("end_reason"))
        assertTrue(report(0).isNull("answer"))

        c.restart().resume()
        until { text(R.id.status) == "Aufnahme läuft" }
        pass(1000)
        tap(R.id.action)
        // Leaving while the question is still open keeps the user stop reason with no answer.
        c.pause().stop()
        assertEquals("user", report(1).getString("end_reason"))
        assertTrue(report(1).isNull("answer"))
    }

    @Test fun samplesHoldOrientationAndLocation() {
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        sensors.addSensor(rotation)
        val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        fun at(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 13.4; accuracy = 5f }
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(52.5))
        launch(CAMERA, ACCESS_FINE_LOCATION)
        // Rotation vector of a quarter turn about z, which the tracker turns into an azimuth of
        // -90°.
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(rotation, floatArrayOf(0f, 0f, 0.70710677f, 0.70710677f)).build())
        pass(250)
        assertTrue(text(R.id.sensors).startsWith("52.50000, 13.40000 ±5 m · Azimut -90°"))
        pass(1500)
        gps.simulateLocation(at(52.6))
        pass(1000)
        tap(R.id.action)
        tap(R.id.yes)
        val s = report(0).getJSONArray("samples")
        // Stop comes at 250 + 1500 + 1000 = 2750 ms; the fix at 52.6 arrived at 1750 ms, so the
        // 2000 ms sample carries it while the 1000 ms one still has the last known 52.5.
        assertEquals(listOf(0L, 1000, 2000, 2750), times(report(0)))
        assertEquals(52.5, s.getJSONObject(1).getDouble("lat"), 0.0)
        assertEquals(-90.0, s.getJSONObject(1).getDouble("azimuth_deg"), 0.01)
        assertEquals(52.6, s.getJSONObject(2).getDouble("lat"), 0.0)
    }

    @Test fun settingsKeepServerAndUploadWaitingReports() {
        val nas = Files.createTempDirectory("nas")
        // Port 0 lets the system pick a free port, read back for the URL.
        var server = UploadServer.start(0, nas, "melder", "geheim")
        val url = "http://127.0.0.1:${server.address.port}/melder"
        launch(CAMERA)
        // Two answered reports, one yes and one no; each round starts a new recording, which is
        // still running afterwards.
        for (answer in listOf(R.id.yes, R.id.no)) {
            pass(1000)
            tap(R.id.action)
            tap(answer)
            tap(R.id.action)
        }
        until { text(R.id.upload) == "Kein Server eingestellt – 2 Berichte warten" }
        // Settings start empty; the wrong password makes the first PUT fail with 401, so both
        // reports stay.
        assertEquals(listOf("", "", ""), settings(url, "melder", "falsch"))
        until { text(R.id.upload) == "Upload-Fehler: HTTP 401 – 2 Berichte warten" }
        // Typing and cancelling must leave the saved values, which the next call shows.
        settings()
        assertEquals(listOf(url, "melder", "falsch"), settings(url, "melder", "geheim"))
        until { text(R.id.upload) == "Alle Berichte gesendet" }
        val sent = Files.walk(nas).filter { Files.isRegularFile(it) }.map { it.fileName.toString() }.sorted()
        assertEquals(listOf("report.json", "report.json", "video.mp4", "video.mp4"), sent.toList())
        // Only the running recording's folder is left, since it has no report.json and is skipped.
        assertEquals(1, reports().size) // the recording that runs

        server.stop(0)
        pass(1000)
        tap(R.id.action)
        tap(R.id.yes)
        // With the server down the connection fails and the report stays waiting.
        until { text(R.id.upload).startsWith("Upload-Fehler: ") }
        assertTrue(File(reports()[0], "report.json").exists())
        // Restarted on the same port so the saved URL points at it again.
        server = UploadServer.start(server.address.port, nas, "melder", "geheim")
        c.pause().stop()
        // A new activity shows the settings saved before, and after saving them again the waiting
        // report reaches the server.
        c = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(listOf(url, "melder", "geheim"), settings(url, "melder", "geheim"))
        until { text(R.id.upload) == "Alle Berichte gesendet" }
        server.stop(0)
        // Saving three empty values clears them, and the next open shows them empty.
        settings("", "", "")
        assertEquals(listOf("", "", ""), settings())
    }
}
