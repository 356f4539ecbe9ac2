/*
 * Stores the translation resources of a custom touch view as zip entries under the languages
 * folder, in the layout TranslationFilesReader reads back. write converts each resource's content
 * to UTF-8 bytes, skips empty ones and writes the rest. Content is encrypted through the injected
 * ByteEncryptor when encryption is requested and an encryptor is present. Entry names come from
 * createTranslationZipEntryName, and the public constants are shared with the reader, so changing
 * them changes what both sides accept.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.ByteEncryptor;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.TranslationFile;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class TranslationFilesWriter {

    public static final String TRANSLATION_FILES_FOLDER = "languages/";

    public static final String TRANSLATION_FILE_EXTENSION = ".translation";

    /**
     * Composes to .translation_t, the extension the reader treats as encrypted.
     */
    public static final String TRANSLATION_ENCRYPTED_FILE_EXTENSION = TRANSLATION_FILE_EXTENSION + "_t";

    public static final String ENCRYPTED_FILE_SUFFIX = "_t";

    private final ByteEncryptor encryptor;

    @Autowired
    public TranslationFilesWriter(ByteEncryptor encryptor){
        this.encryptor = encryptor;
    }

    public void write(TouchView touchview, DataOutputter dataOutputter, boolean encrypt) throws Exception {

        if(touchview.getType() == TouchViewType.CUSTOM) {

            CustomTouchView customview = (CustomTouchView) touchview;
            Collection<TranslationFile> translations = customview.getTranslationResources();

            for(TranslationFile translation : translations){
                String name = translation.getName();
                byte[] bytes = translation.getContent().getBytes(StandardCharsets.UTF_8);

                // Empty content produces no entry at all.
                if(bytes.length > 0) {

                    if (isEncrypted(encrypt)) {
                        dataOutputter.writeEntry(createTranslationZipEntryName(name, encrypt), encryptor.encrypt(bytes));
                    }
                    else {
                        dataOutputter.writeEntry(createTranslationZipEntryName(name, encrypt), bytes);
                    }
                }
            }
        }
    }

    private boolean isEncrypted(boolean encrypt)
    {
        return encryptor != null && encrypt;
    }

    public String createTranslationZipEntryName(String  name,  Boolean encrypt) {
        // For example, the name en.translation with encrypt true gives languages/en.translation_t,
        // and with false gives languages/en.translation.
        return TRANSLATION_FILES_FOLDER + name + (encrypt ? ENCRYPTED_FILE_SUFFIX : "");
    }
}
