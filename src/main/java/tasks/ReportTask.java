package tasks;

import chat2.Room;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.HashMap;

public class ReportTask extends ResultTask {
    private final String name;

    /**
     * The type argument is stored as name; the activity is not kept.
     */
    public ReportTask(Room activity, String type, ResultTask.ResultListener listener) {
        super(listener);
        this.name = type;
    }

    @Override
    public Boolean run() {
        new HashMap<>(4);
        throw null;
    }
}
