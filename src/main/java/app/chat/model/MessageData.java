package app.chat.model;

import java.util.Date;

import app.chat.ChatUser;

/** A message the chat list shows: its id (getText), its text, sender and time. */
public interface MessageData {
    String getText();

    String getContent();

    ChatUser getSender();

    Date getDate();
}
