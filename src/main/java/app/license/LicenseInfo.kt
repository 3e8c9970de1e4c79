package app.license

/** What the licence check returns: the three licences' upload state, the driver, the recommender and the review note. */
data class LicenseInfo(
    val licenseState: UploadLicenseState,
    val driverInfo: DriverInfo,
    val recommendedInfo: RecommenderInfo,
    val reviewMsg: String = ""
)
