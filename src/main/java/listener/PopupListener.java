package listener;

import app.log.NotificationMessage;

/**
 * Told by LogWriter of each saved notification log and of each mask mode change.
 */
public interface PopupListener {
    void onLogAdded(NotificationMessage message);

    void onMaskModeUpdated(String wid, int maskMode);
}
