/*
 * Keeps one lazily created shared instance that holds an optional ImageButton reference, which
 * clearButton drops so the view is no longer held.
 */
package app.chat;

import android.widget.ImageButton;

/** 全域唯一的按鈕持有者 */
public class ButtonHolder {
    private static ButtonHolder instance;
    private ImageButton button;
    private final String tag = "[CSM]";

    public static ButtonHolder getInstance() {
        if (instance == null) {
            instance = new ButtonHolder();
        }
        return instance;
    }

    public void clearButton() {
        button = null;
    }
}
