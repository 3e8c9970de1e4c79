/*
 * Throttles and caches heat-map fetches for a single listener. requestHeatMap returns early in
 * these cases: the map button state is alert or gone, a fetch is in flight, or the cached result
 * should be replayed within a minute of lastRequestTime. Otherwise it starts a HeatMapTask. That
 * task's callback clears the in-flight flag, stores the result, notifies the listener and moves
 * lastRequestTime. cancel detaches the running task and clears the cache and flag.
 */
package app.heatmap;

import app.menuconfig.ServiceConfig;
import app.state.GlobalState;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

public class HeatMapRequester {
    private HeatMapResult cachedResult;
    private HeatMapListener listener;
    private HeatMapTask task;
    /**
     * Millisecond time the one-minute window is measured from; starting at 0 means the first call
     * falls through to a fetch.
     */
    private long lastRequestTime = 0;
    private boolean requesting = false;

    public interface HeatMapListener {
        void onResult(HeatMapResult heatMapResult);
    }

    public void cancel() {
        HeatMapTask heatMapTask = this.task;
        if (heatMapTask != null) {
            // Nulls the task's callback so a late response is dropped; lastRequestTime is left
            // unchanged.
            heatMapTask.cancel();
        }
        this.cachedResult = null;
        this.requesting = false;
    }

    public void setListener(HeatMapListener heatMapListener) {
        this.listener = heatMapListener;
    }

    public void requestHeatMap(Context context, String resultId) {
        ServiceConfig serviceConfig = GlobalState.getServiceConfig();
        if (serviceConfig.getMapBtn().equals(ServiceConfig.FunctionState.FUNCTION_ALERT) || serviceConfig.getMapBtn().equals(ServiceConfig.FunctionState.FUNCTION_GONE)) {
            return;
        }
        // Once the minute has passed, a cached result whose id equals resultId still ends the call
        // without fetching.
        if (this.lastRequestTime + 60000 < System.currentTimeMillis()) {
            if (this.cachedResult != null && this.cachedResult.getId().equals(resultId)) {
                return;
            }
        }
        if (this.requesting) {
            return;
        }
        // Within a minute of the last request the cached result is delivered again.
        if (this.lastRequestTime + 60000 > System.currentTimeMillis()) {
            if (this.cachedResult != null) {
                HeatMapListener heatMapListener = this.listener;
                if (heatMapListener != null) {
                    heatMapListener.onResult(this.cachedResult);
                    return;
                }
                return;
            }
        }
        this.requesting = true;
        HeatMapTask heatMapTask = new HeatMapTask(context, new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object obj) {
                handleResult((HeatMapResult) obj);
            }

            @Override
            public void onFail(String errorMessage) {
                HeatMapRequester.this.requesting = false;
                // Backdating by 50 seconds leaves a 10 second window: a call within it replays an
                // older cachedResult if one exists, and fetches again if none does.
                HeatMapRequester.this.lastRequestTime = System.currentTimeMillis() - 50000;
            }

            public void handleResult(HeatMapResult heatMapResult) {
                HeatMapRequester.this.requesting = false;
                HeatMapRequester.this.cachedResult = heatMapResult;
                if (HeatMapRequester.this.listener != null) {
                    HeatMapRequester.this.listener.onResult(heatMapResult);
                }
                // The result's timestamp is set when the task builds it in onPostExecute, so the
                // window starts at delivery.
                HeatMapRequester.this.lastRequestTime = heatMapResult.getTimestamp();
            }
        });
        this.task = heatMapTask;
        heatMapTask.execute();
    }
}
