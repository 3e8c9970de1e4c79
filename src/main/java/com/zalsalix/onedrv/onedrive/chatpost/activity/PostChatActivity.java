/*
 * Shows and sends the chat of one post. The static postUid, set by start before the activity
 * launches, keys every read and write. Stored messages are replayed into a ChatKit adapter when
 * the activity is created. New text or uploaded images are added to the same adapter, then
 * published through MqttManager and appended to PostStorage. Pictures come from the gallery or
 * camera through startActivityForResult and UploadImageTask. A two-view marquee toggles between
 * the latest and the whole marquee text. Two overlay panels, chat select and post-can, change what
 * back and message taps do.
 */
package com.zalsalix.onedrv.onedrive.chatpost.activity;

import model.ChatMessageData;
import tasks.UploadImageTask;
import upload.FileUtils;
import app.chat.ChatFragment;
import app.chat.ChatUser;
import app.chat.MessageItem;
import app.chat.recommend.PostCanFragment;
import app.dialog.PhoneDialog;
import app.post.PostCanManager;
import app.post.PostMarqueeHelper;
import app.post.PostMemberManager;
import app.post.PostStorage;
import app.state.GlobalState;
import chat.ChatUtils;
import chat.MqttManager;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.chatting.activity.BaseChatActivity;
import com.zalsalix.onedrv.onedrive.chatting.activity.ChatPhotoActivity;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatMessage;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Registers itself for all four MessageInput callbacks in setupInput: submit, typing, attachments
 * and the post-can button.
 */
public class PostChatActivity extends BaseChatActivity implements MessageInput.InputListener, MessageInput.AttachmentsListener, MessageInput.TypingListener, MessageInput.PostCanMsgListener {

    /**
     * Rewritten on each attachment request by checkPermissionsAndShow; sendingFlag holds the
     * WRITE_EXTERNAL_STORAGE grant and cameraGranted the CAMERA grant.
     */
    public static volatile boolean sendingFlag = false, cameraGranted = false;
    /**
     * Static, so start can set it before onCreate runs; a later start call replaces it for any
     * instance still open.
     */
    private static String postUid;
    /**
     * Kept only between start and exitChat, which hands it to PostMemberManager and then clears
     * it.
     */
    private static Activity hostActivity;
    /**
     * True from onStart or onResume until onPause or onStop.
     */
    public static boolean isVisible = false;

    private PhoneDialog phoneDialog;
    private ChatFragment chatSelectFragment;
    private PostCanFragment postCanFragment;
    private MessagesList messagesList;
    private MessageInput messageInput;

    /**
     * Y positions from the expanded marquee's touch listener, used to tell a tap from a scroll.
     */
    private float touchStartY;
    private float touchEndY;

