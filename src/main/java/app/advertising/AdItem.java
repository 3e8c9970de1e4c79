package app.advertising;

public class AdItem {
    public String description;
    public boolean enabled = false;
    public String fileName;
    public String fileUrl;
    public String imageUrl;
    public String label;
    public String title;
    public static int TYPE_VIDEO = 1;
    public static int TYPE_IMAGE = 2;
    public int type;

    public AdItem(String title, String description, String url, String fileUrl, boolean enabled) {
        this.title = title;
        this.description = description;
        this.imageUrl = url;
        this.fileUrl = fileUrl;
        // Uses the same last-segment rule as the downloader, so it names the file saved in
        // files/download. fileUrl must not be null.
        this.fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
        this.enabled = enabled;
        // Every item starts as a video.
        this.type = TYPE_VIDEO;
    }
}
