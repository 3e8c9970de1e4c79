package app.bid;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dispatcher's Bx order: handled as BidRequestTask handles a Bx2 order, typed "Bx", so it is
 * answered ABx and shown in the Bx popup (CountdownRenraLor).
 */
public class BidTask extends BidRequestTask {
    public BidTask(DphTaskManager manager, JSONObject data) throws JSONException {
        super(manager, data);
    }

    @Override
    protected String bidType() {
        return "Bx";
    }
}
