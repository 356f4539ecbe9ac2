/*
 * Builds the file_info XML document that describes one exported SAL and writes it as
 * file_info.xml. export assembles a root holding the version, timestamp, source file name,
 * appended text and creating user. It then adds the SAL attribute block from SalAttributeExporter,
 * extended with id, name and vendor, followed by fixed locale and license sections. exportToFile
 * only picks the path and saves what export returns, and every value comes from the ExportSettings
 * passed in, whose getSal reads through its SALCrossDatabase.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.types.Sal;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.dom4j.Element;

public class FileInfoExporter {
    public Element export(ExportSettings exportSettings, String salFileName) {
        Sal sal = exportSettings.getSal();
        Element infoRoot = Dom4JUtility.createDocument("file_info");

        // export file format version
        Element versionElement = infoRoot.addElement("version");
        // The "version" value is the current day formatted with the pattern yyyyMMdd, so it is an
        // eight-digit year-month-day string and two exports made on the same day carry the same
        // value.
        versionElement.addAttribute("value", getVersion());

        // export timestamp of document
        Element revisionElement = infoRoot.addElement("timestamp");
        // The timestamp is the current time in milliseconds since the Unix epoch, written as a
        // decimal string, so unlike the version it differs between exports made a few milliseconds
        // apart.
        revisionElement.addAttribute("value", getRevisionTimestamp());

        // export name of original sal file
        Element salFileNameElement = infoRoot.addElement("sal_file_name");
        salFileNameElement.addAttribute("value", salFileName);

        // export text appended to original sal name
        Element appendedTextElement = infoRoot.addElement("appended_text");
        appendedTextElement.addAttribute("value", exportSettings.getAppendedSalNameText());

        // export user that created this file
        Element createdByElement = infoRoot.addElement("created_by");
        createdByElement.addAttribute("value", exportSettings.getSalCrossDatabase().getCurrentUserName());

        // export sal attributes

        Element salAttributesElement = exportSalAttributes(exportSettings);
        if (salAttributesElement != null) {
            infoRoot.add(salAttributesElement);
        }
        // TODO: could make a constant for these strings in SalAttributeExporter
        SalAttributeExporter.addSalAttributeToXML("sal_id", sal.getId(), salAttributesElement);
        SalAttributeExporter.addSalAttributeToXML("sal_name", sal.getDisplayName(), salAttributesElement);
        SalAttributeExporter.addSalAttributeToXML("vendor_name", sal.getVendor().getDisplayName(), salAttributesElement);
        // export locale info
        exportLocaleInfo(infoRoot);

        // export supported licenses
        exportLicenseInfo(infoRoot, exportSettings);

        return infoRoot;
    }

    public void exportToFile(String directory, ExportSettings exportSettings, String salFileName) throws Exception {
        // The file name is fixed, so every export into the same directory targets the same path.
        String filePath = directory + File.separator + "file_info.xml";
        Dom4JUtility.saveElementToFile(export(exportSettings, salFileName), filePath, true);
    }

    private String getVersion() {
        return StringUtility.getCurrentDate("yyyyMMdd");
    }

    private String getRevisionTimestamp() {
        Date timestamp = new Date();
        return String.valueOf(timestamp.getTime());
    }

    private Element exportSalAttributes(ExportSettings exportSettings) {
        SalAttributeExporter salAttributeExporter = new SalAttributeExporter();
        return salAttributeExporter.export(exportSettings);
    }

    private void exportLocaleInfo(Element infoRoot) {
        Element supportedLocalesElement = infoRoot.addElement("supported_locales");

        // for now only English is supported
        Element localeElement = supportedLocalesElement.addElement("locale");
        // Locale.ENGLISH has the language tag "en", so the document lists exactly one locale,
        // "en", marked as the default.
        localeElement.addAttribute("value", Locale.ENGLISH.toLanguageTag());
        localeElement.addAttribute("is_default", "true");
    }

    private void exportLicenseInfo(Element infoRoot, ExportSettings exportSettings) {
        Sal sal = exportSettings.getSal();
        Element supportedLicensesElement = infoRoot.addElement("supported_licenses");

        Element licenseElement = supportedLicensesElement.addElement("license");
        // Only the SAL's single license id is listed, giving one license element per document.
        licenseElement.addAttribute("value", sal.getLicenseId());
    }
}
