/*
 * Thin static wrappers over SharedPreferences: every method opens the file named by pref in
 * MODE_PRIVATE and reads, writes, tests or removes one key. Writes go through commit, which writes
 * to disk before returning, so calling them on the main thread blocks it, and commit's boolean
 * result is ignored. The public string fields are the file names callers pass as pref.
 */
package app.net2;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsHelper {

    /**
     * These names are public and not final, so any code can reassign them and later calls then use
     * the new file name.
     */
    public static String dphVarsPrefs = "DPH_VARS";
    public static String loginHelpPrefs = "login_help";
    public static String generatorQrListPrefs = "Generator_QR_List";
    public static String cashPayInfoPrefs = "CashPayInfo";
    public static String rateSuggestPrefs = "RateSuggest";
    public static String hsrDataPrefs = "hsrData";
    public static String spotDataPrefs = "spotData";
    public static String phoneDataPrefs = "PHONE_DATA";
    public static String mqttVarsPrefs = "MQTT_VARS";
    public static String discountTablePrefs = "DISCOUNT_TABLE";
    public static String fakeGpsPrefs = "FAKE_GPS";
    public static String voucherInfoPrefs = "VOUCHER_INFO";
    public static String recommenderPrefs = "RECOMMENDER_SP";
    public static String apiPrefs = "API_SP";
    public static String testPrefs = "test_sp";

    /**
     * Each call opens its own editor, so writing several keys commits several times; a null value
     * removes the key, as SharedPreferences defines for putString.
     */
    public static void writeString(Context context, String pref, String field, String value) {

        SharedPreferences sp = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(field, value);
        editor.commit();
    }

    /**
     * Returns defValue when the key is absent; a key stored with another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static String readString(Context context, String pref, String field, String defValue) {

        SharedPreferences sp = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        return sp.getString(field, defValue);
    }

    public static void writeFloat(Context context, String pref, String field, float value) {

        SharedPreferences sp = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(field, value);
        editor.commit();
    }

    /**
     * Same rule as readString: an absent key gives defValue and a key of another type throws.
     */
    public static float readFloat(Context context, String pref, String field, float defValue) {

        SharedPreferences sp = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        return sp.getFloat(field, defValue);
    }


    public static void writeInt(Context context, String pref, String field, int value) {

        SharedPreferences sp = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(field, value);
        editor.commit();
    }

    public static int readInt(Context context, String pref, String field, int defValue) {

        SharedPreferences sp = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        return sp.getInt(field, defValue);
    }


    public static void writeLong(Context context, String pref, String field, long value) {

        SharedPreferences sp = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(field, value);
        editor.commit();
    }

    public static long readLong(Context context, String pref, String field, long defValue) {

        SharedPreferences sp = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        return sp.getLong(field, defValue);
    }

    public static void writeBoolean(Context context, String pref, String field, boolean value) {

        SharedPreferences sp = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(field, value);
        editor.commit();
    }

    public static boolean readBoolean(Context context, String pref, String field, boolean defValue) {

        SharedPreferences sp = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        return sp.getBoolean(field, defValue);
    }

    /**
     * Tells an absent key apart from one whose stored value equals the default, which the read
     * methods cannot do.
     */
    public static boolean hasPref(Context context, String pref, String field) {

        SharedPreferences sp = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        return sp.contains(field);
    }

    /**
     * Removing an absent key still commits and leaves the file unchanged.
     */
    public static void removePref(Context context, String pref, String field) {
        SharedPreferences sp = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(field);
        editor.commit();
    }

}
