package app.util;

/**
 * Called once a pending popup step is done.
 */
public interface PopupListener {
    void apply(Object result);
}
