/*
 * Holds an installation id and auth token; toString prints both values in full.
 */
package app.installation

data class InstallationId(
    val fid: String?,
    val authToken: String?,
) {
    override fun toString(): String {
        return "FirebaseInstallationId(fid=$fid, authToken=$authToken)"
    }
}
