package app.net2;

import app.state.GlobalState;

public abstract class TemplateFiller {
    /**
     * Every %%name%% occurrence is replaced, and placeholders not listed here are left as is.
     * replaceAll reads '$' and '\' in a replacement value as group syntax, and a null GlobalState
     * value throws NullPointerException.
     */
    public static String fillTemplate(String template) {
        template = template.replaceAll("%%openTarget%%", "");
        template = template.replaceAll("%%appId%%", "sample-app");
        template = template.replaceAll("%%vOpenTarget%%", GlobalState.payMethod);
        template = template.replaceAll("%%vAppId%%", GlobalState.tokenPrefix);
        template = template.replaceAll("%%drvRole%%", GlobalState.pushToken);
        template = template.replaceAll("%%mid%%", GlobalState.routeId);
        template = template.replaceAll("%%gprsno%%", GlobalState.orderNo);
        template = template.replaceAll("%%mvpn%%", GlobalState.driverName);
        template = template.replaceAll("%%carNo%%", GlobalState.helpUrl);
        template = template.replaceAll("%%fleet%%", GlobalState.deviceId);
        template = template.replaceAll("%%os%%", "android");
        template = template.replaceAll("%%applicant%%", GlobalState.accountName);
        template = template.replaceAll("%%pin10%%", GlobalState.shiftId);
        template = template.replaceAll("%%pin12%%", GlobalState.nickname);
        template = template.replaceAll("%%appVer%%", "1.11.52");
        template = template.replaceAll("%%appCode%%", String.valueOf(1115213));
        return template;
    }
}
