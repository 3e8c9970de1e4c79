package com.zalsalix.onedrv.onedrive.chatpost.item;

import model.ChatUser;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Plain holder of status, msg and userList. Serializing it throws NotSerializableException if any
 * ChatUser in the list is not Serializable.
 */
public class PostRecmdItem implements Serializable {
    private String status;
    private String msg;
    private ArrayList<ChatUser> userList;

    /**
     * All three fields start null, so readers must expect null until they are set.
     */
    public PostRecmdItem() {
        this.status = null;
        this.msg = null;
        this.userList = null;
    }

    public String get_msg() {
        return this.msg;
    }

    public String get_status() {
        return this.status;
    }

    public ArrayList<ChatUser> get_userList() {
        return this.userList;
    }

    public void set_msg(String msg) {
        this.msg = msg;
    }

    public void set_status(String status) {
        this.status = status;
    }

    /**
     * Stores the caller's list itself, so later changes made by the caller show through here.
     */
    public void set_userList(ArrayList<ChatUser> userList) {
        this.userList = userList;
    }

    public PostRecmdItem(String status, String msg, ArrayList<ChatUser> userList) {
        this.status = status;
        this.msg = msg;
        this.userList = userList;
    }
}
