/*
 * Mutable holder for one file entry: local, cached and remote locations, display names and text,
 * size, timestamp and duration, plus selected, done and cached flags. Items are filled either
 * field by field through the setters or all at once through the full constructor, and every
 * accessor reads or writes a single field without side effects.
 */
package com.zalsalix.onedrv.onedrive.chatting.item;

public class ChatFileItem
{
    /**
     * Every field has a declared default, with each String starting as "", so a default-built item
     * returns empty strings rather than null until a setter stores null.
     */
    private int type = 0;
    private boolean selected = false;
    private String localPath = "";
    private String fileName = "";
    private String name = "";
    private String owner = "";
    private String description = "";
    private String caption = "";
    private boolean done = false;

    private String url = "";
    private String extension = "";
    private String remoteId = "";
    private String cachePath = "";
    private String checksum = "";
    private String note = "";
    private String extra = "";

    /**
     * Stored exactly as given; no unit is applied or converted anywhere in this class.
     */
    private long size = 0;
    private long timestamp = 0;
    private long duration = 0;
    private boolean cached =  false;

    public void setExtension(String extension)
    {
        this.extension = extension;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setLocalPath(String localPath)
    {
        this.localPath = localPath;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public String getDescription()
    {
        return description;
    }

    public long getSize()
    {
        return size;
    }

    public long getDuration()
    {
        return duration;
    }

    /**
     * Only caption is guarded against null; the other getters return whatever was stored,
     * including a null passed to the full constructor.
     */
    public String getCaption()
    {
        return caption == null ? "" : caption;
    }

    public String getOwner()
    {
        return owner;
    }

    public String getChecksum()
    {
        return checksum;
    }

    public String getCachePath()
    {
        return cachePath;
    }

    public String getRemoteId()
    {
        return remoteId;
    }

    public int getType()
    {
        return type;
    }

    public String getExtension()
    {
        return extension;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getLocalPath()
    {
        return localPath;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public boolean isDone()
    {
        return done;
    }

    public boolean isCached()
    {
        return cached;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public void setExtra(String extra)
    {
        this.extra = extra;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public void setCachePath(String cachePath)
    {
        this.cachePath = cachePath;
    }

    public void setRemoteId(String remoteId)
    {
        this.remoteId = remoteId;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Arguments are positional and mostly Strings, in an order unlike the field declarations, so
     * swapping two of them still compiles. This is also the only way to set caption, owner,
     * checksum, duration, done and cached, which have no setters.
     */
    public ChatFileItem(
            String localPath,
            String fileName,
            boolean selected,
            int type,
            String caption,
            String owner,
            boolean done,
            String description,
            String url,
            String name,
            String extension,
            String remoteId,
            String cachePath,
            String checksum,
            long size,
            long timestamp,
            long duration,
            boolean cached
    )
    {
        this.localPath = localPath;
        this.fileName = fileName;
        this.selected = selected;
        this.type = type;
        this.caption = caption;
        this.owner = owner;
        this.done = done;
        this.description = description;
        this.url = url;
        this.name = name;
        this.extension =  extension;
        this.remoteId = remoteId;
        this.cachePath = cachePath;
        this.checksum = checksum;
        this.size = size;
        this.timestamp = timestamp;
        this.duration = duration;
        this.cached = cached;
    }

    /**
     * Leaves every field at its declared default.
     */
    public ChatFileItem()
    {

    }
}
