/*
 * Models API failures as a closed set of subclasses. Each one carries whether the failure is
 * recoverable and an optional detail, which uiMessage exposes for display.
 */
package com.zalsalix.onedrv.onedrive.Exception

sealed class ApiException private constructor(
    val recoverable: Boolean,
    private val detail: String?
) : Exception() {

    /**
     * The when must cover every subclass, so adding a subclass needs a new branch here.
     * BuildJsonRequestError and UnknownError pass null, so they always yield null.
     */
    val uiMessage: String?
        get() = when(this) {
            is ServerError, is NetworkError, is UnknownError,
            is BuildJsonRequestError, is ParseJsonResponseError ->
                this.detail
        }


    /**
     * When filling request body fail
     */
    class BuildJsonRequestError protected constructor() : ApiException(false, null)

    /**
     * Network failure
     */
    class NetworkError(recoverable: Boolean) : ApiException(recoverable, "網路連線錯誤")

    /**
     * uiMessage is returned unchanged as the exception's uiMessage.
     */
    class ServerError(recoverable: Boolean, uiMessage: String) : ApiException(recoverable, uiMessage)


    class ParseJsonResponseError(recoverable: Boolean) : ApiException(recoverable,"格式錯誤")


    /**
     * Other exception unexpected
     */
    class UnknownError protected constructor() : ApiException(false, null)


}
