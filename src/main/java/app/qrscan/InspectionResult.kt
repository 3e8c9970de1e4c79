/*
 * Value holder of four strings; the private pin12 still counts in equals, hashCode and toString.
 */
package app.qrscan

data class InspectionResult(
    private val pin12: String,
    val mvpn: String,
    val carId: String,
    val result: String,
)
