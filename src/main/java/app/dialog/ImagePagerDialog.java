/*
 * Builds a full-screen dialog that shows a single image, given by URL, inside a ViewPager2 with a
 * close button and a page counter. The URL becomes the only item of a list handed to the adapter,
 * which also gets a callback that dismisses the dialog. The dot indicator is hidden. The pager is
 * sized from the calling activity's window before the content view is set.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.LoginAd.ImagePagerAdapter;
import com.zalsalix.onedrv.onedrive.Utils.LoginAd.LoginAdItem;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator3;

public abstract class ImagePagerDialog {
    /**
     * context must be an Activity because it is cast to reach the activity window. Any other
     * Context throws ClassCastException.
     */
    public static Dialog createDialog(Context context, String url) {
        Activity activity = (Activity) context;
        // 創建對話框
        Dialog dialog = new Dialog(context, R.style.FullScreenDialogTheme);
        // Window features must be requested before setContentView, which is called further down.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);

        // 使用佈局文件創建對話框視圖
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_fullscreen, null);

        // 獲取對話框中的控件
        ImageView closeButton = dialogView.findViewById(R.id.closeButton);
        ViewPager2 viewPager = dialogView.findViewById(R.id.viewPager);
        // Keeps one page on each side of the visible page.
        viewPager.setOffscreenPageLimit(1);
        TextView pageCounter = dialogView.findViewById(R.id.pageCounter);


        // 设置ViewPager2为横向滑动
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);

        // Landscape is judged from the display metrics, but the sizes come from the activity's
        // decor view. In landscape the pager is 60 px narrower than that view.
        DisplayMetrics displayMetrics = dialogView.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
        if (width > height) {
            layoutParams.height = (activity.getWindow().getDecorView().getHeight());
            layoutParams.width =(activity.getWindow().getDecorView().getWidth() - 60);
        } else {
            layoutParams.height = (activity.getWindow().getDecorView().getHeight());
            layoutParams.width =(activity.getWindow().getDecorView().getWidth());
        }

        // The list holds one item, so the pager has a single page.
        ArrayList<LoginAdItem> pushNotificationList = new ArrayList<LoginAdItem>();
        pushNotificationList.add(new LoginAdItem("", url, ""));

        // 建立適配器
        ImagePagerAdapter adapter = new ImagePagerAdapter(dialog, context, pushNotificationList, viewPager, () -> {
            dialog.dismiss();
        });

        // 設置適配器到 ViewPager2
        viewPager.setAdapter(adapter);

        // 找到 CircleIndicator3 並隱藏
        CircleIndicator3 pageIndicator = dialogView.findViewById(R.id.indicator);
        pageIndicator.setVisibility(View.GONE);

        // 設置對話框內容視圖
        dialog.setContentView(dialogView);

        // 設置對話框為可取消
        dialog.setCancelable(true);

        setupCloseButton(dialog, closeButton);
        setupPageCounter(viewPager, pageCounter);

        return dialog;
    }

    private static void setupCloseButton(Dialog dialog, ImageView closeButton) {
        closeButton.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Shows the 1-based position over the adapter's item count; for example, position 0 of one
     * item reads 1/1.
     */
    private static void setupPageCounter(ViewPager2 viewPager, TextView pageCounter) {
        // 設置ViewPager2的頁面更改監聽器
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // 更新頁碼顯示
                String pageInfo = (position + 1) + "/" + viewPager.getAdapter().getItemCount();
                pageCounter.setText(pageInfo);
            }
        });
    }
}
