/*
 * Fills named placeholders in a request template with fixed app values and with driver fields held
 * in GlobalState.
 */
package app.net2;

import app.state.GlobalState;

public abstract class TemplateFiller {
    /**
     * Every %%name%% occurrence is replaced, and placeholders not listed here are left as is.
     * Each value is copied as is, and a null GlobalState value is written as an empty string.
     */
    public static String fillTemplate(String template) {
        // replaceAll treats its arguments as a regex and a replacement pattern, which works here
        // because these placeholders and fixed values hold no regex or $ characters; GlobalState
        // values go through literal replace, so their characters are copied unchanged.
        template = template.replaceAll("%%openTarget%%", "");
        template = template.replaceAll("%%appId%%", "sample-app");
        // Replacements run in order on the growing string, so a value inserted here that itself
        // contains a later placeholder such as %%mid%% gets filled too.
        template = template.replace("%%vOpenTarget%%", StringUtils.orEmpty(GlobalState.virtualOpenTarget));
        template = template.replace("%%vAppId%%", StringUtils.orEmpty(GlobalState.virtualAppId));
        template = template.replace("%%drvRole%%", StringUtils.orEmpty(GlobalState.driverRole));
        template = template.replace("%%mid%%", StringUtils.orEmpty(GlobalState.driverMid));
        template = template.replace("%%gprsno%%", StringUtils.orEmpty(GlobalState.gprsNo));
        template = template.replace("%%mvpn%%", StringUtils.orEmpty(GlobalState.driverMvpn));
        template = template.replace("%%carNo%%", StringUtils.orEmpty(GlobalState.carNo));
        template = template.replace("%%fleet%%", StringUtils.orEmpty(GlobalState.fleetId));
        template = template.replaceAll("%%os%%", "android");
        template = template.replace("%%applicant%%", StringUtils.orEmpty(GlobalState.accountName));
        template = template.replace("%%pin10%%", StringUtils.orEmpty(GlobalState.shiftId));
        template = template.replace("%%pin12%%", StringUtils.orEmpty(GlobalState.nickname));
        template = template.replaceAll("%%appVer%%", "1.11.52");
        template = template.replaceAll("%%appCode%%", String.valueOf(1115213));
        return template;
    }
}
