package tasks;

import chat2.Room;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;

public class LoadGroupsTask extends ResultTask {
    private final Room room;
    private final int offset;
    /**
     * The page size is fixed at 10; only the offset comes from the caller.
     */
    private final int pageSize = 10;

    public LoadGroupsTask(Room activity, int offset, ResultTask.ResultListener listener) {
        super(listener);
        this.room = activity;
        this.offset = offset;
    }

    @Override
    public ArrayList run() {
        return FetchFriendsTask.roomPage("queryblacklist", room, offset, pageSize);
    }
}
