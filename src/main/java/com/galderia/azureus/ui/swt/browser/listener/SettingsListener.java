package com.galderia.azureus.ui.swt.browser.listener;

import java.util.ArrayList;
import java.util.List;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;

/**
 * The settings page's values as the searches read them.
 */
public class SettingsListener {
    private static final int PREFERRED_LANGUAGES_MAX = 9;

    /**
     * The audio languages of the enabled preferences, in their order.
     */
    public static List<String> getPreferredLanguagesList() {
        return getPreferredList("voice-");
    }

    public static List<String> getPreferredSubtitlesList() {
        return getPreferredList("subtitles-");
    }

    public static boolean isNeedFilterPreferredLanguages() {
        return COConfigurationManager.getBooleanParameter("filter-preferred-languages", false);
    }

    /**
     * Preferences N = 1..9 count up to the first whose prefer-language-N is false; an empty code is
     * left out.
     */
    private static List<String> getPreferredList(String codePrefix) {
        List<String> codes = new ArrayList<>();
        for (int i = 1; i <= PREFERRED_LANGUAGES_MAX && COConfigurationManager.getBooleanParameter("prefer-language-" + i, false); i++) {
            String code = COConfigurationManager.getStringParameter(codePrefix + i, "");
            if (!code.isEmpty()) {
                codes.add(code);
            }
        }
        return codes;
    }
}