    private final String logTag = "[fl][PCA]";
    private TextView marqText1 = null, marqText2 = null;
    /**
     * Requested together, under requestCodeCamera, whenever either the storage-write or the camera
     * grant is missing.
     */
    private String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION};
    private final int requestCodeCamera = 2105;

    /**
     * Per-instance message id for publishMsg; starts at 0 and is incremented after each use, so
     * the first published message gets id "0" and the second "1".
     */
    private int messageCounter = 0;
    /**
     * Panel and marquee flags; the panel flags block the photo viewer and decide what back does.
     */
    private boolean isSelectShown = false;
    private boolean isPostCanShown = false;
    private boolean isMarqExpanded = false;

    /**
     * A null file is ignored; on success the path returned by the task becomes an own, published
     * image message, and a failure is only logged.
     */
    private void uploadFile(File file) {
        Log.d(logTag, "startUploadFile");
        if (file != null) {
            UploadImageTask uploadTask = new UploadImageTask(file, new ResultTask.ResultListener<String>() {
                @Override
                public void onSuccess(String path) {
                    Log.d(logTag, path);
                    addFileMessage(path, new Date(), true, true, "", "");
                }

                @Override
                public void onFail(String error) {
                    Log.d(logTag, error);
                }
            });
            uploadTask.start();
        }
    }

    // Broadcast file storage URL path
    private void addFileMessage(String localPath, Date time, boolean isMine, boolean isPublish, String name, String uuid) {
        // Every message joins the list as an image (no content, the path as its sender name); only
        // own messages marked for publishing are published. Replayed stored messages pass isPublish false.
        MessageItem message = new MessageItem(uuid, 0, new ChatUser(isMine ? "0" : "1", name, "", true), null, time, true, "", 0);
        message.setListener(new MessageItem.SenderName(localPath));
        // Adds the message at the newest position and scrolls to it; replaying stored items in
        // list order therefore leaves the last stored item as the newest.
        messageList.addToStart(message, true);
        if (isMine) {
            if (isPublish) {
                publishMsg("file", localPath);
                PostStorage.setUnread(postUid, true);
            }
        }
    }

    /**
     * Text counterpart of addFileMessage: content is the text and the image flag is false; an
     * empty name and uuid are passed for messages typed here.
     */
    private void addTextMessage(String txt, Date time, boolean isMine, boolean isPublish, String name, String uuid) {
        Log.d(logTag, "displayText, name="+name);
        // User id "0" matches the adapter's sender id, so own messages render as outgoing and
        // others, with id "1", as incoming.
        messageList.addToStart(new MessageItem(uuid, 0, new ChatUser(isMine ? "0" : "1", name, "", true), txt, time, false, "", 0), true);
        if (isMine) {
            if (isPublish) {
                publishMsg("text", txt);
                PostStorage.setUnread(postUid, true);
            }
        }
    }

    private void setupMessageList() {
        // "0" is the sender id the adapter treats as the current user.
        messageList = new MessagesListAdapter<>("0", imageLoader);
        messageList.setLoadMoreListener(this);
        int viewId = R.id.layout;
        messageList.enableSelectionMode(this);
        messageList.registerViewClickListener(viewId, new MessagesListAdapter.OnMessageViewClickListener<MessageItem>() {
            @Override
            public void onMessageViewClick(View view, MessageItem message) {
            }
        });
        messageList.setOnMessageClickListener(new MessagesListAdapter.OnMessageClickListener<MessageItem>() {
            @Override
            public void onMessageClick(MessageItem message) {
                String txt = message.getContent();
                String imageUrl = message.getSenderName();
                Log.d(logTag, "onMessageClick, text="+txt+", imageUrl="+imageUrl);
                // Only image messages (no text, non-null path) open the photo viewer, and only
                // while neither overlay panel is shown.
                if (txt == null && imageUrl != null) {
                    if (!isSelectShown && !isPostCanShown) {
                        Intent intent = new Intent(PostChatActivity.this, ChatPhotoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("imageUrl", imageUrl);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }
        });
        messagesList = findViewById(R.id.messagesList);
        messagesList.setAdapter(messageList);
    }

    private void resetChatState() {
        // Opening the chat marks the post read (setUnread's flag is isRead) and clears all panel
        // and marquee flags.
        PostStorage.setUnread(postUid, true);
        isSelectShown = false;
        isPostCanShown = false;
        isMarqExpanded = false;
    }

    private void loadStoredMessages() {
        Log.d(logTag, "loadStoredMessages");
        // A null list means nothing is stored; null entries are skipped, and an entry with text is
        // shown as text, otherwise as an image from its file path.
        ArrayList<ChatMessageData> itemList = PostStorage.getChatListWithUid(postUid);
        if (itemList != null) {
            Log.d(logTag, "loadStoredMessages, itemList.size()="+itemList.size());
            for (int i=0;i<itemList.size();i++) {
                ChatMessageData item = itemList.get(i);
                if (item != null) {
                    boolean isMine = item.isMine();
                    String txt = item.getText();
                    if (txt != null) {
                        // isPublish is false, so replaying history neither republishes nor touches
                        // the unread state; times are converted by ChatUtils.toDisplayTime.
                        addTextMessage(txt, ChatUtils.toDisplayTime(item.getTime()), isMine, false, item.getUsername(), "");
                    } else {
                        addFileMessage(item.getFilePath(), ChatUtils.toDisplayTime(item.getTime()), isMine, false, item.getUsername(), "");
                    }
                }
            }
        }
    }

    /**
     * Sets both statics before the launch, because onCreate reads postUid immediately.
     */
    public static void start(Context context, String puid, Activity activity) {
        postUid = puid;
        hostActivity = activity;
        Intent intent = new Intent(context, PostChatActivity.class); // start a new activity
        context.startActivity(intent);
    }

    private void publishMsg(String action, String txt) {
        // The topic is looked up per post.
        String topic = PostStorage.getPublishTopic(postUid);
        Log.d(logTag, "publishMsg, topic="+topic);
        ChatMessageData messageData = new ChatMessageData();
        // Only "text" and "file" fill the payload; any other action still publishes with neither
        // text nor path set.
        if (action.equals("text")) {
            messageData.setText(txt);
        } else if (action.equals("file")) {
            messageData.setFilePath(txt);
            // The path is stored first, then txt becomes a fixed label, so updateName below
            // records the label instead of the file path.
            txt = "傳送圖片";
        }
        // Time is whole seconds as a decimal string; for example 5999 ms becomes "5".
        messageData.setTime(Long.valueOf(System.currentTimeMillis() / 1000).toString());
        messageData.setMsgId(String.valueOf(messageCounter));
        String name = GlobalState.accountName;
        Log.d(logTag, "publishMsg, name="+name);
        if (name != null) {
            messageData.setUsername(name);
        }

        messageCounter++;

        // Read before addChat below, so the count does not include this message's own storage
        // step.
        int newMessageNum = PostStorage.getUnreadCount(postUid);
        MqttManager.getInstance().publishPost(topic, messageData, newMessageNum);

        // The mine flag is set after publishPost returns and before the same object is stored.
        messageData.setMine(true);
        PostStorage.addChat(postUid, messageData);
        PostStorage.updateName(postUid, txt);
    }

    private void initChatService() {
        PostCanManager.getInstance().setupPostCanItem(postUid);
    }

    /**
     * The container is shown on every call, but the fragment is created and committed only once;
     * hideChatSelect just hides it, so later calls reuse it.
     */
    private void showChatSelect() {
        Log.d(logTag, "setupFragmentChatSelect");
        findViewById(R.id.layout_chat_select).setVisibility(View.VISIBLE);
        isSelectShown = true;
        if (chatSelectFragment == null) {
            chatSelectFragment = new ChatFragment();
            getFragmentManager().beginTransaction().replace(R.id.layout_chat_select, chatSelectFragment).commit();
        }
    }

    /**
     * Gives the fragment the post uid under "mPostUid"; since closing the panel nulls
     * postCanFragment, each reopening builds a fresh fragment.
     */
    private void showPostCanFragment() {
        Log.d(logTag, "setupFragmentPostCanMsg");
        findViewById(R.id.layout_post_can).setVisibility(View.VISIBLE);
        isPostCanShown = true;
        if (postCanFragment == null) {
            postCanFragment = new PostCanFragment();
            Bundle bundle = new Bundle();
            bundle.putString("mPostUid", postUid);
            postCanFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.layout_post_can, postCanFragment).commit();
        }
    }

    // Start with the marquee collapsed
    private void setupMarquee() {
        isMarqExpanded = false;
        // Both views load the latest marquee string; only the collapsed one starts visible.
        setupMarqText1();
        setupMarqText2();
    }

    // Collapsed marquee text
    private void setupMarqText1() {
        marqText1 = findViewById(R.id.text_marquee_1);
        marqText1.setVisibility(View.VISIBLE);
        marqText1.setTag(1);
        String marqueeText = PostMarqueeHelper.getInstance().getLatestMarqString(postUid);
        Log.d(logTag, "setupMarqText1, marqString="+marqueeText);
        if (marqueeText != null) {
            marqText1.setText(marqueeText);
        }
        // Lets long marquee text scroll inside the view.
        marqText1.setMovementMethod(new ScrollingMovementMethod());
        marqText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PCAMarqOnClick(marqText1);
            }
        });
    }

    // Expanded marquee text
    private void setupMarqText2() {
        marqText2 = findViewById(R.id.text_marquee_2);
        marqText2.setVisibility(View.GONE);
        marqText2.setTag(2);
        String marqueeText = PostMarqueeHelper.getInstance().getLatestMarqString(postUid);
        Log.d(logTag, "setupMarqText2, marqString="+marqueeText);
        if (marqueeText != null) {
            marqText2.setText(marqueeText);
        }
        marqText2.setMovementMethod(new ScrollingMovementMethod());
        // A touch listener is used instead of a click listener so scrolling is not read as a
        // click: a release within 20 px of the press toggles the marquee. For example, down at 100
        // and up at 115 toggles, while up at 140 is treated as a scroll.
        marqText2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchStartY = event.getY(); // 获取手指按下时的Y轴坐标
                    }
                    break;
                    case MotionEvent.ACTION_UP: {
                        touchEndY = event.getY(); // 获取手指抬起时的Y轴坐标
                        // Determine whether there is no scrolling on the Y-axis
                        if (Math.abs(touchEndY - touchStartY) <= 20f) {
                            PCAMarqOnClick(marqText2);
                        }
                    }
                    break;
                }
                // Returning false leaves the event to the view, so its own scrolling keeps
                // working.
                return false;
            }
        });
    }

    private void setupInput() {
        messageInput = findViewById(R.id.input);
        messageInput.setup(this, true);
        messageInput.setInputListener(this);
        messageInput.setTypingListener(this);
        messageInput.setAttachmentsListener(this);
        messageInput.setPostCanMsgListener(this);
    }

    //----------------
    // Implement
    //----------------

    @Override
    public boolean onSubmit(CharSequence input) {
        // Returning true tells ChatKit the input was accepted and the field can be cleared; the
        // text is shown and published as an own message.
        String inputText = input.toString();
        Log.d(logTag, "onSubmit, input="+inputText);
        hideKeyboard();
        addTextMessage(inputText, new Date(), true, true, "", "");
        return true;
    }

    @Override
    public void onStartTyping() {

    }

    @Override
    public void onAddAttachments() { // Open the Chat Select Fragment
        Log.d(logTag, "onAddAttachments");
        // Shows the attachment panel only if storage-write and camera are both granted, otherwise
        // requests permissions.
        checkPermissionsAndShow();
    }

    @Override
    public void openGallery() {
        Log.d(logTag, "openAlbum");
        hideChatSelect();
        // Removes the shared temp file before picking, as openCamera does too.
        ChatUtils.removeTempFile(this);
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // 2106 is the request code onActivityResult routes to uploadFromAlbum.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2106);
    }

    @Override
    protected void sendImageMessage(final ChatMessage message, boolean status) {
    }

    @Override
    public void openCamera() {
        Log.d(logTag, "openCamera");
        hideChatSelect();
        ChatUtils.removeTempFile(this);
        // The camera app writes into temp.jpg in the app's files directory through a FileProvider
        // URI (authority: package name plus ".provider"), and the read and write grant flags let
        // it do so; uploadFromCamera later reads it back via FileUtils.getCameraFile.
        String path = getFilesDir().toString();
        File file = new File(path, "temp.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file); // access components through contentProvider
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // 2107 is the request code onActivityResult routes to uploadFromCamera.
        startActivityForResult(intent, 2107);
    }

    @Override
    public void onStopTyping() {
        // not used
    }

    @Override
    public void onPostCanClick() {
        Log.d(logTag, "onPostCanClick");
        setPostCanVisible(true);
    }

    //----------------
    // function
    //----------------

    public void backFromCanMsg(View view) {
        setPostCanVisible(false);
    }

    /**
     * Toggles the marquee. The flag flips even when the text or a view is null, in which case
     * visibility is left unchanged. Collapsing shows the latest string in the first view;
     * expanding shows the whole spannable string in the second.
     */
    public void PCAMarqOnClick(View view) {
        if (isMarqExpanded) {
            isMarqExpanded = false;
            String marqueeText = PostMarqueeHelper.getInstance().getLatestMarqString(postUid);
            if (marqueeText != null && marqText1 != null && marqText2 != null) {
                marqText1.setVisibility(View.VISIBLE);
                marqText2.setVisibility(View.GONE);
                marqText1.setText(marqueeText);
            }
        } else {
            isMarqExpanded = true;
            SpannableStringBuilder marqueeText = PostMarqueeHelper.getInstance().getWholeMarqString(this, postUid);
            if (marqueeText != null && marqText1 != null && marqText2 != null) {
                marqText1.setVisibility(View.GONE);
                marqText2.setVisibility(View.VISIBLE);
                marqText2.setText(marqueeText, TextView.BufferType.SPANNABLE);
                // Resets the scroll offset so the expanded text starts at its top each time.
                marqText2.scrollTo(0, 0);
            }
        }
    }

    public void FPCTabOnClick(View view) {
        // Forwards tab clicks to the post-can fragment while it exists.
        if (postCanFragment != null) postCanFragment.FPCTabOnClick(view);
    }

    /**
     * Does nothing before the panel was first created.
     */
    public void hideChatSelect() { // Close the Chat Select Fragment
        if (chatSelectFragment != null) {
            findViewById(R.id.layout_chat_select).setVisibility(View.GONE);
            isSelectShown = false;
        }
    }

    public void checkPermissionsAndShow() {
        // Checks two of the four permissions in the array; if either is missing, all four are
        // requested.
        sendingFlag = (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        cameraGranted = (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (sendingFlag && cameraGranted) {
            showChatSelect();
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(this, permissions, requestCodeCamera);
        }
    }

    public void exitChat() {
        // Hands the manager back the activity given to start unless it has been destroyed,
        // replacing the registration made in onResume.
        PostMemberManager.getInstance().setActivity(hostActivity != null && hostActivity.isDestroyed() ? null : hostActivity);
        hostActivity = null;
        finish();
    }

    //----------------
    // OnClick
    //----------------

    @Override
    public void onBackPressed() {
        // Back closes the post-can panel first; the chat-select panel does not affect back.
        if (isPostCanShown) {
            setPostCanVisible(false);
        } else {
            exitChat();
        }
    }

    public void clickBackButton(View view) {
        exitChat();
    }

    /**
     * Closing removes and forgets the fragment; when none exists, closing does nothing and
     * isPostCanShown is left unchanged.
     */
    private void setPostCanVisible(boolean enable) {
        LinearLayout layoutPostCan = findViewById(R.id.layout_post_can);
        if (enable) {
            layoutPostCan.setVisibility(View.VISIBLE);
            showPostCanFragment();
        } else {
            if (postCanFragment != null) {
                getFragmentManager().beginTransaction().remove(postCanFragment).commit();
                postCanFragment = null;
                layoutPostCan.setVisibility(View.GONE);
                isPostCanShown = false;
            }
        }
    }

    public void setupTitle() {
        Log.d(logTag, "setupTitle");
        // The title is set only when a stored name exists for the post.
        String name = PostStorage.getNameByUid(postUid);
        Log.d(logTag, "setupTitle, title="+name);
        if (name != null) {
            ((TextView) findViewById(R.id.chat_title_txt)).setText(name);
        }
    }

    public void clickPhoneButton(View view) {
        phoneDialog = new PhoneDialog(this);
        phoneDialog.show();
    }

    /* Receive pathname(with path) of user selected file*/
    private void uploadFromAlbum(Intent data) {
        Log.d(logTag, "uploadFromAlbum");
        // Without read-storage permission, or when no file can be resolved, nothing is uploaded
        // and nothing is reported.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File file = FileUtils.getFileFromIntent(this, data);
            if (file != null) {
                uploadFile(file);
            }
        }
    }

    /* Receive temporary custom "temp.jpg" temporary file used for receiving captured data*/
    private void uploadFromCamera(Intent data) {
        Log.d(logTag, "uploadFromCamera");
        // Same pattern for the camera: the upload runs only with the camera permission and a
        // resolvable temp file.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            File file = FileUtils.getCameraFile(this);
            if (file != null) {
                uploadFile(file);
            }
        }
    }

    //----------------
    // Extend
    //----------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_chat_msg);

        // Every step below reads the static postUid, so it must already be set by start.
        resetChatState();
        setupMessageList();
        // Must come after setupMessageList, because replay adds to messageList.
        loadStoredMessages();

        setupTitle();
        setupInput();

        // Prepares the post-can item for this post before the marquee is built.
        initChatService();

        setupMarquee();
    }

    @Override
    protected void onPause() {
        // Cleared here and again in onStop.
        isVisible = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;

        // Registers this activity on every resume; exitChat later replaces it with the host
        // activity or null.
        PostMemberManager.getInstance().setActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(logTag, "onActivityResult, requestCode="+requestCode+", resultCode="+resultCode);
        // Results other than RESULT_OK are ignored; 2107 is the camera, 2106 the gallery.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2107) uploadFromCamera(data);
            else if (requestCode == 2106) uploadFromAlbum(data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set here and again in onResume.
        isVisible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared here and again in onPause.
        isVisible = false;
    }
}
