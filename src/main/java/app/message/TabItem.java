/*
 * Holds the fixed description of one message tab: its type, lookup key, fragment arguments,
 * display title and alert flag.
 */
package app.message;

import android.os.Bundle;

public class TabItem {
    private final TabType type;
    private final String key;
    private final Bundle args;
    private final String title;
    private final boolean alert;

    /**
     * Starts at zero, and no method here reads or changes it.
     */
    private int unreadCount = 0;

    public TabItem(TabType type, String key, Bundle args, String title, boolean alert) {
        this.type = type;
        this.key = key;
        this.args = args;
        this.title = title;
        this.alert = alert;
    }

    public Bundle getArgs() {
        return args;
    }

    public String getKey() {
        return key;
    }

    public TabType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAlert() {
        return alert;
    }
}
