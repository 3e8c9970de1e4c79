package tasks;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.HashMap;

public class PlaceholderTask extends ResultTask {
    @Override
    public Boolean run() {
        new HashMap<>(3);
        throw null;
    }

    /**
     * Protected, with a null listener, so only this package or subclasses can create it.
     */
    protected PlaceholderTask() {
        super(null);
    }
}
