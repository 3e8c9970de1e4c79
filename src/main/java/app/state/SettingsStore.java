package app.state;

import android.content.SharedPreferences;

/**
 * Keeps the dispatch state of GlobalState in the service's DPH_VARS preferences, so a restarted
 * DphTaskManager picks up the duty status and the current work where it left off. The put methods
 * write one value at once; saveSettings writes them all and loadSettings reads them back.
 */
public final class SettingsStore {
    private SettingsStore() {
    }

    public static void putInt(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static void putString(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void saveSettings(SharedPreferences prefs) {
        prefs.edit()
                .putInt("sts_dph_state", GlobalState.dutyStatus)
                .putInt("sts_meter_state", GlobalState.orderStage)
                .putInt("bid_state", GlobalState.dispatchMode)
                .putInt("bid_fare_type", GlobalState.fareType)
                .putString("bid_workid", GlobalState.activeWorkId)
                .putInt("bid_paid_state", GlobalState.listVersion)
                .putInt("bid_show_pay", GlobalState.boardingFlag)
                .putInt("sts_show_hurry", GlobalState.chatUnread)
                .putInt("sts_show_abort", GlobalState.cancelReason)
                .putString("sts_urgent_msg", GlobalState.contactPhone)
                .putInt("sts_urgent_msg_on", GlobalState.cancelCount)
                .putInt("sts_urgent_msg_offcar", GlobalState.lastErrorCode)
                .putInt("hurry_delay", GlobalState.retryIndex)
                .putInt("sts_baby_on", GlobalState.onDuty)
                .putInt("sts_silver_on", GlobalState.shiftStatus)
                .putBoolean("FAST_GPS_ON", GlobalState.isPaused)
                .apply();
    }

    /**
     * Values never saved keep GlobalState's current ones.
     */
    public static void loadSettings(SharedPreferences prefs) {
        GlobalState.dutyStatus = prefs.getInt("sts_dph_state", GlobalState.dutyStatus);
        GlobalState.orderStage = prefs.getInt("sts_meter_state", GlobalState.orderStage);
        GlobalState.dispatchMode = prefs.getInt("bid_state", GlobalState.dispatchMode);
        GlobalState.fareType = prefs.getInt("bid_fare_type", GlobalState.fareType);
        GlobalState.activeWorkId = prefs.getString("bid_workid", GlobalState.activeWorkId);
        GlobalState.listVersion = prefs.getInt("bid_paid_state", GlobalState.listVersion);
        GlobalState.boardingFlag = prefs.getInt("bid_show_pay", GlobalState.boardingFlag);
        GlobalState.chatUnread = prefs.getInt("sts_show_hurry", GlobalState.chatUnread);
        GlobalState.cancelReason = prefs.getInt("sts_show_abort", GlobalState.cancelReason);
        GlobalState.contactPhone = prefs.getString("sts_urgent_msg", GlobalState.contactPhone);
        GlobalState.cancelCount = prefs.getInt("sts_urgent_msg_on", GlobalState.cancelCount);
        GlobalState.lastErrorCode = prefs.getInt("sts_urgent_msg_offcar", GlobalState.lastErrorCode);
        GlobalState.retryIndex = prefs.getInt("hurry_delay", GlobalState.retryIndex);
        GlobalState.onDuty = prefs.getInt("sts_baby_on", GlobalState.onDuty);
        GlobalState.shiftStatus = prefs.getInt("sts_silver_on", GlobalState.shiftStatus);
        GlobalState.isPaused = prefs.getBoolean("FAST_GPS_ON", GlobalState.isPaused);
        GlobalState.inviteCount = prefs.getInt("sts_baby_mode", GlobalState.inviteCount);
        GlobalState.isPendingRefresh = prefs.getBoolean("ignoreOffCarAddress", GlobalState.isPendingRefresh);
        GlobalState.lastRefreshTime = prefs.getLong("ignoreOffCarAddressTimestamp", GlobalState.lastRefreshTime);
        // The ETA counts only for the work it was saved for (WorkEtaCommand writes that id last).
        if (prefs.getString("bid_eta_dur_work_id", "").equals(GlobalState.activeWorkId)) {
            GlobalState.unsentCount = prefs.getInt("bid_eta_second", GlobalState.unsentCount);
            GlobalState.lastSyncTime = prefs.getLong("bid_eta_abs_time", GlobalState.lastSyncTime);
        }
    }
}
