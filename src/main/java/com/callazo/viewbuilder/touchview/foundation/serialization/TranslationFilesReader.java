/*
 * Restores translation resources from a signed zip stream into a custom touch view, reading back
 * the entry layout that TranslationFilesWriter produces. read walks every entry name and keeps
 * those under the shared languages folder that have a plain or encrypted translation extension. It
 * fetches their bytes through getBytesForEntry, which decrypts with the injected ByteEncryptor
 * when the name ends in the encrypted suffix. Each non-empty result is added under its entry name
 * with the folder and suffix removed.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.ByteEncryptor;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewLanguageNotSupportedException;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.TranslationFile;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class TranslationFilesReader {

    private final ByteEncryptor encryptor;

    @Autowired
    public TranslationFilesReader(ByteEncryptor encryptor){
        this.encryptor = encryptor;
    }

    void read(TouchView touchview, SignedZipStreamDataInputter dataInputter) throws TouchViewLanguageNotSupportedException {

        // Only custom views hold translation resources; any other type returns without reading
        // entries.
        if(touchview.getType() == TouchViewType.CUSTOM){

            CustomTouchView customview = (CustomTouchView) touchview;
            List<String> entryNames = dataInputter.getEntryNames();

            for(String entryName : entryNames){
                if(isTranslationFileEntry(entryName)){
                    byte[] bytes = readTranslationResources(dataInputter, entryName);

                    // Empty bytes come from empty entries and from read failures swallowed in
                    // readTranslationResources, so neither case adds a resource.
                    if(bytes.length > 0){
                        TranslationFile translationFile = new TranslationFile(extractName(entryName), bytes);
                        customview.addTranslationResource(translationFile);
                    }
                }
            }
        }
    }

    private byte[] readTranslationResources(SignedZipStreamDataInputter dataInputter, String entry) {

        try {
            // For example, languages/en.translation_t is decrypted and languages/en.translation is
            // returned as stored.
            boolean decrypt = entry.endsWith(TranslationFilesWriter.ENCRYPTED_FILE_SUFFIX);
            return getBytesForEntry(dataInputter, entry, decrypt);
        }

        catch (TouchViewIOException e) {
            // A failing entry is reported on the error stream and treated as empty, so the loop
            // still loads the remaining entries.
            e.printStackTrace();
        }
        return new byte[0];
    }

    private boolean isTranslationFileEntry(String zipEntryName){
        // The folder prefix and one of the two extensions must both match; other entries,
        // including files in the folder with other extensions, are ignored.
        return zipEntryName.startsWith(TranslationFilesWriter.TRANSLATION_FILES_FOLDER) && (zipEntryName.endsWith(TranslationFilesWriter.TRANSLATION_FILE_EXTENSION) || zipEntryName.endsWith(TranslationFilesWriter.TRANSLATION_ENCRYPTED_FILE_EXTENSION));
    }

    private String extractName(String zipEntryName){

        // For example, languages/en.translation_t yields en.translation, the name the writer
        // started from; plain entries only lose the folder prefix.
        if(zipEntryName.endsWith(TranslationFilesWriter.ENCRYPTED_FILE_SUFFIX)){
            return zipEntryName.substring(TranslationFilesWriter.TRANSLATION_FILES_FOLDER.length(), zipEntryName.length() - TranslationFilesWriter.ENCRYPTED_FILE_SUFFIX.length());
        }

        return zipEntryName.substring(TranslationFilesWriter.TRANSLATION_FILES_FOLDER.length());
    }

    public byte[] getBytesForEntry(SignedZipStreamDataInputter dataInputter, String entryName, Boolean decrypt) throws TouchViewIOException {

        byte[] entryBytes = dataInputter.getBytes(entryName);

        // Empty entries skip decryption and are returned unchanged.
        if (decrypt && entryBytes.length > 0) {
            return encryptor.decrypt(entryBytes);
        }

        return entryBytes;
    }
}
