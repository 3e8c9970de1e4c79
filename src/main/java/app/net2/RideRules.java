/*
 * Static checks for filtering ride offers: a one-minute cache age driven by setLastUpdate, a
 * distance limit scaled by a rate, and a discount flag test, with limits and flags read from the
 * DPH_VARS preferences through PrefsHelper.
 */
package app.net2;

import android.content.Context;

import app.res.DistanceSettingsFragment;

import route.RouteInfo;

import logging.Logger2;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class RideRules {
    /**
     * Compared with System.currentTimeMillis, so it holds milliseconds; it starts at 0, so the
     * cache counts as expired until it is set.
     */
    private volatile static long lastUpdate;

    public static boolean isCacheExpired() {
        // With lastUpdate at 1000, the cache is fresh at 61000 and expired from 61001 on.
        return lastUpdate + 60 * 1000 < System.currentTimeMillis();
    }

    public static boolean isWithinRange(int distance, float filterDistance, double cityBoundDistanceRate) {
        // -1 means no distance limit
        if (filterDistance == -1.0F) {
            return true;
        }

        // With filterDistance 5 and rate 1.2 the limit is 6000, so distance 6000 passes and 6001
        // fails.
        double maxDist = filterDistance * 1000 * cityBoundDistanceRate;
        return distance <= maxDist;
    }
    /**
     * Returns false only when enableFilterDiscount is on and purFlag equals one entry of the
     * stored flag array; a null or empty purFlag, or an array that fails to parse, allows the
     * discount.
     */
    public static boolean isDiscountAllowed(Context context, String purFlag) {
        boolean enableFilterDiscount = PrefsHelper.readBoolean(context, PrefsHelper.dphVarsPrefs, "enableFilterDiscount", false);
        String autoBidDiscountFlag = PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "autoBidDiscountFlag", "[P7,P8,Y7,Y8]");
        if (purFlag == null || purFlag.isEmpty()) {
            return true;
        }
        if (enableFilterDiscount) {
            try {
                JSONArray arr = new JSONArray(autoBidDiscountFlag);
                for (int i = 0; i < arr.length(); i++) {
                    String discFlag = arr.optString(i);
                    if (discFlag.equals(purFlag)) {
                        return false;
                    }
                }
            } catch (JSONException e) {
                Logger2.log("Parser dFlag Data Failed.");
                Logger2.logError(e);
                return true;
            }
        }
        return true;
    }


    public static boolean isOutsideCityLimit(Context context, RouteInfo routeInfo, int offerPrice, double cityBoundDistanceRate) {

        float cityMasimumDistance = PrefsHelper.readFloat(context, PrefsHelper.dphVarsPrefs, "cityMaxDistance", DistanceSettingsFragment.cityDistanceDefault);

        // Filtered only when the price is below 40 and the route exceeds the limit; a stored
        // cityMaxDistance of -1 turns the distance test off.
        boolean shouldBeFiltered = offerPrice < 40 && !RideRules.isWithinRange(routeInfo.getDistance(), cityMasimumDistance, cityBoundDistanceRate);
        return shouldBeFiltered;
    }

    /**
     * Applies the same rule as isOutsideCityLimit, with the same preference key and the same price
     * threshold of 40.
     */
    public static boolean isOutsideCityRange(Context context, RouteInfo routeInfo, int offerPrice, double cityBoundDistanceRate) {

        float cityMasimumDistance = PrefsHelper.readFloat(context, PrefsHelper.dphVarsPrefs, "cityMaxDistance", DistanceSettingsFragment.cityDistanceDefault);

        boolean shouldBeFiltered = offerPrice < 40 && !RideRules.isWithinRange(routeInfo.getDistance(), cityMasimumDistance, cityBoundDistanceRate);
        return shouldBeFiltered;
    }

    public static void setLastUpdate(long time) {
        lastUpdate = time;
    }


}
