/*
 * Carries the driver identity and scanned QR text used to build the verify, unbind and delete
 * requests.
 */
package app.qrscan

data class UserData(
    val pin12: String,
    val mid: String,
    val mvpn: String,
    val qrcode: String,
    var carId: String = "",
)
