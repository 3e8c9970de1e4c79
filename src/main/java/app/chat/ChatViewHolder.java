/*
 * Fills one card view from a ChatFileItem. The file name chooses between two color schemes and
 * labels. The description, caption and a formatted time fill the text fields. The done flag sets
 * normal or bold text and the icon tint. The binding is kept so the adapter can attach click
 * listeners to its root view.
 */
package app.chat;

import app.binding.CardDetailBinding;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatFileItem;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import app.net2.ResourceUtils;

public class ChatViewHolder extends RecyclerView.ViewHolder {
    private final CardDetailBinding binding;
    public ChatViewHolder(CardDetailBinding binding) {

        super(binding.getRoot());

        this.binding = binding;
    }

    public CardDetailBinding getBinding() {
        return binding;
    }

    /**
     * Converts epoch milliseconds to the device's default time zone and formats to the minute,
     * dropping seconds; with a UTC zone, 60000 gives 1970-01-01 00:01.
     */
    private String formatDate(long timestamp) {
        return Instant.ofEpochMilli(timestamp)
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    public void bind(ChatFileItem item) {

        Context context = itemView.getContext();

        // Only the exact, case-sensitive name "Book" selects the booking colors, and every other
        // name gets the instant colors; a null file name throws here.
        if(item.getFileName().equals("Book")) {

            binding.phoneView.setText("預約");
            binding.phoneView.setTextColor(ResourceUtils.getColor(context, R.color.chat_room_booking));
            binding.cardView.setStrokeColor(ColorStateList.valueOf(ResourceUtils.getColor(context, R.color.chat_room_booking)));
            binding.addressView.setText("乘客");
            binding.addressView.setTextColor(ResourceUtils.getColor(context, R.color.chat_room_booking));
            binding.descriptionView.setTextColor(ResourceUtils.getColor(context, R.color.chat_room_booking));
        } else {

            binding.phoneView.setText("即時");
            binding.phoneView.setTextColor(ResourceUtils.getColor(context, R.color.chat_room_instant));
            binding.cardView.setStrokeColor(ColorStateList.valueOf(ResourceUtils.getColor(context, R.color.chat_room_instant)));
            binding.addressView.setText("乘客");
            binding.addressView.setTextColor(ResourceUtils.getColor(context, R.color.chat_room_instant));
            binding.descriptionView.setTextColor(ResourceUtils.getColor(context, R.color.chat_room_instant));
        }

        binding.nameView.setText(item.getDescription());
        // Items not yet done show all three text fields in bold, and they switch to normal once
        // done.
        binding.nameView.setTypeface(null, item.isDone() ? Typeface.NORMAL : Typeface.BOLD);
        binding.descriptionView.setText(item.getCaption());
        binding.descriptionView.setTypeface(null, item.isDone() ? Typeface.NORMAL : Typeface.BOLD);
        // The item's size value is treated as an epoch-millisecond time for display.
        binding.priceView.setText(formatDate(item.getSize()));
        binding.priceView.setTypeface(null, item.isDone() ? Typeface.NORMAL : Typeface.BOLD);
        // The icon tint follows the same done flag, using the done color or the secondary button
        // color.
        binding.imageView.setImageTintList(ColorStateList.valueOf(ResourceUtils.getColor(context, item.isDone() ? R.color.chat_room_done : R.color.popup_secondary_button_bg)));
    }
}
