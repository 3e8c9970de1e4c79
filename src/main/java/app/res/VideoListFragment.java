/*
 * Lists videos described by a JSON array stored under "AdVideoData", marking each one by whether
 * its file already exists in the app's download folder. Each entry becomes an `AdItem` whose
 * `label` holds that local path, and tapping an item opens it in `VideoPlayerActivity`. The
 * fragment is registered with EventBus from `onCreate` to `onDestroy`, so a `DownloadFinishEvent`
 * whose URL matches an item enables that item and redraws the list. Arguments may name a video to
 * open automatically on the first resume.
 */
package app.res;

import app.binding.VideoListBinding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.ui.fragments.VideoPlayerActivity;

import reserve.BaseJsonFragment;

import java.io.File;
import java.util.ArrayList;

import app.event.DownloadFinishEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net2.PrefsHelper;

import app.advertising.AdItem;
import app.advertising.AdListAdapter;

public class VideoListFragment extends BaseJsonFragment {

    /**
     * Raw list of `AdItem`, hence the casts; the adapter receives this same list, so item
     * positions match adapter positions.
     */
    private final ArrayList videoList = new ArrayList<>();
    private VideoListBinding binding;
    private AdListAdapter adapter;
    private MainActivity activity;
    private Bundle arguments;
    private boolean pendingOpenHandled = false;

    private void loadVideoList() {
        // Cleared first so that recreating the view does not append duplicate items.
        videoList.clear();
        String json = PrefsHelper.readString(requireContext(), PrefsHelper.dphVarsPrefs, "AdVideoData", "[]");
        try {
            JSONArray data = new JSONArray(json);
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                // ID and Body fall back to empty text, but a missing Title or MediaUrl throws and
                // ends the loop, keeping only the items added so far.
                String id = item.optString("ID");
                String title = item.getString("Title");
                String body = item.optString("Body");
                String url = item.getString("MediaUrl");
                // Takes the text after the last slash, so ".../v/intro.mp4" gives "intro.mp4"; a
                // URL with no slash is used whole because lastIndexOf returns -1.
                String filename = url.substring(url.lastIndexOf("/") + 1);
                String localPath = requireContext().getFilesDir().toString() + File.separator + "download" + File.separator + filename;
                File local = new File(localPath);
                // The last argument records whether the file was already downloaded when the list
                // was built.
                AdItem adItem = new AdItem(id, title, body, url, local.exists());
                adItem.label = localPath;
                videoList.add(adItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search on the item's `title` field; returns the first match, or null when none
     * matches.
     */
    private AdItem findVideoById(String id) {
        for (int i = 0; i < videoList.size(); i++) {
            if (((AdItem) videoList.get(i)).title.equals(id)) {
                return (AdItem) videoList.get(i);
            }
        }
        return null;
    }

    private void onBackClick(View v) {
        activity.goBack();
    }

    private void openVideo(View v, int position) {
        // The adapter position indexes straight into `videoList`, the list the adapter was given.
        AdItem item = (AdItem) videoList.get(position);
        String url = item.label; // local file path
        int pathType = item.type;
        Intent intent = new Intent(requireContext(), VideoPlayerActivity.class);
        intent.putExtra("path_type", pathType);
        intent.putExtra("url", url);
        intent.putExtra("id", item.title);
        startActivity(intent);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
        // Arguments are read once at attach time; `onResume` clears this copy after it opens the
        // requested video.
        arguments = getArguments();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in `onDestroy`, so events are received for the whole fragment
        // lifetime, including while no view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = VideoListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Open the video requested through the arguments only on the first resume
        if (arguments != null && !pendingOpenHandled) {
            // A missing id passes null, which no title equals, so the search returns null.
            AdItem video = findVideoById(arguments.getString("id"));
            // Returning here skips setting `pendingOpenHandled`, so the lookup is tried again on
            // the next resume.
            if (video == null)
                return;
            String url = video.label; // local file path
            int pathType = video.type;
            Intent intent = new Intent(requireContext(), VideoPlayerActivity.class);
            intent.putExtra("path_type", pathType);
            intent.putExtra("url", url);
            startActivity(intent);
            // Cleared so that later resumes never reopen the same video.
            arguments = null;
        }
        pendingOpenHandled = true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is loaded before the adapter is built, so the adapter starts with the current
        // items.
        loadVideoList();
        binding.header.title.setText("教學影片");
        binding.header.backButton.setOnClickListener(this::onBackClick);
        // With no items the list is hidden and the empty view shown, but the adapter is still
        // attached below.
        if (videoList.isEmpty()) {
            binding.list.setVisibility(View.GONE);
            binding.emptyView.setVisibility(View.VISIBLE);
        }
        adapter = new AdListAdapter(requireContext());
        adapter.setItems(videoList);
        adapter.setOnItemClickListener(this::openVideo);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        binding.list.setLayoutManager(layoutManager);
        binding.list.setHasFixedSize(true);
        binding.list.setAdapter(adapter);
        binding.list.addItemDecoration(new DividerItemDecoration(requireContext(), layoutManager.getOrientation()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFinish(DownloadFinishEvent event) {
        // Every item whose URL matches is enabled, and the whole adapter is redrawn once per
        // match.
        for (int i = 0; i < videoList.size(); i++) {
            if (((AdItem) videoList.get(i)).fileUrl.equals(event.fileUrl)) {
                ((AdItem) videoList.get(i)).enabled = true;
                adapter.notifyDataSetChanged();
            }
        }
    }
}
