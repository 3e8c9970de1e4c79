/*
 * Bundles the upload states of three licenses, parsed from one JSON object or restored from a
 * Parcel. fromJson runs parseLicense once per license with that license's own flag and URL keys.
 * Parceling writes the three LicenseState records back to back through LicenseState's own writer,
 * so CREATOR must read them in the same drv, car, prof order.
 */
package app.license

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

data class UploadLicenseState(
        val drvLicense: LicenseState,
        val carLicense: LicenseState,
        val profLicense: LicenseState
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        drvLicense.writeToParcel(dest, flags)
        carLicense.writeToParcel(dest, flags)
        profLicense.writeToParcel(dest, flags)
    }

    companion object {
        @Throws(JSONException::class)
        private fun parseLicense(
                json: JSONObject,
                keyIsUploaded: String,
                keyImageUrl: String
        ): LicenseState {
            // getString throws JSONException when the flag key is missing, while a missing URL
            // just becomes an empty string. A flag of Y gives UPLOADED, and any other value gives
            // NON_UPLOAD.
            val isUploaded = json.getString(keyIsUploaded) == "Y"
            val imageUrl = json.optString(keyImageUrl)
            val uploadState = if (isUploaded) UploadState.UPLOADED else UploadState.NON_UPLOAD
            return LicenseState(uploadState, imageUrl)
        }

        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): UploadLicenseState {
            val drvLicense = parseLicense(json, "drvLicense", "drvLicenseUrl")
            val carLicense = parseLicense(json, "carLicense", "carLicenseUrl")
            val profLicense = parseLicense(json, "profLicense", "profLicenseUrl")
            return UploadLicenseState(drvLicense, carLicense, profLicense)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<UploadLicenseState> = object : Parcelable.Creator<UploadLicenseState> {
            override fun createFromParcel(`in`: Parcel): UploadLicenseState {
                // Each createFromParcel call consumes the two strings one license wrote, which
                // leaves the parcel positioned at the next license.
                return UploadLicenseState(
                        LicenseState.CREATOR.createFromParcel(`in`),
                        LicenseState.CREATOR.createFromParcel(`in`),
                        LicenseState.CREATOR.createFromParcel(`in`)
                )
            }

            override fun newArray(size: Int): Array<UploadLicenseState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
