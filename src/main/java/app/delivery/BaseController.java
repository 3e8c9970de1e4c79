package app.delivery;

/**
 * 所有 View Controller 的基底類別。
 *
 * <p>提供監聽者（ActionCallback）的設定與清除功能。</p>
 */

public abstract class BaseController {
    /**
     * listener is null until setListener runs and again after clearListener; subclasses call it
     * directly.
     */
    protected ActionCallback listener;

    /** 清除監聽者參考。 */
    public void clearListener() { this.listener = null; }


    /**
     * 設定操作事件監聽者。
     *
     * @param listener 監聽者實作
     */
    public void setListener(ActionCallback listener) {
        this.listener = listener;
    }
}
