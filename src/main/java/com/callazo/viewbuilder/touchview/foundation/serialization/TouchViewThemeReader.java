/*
 * Rebuilds the active theme of a custom view from a signed zip. Entries under "theme/" that pass
 * the image check become theme images, and the theme name comes from the properties entry
 * "theme/theme.info", in plain form or with the "_t" suffix. Every read goes through
 * getBytesForEntry. It decrypts names ending in "_t" with the injected ByteEncryptor and turns a
 * missing entry into an IOException. Views that are not custom are left untouched.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.ByteEncryptor;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewLanguageNotSupportedException;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.themes.TouchViewTheme;
import com.callazo.viewbuilder.touchview.foundation.view.themes.TouchViewThemeDirector;
import com.callazo.viewbuilder.touchview.foundation.view.themes.TouchViewThemeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class TouchViewThemeReader {

    private final ByteEncryptor encryptor;

    @Autowired
    public TouchViewThemeReader(ByteEncryptor encryptor){this.encryptor = encryptor;}

    /**
     * An image that fails to load is reported and skipped. The active theme is replaced only when
     * at least one image was read, so a zip with no readable theme images keeps whatever theme the
     * view already had.
     */
    void read(TouchView touchview, SignedZipStreamDataInputter dataInputter) throws TouchViewLanguageNotSupportedException {
        if (touchview.getType() == TouchViewType.CUSTOM) {
            CustomTouchView customview = (CustomTouchView) touchview;
            List<String> entryNames = dataInputter.getEntryNames();
            // The name is looked up once, before any image is read, and is shared by the theme
            // built below.
            String themeName = getThemeName(dataInputter);
            List<TouchViewThemeImage> images = new ArrayList<>();
            TouchViewThemeImage image;
            for (String entryName : entryNames) {
                if (isThemeImageEntry(entryName)) {
                    try {
                        image = readReadThemeImage(dataInputter, entryName);
                        images.add(image);
                    } catch (IOException e) {
                        System.out.println("Failed to load theme image " + entryName + " from view " + touchview.getName());
                    }
                }
            }
            if (!images.isEmpty()) {
                customview.setActiveTheme(new TouchViewTheme(themeName, images));
            }
        }
    }

    /**
     * Returns "unknown" when neither info entry can be read. Returns null when the entry loads but
     * has no "name" key, since Properties.getProperty gives null for a missing key.
     */
    private String getThemeName(SignedZipStreamDataInputter dataInputter) {
        try (InputStream in = findThemeInfoInputStream(dataInputter)) {
            Properties prop = new Properties();
            prop.load(in);
            return prop.getProperty("name");
        } catch (IOException e) {
            return "unknown";
        }
    }

    /**
     * The plain entry is tried first, and the "_t" variant is read and decrypted only if the plain
     * one is missing. If both are missing, the second IOException propagates to getThemeName.
     */
    private InputStream findThemeInfoInputStream(SignedZipStreamDataInputter dataInputter) throws IOException {
        String name = "theme/theme.info";
        byte[] content = null;
        try {
            content = getBytesForEntry(dataInputter, name);
        } catch (IOException e) {
            content = getBytesForEntry(dataInputter, name + "_t");
        }
        return new ByteArrayInputStream(content);
    }

    private TouchViewThemeImage readReadThemeImage(SignedZipStreamDataInputter dataInputter, String entry) throws IOException {
        byte[] bytesForEntry = getBytesForEntry(dataInputter, entry);
        // Drops the "theme/" prefix: "theme/bg.png_t" becomes "bg.png_t" here and "bg.png" below.
        // The bytes were already decrypted by getBytesForEntry, so only the name needs the suffix
        // removed.
        String name = entry.substring("theme/".length());
        boolean decrypt = isEncrypted(entry);
        if (decrypt) {
            name = removeTeaExtention(name);
        }
        return new TouchViewThemeImage(name, bytesForEntry);
    }

    private boolean isThemeImageEntry(String zipEntryName) {
        // The suffix is stripped before the image check, so an encrypted "theme/bg.png_t" is
        // judged by "bg.png" in the same way as its plain form.
        return zipEntryName.startsWith("theme/") && TouchViewThemeDirector.isImage(removeTeaExtention(zipEntryName));
    }

    private String removeTeaExtention(String zipEntryName) {
        if (zipEntryName.endsWith("_t")) {
            return zipEntryName.substring(0, zipEntryName.length() - "_t".length());
        }
        return zipEntryName;
    }

    /**
     * A null result from the inputter means the entry is absent and becomes an IOException. An
     * empty "_t" entry is returned as is, without calling the decryptor.
     */
    public byte[] getBytesForEntry(SignedZipStreamDataInputter dataInputter, String entryName) throws IOException {
        boolean decrypt = isEncrypted(entryName);
        byte[] entryBytes = dataInputter.getBytes(entryName);
        if (entryBytes == null) {
            throw new IOException("Failed to find " + entryName);
        } else if (decrypt && entryBytes.length > 0) {
            return encryptor.decrypt(entryBytes);
        } else {
            return entryBytes;
        }
    }

    /**
     * The "_t" suffix is the only marker of encryption, matching the suffix the writers add.
     */
    private boolean isEncrypted(String entry) {
        return entry.endsWith("_t");
    }
}
