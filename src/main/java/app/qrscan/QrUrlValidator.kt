/*
 * Detects strings containing a dr or q link on one of three QR hosts.
 */
package app.qrscan

object QrUrlValidator {
    fun matchesQrUrl(qrcode: String): Boolean {
        return Regex("""https://(?:qr-one\.example|qr-two\.example|qr-three\.example)/(dr|q)/([a-zA-Z0-9]+)""").containsMatchIn(qrcode)
    }
}
