/*
 * Describes one signing account as Gson reads it from the pkt_json items in GetSigning and
 * GetSigningByQrCode. Its getters turn the raw flag strings into booleans. SigningTask describes
 * one entry of the task list. Both classes are Serializable, and toString gives the Gson JSON
 * form.
 */
package com.zalsalix.onedrv.onedrive.Utils.Signing;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.Gson;

import com.google.gson.annotations.SerializedName;

public class SigningBean implements Serializable {

    /**
     * Possible bill_type values; getType returns the raw string without checking it against these.
     */
    public static final String TYPE_NORMAL = "1";
    public static final String TYPE_PREPAY = "2";
    public static final String TYPE_CREDITPAY = "3";
    public static final String TYPE_REIMBURSE = "4";
    public static final String TYPE_DISCOUNT = "5";

    @SerializedName("ppe_id")
    private final String id;

    @SerializedName("ppe_comid")
    private final String companyId;

    @SerializedName("cname")
    private final String companyName;

    @SerializedName("depno")
    private final String department;

    @SerializedName("is_ridetm")
    private final String rideTime;

    @SerializedName("no_ridetm_msg")
    private final String noRideTimeMsg;

    @SerializedName("bill_type")
    private final String type;

    @SerializedName("nego")
    private final String nego;

    // 節目模式: Y 代表看 task(list)
    @SerializedName("task_coride_flag")
    private final String taskMode;

    // 節目(task) list
    @SerializedName("task")
    private final ArrayList<SigningTask> task;

    /**
     * Not called in the shown code; Gson builds instances and fills the final fields by their
     * serialized names.
     */
    private SigningBean(String id, String companyId, String companyName, String department, String rideTime,
                        String noRideTimeMsg, String type, String nego, String taskMode, ArrayList<SigningTask> task) {
        this.id = id;
        this.companyId = companyId;
        this.companyName = companyName;
        this.department = department;
        this.rideTime = rideTime;
        this.noRideTimeMsg = noRideTimeMsg;
        this.type = type;
        this.nego = nego;
        this.taskMode = taskMode;
        this.task = task;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getDepartment() {
        return department;
    }

    public String getId() {
        // Null becomes "", so callers can use the id without a null check.
        return id == null ? "" : id;
    }

    public boolean isRideTime() {
        // True only when the whole value is one character: y, Y or ?. "yes" gives false, and a
        // null rideTime throws NullPointerException.
        return rideTime.matches("[yY?]");
    }

    public String getNoRideTimeMsg() {
        return noRideTimeMsg;
    }

    public String getType() {
        return type;
    }

    public boolean isNego() {
        // Only the exact string "1" counts; "Y" or "true" give false.
        return "1".equals(nego);
    }

    /**
     * Case-sensitive, unlike isRideTime: "y" gives false.
     */
    public boolean isTask() { return "Y".equals(taskMode); }

    public ArrayList<SigningTask> getTask() {
        return task;
    }

    public SigningTask getTask(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list, and
        // NullPointerException if task is null.
        return task.get(position);
    }

    @Override
    public String toString() {
        // Serializes with the @SerializedName keys; e.g. id appears as ppe_id.
        return new Gson().toJson(this);
    }

    public static class SigningTask implements Serializable {

        @SerializedName("taskId")
        private final String id;

        @SerializedName("Name")
        private final String name;

        @SerializedName("accum_quota_flag")
        private final String quotaFlag;

        @SerializedName("task_quota")
        private final int quota;

        private SigningTask(String id, String name, String quotaFlag, int quota) {
            this.id = id;
            this.name = name;
            this.quotaFlag = quotaFlag;
            this.quota = quota;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getQuota() {
            return quota;
        }

        public boolean isQuota() {
            // Only an exact "Y" counts; getQuota returns task_quota whatever this flag says.
            return "Y".equals(quotaFlag);
        }
    }

}
