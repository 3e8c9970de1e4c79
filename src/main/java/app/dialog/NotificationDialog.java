package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.event.EventMessage;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.CommandFactory;
import app.net2.JsonMessages;

public abstract class NotificationDialog extends DialogHelper {

    /**
     * 根據 JSON 訊息建立通知 Dialog，設定標題、內容與按鈕事件，並啟動倒數功能。
     */
    public static Dialog createNotificationDialog(Context context, String message) throws JSONException {
        // key1 to key4, type, msg and expiration_time are read with getString or getLong. Each
        // must be present, though keys may be empty, or JSONException is thrown before any dialog
        // is returned. giveUpKey and the keyNAction objects are optional.
        JSONObject jsonObject = new JSONObject(message);
        Handler mainHandler = new android.os.Handler(context.getMainLooper());
        // 建立 Dialog 與相關 UI 元件
        Dialog dialog = createDialog(context);
        TextView mainTitle = dialog.findViewById(R.id.tv_title_main);
        TextView subTitle = dialog.findViewById(R.id.tv_title_sub);
        LinearLayout linearLayout = dialog.findViewById(R.id.ll4);

        // 設定 Layout 方向：若鍵數量大於 2，採用垂直排列，否則水平排列
        int numOfLayout = countKeys(jsonObject) > 2 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
        setLayoutOrientation(linearLayout, numOfLayout);

        // 建立並排列按鈕 TextViews
        ArrayList<TextView> textViewArrayList = new ArrayList<>();
        // countKeys and bindKeyButtons apply the same non-empty rule, so there is one text view
        // per bound button and the index never runs past the list. With no non-empty keys, no tabs
        // are added.
        addTextViews(context, textViewArrayList, countKeys(jsonObject), linearLayout.getOrientation());
        addViewsWithDividers(context, linearLayout, textViewArrayList, linearLayout.getOrientation());
        linearLayout.setGravity(Gravity.CENTER);

        // 綁定各個按鈕事件
        bindKeyButtons(dialog, textViewArrayList, jsonObject);
        // 啟動倒數更新 Dialog 標題文字
        startCountdown(dialog, mainTitle, jsonObject.getString("msg"), subTitle, jsonObject, mainHandler);

        // 設定 Dialog 屬性：不可透過觸摸外部關閉，但可以透過返回鍵關閉
        dialog.setCancelable(false);
        // setCancelable(false) also stops the back key from cancelling, so back-key dismissal is
        // restored here explicitly.
        enableBackKeyDismiss(dialog);

        return dialog;
    }

