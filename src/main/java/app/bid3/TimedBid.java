/*
 * Adds four time choices to a bid, each a minute count with a display label, read from the nested
 * "data" object with defaults of 3, 6, 9 and 15 minutes.
 */
package app.bid3;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TimedBid extends BidTask {
    private int minutes1;
    private int minutes2;
    private int minutes3;
    private int minutes4;
    private String label1;
    private String label2;
    private String label3;
    private String label4;
    /**
     * Starts false and changes only through setEnabled.
     */
    protected boolean enabled=false;

    /**
     * Unlike BidTask, this constructor throws JSONException when "data" is absent or is not an
     * object, after super has already parsed the other fields.
     */
    public TimedBid(JSONObject data) throws JSONException {
        super(data);
        JSONObject dat = data.getJSONObject("data");

        minutes1 = dat.optInt("key1", 3);
        minutes2 = dat.optInt("key2", 6);
        minutes3 = dat.optInt("key3", 9);
        minutes4 = dat.optInt("key4", 15);

        label1 = dat.optString("key1_txt", "3分鐘");
        label2 = dat.optString("key2_txt", "6分鐘");
        label3 = dat.optString("key3_txt", "9分鐘");
        label4 = dat.optString("key4_txt", "15分鐘");
    }

    public String getLabel1() {
        return label1;
    }

    public String getLabel2() {
        return label2;
    }

    public String getLabel3() {
        return label3;
    }

    public String getLabel4() {
        return label4;
    }

    public void setEnabled(boolean b){
        enabled=b;
    }

}
