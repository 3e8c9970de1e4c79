package com.zalsalix.onedrv.onedrive.chatting.api;

import android.content.Context;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;

/**
 * Fetches a file (the MQTT broker's CA certificate, for MqttManager's ssl mode) over SFTP into the
 * app's files directory and returns the name it is saved under there.
 */
public class SftpConnection {
    public static String downloadFile(Context context, String host, int port, String user, String password,
                                      String remotePath) throws JSchException, SftpException {
        Session session = new JSch().getSession(user, host, port);
        session.setPassword(password);
        // The device keeps no known_hosts file to check the server's key against.
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(10000);
        try {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(10000);
            String name = new File(remotePath).getName();
            sftp.get(remotePath, new File(context.getFilesDir(), name).getPath());
            sftp.disconnect();
            return name;
        } finally {
            session.disconnect();
        }
    }
}
