/*
 * Shows a list of image URLs as a three-column grid with a back control. onCreate parses the
 * "array" argument, a JSON array string, into urls. onViewCreated colors the layout, sets up the
 * grid and hands that same list to PhotoAdapter. Each cell loads its URL through Glide with full
 * disk caching.
 */
package reserve;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.net2.ResourceUtils;

public class PhotoGridFragment extends Fragment {
    MainActivity mainActivity;
    TextView titleView;
    RecyclerView recyclerView;
    PhotoAdapter adapter;

    /**
     * Filled only in onCreate and passed by reference to the adapter, which reads it directly.
     */
    ArrayList urls = new ArrayList();

    private void onBackClick(final View v) {
        this.mainActivity.navigateBack();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for navigation and as the context for colors, the layout manager and Glide.
        this.mainActivity = (MainActivity) getActivity();
        // A missing "array" key yields "[]", which gives an empty grid. The arguments bundle
        // itself must not be null.
        String array = getArguments().getString("array", "[]");
        try {
            // Malformed JSON throws in this constructor before the loop runs, so urls stays empty
            // and the grid shows nothing. Each entry is read through optString, which turns
            // non-string values into strings.
            JSONArray jsa = new JSONArray(array);
            for (int i = 0; i < jsa.length(); i++) {
                this.urls.add(jsa.optString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_grid, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view with id action_button acts as the back control. It gets the back icon and the
        // click handler.
        this.titleView = view.findViewById(R.id.action_button);
        this.recyclerView = view.findViewById(R.id.recyclerView);

        ((LinearLayout) view.findViewById(R.id.rootLayout)).setBackgroundColor(ResourceUtils.getColor(this.mainActivity, R.color.bgColor));
        ((TextView) view.findViewById(R.id.title)).setTextColor(ResourceUtils.getColor(mainActivity, R.color.textColor));
        titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.back_colored_ic, 0, 0, 0);

        // Three columns, and the lookup gives every item a span of 1. For example, seven URLs fill
        // two full rows and one cell of a third.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mainActivity, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        // urls changes only in onCreate, before this adapter exists, so the item count never
        // changes while it is shown.
        recyclerView.setHasFixedSize(true);
        this.adapter = new PhotoAdapter(mainActivity, this.urls);
        recyclerView.setAdapter(this.adapter);
        this.titleView.setOnClickListener(v -> onBackClick(v));
    }

    /**
     * Inner (non-static) adapter. items is the fragment's urls list itself.
     */
    class PhotoAdapter extends RecyclerView.Adapter {
        Context context;
        ArrayList items;

        PhotoAdapter(Context context, ArrayList items) {
            this.items = items;
            this.context = context;
        }

        public void bindImage(PhotoAdapter.PhotoHolder holder, int position) {
            // Entries are the Strings added in onCreate.
            String imageUrl = (String) this.items.get(position);
            // DiskCacheStrategy.ALL keeps both the downloaded original and the resized result on
            // disk, so scrolling back reuses them.
            RequestBuilder builder = (RequestBuilder) Glide.with(this.context).load(imageUrl).diskCacheStrategy(DiskCacheStrategy.ALL);
            ImageView imageView = holder.imageView;
            builder.into(imageView);
        }

        @Override
        public PhotoAdapter.PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Every cell inflates scroll_auction_item, which must contain a view with id
            // imageView.
            View itemView = inflater.inflate(R.layout.scroll_auction_item, parent, false);
            return new PhotoAdapter.PhotoHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            PhotoAdapter.PhotoHolder photoHolder = (PhotoAdapter.PhotoHolder) holder;
            bindImage(photoHolder, position);
        }

        class PhotoHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            PhotoHolder(@NonNull View itemView) {
                super(itemView);
                this.imageView = itemView.findViewById(R.id.imageView);
            }
        }
    }
}
