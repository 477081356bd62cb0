package ru.weldelia.casacurata.helper;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import ru.weldelia.casacurata.MainApplication;
import ru.weldelia.casacurata.repository.PreferenceRepository;

/**
 * The UI language, RO or RU, kept in preferences as "ro" or "ru".
 */
public class LocaleHelper {

    public enum LocaleCode {RO, RU}

    public static void updateCurrentLocale(LocaleCode code) {
        PreferenceRepository.current().updateLocaleCode(code.name().toLowerCase());
        applyLocale(MainApplication.context.getResources());
    }

    public static String getCurrentPreferenceLocaleCode() {
        return PreferenceRepository.current().getLocaleCode();
    }

    /**
     * Puts the stored language into the configuration of the given resources.
     */
    public static void applyLocale(Resources resources) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(new Locale(getCurrentPreferenceLocaleCode()));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
