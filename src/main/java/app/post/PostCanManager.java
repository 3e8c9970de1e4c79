/*
 * Caches one ready-made message item per post uid, fetched on demand. setupPostCanItem starts a
 * FindSettingTask only when no item for the uid is cached yet; the shared postCanCallback parses
 * the answer with Gson, tags it with the friendId the task passed back, and appends it to a lazily
 * created list. getItem then scans that list. Setup calls made before the first answer arrives
 * each start a task, because the list only changes inside the callback.
 */
package app.post;

import android.util.Log;

import carpool.FindSettingTask;

import model.PostCanItem;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;

import logging.Logger2;

public class PostCanManager {
    private static PostCanManager instance = null;

    public static PostCanManager getInstance() {
        if(instance==null)
            instance = new PostCanManager();
        return instance;
    }

    PostCanManager() {

    }

    private ArrayList postCanItems = null;

    private boolean hasItem(String uid) {
        return getItem(uid) != null;
    }

    /** The ready-made messages looked up for the post uid, or null before its lookup answered. */
    public PostCanItem getItem(String uid) {
        if(postCanItems != null) {
            Iterator iterator = postCanItems.iterator();
            while(iterator.hasNext()) {
                PostCanItem item = (PostCanItem) iterator.next();
                // The first match wins, so a later item with the same friendId is never returned.
                if(item.getFriendId().equals(uid)) return item;
            }
        }
        return null;
    }


    FindSettingTask.FindSettingListener postCanCallback = new FindSettingTask.FindSettingListener() {
        @Override
        public void onResult(String charId, String friendId, String result) {
            if(result != null) {
                Log.d("[CMM]", "apiGetAllPostCanMsg, result=" + result);
                PostCanItem item = new com.google.gson.Gson().fromJson(result, PostCanItem.class);
                // Gson gives null for an empty answer, which leaves the cache unchanged.
                if(item == null) return;
                item.setFriendId(friendId);
                if(postCanItems == null) postCanItems = new ArrayList();
                postCanItems.add(item);
            }
        }
    };

    public void setupPostCanItem(String uid) {
        Log.d("[CMM]", "setupPostCanItemWithUid, uid=" + uid);
        if(!hasItem(uid)) {
            try {
                new FindSettingTask(uid, postCanCallback).start();
            } catch (JSONException e) {
                // No task starts here, so getItem keeps returning null for this uid until setup is
                // called again.
                Logger2.logException(e);
            }
        }
    }
}
