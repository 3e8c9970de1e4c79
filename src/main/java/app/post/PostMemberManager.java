/*
 * Holds the member list fetched from the recommend-friend service and derives the joined and
 * not-joined views of it. requestRecommendFriend starts a RecommendFriendTask. Its callback parses
 * the JSON with Gson, replaces memberList when the answer has a user list, subscribes the MQTT
 * topics of joined users, sets loaded and then notifies the listener. getFilteredList splits
 * memberList by whether each uid appears in PostStorage.getChatList, and PostItemList reloads from
 * that split. isChatFragment checks whether the current GlobalState route entry is the POST
 * service.
 */
package app.post;

import android.app.Activity;
import android.util.Log;

import app.state.GlobalState;
import app.state.ServiceInfo;

import carpool.RecommendFriendTask;

import chat.MqttManager;

import com.zalsalix.onedrv.onedrive.chatpost.item.PostRecmdItem;

import model.ChatUser;

import java.util.ArrayList;

import org.json.JSONException;

import logging.Logger2;

public class PostMemberManager {
    private Activity activity;

    private ArrayList memberList = null;

    public interface UpdateListener {
        void onUpdate();
    }
    /**
     * There is one listener slot, so assigning a new one replaces the earlier one.
     */
    public UpdateListener listener;
    private static PostMemberManager instance = null;
    public static PostMemberManager getInstance() {
        if(instance==null)
            instance = new PostMemberManager();
        return instance;
    }

    PostMemberManager() {

    }

    public ChatUser getMemberByUid(String uid) {
        ChatUser result = null;
        // With no list loaded or a null uid, the method returns null; otherwise it returns the
        // first entry whose uid matches.
        if(memberList != null && uid != null) {
            for(ChatUser item: (ArrayList<ChatUser>) memberList) {
                if(uid.equals(item.getUid())) {
                    result = item;
                    break;
                }
            }
        }
        return result;
    }



    /**
     * Becomes true after the first non-null answer, even when that answer held no user list.
     * Nothing here sets it back to false.
     */
    public boolean loaded = false;

    //拿所有人物訊息
    public void requestRecommendFriend() {
        Log.d("[PCM]", "apiGetRecommendFriend");

        try {
            new RecommendFriendTask(recmdCallback).start();
        } catch (JSONException e) {
            // The request does not start in this case, so loaded stays unchanged and the listener
            // is not called.
            Logger2.logException(e);
        }
    }

    RecommendFriendTask.RecommendFriendListener recmdCallback = new RecommendFriendTask.RecommendFriendListener() {
        @Override
        public void onResult(String result) {
            // A null result changes nothing: no subscription runs, loaded stays as it was and the
            // listener is not called.
            if (result != null) {
                //解碼json字串  result
                PostRecmdItem recommendItem = new com.google.gson.Gson().fromJson(result, PostRecmdItem.class);
                if (recommendItem != null) {
                        ArrayList<ChatUser> list = recommendItem.get_userList();
                        // An answer without a user list keeps the previous memberList, so the
                        // members loaded earlier stay in place.
                        if (list != null) {
                            memberList = list;
                            Log.d("[PCM]", "mTotalMemItemList.size=" + memberList.size());
                        }
                }

                if(memberList != null && memberList.size() > 0) {
                    for(int i = 0; i < memberList.size(); i++)
                        Log.d("[PCM]", "name=" + ((ChatUser) memberList.get(i)).getName());
                }

                // Topics are requested before loaded is set and before the listener is told.
                getInstance().subscribeAllChatGroup();

                loaded = true;
                if(listener != null) {
                    listener.onUpdate();
                }
            }
        }
    };
    //過濾加入跟沒有加入的人
    public ArrayList getFilteredList(boolean member) {
        Log.d("[PCM]", "getPostMemItemList, isMember=" + member);
        ArrayList result = null;
        // The chat list is read on every call, so the split follows what storage holds at that
        // moment.
        ArrayList chatIndexList = PostStorage.getChatList();
        // With no member list loaded, both views are null.
        if(memberList != null) {
            if (chatIndexList == null) {
                // With no chat list, nobody counts as joined. With members [A,B], the joined view
                // is null, not an empty list, and the other view is a copy of [A,B].
                if(member) {
                    result = null;
                } else {
                    result = new ArrayList();
                    for(ChatUser item : (ArrayList<ChatUser>) memberList) {
                        result.add(item);
                    }
                    // This return skips the size log below.
                    return result;
                }
            } else {
                result = new ArrayList();
                for (ChatUser item : (ArrayList<ChatUser>) memberList) {
                    String uid = item.getUid();
                    // Users with a null uid appear in neither view. With chat list ["A"] and
                    // members [A,B], the joined view is [A] and the not-joined view is [B].
                    if (uid != null) {
                        if(member) { //所有加入這題貼文的人
                            if (chatIndexList.contains(uid)) {
                                result.add(item);
                            }
                        } else { //還沒有加入這題貼文的人
                            if (!chatIndexList.contains(uid)) {
                                result.add(item);
                            }
                        }
                    }
                }
            }
        }
        if(result != null) {
            Log.d("[PCM]", "getPostMemItemList postUserItemList.size=" + result.size());
        }
        return result;
    }
    public ArrayList getMemberList() {
        return memberList;
    }

    public boolean isChatFragment() {
        boolean result = false;
        // sessionIndex must lie in [0, size) of routeList; otherwise the result is false.
        if(GlobalState.routeList != null && GlobalState.sessionIndex >= 0) {
            if(GlobalState.routeList.size() > GlobalState.sessionIndex) {
                ServiceInfo currentService = (ServiceInfo)GlobalState.routeList.get(GlobalState.sessionIndex);
                if(currentService != null) {
                    String svcId = currentService.getSvcId();
                    // The match is exact and case-sensitive.
                    if (svcId != null && svcId.equals("POST")) {
                        result = true;
                    }
                }
            }
        }
        Log.d("[PCM]", "isChatFragment, isChat=" + result);
        return result;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    //註冊所有的頻道
    public void subscribeAllChatGroup() {
        Log.d("[PCM]", "subscribeAllChatGroup");
        // setMemberOnly only reloads when the flag changes, so setting false first forces the true
        // call to reload joined users from the latest memberList.
        PostItemList.getInstance().setMemberOnly(false);
        PostItemList.getInstance().setMemberOnly(true);
        if(PostItemList.getInstance().getCount() > 0) {
            for (int i = 0; i < PostItemList.getInstance().getCount(); i++) {
                ChatUser item = PostItemList.getInstance().getItem(i);
                // Null entries and users without a topic are skipped.
                if (item != null) {
                    String subscribeTopic = item.getSubscribeTopic();
                    if (subscribeTopic != null) {
                        MqttManager.getInstance().subscribeTopic(subscribeTopic);
                    }
                }
            }
        }
    }
}
