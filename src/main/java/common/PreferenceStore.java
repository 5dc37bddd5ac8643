package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The status saver's stored strings (the granted folder per app, the chosen WhatsApp package).
 */
public class PreferenceStore {

    private static final String PREFS_NAME = "status_saver";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The value stored under key, "0" when none is. */
    public static String getValue(String key, Context context) {
        // Callers test for "0" rather than null to see that nothing was stored.
        return preferences(context).getString(key, "0");
    }

    public static void setValue(String value, String key, Context context) {
        // apply() writes in the background, but later reads through getValue already see the new
        // value.
        preferences(context).edit().putString(key, value).apply();
    }
}
