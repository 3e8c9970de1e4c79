package app.res;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.LinearCompatTwoTextBinding;
import app.binding.VideoListBinding;
import app.net2.PrefsHelper;
import app.event.DownloadFinishEvent;

import com.zalsalix.onedrv.onedrive.ui.fragments.VideoPlayerActivity;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.ScreenFixture;

/** The tutorial videos: the stored list, faded until downloaded; a tap or the requested id plays the local file. */
@RunWith(RobolectricTestRunner.class)
public class VideoListFragmentTest {
    private static final String VIDEOS = "[{\"ID\":\"v1\",\"Title\":\"開機\",\"MediaUrl\":\"https://cdn.example/v/a.mp4\"},"
            + "{\"ID\":\"v2\",\"Title\":\"收費\",\"MediaUrl\":\"https://cdn.example/v/b.mp4\"},{\"ID\":\"v3\"}]";

    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Before
    public void start() {
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.dphVarsPrefs, "AdVideoData", VIDEOS);
    }

    private String local(String name) {
        return fixture.manager().getFilesDir() + File.separator + "download" + File.separator + name;
    }

    private static LinearCompatTwoTextBinding row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        return LinearCompatTwoTextBinding.bind(list.findViewHolderForAdapterPosition(position).itemView);
    }

    private Intent played() {
        for (Intent next = shadowOf(fixture.main()).getNextStartedActivity(); next != null; next = shadowOf(fixture.main()).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(VideoPlayerActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void rowsFadeUntilDownloadedAndATapPlaysTheLocalFile() throws Exception {
        File a = new File(local("a.mp4"));
        a.getParentFile().mkdirs();
        a.createNewFile();
        VideoListFragment screen = new VideoListFragment();
        fixture.main(screen);
        RecyclerView list = VideoListBinding.bind(screen.requireView()).list;
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(1f, row(list, 0).primaryText.getAlpha(), 0.001);
        assertEquals("收費", row(list, 1).primaryText.getText().toString());
        assertEquals(0.2f, row(list, 1).primaryText.getAlpha(), 0.001);

        EventBus.getDefault().post(new DownloadFinishEvent("https://cdn.example/v/b.mp4", "b.mp4", true));
        assertEquals(1f, row(list, 1).primaryText.getAlpha(), 0.001);

        row(list, 1).getRoot().performClick();
        Intent play = played();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(local("b.mp4"), play.getStringExtra("url"));
        assertEquals("v2", play.getStringExtra("id"));
    }
}
