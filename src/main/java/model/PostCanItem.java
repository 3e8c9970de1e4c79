package model;

import java.util.ArrayList;

/**
 * A post channel's ready-made messages, as the find-setting lookup returns them (read through
 * Gson): the tabs of the post chat's "…" panel, each a name and its messages. friendId is the post
 * uid the lookup was made for.
 */
public class PostCanItem {
    private String friendId;
    private ArrayList<Tab> tabs;

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    /** An answer without "tabs" gives an empty list. */
    public ArrayList<Tab> getTabs() {
        return tabs == null ? new ArrayList<>() : tabs;
    }

    public static class Tab {
        private String name;
        private ArrayList<String> msgs;

        public String getName() {
            return name;
        }

        public ArrayList<String> getMsgs() {
            return msgs == null ? new ArrayList<>() : msgs;
        }
    }
}
