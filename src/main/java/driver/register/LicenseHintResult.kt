/*
 * Pairs a hint text with an image URL for each license type, plus an ID hint.
 */
package driver.register

internal data class LicenseHintResult(
    val drvLicHint: String,
    val drvLicImageUrl: String,
    val taxiLicHint: String,
    val taxiLicImageUrl: String,
    val carLicHint: String,
    val carLicImageUrl: String,
    val drvIdHint: String
)
