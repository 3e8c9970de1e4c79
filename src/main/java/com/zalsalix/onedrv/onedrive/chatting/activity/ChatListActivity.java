package com.zalsalix.onedrv.onedrive.chatting.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;


import app.binding.ScreenGuidelinesBinding;
import app.chat.ChatItemAdapter;
import chat.ChatEventListener;
import chat.store.ChatDatabase;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatFileItem;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatMessage;
import com.zalsalix.onedrv.onedrive.chatting.utils.ChatManager;

import java.util.ArrayList;

/**
 * Lists rooms that are not finished and reloads the whole list on every chat event.
 */
public class ChatListActivity extends androidx.appcompat.app.AppCompatActivity
        implements ChatEventListener {

    private ScreenGuidelinesBinding binding;
    private ChatItemAdapter chatListAdapter;

    private void onCloseClick(View view) {
        finish();
    }

    private void onMarkAllReadClick(View view) {
        confirmMarkAllRead();
    }

    /**
     * The chat gets isAgent from isSelected and wid from localPath: opened from a chat room
     * ("fromChatRoom"), as that room's result; otherwise as a new chat. Finishing here keeps the
     * list out of the back stack.
     */
    private void openChat(int index, final ChatFileItem item) {
        Intent intent = new Intent(ChatListActivity.this, ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAgent", item.isSelected());
        bundle.putString("wid", item.getLocalPath());
        intent.putExtras(bundle);
        if (getIntent().getBooleanExtra("fromChatRoom", false)) setResult(RESULT_OK, intent);
        else startActivity(intent);
        finish();
    }

    @Override
    public void onItemAdded(String wid, boolean agent, ChatMessage msg) {
        reloadChatList();
    }

    @Override
    public void onItemChanged(String wid, boolean agent, ChatMessage msg) {
        reloadChatList();
    }

    @Override
    public void onItemRemoved(String wid, boolean agent, ChatMessage msg) {
        reloadChatList();
    }

    /**
     * Resets the chat icon and marks every room read, then reloads so the list reflects it.
     */
    private void onMarkAllReadConfirmed(DialogInterface dialog, int which) {
        ChatManager chatManager = ChatManager.getInstance();
        chatManager.setChatIconNormal();
        markAllRead();
        reloadChatList();
    }

    /**
     * The items are handed to the adapter before the database is closed.
     */
    private void reloadChatList(){
        final ChatDatabase db = new ChatDatabase(MainApplication.Companion.requireInstance());
        db.open();
        ArrayList<ChatFileItem> rooms = db.getNotFinishedRooms();
        chatListAdapter.submitList(rooms);
        db.close();
    }
    private void markAllRead(){
        final ChatDatabase db = new ChatDatabase(MainApplication.Companion.requireInstance());
        db.open();
        db.markAllRead();
        db.close();
    }

    private void setupRecyclerView() {
        chatListAdapter = new ChatItemAdapter();
        chatListAdapter.setListener((index, item) -> openChat(index, item));
        binding.recyclerView.setAdapter(chatListAdapter);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setHasFixedSize(true);
    }

    /**
     * The negative button only dismisses the dialog, so nothing is marked.
     */
    private void confirmMarkAllRead() {
        new AlertDialog.Builder(this)
                .setMessage("要將所有訊息標為已讀嗎？")
                .setPositiveButton(android.R.string.yes,
                        (dialog, which) -> onMarkAllReadConfirmed(dialog, which))
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Deletes expired data. onCreate runs it before the first reloadChatList, so that list is read
     * after the deletion.
     */
    private void deleteExpiredRooms() {
        final ChatDatabase db = new ChatDatabase(MainApplication.Companion.requireInstance());
        db.open();
        db.deleteExpiredData();
        db.close();
    }

    public void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
///////////////////////////////////////////////////////////////////////////
// Overwritten Methods
///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ScreenGuidelinesBinding.inflate(LayoutInflater.from(this));
        setContentView(binding.getRoot());

        // Callbacks are added here and removed only in onDestroy, so the list keeps reloading
        // while stopped.
        ChatManager chatManager = ChatManager.getInstance();
        chatManager.addChatManagerCallbacks(this);

        setupRecyclerView();
        deleteExpiredRooms();
        reloadChatList();

        binding.secondButton.setOnClickListener(view -> onMarkAllReadClick(view));
        binding.firstButton.setOnClickListener(view -> onCloseClick(view));
        getOnBackPressedDispatcher().addCallback(this,
                new androidx.activity.OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        goToMainActivity();
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ChatManager chatManager = ChatManager.getInstance();
        chatManager.removeCallbacks(this);
    }

}
