/*
 * Chooses a language source once, at construction: the stored language preference when one is
 * saved, otherwise DefaultLanguage. The newest instance is kept statically, and getInstance
 * returns null before any construction.
 */
package app.language;

import com.onesignal.OSSharedPreferences;

public class LanguageManager {
    private static LanguageManager instance;
    private LanguageSource provider;

    public LanguageManager(OSSharedPreferences preferences) {
        instance = this;
        if (preferences.getString(preferences.getPreferencesName(), "PREFS_OS_LANGUAGE", null) != null) {
            this.provider = new PrefsLanguage(preferences);
        } else {
            this.provider = new DefaultLanguage();
        }
    }

    public static LanguageManager getInstance() {
        return instance;
    }

    public String getLanguage() {
        return this.provider.getLanguage();
    }
}
