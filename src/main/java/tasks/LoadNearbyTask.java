package tasks;

import chat2.Room;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;
import java.util.HashMap;

public class LoadNearbyTask extends ResultTask {
    /**
     * Only the listener is kept; the activity argument is dropped.
     */
    public LoadNearbyTask(Room activity, ResultTask.ResultListener listener) {
        super(listener);
    }

    @Override
    public ArrayList run() {
        new HashMap<>(2);
        throw null;
    }
}
