/*
 * Stand-in for the ChatKit library (not served on Maven Central): the message composer. A text
 * field (hint 輸入訊息) with an attachment button, a send button and, where enabled, a post-can
 * button. Send hands the text to the input listener and clears the field when the listener
 * accepts it.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {
    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    public interface TypingListener {
        void onStartTyping();

        void onStopTyping();
    }

    public interface PostCanMsgListener {
        void onPostCanClick();
    }

    private final EditText input;
    private final Button postCanButton;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;
    private TypingListener typingListener;
    private PostCanMsgListener postCanMsgListener;
    private boolean typing;

    public MessageInput(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(HORIZONTAL);
        Button attachment = new Button(context);
        attachment.setText("+");
        attachment.setOnClickListener(v -> {
            if (attachmentsListener != null) attachmentsListener.onAddAttachments();
        });
        postCanButton = new Button(context);
        postCanButton.setText("…");
        postCanButton.setVisibility(GONE);
        postCanButton.setOnClickListener(v -> {
            if (postCanMsgListener != null) postCanMsgListener.onPostCanClick();
        });
        input = new EditText(context);
        input.setHint("輸入訊息");
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean nowTyping = s.length() > 0;
                if (nowTyping != typing && typingListener != null) {
                    if (nowTyping) typingListener.onStartTyping();
                    else typingListener.onStopTyping();
                }
                typing = nowTyping;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        Button send = new Button(context);
        send.setText("送出");
        send.setOnClickListener(this::onSendClick);
        addView(attachment);
        addView(postCanButton);
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(send);
    }

    /** Shows the post-can button only on screens that have the post-can panel. */
    public void setup(Context context, boolean postCanEnabled) {
        postCanButton.setVisibility(postCanEnabled ? VISIBLE : GONE);
    }

    private void onSendClick(View view) {
        CharSequence text = input.getText();
        if (text.toString().trim().isEmpty()) return;
        if (inputListener != null && inputListener.onSubmit(text.toString())) {
            input.setText("");
        }
    }

    public void setText(CharSequence text) {
        input.setText(text);
    }

    public void setInputListener(InputListener listener) {
        inputListener = listener;
    }

    public void setAttachmentsListener(AttachmentsListener listener) {
        attachmentsListener = listener;
    }

    public void setTypingListener(TypingListener listener) {
        typingListener = listener;
    }

    public void setPostCanMsgListener(PostCanMsgListener listener) {
        postCanMsgListener = listener;
    }
}
