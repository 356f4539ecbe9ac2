package com.callazo.green.builderutils.foundation.equipment.eikon;

import com.callazo.green.builderutils.foundation.JDomUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * This class provides static methods that can be used to examine Eikon Equipment files and similar zip
 * formatted files that contain a zip entry whose name matches the name of the containing zip file minus
 * the zip extension.
 */
public class OldEikonEquipmentFileUtils {

   
	//equipment XML constants
    public static final String DISPLAY_VALUE = "display";
    public static final String EXECUTION_VALUE = "execution";
    public static final String DIR_TAG = "DIR";
   
    public static final String BLOCKS_DIRECTORY_REFERENCE_NAME = "blocks";
    public static final String REFERENCE_NAME = "reference-name";
    public static final String EQUIPMENT_INFO_VALUE = "equipment_info";
    public static final String LAST_EDITED_BY = "last-edited-by";

    private static final String XML_EXTENSION = ".xml";

    /**
     * This method will use the specified equipment file name to open the containing
     * zip file and return its internal XML entry's last modified date.
     * Example equipment file name: Fan.equipment
     * Equipment XML entry in the zip file: Fan.xml
     *
     * @param fileName -- The name of the containing zip file for the equipment.
     * @return The last modification date for the equipment zip entry contained
     * within the specified zip file name or the zero date (Jan 01, 1970).
     */
    public static Date getLastModificationDate(String fileName) {
        try {
            try(ZipFile equipmentFile = new ZipFile(fileName)) {
                return getLastModificationDate(equipmentFile);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Any I/O failure, including a missing file, yields the epoch date instead of an
        // exception.
        return new Date(0L);
    }

    public static Date getLastModificationDate(ZipFile equipmentFile) {
        String equipmentXMLFileName = getEquipmentXMLEntryName(equipmentFile);
        ZipEntry equipmentZipEntry = equipmentFile.getEntry(equipmentXMLFileName);

        if (equipmentZipEntry != null) {
            // Reading the modified time on a null entry would throw, hence the null check; a zip
            // without the matching entry also gives the epoch date.
            return new Date(equipmentZipEntry.getLastModifiedTime().toMillis());
        }
        return new Date(0L);
    }


    public static String getEquipmentXMLEntryName(ZipFile equipmentFile) {
        return getEquipmentXMLEntryName(equipmentFile.getName());
    }

    /**
     * Only the last path segment is used, so "/dir/Fan.equipment" maps to entry "Fan.xml".
     */
    public static String getEquipmentXMLEntryName(String equipmentFileName) {
        Path path = Paths.get(equipmentFileName);
        String nameOnly = path.getFileName().toString();
        String fileNameMinusExt = getFileNameMinusExtension(nameOnly);
        return fileNameMinusExt + XML_EXTENSION;
    }

    public static String getFileNameMinusExtension(String fileName) {
        String nameMinusExt = fileName;
        int lastExtDot = fileName.lastIndexOf('.');
        // A dot at position 0 is not treated as an extension, so ".hidden" stays whole; "a.b.c"
        // becomes "a.b".
        if (lastExtDot > 0) {
            nameMinusExt = fileName.substring(0, lastExtDot);
        }
        return nameMinusExt;
    }


    /**
     * This method calculates the signature for an Equipment Zip entry.
     *
     * @param equipmentFile the Zip file containing the Equipment Zip entry.
     * @return The signature if successful or -1 in case of failure.
     */
    public static Integer calculateSignature(ZipFile equipmentFile) {
        String equipmentFileName = getEquipmentXMLEntryName(equipmentFile);
        ZipEntry equipmentZipEntry = equipmentFile.getEntry(equipmentFileName);

        if (equipmentZipEntry != null) {
            try (InputStream entryInputStream = equipmentFile.getInputStream(equipmentZipEntry)) {
                return calculateSignature(entryInputStream);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // -1 means the entry is missing or unreadable, while the String and InputStream variants
        // signal failure with null.
        return -1;
    }

    public static Integer calculateSignature(String equipmentXMLString){
        if(equipmentXMLString == null){
            return null;
        }
        try (StringReader equipmentXMLReader = new StringReader(equipmentXMLString)) {
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = builder.build(equipmentXMLReader);
            return calculateDownloadSignature(document);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static Integer calculateSignature(InputStream equipmentXMLInputStream) {

        if (equipmentXMLInputStream == null) {
            return null;
        }

        try {
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = builder.build(equipmentXMLInputStream);
            return calculateDownloadSignature(document);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * This method calculates the signature for the passed in compiled structure.
     *
     * @param compiledStructure the fully compiled structure on which to calculate the signature.
     *                          It is assumed this structure has had all directives resolved, for example,  &lt;include&gt; statements as well as
     *                          blob files have been embedded into the compiled structure.
     * @return the signature calculated by deeply walking the passed in structure.
     */
    public static Integer calculateDownloadSignature(Document compiledStructure) {
        // The four sections are hashed in a fixed order into one accumulator; changing the order
        // changes every signature.
        SignatureValue signatureValue = new SignatureValue();
        calculateDownloadSignatureForRootChild(compiledStructure, BLOCKS_DIRECTORY_REFERENCE_NAME,
                signatureValue);
        calculateDownloadSignatureForRootChild(compiledStructure, DISPLAY_VALUE, signatureValue);
        calculateDownloadSignatureForRootChild(compiledStructure, EXECUTION_VALUE, signatureValue);
        // Children of equipment_info whose reference-name is "last-edited-by" are left out, so
        // changing only the editor leaves the signature unchanged.
        calculateDownloadSignatureForRootChild(compiledStructure, EQUIPMENT_INFO_VALUE, signatureValue, LAST_EDITED_BY);
        return signatureValue.signature;
    }

    private static void calculateDownloadSignatureForRootChild(Document compiledStructure, String dirReference, SignatureValue signatureValue, String... ignoredReferenceNames) {
        Element rootElement = compiledStructure.getRootElement();
        // A root with no DIR of the given reference gives null and then NullPointerException on
        // the next call, so each of the four sections must exist.
        Element dir = JDomUtility.getChild(rootElement, DIR_TAG, REFERENCE_NAME, dirReference);
        calculateDownloadSignatureForElement(dir, signatureValue, ignoredReferenceNames);
    }

    private static void calculateDownloadSignatureForElement(Element element, SignatureValue signatureValue, String... ignoredReferenceNames) {
        Iterator childElements = element.getChildren().iterator();
        while (childElements.hasNext()) {
            Element childElement = (Element) childElements.next();
            String referenceName = childElement.getAttributeValue(REFERENCE_NAME);
            // An ignored element drops its whole subtree, not just its own attributes.
            if (!isIgnoredReferenceName(referenceName, ignoredReferenceNames)) {
                List<Attribute> attributes = new ArrayList<>(childElement.getAttributes());
                // Attributes are sorted by name ignoring case, so their order in the file does not
                // affect the result.
                Collections.sort(attributes, new Comparator<Attribute>() {
                    public int compare(Attribute o1, Attribute o2) {
                        return (o1.getName().compareToIgnoreCase(o2.getName()));
                    }
                });
                // Element name, then each attribute name and value, then children depth first;
                // text content is never hashed.
                addToSignature(childElement.getName(), signatureValue);
                for (Iterator iterator = attributes.iterator(); iterator.hasNext(); ) {
                    Attribute attribute = (Attribute) iterator.next();
                    addToSignature(attribute.getName(), signatureValue);
                    addToSignature(attribute.getValue(), signatureValue);
                }
                calculateDownloadSignatureForElement(childElement, signatureValue, ignoredReferenceNames);
            }
        }
    }

    private static boolean isIgnoredReferenceName(String referenceName, String... ignoredReferenceNames) {
        if (ignoredReferenceNames == null) {
            return false;
        }
        for (int i = 0; i < ignoredReferenceNames.length; i++) {
            String ignoredReferenceName = ignoredReferenceNames[i];
            // Comparison ignores case; a null reference name never matches.
            if (ignoredReferenceName.equalsIgnoreCase(referenceName)) {
                return true;
            }
        }
        return false;
    }

    private static class SignatureValue {
        int signature;
    }

    private static void addToSignature(String string, SignatureValue signatureValue) {
        if (string.length() == 0) return;
        // case-sensitive: the string is not lower-cased here
        for (int i = 0; i < string.length(); i++) {
            // Base 87 and no lower-casing, so case differences change this signature; the int
            // wraps on overflow. From 0, "ab" gives 97*87+98 = 8537.
            signatureValue.signature = signatureValue.signature * 87 + string.charAt(i);
        }
    }


}
