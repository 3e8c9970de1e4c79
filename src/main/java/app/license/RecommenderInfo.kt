/*
 * Carries recommender and package data, built either from one of two JSON shapes or from a Parcel.
 * fromJson and fromJsonBrief read different key sets into the same fields and leave the rest at
 * their defaults, so pin10 and msg stay empty from either parser. writeToParcel and CREATOR must
 * keep the same eight-field order.
 */
package app.license

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

data class RecommenderInfo(
        val pin10: String = "",
        val canEdit: Boolean = true,
        val recommenderMvpn: String = "",
        val recommender: String = "",
        val pkgCode: String = "",
        val pkgGroup: String = "",
        val pkgDesc: String = "",
        val msg: String = ""
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(pin10)
        // canEdit is written as 1 or 0, and CREATOR treats any nonzero int as true.
        dest.writeInt(if (canEdit) 1 else 0)
        dest.writeString(recommenderMvpn)
        dest.writeString(recommender)
        dest.writeString(pkgCode)
        dest.writeString(pkgGroup)
        dest.writeString(pkgDesc)
        dest.writeString(msg)
    }

    companion object {
        fun fromJson(json: JSONObject): RecommenderInfo {
            // Only the exact string Y enables editing. A missing key makes optString return an
            // empty string, so canEdit becomes false here even though the field's default is true.
            val canEdit = json.optString("can_edit_recommender") == "Y"
            val recommenderMvpn = json.optString("recommender_mvpn")
            val recommender = json.optString("recommender")
            val pkgCode = json.optString("pkgcode")
            val pkgGroup = json.optString("pkggroup")
            val pkgDesc = json.optString("pkg_info")
            return RecommenderInfo(
                    canEdit = canEdit,
                    recommenderMvpn = recommenderMvpn,
                    recommender = recommender,
                    pkgCode = pkgCode,
                    pkgGroup = pkgGroup,
                    pkgDesc = pkgDesc
            )
        }

        /**
         * Reads the shorter key set, where recommender comes from midRef and the package fields
         * come from pakid and pakfleetid. canEdit keeps its default of true, and pkgDesc stays
         * empty.
         */
        fun fromJsonBrief(json: JSONObject): RecommenderInfo {
            val recommenderMvpn = json.optString("recommender_mvpn")
            val recommender = json.optString("midRef")
            val pkgCode = json.optString("pakid")
            val pkgGroup = json.optString("pakfleetid")
            return RecommenderInfo(
                    recommenderMvpn = recommenderMvpn,
                    recommender = recommender,
                    pkgCode = pkgCode,
                    pkgGroup = pkgGroup
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<RecommenderInfo> = object : Parcelable.Creator<RecommenderInfo> {
            override fun createFromParcel(`in`: Parcel): RecommenderInfo {
                // Reads the fields in the order writeToParcel writes them. The !! assertions hold
                // because every field is non-null when it is written.
                val info = RecommenderInfo(
                        pin10 = `in`.readString()!!,
                        canEdit = `in`.readInt() != 0,
                        recommenderMvpn = `in`.readString()!!,
                        recommender = `in`.readString()!!,
                        pkgCode = `in`.readString()!!,
                        pkgGroup = `in`.readString()!!,
                        pkgDesc = `in`.readString()!!,
                        msg = `in`.readString()!!
                )
                return info
            }

            override fun newArray(size: Int): Array<RecommenderInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
