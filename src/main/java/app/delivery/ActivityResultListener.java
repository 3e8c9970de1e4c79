package app.delivery;

import android.content.Intent;

/**
 * Activity 結果介面。
 *
 * <p>View Controller 實作此介面以接收 Activity 結果與權限請求結果回呼。</p>
 */

public interface ActivityResultListener {
    /**
     * onActivityResult 回呼。
     *
     * @param requestCode 請求碼
     * @param resultCode 結果碼
     * @param data 回傳資料
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /** onRequestPermissionsResult 回呼。 */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
