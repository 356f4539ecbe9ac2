/*
 * Loads lists of choices, each pairing a display name with a stored value, from XML files in the
 * view builder resources directory. It also selects a matching choice in a combo box and copies
 * streams into files. Each public load method picks a file name and child element name and passes
 * them to loadValues, which parses the file and turns each matching root child into a
 * ReferenceNameChoice through resolveValue. saveToFolder writes the destination file by handing
 * its output stream to bufferedRead.
 */
package com.callazo.green.builder.common;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 *
 * Static buildercommon methods
 *
 */
public class BuilderUtilities {
    /**
     * Returns the action types.
     *
     */
    public static java.util.List loadActionValues(LanguageInfo lookup) {
        // The product privilege check decides which child element of action-types.xml is read;
        // both branches read the same file.
        if (com.callazo.green.common.CJProduct.doesPrivlegeAndLogicPages()) {
            return loadValues("action-types.xml", "action-webctrl", lookup);
        } else {
            return loadValues("action-types.xml", "action-carrier", lookup);
        }
    }


    /**
     * Returns the implementation-specific path properties.
     *
     */
    public static List<ReferenceNameChoice> loadPathProperties(LanguageInfo lookup) {
        return loadValues("path-properties.xml", "path-property", lookup);
    }


    /**
     * Returns the properties supported by BACnet devices.
     *
     */
    public static List<ReferenceNameChoice> loadBACnetPathProperties(LanguageInfo lookup) {
        return loadValues("path-properties.xml", "bacnet-path-property", lookup);
    }

    public static List<ReferenceNameChoice> loadPreviewTextChoices(LanguageInfo lookup) {
        return loadValues("preview-text-choices.xml", "preview-text-choice", lookup);
    }

    @SuppressWarnings("unchecked")
    private static List<ReferenceNameChoice> loadValues(String fileName, String childType, LanguageInfo lookup) {
        java.util.List<ReferenceNameChoice> values = new java.util.ArrayList<ReferenceNameChoice>();
        // The file is resolved against the resources directory, so a missing file throws inside
        // the try below and an empty list is returned.
        File file = new File(PropertyHelper.getViewBuilderResources(), fileName);
        try (FileInputStream inStream = new FileInputStream(file)) {
            SAXBuilder saxBuilder = new SAXBuilder();
            // do not resolve external entities
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = saxBuilder.build(inStream);
            // Only direct children of the root with the given element name are read; differently
            // named or nested elements are ignored.
            for (Object o : document.getRootElement().getChildren(childType)) {
                Element element = (Element) o;
                values.add(resolveValue(element, lookup));
            }
        } catch (Exception e) {
            // User won't see any probably. Dev should look at schema or config file(s)
            e.printStackTrace();
        }
        // After a read or parse failure the stack trace is printed and whatever choices were added
        // before the failure are returned, possibly none.
        return values;
    }

    private static ReferenceNameChoice resolveValue(Element element, LanguageInfo lookup) {
        String resourceKey = element.getAttributeValue("resource-key");
        String title = element.getAttributeValue("title");
        String value = element.getAttributeValue("value");
        ReferenceNameChoice rnc;
        // The localized text is used only when the key is non-empty and the lookup returns
        // non-empty text; a key whose text is "" falls back to the title attribute.
        if (resourceKey != null && resourceKey.length() > 0 && lookup.getText(resourceKey).length() > 0) {
            rnc = new ReferenceNameChoice(lookup.getText(resourceKey), value);
        } else {
            rnc = new ReferenceNameChoice(title, value);
        }
        return rnc;
    }

    /**
     * Holds the text shown to the user and the value to store; toString returns the display name,
     * so combo boxes and lists show that text.
     */
    public static class ReferenceNameChoice {
        private String displayName, storedValue;

        public ReferenceNameChoice(String displayName, String storedValue) {
            this.displayName = displayName;
            this.storedValue = storedValue;
        }

        public String toString() {
            return displayName;
        }

        public String getStoredValue() {
            return storedValue;
        }
    }

    public static void selectReferenceNameChoiceComboBoxItem(JComboBox comboBox, String storedValue) {
        boolean notDone = true;
        // Every item is cast to ReferenceNameChoice; the loop stops at the first stored value
        // equal to the argument and leaves the selection unchanged when none matches.
        for (int index = 0; index < comboBox.getItemCount() && notDone; index++) {
            ReferenceNameChoice rnc = (ReferenceNameChoice) comboBox.getItemAt(index);
            if (rnc.getStoredValue().equals(storedValue)) {
                comboBox.setSelectedIndex(index);
                notDone = false;
            }
        }
    }

    public static String saveToFolder(InputStream inputStream, String destinationPath, boolean overwrite) throws Exception {
        File tempFile = new File(destinationPath);
        // When overwrite is false an existing file is kept, its path is returned and the input
        // stream is not read.
        if (tempFile.exists()) {
            if (overwrite) {
                tempFile.delete();
            } else {
                return destinationPath;
            }
        }
        try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile))) {
            BuilderUtilities.bufferedRead(inputStream, bufferedOutputStream);
            bufferedOutputStream.flush();
            return destinationPath;
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1; closing the buffered wrapper also closes
     * inStream, while outStream stays open for the caller.
     */
    public static void bufferedRead(InputStream inStream, OutputStream outStream) throws Exception {
        try (BufferedInputStream bufferedIn = new BufferedInputStream(inStream)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = bufferedIn.read(buffer)) != -1) {
                outStream.write(buffer, 0, count);
            }
        }
    }
}
