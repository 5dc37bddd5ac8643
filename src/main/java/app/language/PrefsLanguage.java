/*
 * Reads the saved language again on every call from the preferences' own file, falling back to
 * "en" when none is stored.
 */
package app.language;

import com.onesignal.OSSharedPreferences;

public class PrefsLanguage implements LanguageSource {
    private final OSSharedPreferences settings;


    public PrefsLanguage(OSSharedPreferences preferences) {
        this.settings = preferences;
    }

    @Override
    public String getLanguage() {
        return settings.getString(settings.getPreferencesName(), "PREFS_OS_LANGUAGE", "en");
    }
}
