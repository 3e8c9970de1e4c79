package app.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

/**
 * 歷史車單的寄貨 / 收貨資訊卡片：標題、地址、時間、客戶、電話。
 */
public class LocationCard {
    private final View view;
    private final TextView addressView, timeView, customerView, phoneView;

    public LocationCard(Context context, boolean isPickup) {
        view = LayoutInflater.from(context).inflate(R.layout.location_card, null, false);
        ((TextView) view.findViewById(R.id.location_card_title)).setText(isPickup ? "寄貨資訊" : "收貨資訊");
        addressView = view.findViewById(R.id.location_card_address);
        timeView = view.findViewById(R.id.location_card_time);
        customerView = view.findViewById(R.id.location_card_customer);
        phoneView = view.findViewById(R.id.location_card_phone);
    }

    public void bind(String address, String time, String customer, String phone) {
        addressView.setText(address);
        timeView.setText(time);
        customerView.setText(customer);
        phoneView.setText(phone);
    }

    public View getView() {
        return view;
    }
}
