package app.language;

/**
 * Where the app's language code comes from.
 */
public interface LanguageSource {

    /**
     * A language code; DefaultLanguage reads it from the device's default locale.
     */
    String getLanguage();
}
