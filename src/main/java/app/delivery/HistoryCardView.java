/*
 * Builds the view for one history record shown as a card. The constructor inflates the card
 * layout, and parseHistory copies the pick, dest and hist strings of the JSON into fields.
 * bindCards then reads only those fields: it fills two LocationCard instances and five text views,
 * puts the cards into their containers and colors the three dividers. The caller takes the
 * finished view from getRootView.
 */
package app.delivery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.ResourceUtils;
import app.card.LocationCard;

/**
 * 歷史車單卡片顯示元件。
 *
 * <p>在歷史車單列表中以卡片形式呈現單筆車單的摘要資訊，包含：</p>
 * <ul>
 *   <li>寄貨資訊：電話、地址、客戶、時間</li>
 *   <li>收貨資訊：電話、地址、客戶、時間</li>
 *   <li>接單、取貨、送達資訊</li>
 *   <li>車費金額、備註</li>
 * </ul>
 */

public class HistoryCardView extends BaseController {

    // ====== 基礎UI ======
    View rootView;
    private LinearLayout pickContainer;
    private LinearLayout destContainer;
    private View divider1, divider2, divider3;
    private TextView cashView, memoView, acceptView, pickupView, arriveView;
    private LocationCard pickCard, destCard;

    // ====== 設定值 ======
    private String pickAddress, pickCustomer, pickPhone, pickTime;
    private String destAddress, destCustomer, destPhone, destTime;
    private String cash, memo, accept, pickup, arrive, end;

    /**
     * 初始化歷史車單卡片元件。
     *
     * <p>解析 JSONObject，並綁定寄貨 / 收貨卡片元件。</p>
     *
     * @param context Android 上下文（取得 Resources）
     * @param history 歷史車單 JSONObject（含 pick、dest、hist 欄位）
     */
    public HistoryCardView(Context context, JSONObject history) {
        // The context must provide the layout inflater service; the layout is inflated with no
        // parent, so it is attached only when a caller adds getRootView to a list or container.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.history_card_view, null);
        // Parsing runs before binding because bindCards reads only the fields set here, never the
        // JSON.
        parseHistory(history);
        bindCards(context);
    }

    private void bindCards(Context context) {
        // 初始化卡片元件
        pickCard = new LocationCard(context, true);
        destCard = new LocationCard(context, false);
        pickContainer = rootView.findViewById(R.id.pick_container);
        destContainer = rootView.findViewById(R.id.dest_container);
        // ====== 設定分隔線 ======
        divider1 = rootView.findViewById(R.id.divider1);
        divider2 = rootView.findViewById(R.id.divider2);
        divider3 = rootView.findViewById(R.id.divider3);

        // ====== 設定 ID 物件 ======

        // 車費
        cashView = rootView.findViewById(R.id.cash);

        // 備註
        memoView = rootView.findViewById(R.id.memo);

        // 接單
        acceptView = rootView.findViewById(R.id.accept);

        // 取貨
        pickupView = rootView.findViewById(R.id.pickup);

        // 送達
        arriveView = rootView.findViewById(R.id.arrive);

        // 寄貨資訊卡片
        pickCard.bind(pickAddress, pickTime, pickCustomer, pickPhone);

        // 收貨資訊卡片
        destCard.bind(destAddress, destTime, destCustomer, destPhone);

        // ====== 設定值 ======
        acceptView.setText(accept);
        pickupView.setText(pickup);
        arriveView.setText(arrive);
        cashView.setText(cash);
        memoView.setText(memo);

        // 將卡片放入容器
        pickContainer.addView(pickCard.getView());
        destContainer.addView(destCard.getView());

        // 設定分隔線背景色
        divider1.setBackgroundColor(ResourceUtils.getColor(context, R.color.light_999999));
        divider2.setBackgroundColor(ResourceUtils.getColor(context, R.color.light_999999));
        divider3.setBackgroundColor(ResourceUtils.getColor(context, R.color.light_999999));
    }

    private void parseHistory(JSONObject history) {
        // getJSONObject throws when pick, dest or hist is missing; every field then stays null,
        // and setText(null) shows an empty text. A missing text key yields an empty string.
        try {
            // pick：寄貨人資訊, dest：收貨人資訊
            JSONObject pickup = history.getJSONObject("pick");
            JSONObject dest = history.getJSONObject("dest");
            // hist：歷史紀錄物件
            JSONObject hist = history.getJSONObject("hist");

            // 寄貨資訊，由 API 提供
            this.pickPhone = pickup.optString("tel");
            this.pickAddress = pickup.optString("addr");
            this.pickCustomer = pickup.optString("cust");
            this.pickTime = pickup.optString("time");

            // 收貨資訊，由 API 提供
            destPhone = dest.optString("tel");
            destAddress = dest.optString("addr");
            destCustomer = dest.optString("cust");
            destTime = dest.optString("time");

            // 收費資訊，由 API 提供
            cash = hist.optString("cash");  // 車費
            memo = hist.optString("memo");  // 註記

            // 各項判斷資訊，由 API 提供
            this.pickup = hist.optString("pickup");
            arrive = hist.optString("arrive");
            end = hist.optString("end");
            accept = hist.optString("accept");
        } catch (JSONException exception) {
            // The exception is only printed and not rethrown, so the constructor still goes on to
            // bindCards and an empty card is shown.
            exception.printStackTrace();
        }
    }


    public View getRootView() { return rootView; }

}
