package app.license

/** Where one licence image stands: not uploaded, uploading, uploaded, or being downloaded back for display. */
enum class UploadState {
    NON_UPLOAD,
    UPLOADING,
    UPLOADED,
    DOWNLOADING,
    DOWNLOAD_FINISH
}
