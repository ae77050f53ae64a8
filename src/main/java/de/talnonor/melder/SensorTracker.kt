/*
 * Keeps the latest rotation-vector orientation and location fix in two fields that the listener
 * callbacks overwrite, and turns them on demand into a JSON sample or a one-line text. start
 * registers for the rotation sensor and, when location is allowed, for GPS and network updates;
 * stop removes both, and start calls stop first so repeated starts leave one registration. Both
 * fields begin null and are only replaced, never cleared, so after stop the last values stay.
 */
package de.talnonor.melder

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import java.util.Locale
import org.json.JSONObject

/**
 * Follows the device's orientation (rotation vector) and, where allowed, its location from GPS and
 * network. Values that have not come yet stay null.
 */
class SensorTracker(context: Context) : SensorEventListener, LocationListener {
    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val locations = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var location: Location? = null
    private var orientation: DoubleArray? = null       // Azimut, Nick, Roll in Grad

    fun start(locationAllowed: Boolean) {
        stop()                                          // nie doppelt registrieren
        sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
        if (!locationAllowed) return
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                // Seeds the position from the first provider that has a cached fix, so samples
                // carry a location before any update arrives; a later provider does not overwrite
                // it.
                if (location == null) location = locations.getLastKnownLocation(p)
                // Asks for an update about every 1000 ms however small the movement (minimum
                // distance 0).
                locations.requestLocationUpdates(p, 1000L, 0f, this)
            } catch (e: Exception) {
                // Anbieter fehlt oder nur grober Standort erlaubt
            }
        }
    }

    fun stop() {
        sensors.unregisterListener(this)
        locations.removeUpdates(this)
    }

    /**
     * Each field is read once into a local, so all values of one sample come from the same fix and
     * pose even if a callback replaces a field meanwhile; missing values are written as JSON null,
     * not left out.
     */
    fun sample(tMs: Long): JSONObject {
        val l = location
        val o = orientation
        return JSONObject()
            .put("t_ms", tMs)
            .put("lat", l?.latitude ?: JSONObject.NULL)
            .put("lon", l?.longitude ?: JSONObject.NULL)
            .put("acc_m", if (l != null && l.hasAccuracy()) l.accuracy else JSONObject.NULL)
            .put("alt_m", if (l != null && l.hasAltitude()) l.altitude else JSONObject.NULL)
            .put("azimuth_deg", o?.get(0) ?: JSONObject.NULL)
            .put("pitch_deg", o?.get(1) ?: JSONObject.NULL)
            .put("roll_deg", o?.get(2) ?: JSONObject.NULL)
    }

    fun describe(): String {
        val l = location
        val o = orientation
        val where = if (l == null) "kein Standort"
            else String.format(Locale.ROOT, "%.5f, %.5f ±%.0f m", l.latitude, l.longitude, l.accuracy)
        val pose = if (o == null) "keine Lage"
            else String.format(Locale.ROOT, "Azimut %.0f° Nick %.0f° Roll %.0f°", o[0], o[1], o[2])
        return "$where · $pose"
    }

    override fun onSensorChanged(event: SensorEvent) {
        val m = FloatArray(9)
        // getOrientation gives azimuth, pitch and roll in radians from the 3×3 matrix; a quarter
        // turn about z, as the vector 0, 0, 0.7071, 0.7071, yields an azimuth of -90°.
        SensorManager.getRotationMatrixFromVector(m, event.values)
        orientation = SensorManager.getOrientation(m, FloatArray(3))
            .map { Math.toDegrees(it.toDouble()) }.toDoubleArray()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    override fun onLocationChanged(l: Location) {
        location = l
    }
}
