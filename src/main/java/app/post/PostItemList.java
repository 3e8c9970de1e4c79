/*
 * Keeps one shared list of ChatUser entries, loaded from PostMemberManager.getFilteredList each
 * time the memberOnly flag changes. Every getter treats a null list as empty.
 */
package app.post;

import model.ChatUser;

import java.util.ArrayList;

public class PostItemList {
    private ArrayList items;
    private static PostItemList instance = null;
    private boolean memberOnly = false;

    public static PostItemList getInstance() {
        if(instance == null)
            instance = new PostItemList();
        return instance;
    }

    PostItemList() {

    }

    private void clear() {
        if(items != null) {
            // Emptying in place only touches the list this class holds; getFilteredList builds a
            // new list on each call, so memberList keeps its entries.
            items.clear();
        }
        items = null;
    }

    public ChatUser getItem(int number) {
        ChatUser result = null;
        if(items != null) {
            // Indexes at or past the size return null, but a negative number passes this check and
            // makes get throw.
            if(items.size() > number) {
                result = (ChatUser) items.get(number);
            }
        }
        return result;
    }

    public int getCount() {
        int result = 0;
        if(items != null) {
            result = items.size();
        }
        return result;
    }

    public boolean isEmpty() {
        boolean result = true;
        if(items != null) {
            result = items.size() == 0;
        }
        return result;
    }

    public void removeItem(ChatUser item) {
        if(items != null) {
            if(items.contains(item)) {
                items.remove(item);
            }
        }
    }

    public void setMemberOnly(boolean memberOnly) {
        // Setting the same value again keeps the old list even if the member data has changed
        // since it was loaded.
        if(memberOnly != this.memberOnly) {
            this.memberOnly = memberOnly;
            clear();
            // This can be null, for example when members are not loaded yet, which getCount and
            // isEmpty treat as empty.
            items = PostMemberManager.getInstance().getFilteredList(memberOnly);
        }
    }
}
