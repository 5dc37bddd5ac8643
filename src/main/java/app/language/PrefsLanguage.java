package app.language;

import com.onesignal.i2_2;

public class PrefsLanguage implements LanguageSource {
    private final i2_2 settings;


    public PrefsLanguage(i2_2 preferences) {
        this.settings = preferences;
    }

    /**
     * Reads the stored language on each call, falling back to "en" if the key is absent.
     */
    @Override
    public String getLanguage() {
        i2_2 preferences = this.settings;
        return preferences.e(preferences.f(), "PREFS_OS_LANGUAGE", "en");
    }
}
