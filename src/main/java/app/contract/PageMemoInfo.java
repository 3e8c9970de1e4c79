/*
 * Parses a contract response into page text, an extra memo and a list of PageButton objects built
 * from page_btns, in array order.
 */
package app.contract;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageMemoInfo {
    private String pageMemo;
    private String memoPlus;
    private ArrayList buttons;

    /**
     * page_memo, memo_plus and page_btns are all required; any missing key throws JSONException to
     * the caller, which ContractFetchTask reports through onFail.
     */
    public PageMemoInfo(JSONObject json) throws JSONException {
        this.buttons = new ArrayList();
        this.pageMemo = json.getString("page_memo");
        this.memoPlus = json.getString("memo_plus");

        JSONArray buttonsArray = json.getJSONArray("page_btns");
        for (int i = 0; i < buttonsArray.length(); ++i) {
            JSONObject buttonObject = buttonsArray.getJSONObject(i);
            PageButton pageButton = new PageButton(buttonObject);
            this.buttons.add(pageButton);
        }
    }

    public ArrayList getButtons() {
        return buttons;
    }

    public String getPageMemo() {
        return pageMemo;
    }
}
