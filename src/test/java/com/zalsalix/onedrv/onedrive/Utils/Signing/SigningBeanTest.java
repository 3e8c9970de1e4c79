package com.zalsalix.onedrv.onedrive.Utils.Signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

/** A pkt_json entry mapped as GetSigning and GetSigningNego map it, by the annotated server keys. */
public class SigningBeanTest {

    private final Gson gson = new Gson();

    @Test
    public void signingAccountReadsServerKeysAndItsFlags() {
        SigningBean bean = gson.fromJson("{\"ppe_id\":\"P1\",\"ppe_comid\":\"C9\",\"cname\":\"Acme\",\"is_ridetm\":\"?\","
                + "\"bill_type\":\"3\",\"nego\":\"1\",\"task_coride_flag\":\"y\","
                + "\"task\":[{\"taskId\":\"T1\",\"Name\":\"Show\",\"accum_quota_flag\":\"Y\",\"task_quota\":500}]}", SigningBean.class);
        assertEquals("P1", bean.getId());
        assertEquals("C9", bean.getCompanyId());
        assertEquals(SigningBean.TYPE_CREDITPAY, bean.getType());
        assertTrue(bean.isRideTime());
        assertTrue(bean.isNego());
        assertFalse(bean.isTask());
        assertTrue(bean.getTask(0).isQuota());
        assertEquals(500, bean.getTask(0).getQuota());
        assertEquals("C9", gson.fromJson(bean.toString(), SigningBean.class).getCompanyId());

        SigningBean bare = gson.fromJson("{\"is_ridetm\":\"N\",\"nego\":\"2\"}", SigningBean.class);
        assertEquals("", bare.getId());
        assertFalse(bare.isRideTime());
        assertFalse(bare.isNego());
    }

    @Test
    public void negotiatedTripReadsPriceAndSerialNumber() {
        SigningNegoBean nego = gson.fromJson("{\"on_addr\":\"A\",\"of_addr\":\"B\",\"price\":350,\"sn\":12}", SigningNegoBean.class);
        assertEquals(350, nego.getPrice());
        assertEquals(12, nego.getNegoSn());
        assertEquals("B", nego.getOffAddr());
    }
}
