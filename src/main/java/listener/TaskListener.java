package listener;

import app.log.NotificationMessage;

/**
 * Told by PostLogWriter of each saved post log, with its service id.
 */
public interface TaskListener {
    void onPostLogAdded(String svcId, NotificationMessage message);
}
