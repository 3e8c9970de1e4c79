/*
 * Holds one license's upload state together with its image URL. Both travel through a Parcel as
 * two strings, with the state written by its enum name, and CREATOR reads them back in the same
 * order.
 */
package app.license

import android.os.Parcel
import android.os.Parcelable

data class LicenseState(
        val uploadState: UploadState,
        val imageUrl: String
) : Parcelable {

    /**
     * True for the uploaded state and for both download states, so a license that is downloading
     * still counts as already uploaded.
     */
    val isUploadedOrDownloaded: Boolean
            get() = uploadState == UploadState.UPLOADED
                    || uploadState == UploadState.DOWNLOADING
                    || uploadState == UploadState.DOWNLOAD_FINISH

    val isUploading: Boolean
        get() = uploadState == UploadState.UPLOADING

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uploadState.name)
        dest.writeString(imageUrl)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LicenseState> = object : Parcelable.Creator<LicenseState> {
            override fun createFromParcel(`in`: Parcel): LicenseState {
                // valueOf throws if the name read back is not an UploadState constant.
                return LicenseState(UploadState.valueOf(`in`.readString()!!), `in`.readString()!!)
            }

            override fun newArray(size: Int): Array<LicenseState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
