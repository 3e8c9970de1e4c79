package app.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat-invite QR reply that TranslateQrTask hands to its callback. */
@RunWith(RobolectricTestRunner.class)
public class QrResponseTest {

    private static JSONObject reply(String toClient, String extraChatFields) throws JSONException {
        return new JSONObject("{\"data\":{\"qrCode\":\"QR-1\",\"msg\":\"scan me\",\"chat\":{\"toClient\":" + toClient
                + ",\"wid\":\"W9\",\"pubList\":[\"p/1\",\"p/2\"],\"subList\":[\"s/1\"]" + extraChatFields + "}}}");
    }

    @Test
    public void readsTheChatRoomOutOfTheReply() throws JSONException {
        QrResponse response = new QrResponse(reply("{\"username\":\"driver7\"}", ",\"expireSec\":600"));

        assertEquals("QR-1", response.getQrCode());
        assertEquals("scan me", response.getMessage());
        assertEquals("driver7", response.getUsername());
        assertEquals("W9", response.getWid());
        assertEquals(600, response.getExpireSeconds());
        assertEquals(Arrays.asList("p/1", "p/2"), response.getPubList());
        assertEquals(Arrays.asList("s/1"), response.getSubList());
    }

    @Test
    public void optionalFieldsDefaultAndRequiredOnesFail() throws JSONException {
        QrResponse response = new QrResponse(reply("{}", ""));
        assertEquals("", response.getUsername());
        assertEquals(24 * 60 * 60, response.getExpireSeconds());

        JSONObject noWid = reply("{}", "");
        noWid.getJSONObject("data").getJSONObject("chat").remove("wid");
        assertThrows(JSONException.class, () -> new QrResponse(noWid));
    }
}
