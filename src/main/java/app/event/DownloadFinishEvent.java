package app.event;

/**
 * Posted on the EventBus by DownloadQueue when a file has been saved under files/download.
 */
public class DownloadFinishEvent {
    public final String fileUrl;
    public final String fileName;
    public final boolean success;

    public DownloadFinishEvent(String fileUrl, String fileName, boolean success) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.success = success;
    }
}
