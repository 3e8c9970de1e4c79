package app.spot;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

/**
 * Asks the eTag change endpoint whether a new eTag is already pending (flag "0"): true when the
 * server answers OK.
 */
public class EtagChangeTask extends EtagChangeTask2
{
    public EtagChangeTask(AsyncResultCallback listener)
    {
        super(listener);
        flag = "0";
    }
}
