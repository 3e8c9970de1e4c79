/*
 * Turns a latitude, longitude and timestamp into fixed text fields: hemisphere letters, unsigned
 * coordinates as whole degrees followed by two-digit minutes and six digits of minute fraction,
 * and ddMMyy and HHmmss strings. The constructor computes hemispheres and minutes once, and the
 * format methods only read them, so they may be called in any order.
 */
package app.net2

import java.time.LocalDateTime
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

data class GpsDegreeUtil(private val lat: Double, private val lon: Double, private val time: LocalDateTime) {
  val latHemisphere: String
  val lonHemisphere: String
  private val latMinutes: Double
  private val lonMinutes: Double

  init {
    this.latHemisphere = if (lat > 0) "N" else "S"
    this.lonHemisphere = if (lon > 0) "E" else "W"
    // Fractional part of each coordinate expressed in minutes
    this.latMinutes = (abs(lat) - floor(abs(lat))) * 60
    this.lonMinutes = (abs(lon) - floor(abs(lon))) * 60
  }

  fun formatDate(): String {
    return String.format(Locale.TAIWAN, "%02d%02d%02d", time.dayOfMonth, time.monthValue, time.year % 100)
  }

  fun formatLatitude(): String {
    // Degrees are the unsigned value truncated; for lat 25.5, latMinutes is 30.0 and the result is
    // "2530.000000".
    return String.format(Locale.TAIWAN, "%d%02d.%06d", abs(lat).toInt(), latMinutes.toInt(), ((latMinutes - floor(latMinutes)) * 1000000).toInt())
  }

  fun formatLongitude(): String {
    return String.format(Locale.TAIWAN, "%d%02d.%06d", abs(lon).toInt(), lonMinutes.toInt(), ((lonMinutes - floor(lonMinutes)) * 1000000).toInt())
  }

  fun formatTime(): String {
    return String.format(Locale.TAIWAN, "%02d%02d%02d", time.hour, time.minute, time.second)
  }
}
