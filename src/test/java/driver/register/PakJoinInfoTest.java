package driver.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalsalix.onedrv.onedrive.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.license.RecommenderInfo;

/** A package join answer: joined or needing input, the recommender it names, and the option buttons it offers. */
@RunWith(RobolectricTestRunner.class)
public class PakJoinInfoTest {

    @Test
    public void joinedAnswerCarriesRecommenderAndOptions() throws Exception {
        JSONObject reply = new JSONObject()
                .put("status", "OK").put("joinStatus", "Y").put("title", "加入成功").put("msg", "已套用優惠")
                .put("desc", "推薦人：王小明").put("midRef", "M123").put("pakid", "P9").put("pakfleetid", "F1")
                .put("options", new JSONArray()
                        .put(new JSONObject().put("label", "查看方案").put("url", "https://wallet.example/pak"))
                        .put(new JSONObject().put("label", "關閉")));
        PakJoinInfo info = new PakJoinInfo("A123456789", reply);

        assertTrue(info.isSuccess());
        assertFalse(info.isNeedInput());
        RecommenderInfo recommender = info.getRecommenderInfo();
        assertEquals("A123456789", recommender.getPin10());
        assertEquals("M123", recommender.getRecommender());
        assertEquals("P9", recommender.getPkgCode());
        assertEquals("F1", recommender.getPkgGroup());
        assertEquals("已套用優惠", recommender.getMsg());
        assertEquals("推薦人：王小明", info.getDisplayText());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        info.getOptions().get(0).perform(activity);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://wallet.example/pak", opened.getStringExtra("url"));
        info.getOptions().get(1).perform(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void inputAnswerKeepsTheMemberOrReferralItWasAskedWith() throws Exception {
        JSONObject reply = new JSONObject().put("status", "OK").put("joinStatus", "INPUT");
        RecommenderInfo member = new RecommenderInfo("", true, "0912", "M9", "", "", "", "");

        PakJoinInfo byMember = new PakJoinInfo(member, "", reply);
        assertTrue(byMember.isNeedInput());
        assertSame(member, byMember.getInputRecommenderInfo());
        assertNull(byMember.getRefUrl());

        PakJoinInfo byRef = new PakJoinInfo("https://ref.example/r/1", "", reply);
        assertNull(byRef.getInputRecommenderInfo());
        assertEquals("https://ref.example/r/1", byRef.getRefUrl());
    }
}
