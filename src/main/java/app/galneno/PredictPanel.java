/*
 * A seek bar panel that picks an hour offset from the start of the current hour and delivers
 * prediction data for that hour. Each bar move or requestHour call pushes a Date onto pendingTimes
 * and posts requestNextPredict to a dedicated HandlerThread. That method serves the newest pending
 * hour either from the predictDataList cache or by starting a PredictTask, and the busy flag keeps
 * it to one fetch at a time. The task callbacks store the result, notify the Listener and post
 * requestNextPredict again, so hours chosen during a fetch are handled afterwards.
 */
package app.galneno;

import app.binding.SeekBarPanelBinding;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

public class PredictPanel {
    private SeekBarPanelBinding binding;
    private Listener listener;
    /**
     * Start of the hour when the views were built; each requested time is this plus whole hours.
     */
    long baseTime;
    private final String TAG = PredictPanel.class.getSimpleName();
    /**
     * Cache of every fetched hour, searched linearly by its time string and never trimmed.
     */
    private ArrayList<PredictData> predictDataList = new ArrayList<>();
    /**
     * A stack, so the most recently chosen hour is served first. Older entries are discarded
     * when it is taken.
     */
    private Stack<Date> pendingTimes = new Stack<>();
    /**
     * True while a PredictTask is running; requestNextPredict returns early until a callback
     * clears it, leaving pending hours on the stack.
     */
    private boolean busy = false;
    private SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
    private Context context;
    private HandlerThread thread;
    private Handler handler;
    /**
     * The last seek bar value, which requestHour reuses.
     */
    int progress = 0;

    public interface Listener {
        void onLoading();

        void onDataReady(PredictData galneNoData);
    }

    public PredictPanel(Context context) {
        this.context = context;

        initViews(context);
        // Its looper runs every posted requestNextPredict in turn, so checks of busy and the stack
        // do not overlap with each other.
        this.thread = new HandlerThread("Predict-Thread");
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
    }

    private void initViews(Context context) {
        binding = SeekBarPanelBinding.inflate(LayoutInflater.from(context), null, false);
        baseTime = currentHourMillis();
        initSeekBar();
    }

    // Serves the most recently requested hour, fetching it if not cached
    private void requestNextPredict() {
        if (busy) {
            return;
        }

        if (pendingTimes.empty()) {
            return;
        }

        Date requestTime;
        // Popped and cleared under the stack's lock, so an hour added in between is not lost.
        synchronized (pendingTimes) {
            requestTime = pendingTimes.pop();
            pendingTimes.clear();
        }

        // On a cache hit the listener is told at once, and the method reposts itself to serve any
        // hour pushed in the meantime.
        PredictData predictData = findPredict(hourFormat.format(requestTime));
        if (predictData != null) {
            if (listener != null) {
                listener.onDataReady(predictData);
            }
            handler.post(PredictPanel.this::requestNextPredict);
            return;
        }

        // Set before the task starts, so reposts that arrive during the fetch return early instead
        // of starting a second request.
        busy = true;

        Log.d("PREDICT_LOG", "start get predict data. " + hourFormat.format(requestTime));

        PredictTask task = new PredictTask(context, requestTime, new AsyncTaskCallback() {
            @Override
            public void onFail(String errorMessage) {
                // A failed hour is not cached, so it is fetched again only if it is chosen again.
                busy = false;

                handler.post(() -> resumeOnFail());
            }

            private void resumeOnFail() {
                requestNextPredict();
            }

            @Override
            public void onSuccess(Object o) {
                onPredictReady((PredictData) o);
            }

            public void onPredictReady(PredictData predictData) {
                // The result is cached before busy is cleared, so the repost below finds it if the
                // same hour was chosen again.
                predictDataList.add(predictData);
                busy = false;
                if (listener != null) {
                    listener.onDataReady(predictData);
                }

                handler.post(() -> resumeOnSuccess());
            }

            private void resumeOnSuccess() {
                requestNextPredict();
            }
        });

        if (listener != null) {
            listener.onLoading();
        }
        task.execute();
    }

    private PredictData findPredict(String timeString) {

        for (int i = 0; i < predictDataList.size(); i++) {
            PredictData galneNoData = predictDataList.get(i);
            if (galneNoData.getTimeString().equals(timeString)) {
                return galneNoData;
            }
        }
        return null;
    }

    /**
     * Wraps once past midnight: currentHour 22 with offset 5 gives 27, shown as "03:00".
     */
    private String formatTime(int currentHour, int offset) {
        int hour = currentHour + offset;
        if (hour >= 24) {
            return String.format("%02d:00", hour - 24);
        }

        return String.format("%02d:00", hour);
    }

    /**
     * Uses the device's local time zone, the same one the SimpleDateFormat instances use.
     */
    private long currentHourMillis() {
        Calendar calendar = Calendar.getInstance();
        // Milliseconds are kept, but hourFormat ignores them.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        return calendar.getTime().getTime();
    }

    public View getView() {
        return binding.getRootView();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void initSeekBar() {
        // From 0 to 23.
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        LinearLayout.LayoutParams secondLayoutParams = (LinearLayout.LayoutParams) binding.layoutSecond.getLayoutParams();
        LinearLayout.LayoutParams thirdLayoutParams = (LinearLayout.LayoutParams) binding.layoutThird.getLayoutParams();

        // Split the bar between today and the hours past midnight
        int total = currentHour + binding.seekBar.getMax();
        // For example, currentHour 20 and a max of 12 give total 32, so the weights are 4 for
        // today and 8 past midnight; a total of 24 or less gives the second part all the space.
        if (total > 24) {
            secondLayoutParams.weight = 24 - currentHour;
            thirdLayoutParams.weight = total - 24;
        } else {
            secondLayoutParams.weight = 1;
            thirdLayoutParams.weight = 0;
        }

        binding.layoutSecond.setLayoutParams(secondLayoutParams);
        binding.layoutThird.setLayoutParams(thirdLayoutParams);

        // progress is still 0 here, and the change listener is attached only afterwards, so this
        // line starts no request.
        binding.seekBar.setProgress(progress);

        binding.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                progress = value;
                // currentHour is the one captured when initSeekBar ran, not the hour at the moment
                // of the move.
                binding.titleText.setText(formatTime(currentHour, value));

                // 3600000 ms is one hour, so a value of 3 asks for baseTime plus three hours.
                Date date = new Date(baseTime + (((long) value) * 3600000));
                pendingTimes.add(date);

                handler.post(PredictPanel.this::requestNextPredict);
            }
        });
    }

    /**
     * Re-requests the hour currently selected on the bar, for example after a listener has been
     * set.
     */
    public void requestHour() {
        Calendar base = Calendar.getInstance();
        base.setTimeInMillis(baseTime);
        int currentHour = base.get(Calendar.HOUR_OF_DAY);
        // The label uses the hour of baseTime, matching the requested time offset from
        // baseTime.
        binding.titleText.setText(formatTime(currentHour, progress));

        Date date = new Date(baseTime + (((long) progress) * 3600000));
        pendingTimes.add(date);
        handler.post(PredictPanel.this::requestNextPredict);
    }
}
