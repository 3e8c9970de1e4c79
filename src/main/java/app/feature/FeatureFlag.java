package app.feature;

/**
 * Features this build of the app turns on or off. The "123" flags belong to the build for the 123
 * car device; this is the build for the 55178 and 178 devices.
 */
public enum FeatureFlag {
    ENABLE_CHANGE_OFF_CAR_ADDRESS(true),
    SHOW_DPH_BOTTOM_LAYOUT(true),
    SHOW_DPH_FUNCTION_NO_METER_GUIDE(true),
    SHOW_DPH_FUNCTION_SWITCH_AUTO_BID(true),
    SHOW_DPH_FUNCTION_WALLET(true),
    SHOW_DPH_PAY_QR_LIST(true),
    SHOW_DPH_RECOMMEND(true),
    SHOW_DPH_REVENUE_QUERY_FARE(true),
    SHOW_DPH_TOP_BID_STATE(true),
    SHOW_DPH_WORK_SWITCH(true),
    SHOW_MESSAGE_FUNCTION(true),
    USE_123_ONE_BUTTON_POPUP(false),
    USE_DPH_FUNCTION_123_SKILL(false);

    final boolean enabled;

    FeatureFlag(boolean enabled) {
        this.enabled = enabled;
    }
}
