package app.post;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.zalsalix.onedrv.onedrive.MainApplication;

import model.ChatMessageData;
import model.ChatUser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Static helpers over the "CHATPOST" preferences file: per-uid chat, marquee and profile entries
 * under prefixed keys, plus one shared joined-chat index.
 */
public abstract class PostStorage {
    public static void runEmpty() {
        // Queues an empty runnable on AsyncTask's serial executor.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    private static SharedPreferences prefs() {
        return MainApplication.Companion.getInstance()
                        .getSharedPreferences("CHATPOST", Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor editor() {
        return prefs().edit();
    }

    private static String chatKey(String uid) {
        // Prefix plus uid, e.g. uid "42" gives "post_chat_42".
        return "post_chat_" + uid;
    }

    private static String marqKey(String uid) {
        return "post_marq_" + uid;
    }

    private static String infoKey(String uid) {
        return "post_info_" + uid;
    }

    public static void updateName(String uid, String name) {
        // Falls back to the loaded member, then to a blank user, so a name can be stored for a uid
        // never seen before.
        if (uid != null && name != null) {
            ChatUser profile = PostStorage.getPostInfo(uid);
            if (profile == null) {
                profile = PostMemberManager.getInstance().getMemberByUid(uid);
                if (profile == null) {
                    profile = new ChatUser();
                }
            }

            profile.setName(name);
            // Seconds as a string, e.g. 12345678 ms gives "12345".
            profile.setUpdateTime(Long.valueOf(System.currentTimeMillis() / 1000).toString());
            saveInfo(uid, profile);
        }
    }

    public static void addChat(String uid, ChatMessageData item) {
        // Appends and then rewrites the whole stored list for the uid.
        if(uid != null && item != null) {
            ArrayList list = getChatListWithUid(uid);
            if(list == null) {
                list = new ArrayList();
            }
            list.add(item);
            saveChatList(uid, list);
        }
    }

   //拿某個uid的暱稱
    public static String getLatestName(String uid) {
        String name = null;
        // A stored profile wins over the loaded member list.
        if(uid != null) {
            ChatUser item = getPostInfo(uid);
            if(item != null) {
                name = item.getNickname();
            } else {
                ArrayList list = PostMemberManager.getInstance().getMemberList();
                if(list != null) {
                    Iterator it = list.iterator();
                    if(it.hasNext()) {
                        item = (ChatUser) it.next();
                        name = item.getNickname();
                    }
                }
            }
        }
        return name;
    }
    //從uid找jsonString  再轉成ChatUser 拿到userName
    public static String getNameByUid(String uid) {
        String name = null;
        // Tries the stored profile first, then the member with a matching uid; null if neither has
        // one.
        if(uid != null) {
            //利用uid  反序列化成ChatUser
            ChatUser item = getPostInfo(uid);
            if(item != null) {
                name = item.getName();
            } else {
                ArrayList list = PostMemberManager.getInstance().getMemberList();
                if(list != null) {
                    for(ChatUser member: (ArrayList<ChatUser>) list) {
                        if(uid.equals(member.getUid())) {
                            name = member.getName();
                            break;
                        }
                    }
                }
            }
        }
        return name;
    }
    //儲存ChatList
    private static void saveChatList(String uid, ArrayList chatList) {
        if(uid != null && chatList != null) {
            String key = chatKey(uid);
            if(key != null) {
                SharedPreferences.Editor editor = editor();
                Gson gson = new Gson();
                String chatListJson = gson.toJson(chatList);
                editor.putString(key, chatListJson);
                // commit() writes before returning, so the next read sees the new list.
                editor.commit();
            }
        }
    }

    //儲存ChatList索引
    public static void saveChatListIndex(ArrayList chatIndexList) {
        // One key for all uids. The list holds uid strings, which getFilteredList and
        // addPostToList check with contains.
        String key = "post_chat_list";
        SharedPreferences.Editor editor = editor();
        Gson gson = new Gson();
        String chatListString = gson.toJson(chatIndexList);
        editor.putString(key, chatListString);
        editor.commit();
    }
    //儲存profile
    private static void saveInfo(String uid, ChatUser info) {
        SharedPreferences.Editor editor = editor();
        Gson gson = new Gson();
        String infoJson = gson.toJson(info);
        editor.putString(infoKey(uid), infoJson);
        editor.commit();
    }
    //儲存profile
    public static void saveInfoItem(ChatUser info) {
        // Keyed by the item's own uid, unlike saveInfo, which uses the uid the caller passes.
        if(info != null) {
            SharedPreferences.Editor editor = editor();
            Gson gson = new Gson();
            String infoJson = gson.toJson(info);
            editor.putString(infoKey(info.getUid()), infoJson);
            editor.commit();
        }
    }

    //拿MarqList
    public static ArrayList getMarqList(String uid) {
        ArrayList result = null;
        if(uid != null) {
            String key = marqKey(uid);
            if(key != null) {
                Gson gson = new Gson();
                String marqListString = prefs().getString(key, "");
                if(marqListString != null) {
                    result = (ArrayList) gson.fromJson(marqListString, new TypeToken<ArrayList>() {
                    }.getType());
                }
            }
        }
        return result;
    }

    //拿ChatList
    public static ArrayList getChatList() {
        ArrayList result = null;
        Gson gson = new Gson();
        String chatIndexListString = prefs().getString("post_chat_list", "");
        if(chatIndexListString != null) {
            result = (ArrayList) gson.fromJson(chatIndexListString, new TypeToken<ArrayList<String>>() {
            }.getType());
        }
        return result;
    }

    //拿ChatListWithUid
    public static ArrayList getChatListWithUid(String uid) {
        Log.d("[PCP]", "getPostChatListWithUid, uid=" + uid);
        ArrayList result = null;
        if(uid != null) {
            String key = chatKey(uid);
            if(key != null) {
                Gson gson = new Gson();
                String chatListString = prefs().getString(key, "");
                if(chatListString != null) {
                    result = (ArrayList) gson.fromJson(chatListString, new TypeToken<ArrayList<ChatMessageData>>() {
                    }.getType());
                }
            }
        }
        return result;
    }

    //將uid反序列化成ChatUser 拿到topic
    public static String getPublishTopic(String uid) {
        String result = null;
        if(uid != null) {
            ChatUser entity = getPostInfo(uid);
            if(entity != null) {
                Log.d("[PCP]", "getPublishTopicWithUid, subscribeTopic=" + entity.getSubscribeTopic());
                result = entity.getSubscribeTopic();
            }
        }
        return result;
    }

    //將uid反序列化成ChatUser 拿到未讀數
    public static int getUnreadCount(String uid) {
        int result = 0;
        if(uid != null) {
            ChatUser entity = getPostInfo(uid);
            if(entity != null) {
                result = entity.getUnreadCount();
            }
        }
        return result;
    }

    //拿單筆資料
    public static ChatUser getPostInfo(String uid) {
        // Returns null for a null uid.
        ChatUser result = null;
        if(uid != null) {
            Gson gson = new Gson();
            String infoString = prefs().getString(infoKey(uid), "");
            result = gson.fromJson(infoString, ChatUser.class);
        }
        return result;
    }


    //設定已讀未讀
    public static void setUnread(String uid, boolean isRead) {
        // isRead resets the count to 0; otherwise it adds one, e.g. 2 unread becomes 3.
        if(uid != null) {
            ChatUser profile = PostStorage.getPostInfo(uid);
            if(profile == null) {
                profile = PostMemberManager.getInstance().getMemberByUid(uid);
                if(profile == null) {
                    profile = new ChatUser();
                }
            }
            if(isRead) {
                profile.setUnread(0);
            } else {
                profile.setUnread(profile.getUnread() + 1);
            }
            saveInfo(uid, profile);
        }
    }

    //移出這頻道
    public static void removeFromList(ChatUser item) {
        // Removes only the index entry; the stored chat, marquee and profile entries for the uid
        // are kept.
        if(item != null) {
            String uid = item.getUid();
            if(uid != null) {
                ArrayList chatList = getChatList();
                if(chatList != null) {
                    chatList.remove(uid);
                    saveChatListIndex(chatList);
                }
            }
        }
    }

    //把這項加進頻道列表
    public static void addPostToList(ChatUser item) {
        // The profile is saved only when the uid is newly added, so adding a known uid again does
        // not overwrite its stored name or unread count.
        if(item != null) {
            String uid = item.getUid();
            if(uid != null) {
                ArrayList chatList = getChatList();
                if(chatList == null) {
                    chatList = new ArrayList();
                }
                if(!chatList.contains(uid)) {
                    chatList.add(uid);
                    saveChatListIndex(chatList);
                    saveInfoItem(item);
                }
            }
        }
    }
}
