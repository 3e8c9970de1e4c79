/*
 * Shows a list of login-ad banners in a RecyclerView, one image per page, and turns taps into
 * navigation. The view holder inflates a layout that holds both a PinchImageView and a VideoView.
 * bindBanner loads the banner icon asynchronously and, once the drawable arrives, hides the video
 * and shows the image. A tap goes to onBannerClick, which picks one of four outcomes from the
 * item's URL and web mode: open the payment fragment, open an external viewer, open the in-app
 * WebViewActivity, or post a tab-jump event.
 */
package app.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.analytics.CommandFactory;
import app.event.EventMessage;
import app.image.ImageLoader;
import app.signing.PaymentFragment;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.LoginAd.PinchImageView;
import com.zalsalix.onedrv.onedrive.Utils.LoginAd.LoginAdItem;
import com.zalsalix.onedrv.onedrive.WebViewActivity;

import java.util.ArrayList;

/**
 * Items are held as a raw ArrayList and cast to LoginAdItem in bindBanner, so every element must
 * be a LoginAdItem.
 */
public class BannerAdapter extends RecyclerView.Adapter {

    ViewPager2 pager;
    Context context;
    ArrayList items;

    public BannerAdapter(Context context, ArrayList items, ViewPager2 pager) {
        this.context = context;
        this.items = items;
        this.pager = pager;
    }

    /**
     * The "referqr" URL is checked first and returns early, so it wins over any web mode. It
     * requires the context to be a MainActivity because of the cast.
     */
    private void onBannerClick(LoginAdItem item, View v) {
        String url = item.getToUrl();
        if (url.equals("referqr")) {
            Bundle args = new Bundle();
            args.putString("qrId", "referqr");
            Fragment fragment = new PaymentFragment();
            fragment.setArguments(args);
            ((MainActivity) context).openFragment(fragment);
            return;
        }

        // Web mode "0" hands the URL to any app that handles ACTION_VIEW. Modes "0" and "2" both
        // do nothing when the URL is empty.
        if (item.getWebMode().equals("0") && item.getToUrl().length() > 0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri contentUrl = Uri.parse(item.getToUrl());
            intent.setData(contentUrl);
            context.startActivity(intent);
        } else if (item.getWebMode().equals("2") && item.getToUrl().length() > 0) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", item.getToUrl());
            context.startActivity(intent);
        } else if (item.getWebMode().equals("3")) {
            EventMessage event = CommandFactory.buildJumpTab(item.getPage(), item.getPara());
            org.greenrobot.eventbus.EventBus.getDefault().post(event);
        }
    }

    public void bindBanner(BannerViewHolder holder, int position) {
        LoginAdItem item = (LoginAdItem) items.get(position);
        // The callback runs only after the image has loaded, so the video view stays in its
        // inflated state until then.
        ImageLoader.loadImage(context, item.getIconUrl(), new ImageLoader.ImageLoadCallback() {
            @Override
            public void onImageLoaded(Drawable drawable) {
                BannerViewHolder.getVideo(holder).setVisibility(View.GONE);
                BannerViewHolder.getImage(holder).setVisibility(View.VISIBLE);
                BannerViewHolder.getImage(holder).setImageDrawable(drawable);
            }
        });
        // The pager is given to the image view on every bind, because holders are recycled across
        // positions.
        BannerViewHolder.getImage(holder).setParentPager(pager);

        // The click listener is replaced on each bind, so a recycled holder always acts on the
        // item at its current position.
        BannerViewHolder.getImage(holder).setOnClickListener(v -> onBannerClick(item, v));
    }

    /**
     * attachToRoot is false because RecyclerView attaches the returned view itself.
     */
    @Override
    public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the layout
        View view = inflater.inflate(
                R.layout.pager_item_video,
                parent,
                false);
        return new BannerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero items instead of throwing.
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBanner((BannerViewHolder) holder, position);
    }

    /**
     * Looks up both child views once, at construction. The static accessors let the adapter reach
     * them without re-running findViewById on each bind.
     */
    static class BannerViewHolder extends RecyclerView.ViewHolder {

        private final PinchImageView image;
        private final VideoView video;

        BannerViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            video = itemView.findViewById(R.id.video_view);
        }

        static PinchImageView getImage(BannerViewHolder holder) {
            return holder.image;
        }

        static VideoView getVideo(BannerViewHolder holder) {
            return holder.video;
        }
    }
}
