package tasks;

import chat2.Room;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;
import java.util.HashMap;

public class LoadFriendsTask extends ResultTask {
    private final int offset;
    /**
     * The page size is fixed at 10; only the offset comes from the caller.
     */
    private final int pageSize = 10;

    public LoadFriendsTask(Room activity, int offset, ResultTask.ResultListener listener) {
        super(listener);
        this.offset = offset;
    }

    @Override
    public ArrayList run() {
        new HashMap<>(4);
        throw null;
    }
}
