package com.callazo.salamander.api.equipmentbuilder;

import java.util.Collection;
import java.util.Locale;

/**
 * Localizes a logic or graphic symbol (given and returned as the bytes of its file): lists its
 * translatable text and inserts translations.
 */
public interface SymbolLocalizer
{
    /**
     * The symbol is handed over as the raw bytes of its file, not as a parsed object or a path.
     */
    void setSymbolBytes(byte[] symbolBytes);

    byte[] getSymbolBytes();

    /** The native texts of the symbol that can be translated. */
    Collection<String> getLocalizableText() throws Exception;

    /** Adds the translations the manager knows for the symbol's texts. */
    void insertLocalizedText(LocalizedStringManager stringManager) throws Exception;

    /** Drops the texts of every language but the given one. */
    void removeAllButOneLanguage(Locale locale);
}
