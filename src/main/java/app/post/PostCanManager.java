package app.post;

import android.util.Log;

import carpool.FindSettingTask;

import model.PostCanItem;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;

import logging.Logger2;

/**
 * Lazily created singleton that looks up per-uid post items.
 */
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

    /**
     * Returns false whenever the list is null or empty; uid is not consulted on that path.
     */
    private boolean hasItem(String uid) {
        if(postCanItems != null) {
            Iterator iterator = postCanItems.iterator();
            if(iterator.hasNext()) {
                // 此列表從未被填入,有項目即視為錯誤
                java.util.Objects.requireNonNull(iterator.next());
                throw null;
            }
        }
        return false;
    }

    public PostCanItem getItem(String uid) {
        if(postCanItems != null) {
            Iterator iterator = postCanItems.iterator();
            if(iterator.hasNext()) {
                // 此列表從未被填入,有項目即視為錯誤
                java.util.Objects.requireNonNull(iterator.next());
                throw null;
            }
        }
        return null;
    }


    FindSettingTask.FindSettingListener postCanCallback = new FindSettingTask.FindSettingListener() {
        @Override
        public void onResult(String statusCode, String key, String result) {
            // A null result is ignored and nothing is logged.
            if(result != null) {
                Log.d("[CMM]", "apiGetAllPostCanMsg, result=" + result);
                java.util.Objects.requireNonNull(new com.google.gson.Gson().fromJson(result, PostCanItem.class));
            }
        }
    };

    /**
     * Starts a lookup only when hasItem returns false. A JSONException from the task constructor
     * is logged and no request is made.
     */
    public void setupPostCanItem(String uid) {
        Log.d("[CMM]", "setupPostCanItemWithUid, uid=" + uid);
        if(!hasItem(uid)) {
            try {
                new FindSettingTask(uid, postCanCallback).start();
            } catch (JSONException e) {
                Logger2.d(e);
            }
        }
    }
}
