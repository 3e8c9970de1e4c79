/*
 * Callback for a controller to report completion or a text message.
 */
package app.delivery;

/**
 * 訊息回呼介面。
 */

public interface ActionCallback {
    void onComplete();

    void onMessage(String message);
}
