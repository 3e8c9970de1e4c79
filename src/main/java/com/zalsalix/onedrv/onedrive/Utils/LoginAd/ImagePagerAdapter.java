package com.zalsalix.onedrv.onedrive.Utils.LoginAd;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

/**
 * Pages the images of a dialog's LoginAdItem list (each element is cast on bind); tapping an image
 * closes the dialog through the DismissCallback.
 */
public class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.ImageHolder> {

    public interface DismissCallback {
        void dismiss();
    }

    private final Context context;
    private final ArrayList items;
    private final DismissCallback dismissCallback;

    public ImagePagerAdapter(Dialog dialog, Context context, ArrayList items, ViewPager2 pager, DismissCallback dismissCallback) {
        this.context = context;
        this.items = items;
        this.dismissCallback = dismissCallback;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pager_item_image, parent, false);
        return new ImageHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        LoginAdItem item = (LoginAdItem) items.get(position);
        Glide.with(context).load(item.getIconUrl()).into(holder.image);
        holder.image.setOnClickListener(v -> dismissCallback.dismiss());
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class ImageHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ImageHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.pager_image);
        }
    }
}
