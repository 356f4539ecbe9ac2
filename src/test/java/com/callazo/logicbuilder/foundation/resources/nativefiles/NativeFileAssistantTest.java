package com.callazo.logicbuilder.foundation.resources.nativefiles;

import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Translations of a control program are saved and read in the character set of their language,
 * also when the locale carries a country.
 */
class NativeFileAssistantTest
{
    @Test
    void localesWithACountryKeepTheirCharacterSet()
    {
        NativeFileAssistant assistant = new NativeFileAssistant();
        // SIMPLIFIED_CHINESE is zh_CN; like ru_RU it carries a country, yet the character set
        // still follows the language.
        assertEquals("GB2312", assistant.getEncoding(Locale.SIMPLIFIED_CHINESE));
        assertEquals("KOI8_R", assistant.getEncoding(new Locale("ru", "RU")));
    }
}
