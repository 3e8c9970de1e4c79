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

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.LoginAd.ImagePagerAdapter;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator3;

public abstract class PhotoDialog {
    /**
     * 建立圖片集對話框
     * @param context 呼叫此方法的 Context
     * @param photodataset 傳入的圖片 Model 集合
     * @return 建立的 Dialog
     */
    public static Dialog showImageGallery(Context context, ArrayList photodataset) {
        // The context must be an Activity; any other Context throws ClassCastException here.
        Activity activity = (Activity) context;
        // 建立 Dialog 並設定無標題、無 padding 的樣式
        Dialog dialog = new Dialog(context, R.style.UpdateDialog);
        // requestWindowFeature has to run before setContentView, which is called further below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);

        // Inflate 圖片集 layout
        View dialogPhoto = LayoutInflater.from(context).inflate(R.layout.dialog_image, null);
        ImageView closeButton = dialogPhoto.findViewById(R.id.iv_23);
        ViewPager2 viewPager2 = dialogPhoto.findViewById(R.id.vp_2);
        // Besides the visible page, one page on each side is kept created.
        viewPager2.setOffscreenPageLimit(1);
        TextView pageIndicator = dialogPhoto.findViewById(R.id.tv_34);
        viewPager2.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);

        // 根據螢幕方向調整 ViewPager2 尺寸
        DisplayMetrics displayMetrics = dialogPhoto.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // These params are changed in place before the content is set, so the pager's first layout
        // uses them. Sizes come from the activity's decor view as it measures at the moment this
        // runs.
        ViewGroup.LayoutParams layoutParams = viewPager2.getLayoutParams();
        if(screenWidth > screenHeight){
            layoutParams.height = activity.getWindow().getDecorView().getHeight();// Activity 使用全高
            // In landscape the pager is 60 px narrower than the decor view; the 60 is not scaled
            // by density.
            layoutParams.width = activity.getWindow().getDecorView().getWidth()-60;
        }else{
            layoutParams.height = activity.getWindow().getDecorView().getHeight();// Activity 使用全高
            layoutParams.width = activity.getWindow().getDecorView().getWidth();

        }

        // 建立 ImagePagerAdapter，並傳入關閉 Dialog 的 DismissCallback
        RecyclerView.Adapter imagePagerAdapter = new ImagePagerAdapter(
                dialog,
                context,
                photodataset,
                viewPager2,
                createDismissCallback(dialog)
        );
        viewPager2.setAdapter(imagePagerAdapter);

        // 初始化並連結 CircleIndicator3 與 ViewPager2
        CircleIndicator3 circleIndicator3 = dialogPhoto.findViewById(R.id.ci3_main);
        circleIndicator3.setViewPager(viewPager2);
        imagePagerAdapter.registerAdapterDataObserver(circleIndicator3.getAdapterDataObserver());

        // 設定 Dialog 的內容及屬性
        dialog.setContentView(dialogPhoto);
        dialog.setCancelable(true);

        // 綁定 UI 元件事件
        bindCloseButton(dialog, closeButton);
        bindPageIndicator(viewPager2, pageIndicator);

        return dialog;
    }

    // 建立 DismissCallback，供 ImagePagerAdapter 在需要時呼叫以關閉 Dialog
    private static ImagePagerAdapter.DismissCallback createDismissCallback(Dialog dialog) {
        // Bound to this dialog, so the adapter's callback closes only this dialog.
        return dialog::dismiss;
    }

    // 設定關閉按鈕點擊時關閉 Dialog
    private static void bindCloseButton(Dialog dialog, ImageView closeButton) {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    // 設定 ViewPager2 的頁面切換監聽器，更新指示文字
    private static void bindPageIndicator(ViewPager2 viewPager2, TextView pageIndicator) {
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // 更新頁碼指示，格式為 (當前頁碼)/(總頁數)
                String pageNumber = position + 1 + "/" + viewPager2.getAdapter().getItemCount();
                pageIndicator.setText(pageNumber);

            }
        });
    }
}
