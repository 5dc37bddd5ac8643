/*
 * Supplies the language code of the default locale, read afresh on each call.
 */
package app.language;

import java.util.Locale;

/**
 * The device's language.
 */
public class DefaultLanguage implements LanguageSource {

    @Override
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
