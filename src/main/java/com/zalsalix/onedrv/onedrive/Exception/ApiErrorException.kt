/*
 * Wraps a failure with an ErrorReason, which pairs a numeric code with a default message.
 * getDisplayMessage builds a user-facing string that prefers the exception's own message and
 * appends the code.
 */
package com.zalsalix.onedrv.onedrive.Exception

class ApiErrorException  : Exception {

    private val reason : ErrorReason

    /**
     * Codes are grouped by hundreds: -1xx request building, -2xx network, -3xx response handling,
     * -4xx null values. Most default messages are empty.
     */
    enum class ErrorReason(private val message: String,private val code: Int){
        BUILD_REQUEST_JSON_ERROR("",-101),

        NETWORK_ERROR("網路錯誤，請檢查網路是否連通",-201),

        API_RESPONSE_ERROR("",-301),
        TRANS_RESPONSE_TO_JSON_ERROR("",-302),
        PARSE_RESPONSE_JSON_ERROR("",-303),

        NULL_EXCEPTION_ERROR("",-401),



        UNDEFINED_ERROR("",-999);



        fun getDefaultMessage(): String {
            return message
        }

        fun getCode(): Int {
            return code
        }

    }

    constructor(reason: ErrorReason= ErrorReason.UNDEFINED_ERROR, message: String?) : super(message) {
        this.reason=reason
    }
    constructor(reason: ErrorReason, message: String?, cause: Throwable?) : super(message, cause) {
        this.reason=reason
    }


    /**
     * Uses the exception's message if it is non-empty, else the reason's default message. For
     * example, NETWORK_ERROR with a null message gives its default text plus "(code:-201)", while
     * BUILD_REQUEST_JSON_ERROR with a null message gives "".
     */
    fun getDisplayMessage():String{

        if (this.message?.isNullOrEmpty() == false){

            return this.message + "(code:"+ this.reason.getCode() +")"

        }else if(this.reason.getDefaultMessage().length > 0){

            return this.reason.getDefaultMessage() +"(code:"+ this.reason.getCode() +")"

        }

        return ""
    }

    fun formatCode():String {
        return "(code: ${this.reason.getCode()})"
    }


}
