package app.license

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * The driver's registration data, read with the same keys the examine upload sends. kind is the
 * car mode picked on SelectCarMode (0 metered, 1 other, 2 normal), also known as taxiType; pin10 is
 * the ID number.
 */
class DriverInfo(
    var name: String = "",
    var pin10: String = "",
    var boardNumber: String = "",
    var businessArea: String = "",
    var email: String = "",
    var phone: String = "",
    var taxiType: Int = 0,
    var isNew: Boolean = true
) : Parcelable {

    val kind: Int get() = taxiType

    val idNumber: String get() = pin10

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(pin10)
        dest.writeString(boardNumber)
        dest.writeString(businessArea)
        dest.writeString(email)
        dest.writeString(phone)
        dest.writeInt(taxiType)
        dest.writeInt(if (isNew) 1 else 0)
    }

    companion object {
        /** A driver with no ID number on record yet is new. */
        fun fromJson(json: JSONObject): DriverInfo {
            val kind = when {
                json.optString("Class") == "NORMAL" -> 2
                json.optString("Meter") == "01" -> 0
                else -> 1
            }
            val pin10 = json.optString("Pin10")
            return DriverInfo(
                name = json.optString("Name"),
                pin10 = pin10,
                boardNumber = json.optString("BoardNumber"),
                businessArea = json.optString("BusinessArea"),
                email = json.optString("Email"),
                phone = json.optString("Phone"),
                taxiType = kind,
                isNew = pin10.isEmpty()
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<DriverInfo> = object : Parcelable.Creator<DriverInfo> {
            override fun createFromParcel(`in`: Parcel): DriverInfo = DriverInfo(
                `in`.readString()!!, `in`.readString()!!, `in`.readString()!!, `in`.readString()!!,
                `in`.readString()!!, `in`.readString()!!, `in`.readInt(), `in`.readInt() == 1
            )

            override fun newArray(size: Int): Array<DriverInfo?> = arrayOfNulls(size)
        }
    }
}
