/*
 * Maps login status labels to a fixed set of states, each flagged as success, blocked or
 * retryable, with every flag false unless set. fromLabel turns a label string back into its state.
 */
package app.net2

enum class LoginState(
    val label: String,
    val success: Boolean = false,
    val blocked: Boolean = false,
    val retryable: Boolean = false
) {
    OK(
        label = "OK",
        success = true
    ),

    OPEN_OK(
        label = "openOk",
        success = true
    ),

    WAIT_UPLOAD(
        label = "waitUpload",
        retryable = true
    ),

    WAIT_VERIFY(
        label = "waitVerify",
        retryable = true
    ),

    OPEN_FAIL_BLACK(
        label = "openFailBlack"
    ),

    OPEN_FAIL(
        label = "openFail",
        retryable = true
    ),

    OPEN_OK_UPLOAD(
        label = "openOk_Upload",
        success = true
    ),

    OPEN_OK_VERIFY(
        label = "openOk_Verify",
        success = true
    ),

    OPEN_STOP_UPLOAD(
        label = "openStop_Upload",
        retryable = true
    ),

    OPEN_STOP_VERIFY(
        label = "openStop_Verify",
        retryable = true
    ),

    /**
     * fromLabel compares this text exactly, so the label must stay as written.
     */
    IMSI_UNKNOWN(
        label = "imsiUnkown",
        retryable = true
    ),

    /**
     * The only state that is both blocked and retryable.
     */
    REJECT(
        label = "Reject",
        retryable = true,
        blocked = true
    ),

    MID_UNKNOWN(
        label = "midUnknow"
    ),

    NETWORK_ERROR(
        label = "networkError",
        retryable = true
    ),

    STATE_NOT_SUPPORT(
        label = "stateNotSupport"
    );

    companion object {
        /**
         * 根據 label 字串找出對應的 LoginState
         */
        fun fromLabel(state: String): LoginState {
            // The match is exact and case-sensitive, and labels are distinct. Example: "openOk"
            // gives OPEN_OK, while "openok" or any other unknown label gives STATE_NOT_SUPPORT.
            return entries.firstOrNull { it.label == state } ?: STATE_NOT_SUPPORT
        }
    }
}
