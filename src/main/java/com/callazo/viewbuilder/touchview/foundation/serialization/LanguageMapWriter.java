/*
 * Writes one properties-style map per supported language into an archive, to be read back by
 * LanguageMapReader. Each map is the language's key=value lines ended by CRLF, encoded as UTF-8
 * and stored under languages/<name>.map. When encryption is requested the name gets _t and the
 * bytes are encrypted. write also returns every key=value line of all languages, in writing order.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.ByteEncryptor;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class LanguageMapWriter {

    private final ByteEncryptor encryptor;

    @Autowired
    public LanguageMapWriter(ByteEncryptor encryptor) {
        this.encryptor = encryptor;
    }

    public List<String> write(TouchView touchview, DataOutputter dataOutputter, Boolean encrypt) throws Exception {

        List<String> languageValues = new ArrayList<>();

        for (SupportedLanguage language : touchview.getSupportedLanguages()) {
            String extractedLanguageMap = extractLanguageMap(touchview, language, languageValues);
            byte[] bytes = extractedLanguageMap.getBytes("UTF8");

            // An empty map, or one written with a null encryptor, is stored as plain bytes even
            // though its name still ends in _t when encrypt is true.
            if (encryptor != null && encrypt && bytes.length > 0) {
                dataOutputter.writeEntry(createLanguageMapZipEntryName(language, encrypt), encryptor.encrypt(bytes));
            } else {
                dataOutputter.writeEntry(createLanguageMapZipEntryName(language, encrypt), bytes);
            }

        }
        return languageValues;
    }

    /**
     * Appends each escaped pair to the caller's languageValues list as well as to the map text it
     * returns.
     */
    public String extractLanguageMap(TouchView touchview, SupportedLanguage language, List<String> languageValues) {
        StringBuilder languageMap = new StringBuilder();
        for (LanguageValue languageValue : touchview.getLanguageResources(language)) {
            String value = escapeCharacter(languageValue.getValue());
            String keyValuePair = languageValue.getKey().getKey()+ "=" + value;
            languageValues.add(keyValuePair);
            languageMap.append(keyValuePair + "\r\n");
        }
        return languageMap.toString();
    }

    private String escapeCharacter(String value) {
        // Backslashes are doubled first, so the \n escape added next is not doubled again; a\b, a
        // newline, then c becomes a\\b\nc.
        return value.replace("\\", "\\\\").replaceAll("\\n", "\\\\n");
    }

    public String createLanguageMapZipEntryName(SupportedLanguage language, Boolean encrypt) {
        return "languages/" + createLanguageMapName(language, encrypt);
    }

    public String createLanguageMapName(SupportedLanguage language, Boolean encrypt) {
        // Uses the enum constant's name so that SupportedLanguage.forName can resolve the stem on
        // reading; english with encrypt true gives english.map_t.
        return language.name() + ".map"
                + (encrypt ? "_t" : "");
    }

}
