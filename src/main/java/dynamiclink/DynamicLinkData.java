package dynamiclink;

import linkdata.DynamicLinkMetadata;

import linkdata.DynamicLinkRecord;

import android.net.Uri;

import clock.TimeSource;

public class DynamicLinkData {
    private final DynamicLinkRecord data;
    private final DynamicLinkMetadata metadata;

    /**
     * A null record leaves both fields null, and getLink then returns null.
     */
    public DynamicLinkData(DynamicLinkRecord realPendingData) {
        if (realPendingData == null) {
            this.data = null;
            this.metadata = null;
            return;
        }
        // Records without a timestamp get the current time
        if (realPendingData.getTimestamp() == 0) {
            realPendingData.setTimestamp(TimeSource.getInstance().currentTimeMillis());
        }
        this.data = realPendingData;
        // Built after the timestamp fill, because the record is changed in place and the metadata
        // must see the filled value.
        this.metadata = new DynamicLinkMetadata(realPendingData);
    }

    public Uri getLink() {
        if (this.data == null) {
            return null;
        } else {
            String link = this.data.getLink();
            Uri uri = null;
            if (link != null) {
                uri = Uri.parse(link);
            }
            return uri;
        }
    }
}
