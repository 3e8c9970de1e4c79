package listener;

import app.log.NotificationMessage;

/**
 * Told by MessageWriter of each saved message.
 */
public interface MessageListener {
    void onMessageAdded(NotificationMessage message);
}
