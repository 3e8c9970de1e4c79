package tasks;

import chat2.Category;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.HashMap;

public class ConnectTask extends ResultTask {

    /**
     * Takes a Category rather than a Room; only the listener is kept.
     */
    public ConnectTask(Category activity, ResultTask.ResultListener listener) {
        super(listener);
    }

    @Override
    public Boolean run() {
        new HashMap<>(2);
        throw null;
    }
}
