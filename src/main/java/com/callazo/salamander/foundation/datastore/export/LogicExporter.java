package com.callazo.salamander.foundation.datastore.export;

import com.callazo.green.common.foundation.languages.LocaleSuffixHelper;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.utility.ZippedFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;

import org.dom4j.Element;

/**
 * Writes one logic definition as a "logic" XML element and copies its binary data to disk under a
 * folder named by the definition's identifier.
 */
public class LogicExporter implements DataStoreConstants {
    /**
     * The prefix for where the resource files live.
     */
    private static final String NATIVE_RESOURCES_DIR = "source/resources/visible/";

    public Element export(LogicDef logicDef, String directoryPath, I18nHelper i18nHelper, ExportSettings
            exportSettings) throws Exception {

        Element logicRoot = null;

        // A null definition yields a null element and writes nothing, so callers must null-check
        // the result before adding it.
        if (logicDef != null) {
            //  now create the xml for the logic
            directoryPath = directoryPath + File.separator + logicDef.getIdentifier();
            // The entry path is derived after the identifier is appended, so the XML path points
            // at the per-identifier folder, not the caller's directory.
            logicRoot = Dom4JUtility.createDocument("logic");
            String entryPath = ExportUtility.getSalEntryPathFromDirectory(directoryPath);

            addLogicToXML(logicDef, logicRoot, entryPath);

            //  export the logic file
            String fileName = directoryPath + File.separator + logicDef.getSymbolName();
            // The file must be written before updateLocaleInfo runs, because that step reopens the
            // same file as a zip archive.
            exportLogicFile(fileName, logicDef);

            //  update I18NHelper to have all locales found from .native files
            updateLocaleInfo(fileName, i18nHelper);
        }
        return logicRoot;
    }

    private void addLogicToXML(LogicDef logicDef, Element logicRoot, String entryPath) {
        // uses symbol name instead of display name
        String name = logicDef.getSymbolName();
        logicRoot.addAttribute("name", name);
        logicRoot.addAttribute("path", entryPath);
        logicRoot.addAttribute("identifier", logicDef.getIdentifier().toString());
    }

    /**
     * Writes the raw bytes unchanged to fileName; the true flag is passed through to saveToFolder
     * as given.
     */
    private void exportLogicFile(String fileName, LogicDef logicDef) throws Exception {
        ByteArrayInputStream stream = new ByteArrayInputStream(logicDef.getData());
        StringUtility.saveToFolder(stream, fileName, true);
        stream.close();
    }

    /**
     * Add all locales found from .native files to I18NHelper object
     *
     * @param filePath     The path of the logic file.
     * @param i18nHelper   The I18nHelper object.
     * @throws IOException if the logic file cannot be read.
     */
    private void updateLocaleInfo(String filePath, I18nHelper i18nHelper) throws IOException {
        // The saved logic file is read as a zip archive, and only entries directly under
        // NATIVE_RESOURCES_DIR ending in ".native" count as locale resources.
        ZippedFile logicFile = new ZippedFile(new File(filePath));
        List<ZipEntry> entries = logicFile.getEntries();
        List<Locale> locales = new ArrayList<Locale>();
        for (ZipEntry entry : entries) {
            if (entry.getName().startsWith(NATIVE_RESOURCES_DIR) && entry.getName().endsWith(".native")) {
                locales.add(parseLocaleFromEntryName(entry.getName()));
            }
        }

        // All locales are handed over at once; an archive with no matching entries passes an empty
        // list. The archive is not closed if reading or adding throws.
        i18nHelper.addLocales(locales);
        logicFile.close();
    }

    /**
     * Parses the entry name to get the Locale
     * @param entryName The zip entry name of a .native resource file.
     * @return The locale encoded in the file name.
     */
    private Locale parseLocaleFromEntryName(String entryName) {
        // Strips only the directory prefix, so a name like "source/resources/visible/x.native"
        // gives "x.native", and its suffix is left to LocaleSuffixHelper.
        String fileName = entryName.substring(NATIVE_RESOURCES_DIR.length());
        return LocaleSuffixHelper.getLocale(fileName);
    }
}