    /**
     * 解析 JSON 中的 action 鍵，並依指令封裝訊息命令。
     */
    static EventMessage parseAction(JSONObject jsonObject) {
        try {
            String action = jsonObject.getString("action");
            HashMap params = new HashMap<>();
            EventMessage msg;
            // CLOSE and unknown actions return null, so only the PP and POP commands go out.
            if (action.equals("CLOSE")) {
                return null;
            } else if (action.equals("TAB")) {
                // TAB needs page, svcId and stGroup; a missing one lands in the catch below and
                // yields null.
                String page = jsonObject.getString("page");
                JSONObject context = new JSONObject();
                context.put("svcId", jsonObject.getString("svcId"));
                context.put("stGroup", jsonObject.getString("stGroup"));
                return CommandFactory.buildJumpTab(page, context);
            } else if (action.equals("FRAGMENT")) {
                msg = new EventMessage(JsonMessages.buildMapCommand("system", "PUSH_FRAGMENT", params));
                return msg;
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 綁定單一按鍵：設定顯示文字、顏色，並設定點擊事件，點擊後發送 PP 與 POP 指令及關閉 Dialog。
     */
    static void bindKeyAction(Dialog dialog, TextView textView, String text, String type, String key, JSONObject jsAction) {
        textView.setText(text);
        textView.setTextColor(Color.parseColor(blueColor));
        textView.setOnClickListener(view -> {
            EventBus eventBus = EventBus.getDefault();

            // The order is fixed: PP, then POP, then the optional parsed action, then dismiss.
            EventMessage ppCmd = new EventMessage(JsonMessages.buildTypedCommand("PP", key, type));
            EventMessage popCmd = new EventMessage(JsonMessages.dphCommand("POP", ""));
            EventMessage cmd;
            eventBus.post(ppCmd);
            eventBus.post(popCmd);

            if (jsAction != null) {
                cmd = parseAction(jsAction);
                if (cmd != null) {
                    eventBus.post(cmd);
                }
            }
            dialog.dismiss();
        });
    }

    /**
     * 根據 JSON 中的各個按鍵資料，綁定到預設順序的按鈕上。
     * 注意：若 key1 為空，則會跳過該按鈕。
     */
    static void bindKeyButtons(Dialog dialog, ArrayList<TextView> textViews, JSONObject jsonObject) throws JSONException {
        String type = jsonObject.getString("type");
        int index = 0;
        String key1 = jsonObject.getString("key1");
        JSONObject key1Action = jsonObject.optJSONObject("key1Action");
        // 注意：若 key1 為空則跳過
        if (!"".equals(key1)) {
            // Buttons fill slots from index 0 in key order, skipping empty keys. With key1 empty
            // and key2 set, key2 takes slot 0 but still reports code "2".
            bindKeyAction(dialog, textViews.get(index), key1, type, "1", key1Action);
            index++;
        }
        String key2 = jsonObject.getString("key2");
        JSONObject key2Action = jsonObject.optJSONObject("key2Action");
        if (!"".equals(key2)) {
            bindKeyAction(dialog, textViews.get(index), key2, type, "2", key2Action);
            index++;
        }
        String key3 = jsonObject.getString("key3");
        JSONObject key3Action = jsonObject.optJSONObject("key3Action");
        if (!"".equals(key3)) {
            bindKeyAction(dialog, textViews.get(index), key3, type, "3", key3Action);
            index++;
        }
        String key4 = jsonObject.getString("key4");
        JSONObject key4Action = jsonObject.optJSONObject("key4Action");
        if (!"".equals(key4)) {
            bindKeyAction(dialog, textViews.get(index), key4, type, "4", key4Action);
            index++;
        }

        // optString gives "" for a missing giveUpKey, so missing and empty are treated alike. The
        // give-up button takes the last slot, reports code "6", has no action and is red.
        String giveUpKey = jsonObject.optString("giveUpKey");
        if (!"".equals(giveUpKey)) {
            NotificationDialog.bindKeyAction(dialog, textViews.get(index), giveUpKey, type, "6", null);
            textViews.get(index).setTextColor(android.graphics.Color.parseColor(NotificationDialog.redColor));
        }
    }

    /**
     * 計算 JSON 中非空按鍵的數量。
     */
    static int countKeys(JSONObject jsonObject) throws JSONException {
        int count = 0;
        if (!"".equals(jsonObject.getString("key1"))) {
            count++;
        }
        if (!"".equals(jsonObject.getString("key2"))) {
            count++;
        }
        if (!"".equals(jsonObject.getString("key3"))) {
            count++;
        }
        if (!"".equals(jsonObject.getString("key4"))) {
            count++;
        }
        String giveUpKey = jsonObject.optString("giveUpKey", "");
        if (!"".equals(giveUpKey)) {
            count++;
        }

        return count;
    }



    /**
     * 啟動倒數計時更新 Dialog 標題文字，當到期時自動發送指令並關閉 Dialog。
     */
    private static void startCountdown(final Dialog dialog, final TextView mainTitle, String title, final TextView subTitle, JSONObject jsonObject, Handler mainHandler) throws JSONException {
        // 初始化標題與內容
        mainTitle.setText("通知");
        mainTitle.setTextColor(android.graphics.Color.parseColor(blackColor));
        mainTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        // The msg text goes to the subtitle, because the main title is reused for the countdown.
        subTitle.setText(title);
        subTitle.setTextColor(android.graphics.Color.parseColor(blackColor));
        subTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        final long expirationTime = jsonObject.getLong("expiration_time");
        final String type = jsonObject.getString("type");

        // 使用 Handler 每200ms 更新一次倒數
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // expiration_time is compared in whole seconds since the epoch. If it is 30 s
                // ahead, the title counts from 通知(30) down to 通知(1). Polling every 200 ms keeps
                // each change within 200 ms.
                long currentTime = System.currentTimeMillis() / 1000L;
                if (currentTime < expirationTime) {
                    mainTitle.setText("通知" + "(" + (expirationTime - currentTime) + ")");
                    mainHandler.postDelayed(this, 200);
                } else {
                    // 時間到時，發送 PP 與 POP 指令後關閉 Dialog
                    EventBus eventBus = EventBus.getDefault();
                    // Expiry reports code "5", distinct from the button codes 1 to 4 and 6.
                    EventMessage ppCmd = new EventMessage(JsonMessages.buildTypedCommand("PP", "5", type));
                    EventMessage popCmd = new EventMessage(JsonMessages.dphCommand("POP", ""));
                    eventBus.post(ppCmd);
                    eventBus.post(popCmd);
                    dialog.dismiss();
                }
            }
        });
    }
}
