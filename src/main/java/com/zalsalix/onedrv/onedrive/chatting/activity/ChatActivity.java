package com.zalsalix.onedrv.onedrive.chatting.activity;

import app.adapter.SuggestionAdapter;
import app.binding.ChatInputBinding;
import app.chat.ButtonHolder;
import app.chat.ChatFragment;
import app.chat.MessageFactory;
import app.chat.MessageItem;
import app.chat.MultiButtonManager;
import app.dialog.ImagePagerDialog;
import app.dialog.MessageDialogs;
import app.state.GlobalState;
import app.task.ChatUserListTask;

import chat.ChatEventListener;
import chat.MqttManager;
import chat.store.ChatDatabase;
import translate.TranslateTask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.TalkdcTask;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatFileItem;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatMessage;
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;

import java.util.ArrayList;

/**
 * Chat screen for one room, chosen by currentWid and isAgent. Chat events are applied only when
 * they match that room.
 */
public class ChatActivity extends BaseChatActivity implements MessageInput.InputListener,
        MessageInput.AttachmentsListener, MessageInput.TypingListener, DphTaskManager.FlagListener, ChatEventListener {

    private final String TAG = ChatActivity.class.getSimpleName();

    /**
     * Static, so TranslateCallback and later instances read the same room. An instance started
     * without extras keeps the previous room.
     */
    private static boolean isAgent;
    private static String  currentWid;

    private MessageInput messageInput;
    private ChatInputBinding binding;

    private SuggestionAdapter suggestionAdapter;

    private TextView typingIndicator;
    private MessagesList messagesList;

    /**
     * True only between onStart/onResume and onPause/onStop.
     */
    public static boolean isForeground;

    private String chatType = "";

    private ChatFragment chatSelectFragment;

    private DphTaskManager taskManager;

    public String getCurrentWid() {
        return currentWid;
    }

    static boolean isAgent() {
        return isAgent;
    }

    /**
     * Publishes a read receipt. Callers pass ts in seconds.
     */
    public void sendCommand(String topic, String mid, String wid, String time, long ts) {
        MqttManager.getInstance().publishMsgRead(topic, mid, wid, time, ts);
    }

    /**
     * Hides the panel only after showChatSelect has created the fragment. Before that the panel is
     * left as it is.
     */
    public void hideChatSelect()
    {
        if (chatSelectFragment != null) {
            LinearLayout chatSelectPanel = findViewById(R.id.fragment_chat);
            chatSelectPanel.setVisibility(View.GONE);
        }
    }

    public void openAttachments() {
        showChatSelect();
    }

    /**
     * The attachment panel is hidden once the gallery is launched.
     */
    @Override
    public void openGallery() {
        super.openGallery();
        hideChatSelect();
    }

    /**
     * The attachment panel is hidden once the camera is launched.
     */
    @Override
    public void openCamera() {
        super.openCamera();
        hideChatSelect();
    }

    private void setInputText(String input) {
        messageInput.setText(input);
    }

    /**
     * Returns true even when the room state blocks sending, so the input is handled the same way
     * either way.
     */
    @Override
    public boolean onSubmit(CharSequence text) {
        String input = text.toString();
        Log.d(TAG, "onSubmit, input=" + input);
        hideKeyboard();
        final ChatDatabase db = new ChatDatabase(MainApplication.Companion.requireInstance());
        db.open();
        ChatFileItem chatFileItem = db.getRoom(currentWid, isAgent);
        db.close();
        int state = chatFileItem.getType();
        // text is only sent while the order is open or just after getting off the car
        if ((state < 5) || (state == 6))
            ChatManager.getInstance().publishTextMsg(currentWid, isAgent, input);
        return true;
    }

    /**
     * Same state gate as text: images are published only for type below 5 or exactly 6, and are
     * dropped otherwise.
     */
    @Override
    protected void sendImageMessage(ChatMessage message, boolean isCamera) {
        final ChatDatabase db = new ChatDatabase(MainApplication.Companion.requireInstance());
        db.open();
        ChatFileItem chatFileItem = db.getRoom(currentWid, isAgent);
        db.close();
        int state = chatFileItem.getType();
        if ((state < 5) || (state == 6))
            ChatManager.getInstance().publishFileMsg(currentWid, isAgent, message.getFilePath());
    }

    /**
     * Events for other rooms, or for the same wid with the other agent flag, are ignored.
     */
    @Override
    public void onItemAdded(String wid, boolean agent, final ChatMessage msg) {
        if ((wid != null) && (wid.equals(currentWid)) && (agent == isAgent)) {
            postMessageToUi(msg);

            // Read receipt for the new message. Time goes from milliseconds to seconds, e.g.
            // 1234567 ms becomes 1234.
            String topic = "chat/" + currentWid + "/" + msg.getClientId() + "/mid." + GlobalState.driverMid;
            sendCommand("cmd/" + msg.getClientId(), topic, msg.getClientId(), msg.getMsgId(), msg.getTime() / 1000);

            // The room is marked read at once because it is on screen, then the chat icon state is
            // recomputed.
            final ChatDatabase db = new ChatDatabase(MainApplication.Companion.requireInstance());
            db.open();
            db.markRoomRead(wid, agent);
            db.close();

            ChatManager.getInstance().checkChatIconState();
        }
    }

    @Override
    public void onItemChanged(String wid, boolean agent, final ChatMessage msg) {
        if ((wid != null) && (wid.equals(currentWid)) && (agent == isAgent)) {
            postMessageToUi(msg);
        }
    }

    /**
     * A removal does not drop the entry. The message is rebuilt and the existing entry with that
     * msgId is updated.
     */
    @Override
    public void onItemRemoved(String wid, boolean agent, final ChatMessage msg) {
        if ((wid != null) && (wid.equals(currentWid)) && (agent == isAgent)) {
            MessageItem messageItem = MessageFactory.create(msg);
            updateMessageStatus(wid, msg.getMsgId(), messageItem);
        }
    }

    @Override
    public void onStartTyping() {
    }

    @Override
    public void onStopTyping() {
    }

    @Override
    public void onAddAttachments() {
        Log.d(TAG, "onAddAttachments");
        openAttachments();
    }

    /**
     * May arrive off the UI thread, so the view change is posted.
     */
    @Override
    public void onStateChanged(boolean valid) {
        runOnUiThread(() ->  setTitleVisible(valid));
    }

    /**
     * Only RESULT_OK and RESULT_CANCELED are handled. A null wid on OK leaves the current room in
     * place.
     */
    private void onChatListResult(int resultCode, Intent intent)
    {
        Log.d(TAG, "backFromChatList");
        if (resultCode == Activity.RESULT_OK) {
            String wid = intent.getStringExtra("wid");
            isAgent = intent.getBooleanExtra("isAgent", false);
            Log.d(TAG, "backFromChatList, RESULT_OK, wid=" + wid);
            if (wid != null) {
                switchChat(wid);
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            Log.d(TAG, "RESULT_CANCELED");
            goToMainActivity();
        }
    }

    private void releaseNotifier() {
        ButtonHolder notifier = ButtonHolder.getInstance();
        notifier.clearButton();
    }

    /**
     * Appends are posted to the UI thread, so chat events from any thread can call this.
     */
    private void postMessageToUi(final ChatMessage msg) {
        runOnUiThread(()-> appendMessage(msg));
    }

    private void setupMessagesList() {
        messageList = new com.stfalcon.chatkit.messages.MessagesListAdapter<>("0", imageLoader);
        messageList.setLoadMoreListener(this);
        messageList.enableSelectionMode(this);

        messageList.registerViewClickListener(R.id.messageAvatar, (view, message) -> {
        });

        messageList.setOnMessageLongClickListener(message -> editMessage((MessageItem) message));
        messageList.setOnMessageClickListener(message -> onMessageClick((MessageItem) message));
        messagesList = findViewById(R.id.messagesList);
        messagesList.setAdapter(messageList);
    }

    /**
     * Text uses createReply and files use createPlain. Messages that are neither are not shown.
     */
    private void appendMessage(final ChatMessage msg) {
        if (msg.isText()) {
            MessageItem item = MessageFactory.createReply(msg);
            messageList.addToStart(item, true);
        }
        else if (msg.isFile()) {
            MessageItem item = MessageFactory.createPlain(msg);
            messageList.addToStart(item, true);
        }
    }

    /**
     * A message with an extra only toggles its shown content. The translation request runs only
     * while there is no extra, since TranslateCallback stores the result as the extra.
     */
    private void editMessage(MessageItem message) {
        if (message.hasExtra()) {
            message.toggleContent();
            messageList.update(message);
        }
        else {
            String text = message.getContent();
            TranslateTask translateTask = new TranslateTask(this, "Book",
                    getCurrentWid(), text, new TranslateCallback(this, message));
            translateTask.execute();
        }
    }

    /**
     * Image messages are recognised by empty content. senderName then holds the file name that the
     * pager opens.
     */
    private void onMessageClick(MessageItem message) {
        String content = message.getContent();
        String fileName = message.getSenderName();
        Log.d(TAG, "onMessageClick, text=" + content + ", imageUrl=" + fileName);
        if ((content.length() == 0) && (fileName != null))
            ImagePagerDialog.createDialog(this, fileName).show();
    }

    private void onBackClick(View view) {
        goToMainActivity();
    }

    /**
     * Runs the request for this room with the item's file name. DispatchResultCallback shows the
     * result.
     */
    private void onActionButtonClick(ChatFileItem item, View view) {
        TalkdcTask task = new TalkdcTask(this, currentWid,
                item.getFileName(), new DispatchResultCallback(this));
        task.execute();
    }

    /**
     * The indicator is visible only while the state is invalid.
     */
    private void setTitleVisible(boolean show) {
        typingIndicator.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * The header button uses INVISIBLE rather than GONE, so the header keeps its layout space for
     * other chat types.
     */
    private void bindChatHeader(ChatFileItem item) {
        binding.emptyView.setText(item.getExtension());
        binding.statusView.setOnClickListener(view -> onBackClick(view));
        binding.dateView.setVisibility((chatType.equals("Dispatch") || chatType.equals("Book"))?
                View.VISIBLE : View.INVISIBLE);
        binding.dateView.setOnClickListener(view -> onActionButtonClick(item, view));
    }

    /**
     * Suggestions collapse with GONE outside Dispatch and Book. Tapping one replaces the input
     * text.
     */
    private void setupSuggestions() {
        binding.recyclerView.setVisibility((chatType.equals("Dispatch") || chatType.equals("Book"))?
                View.VISIBLE : View.GONE);
        binding.recyclerView.setHasFixedSize(true);
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        binding.recyclerView.setLayoutManager(horizontalLayoutManager);

        suggestionAdapter = new SuggestionAdapter(suggestion -> setInputText(suggestion));
        binding.recyclerView.setAdapter(suggestionAdapter);

        ChatUserListTask task = new ChatUserListTask(this, new ResultTask.ResultListener() {
            @Override
            public void onSuccess(Object result) {
                applyUsers((ArrayList) result);
            }

            public void applyUsers(ArrayList users) {
                suggestionAdapter.setSuggestions(users);
                suggestionAdapter.refresh();
            }

            // Failures are shown only in carpool mode, and never while the activity is finishing.
            @Override
            public void onFail(String message) {
                if (GlobalState.isCarpool()) {
                    if (!isFinishing()) {
                        MessageDialogs.showMessage(ChatActivity.this,
                                "API執行錯誤", message).show();
                    }
                }
            }
        });

        task.start();
    }

    private void registerChatNotifier() {
        MultiButtonManager notifier = MultiButtonManager.getInstance();
        notifier.bind(this);
    }

    /**
     * Agent rooms show a fixed label instead of the given title.
     */
    public void updateTitle(final String title, final String addr) {
        Log.d(TAG, "updateTitle, title=" + title + ", address=" + addr);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.emptyView.setText(isAgent ? "客服" : title);
                binding.nameView.setText(addr);
            }
        });
    }

    /**
     * CLEAR_TOP reuses an existing MainActivity and removes the activities above it. This screen
     * finishes as well.
     */
    public void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The fragment is created once and reused. Later calls only show the panel.
     */
    private void showChatSelect()
    {
        Log.d(TAG, "setupFragmentChatSelect");
        LinearLayout chatSelectPanel = findViewById(R.id.fragment_chat);

        chatSelectPanel.setVisibility(View.VISIBLE);
        if (chatSelectFragment == null) {
            chatSelectFragment = new ChatFragment();
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_chat, chatSelectFragment).commit();
        }
    }

    private void setupMessageInput() {
        messageInput = binding.messageInput;

        messageInput.setup(this, false);
        messageInput.setInputListener(this);
        messageInput.setTypingListener(this);
        messageInput.setAttachmentsListener(this);
    }

    /**
     * Used for the room picked from the chat list. Refreshes title, read state, notifier and
     * history for the new room.
     */
    private void switchChat(String wid) {
        currentWid = wid;

        final ChatDatabase db = new ChatDatabase(MainApplication.Companion.requireInstance());
        db.open();
        ChatFileItem item = db.getRoomByWorkId(currentWid, isAgent);
        String title = item.getExtension();
        String addr = item.getDescription();
        db.markRoomRead(wid, isAgent);
        db.close();

        updateTitle(title, addr);

        MultiButtonManager notifier = MultiButtonManager.getInstance();
        notifier.refresh();
        messageList.clear();
        loadHistoryMessages();
    }

    private void reloadChatRoom() {
        final ChatDatabase db = new ChatDatabase(MainApplication.Companion.requireInstance());
        db.open();
        ChatFileItem item = db.getRoomByWorkId(currentWid, isAgent);
        String title = item.getExtension();
        String addr = item.getDescription();
        db.close();

        updateTitle(title, addr);
    }

    /**
     * Reads all stored messages for the current room. Each is posted separately, so they append in
     * stored order.
     */
    protected void loadHistoryMessages() {
        messageList.clear();
        Log.d(TAG, "loadPrefMessages, mChatWid=" + currentWid);
        final ChatDatabase db = new ChatDatabase(MainApplication.Companion.requireInstance());
        db.open();
        ArrayList<ChatMessage> messages = db.getMessages(currentWid, isAgent);
        db.close();
        for (int i = 0; i < messages.size(); i++) {
            postMessageToUi(messages.get(i));
        }
    }
