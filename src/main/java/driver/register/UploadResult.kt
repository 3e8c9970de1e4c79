package driver.register

/** A finished licence image upload: the URL the server stored the image under. */
data class UploadResult(val url: String)