///////////////////////////////////////////////////////////////////////////
// Overwritten Methods
///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);
        // Results with any other request code only reach super.
        if (requestCode == 1108)
            onChatListResult(resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        goToMainActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Night mode is set from the night mode setting (darkMode) before the layout is inflated.
        int nightMode = GlobalState.darkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        AppCompatDelegate.setDefaultNightMode(nightMode);
        binding = ChatInputBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        Bundle bundle = getIntent().getExtras();
        // Without extras the previous static room is reused.
        if (bundle != null) {
            isAgent = false;
            currentWid = bundle.getString("wid", "");
        }

        ChatFileItem item;
        ChatDatabase db = new ChatDatabase(MainApplication.Companion.requireInstance());
        db.open();
        item = db.getRoomByWorkId(currentWid, isAgent);
        // An empty local path starts the chatting room. Otherwise localPath replaces currentWid,
        // and fileName sets chatType, which gates the header button and the suggestions.
        if (item.getLocalPath().isEmpty()) {
            ChatManager.getInstance().startChattingRoom(this, currentWid, isAgent);
        }
        else {
            currentWid = item.getLocalPath();
            chatType = item.getFileName();
        }

        // setupMessagesList must run before loadHistoryMessages and reloadChatRoom, which use
        // messageList. chatType is already set for setupSuggestions and bindChatHeader.
        typingIndicator = findViewById(R.id.typingIndicator);
        setupMessagesList();
        loadHistoryMessages();
        reloadChatRoom();
        setupMessageInput();
        setupSuggestions();
        registerChatNotifier();
        bindChatHeader(item);

        // Without an active MQTT session the chat cannot connect. The dialog's button finishes
        // this screen.
        if (!MqttManager.isActive()) {
            MessageDialogs.showMessageWithButton(this, "錯誤訊息", "聊天室帳號資訊有誤，無法連線。", "了解",
                    () -> finish()).show();
        }

        MainApplication app = (MainApplication)getApplication();
        taskManager = app.getTaskManager();
        if (taskManager != null)
            taskManager.setStateCallback(this);
        // Sets the indicator from the current connection before any state callback arrives.
        onStateChanged(MqttManager.isConnected());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the callback so the task manager stops calling this destroyed activity.
        if (taskManager != null)
            taskManager.setStateCallback(null);
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        final ChatDatabase db = new ChatDatabase(MainApplication.Companion.requireInstance());
        db.open();
        ChatFileItem chatFileItem = db.getRoomByWorkId(currentWid, isAgent);
        // For a room that is not done, marks it read and sends a read receipt for the latest peer
        // message.
        if (!chatFileItem.isDone()) {
            db.markRoomRead(currentWid, isAgent);

            ChatMessage chatMessage = db.getLatestPeerMessage(currentWid, isAgent);
            String topic = "chat/" + currentWid + "/"
                    + chatMessage.getClientId() + "/mid." + GlobalState.driverMid;
            MqttManager.getInstance().publishMsgRead("cmd/"
                            + chatMessage.getClientId(), topic, chatMessage.getClientId(),
                    chatMessage.getMsgId(), chatMessage.getTime() / 1000);
        }
        ArrayList<String> workIds = db.getWorkIds(currentWid, isAgent);
        db.close();

        // check chat icon
        ChatManager.getInstance().checkChatIconState();

        // Branch order matters. The busy flag wins, then an on-duty match of activeWorkId, so a
        // matching room reloads history even when its type is 5 or 6.
        if (GlobalState.powerCut) {
            MessageDialogs.showMessageWithButton(this, "提示訊息", "強制關機",
                    "了解", this::goToMainActivity).show();

        } else if (GlobalState.isDutyOn() && workIds.contains(GlobalState.activeWorkId)) {
            loadHistoryMessages();
        } else if (chatFileItem.getType() == 5) {
            MessageDialogs.showMessageWithLabel(this, "提示訊息",
                    "工單結束", "了解").show();
            goToMainActivity();
        } else if ((chatFileItem.getType() == 6) && ((chatFileItem.getTimestamp() +
                GlobalState.getMqttInfo().getOff_car_expire_secs() * 1000L) < System.currentTimeMillis())) {
            // Type 6 ends once off_car_expire_secs have passed since the timestamp, e.g. 300 s
            // adds 300000 ms. 1000L keeps the product in long arithmetic, and an unexpired type 6
            // room falls through to reload.
            MessageDialogs.showMessageWithLabel(this, "提示訊息",
                    "工單已結束.", "了解").show();
            goToMainActivity();
        } else {
            loadHistoryMessages();
        }
    }

    @Override
    protected void onStart() {
        // Callbacks are added here and removed in onStop, so room events reach this screen only
        // while it is visible.
        super.onStart();
        isForeground = true;
        ChatManager.getInstance().addChatManagerCallbacks(this);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        // Clears the notifier button whenever the screen stops.
        releaseNotifier();
        isForeground = false;
        super.onStop();
        ChatManager.getInstance().removeCallbacks(this);
    }

    /**
     * Updates only when wid is the current room and the lookup does not return -1. Otherwise
     * nothing changes.
     */
    public void updateMessageStatus(String wid, String msgId, MessageItem messageItem) {
        if (currentWid.equals(wid)) {
            if (messageList.getMessagePositionById(msgId) != -1)
                messageList.update(msgId, messageItem);
        }
    }
}
