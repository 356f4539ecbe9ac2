/*
 * Reads and writes the metadata entry named info.xml inside a view archive. It holds the view
 * offset, XML namespace and version, lock and download flags, author names, last saved file name,
 * last modified time, file format version and internal view type. Reading runs from File to
 * ZipFile to DataInputter to a parsed JDOM Document, and the private Document overload fills the
 * public fields; every overload reports failure by returning false rather than throwing.
 * getDataBytes builds the same elements from the fields, and the two writeInfo methods store those
 * bytes as the entry. Both sides share the element names, the namespace and the date pattern, so
 * changing one side alone breaks round trips.
 */
package com.callazo.green.common.foundation.serialize.view;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.ZipFileDataInputter;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.serialize.FormatVersion;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;

public class SerializedViewInfo {

    public static final String VIEW_INFO_ZIP_ENTRY_NAME = "info.xml";

    private static final String INFO_ELEMENT = "info";
    public static final String IS_LOCKED_ELEMENT = "is-locked-from-user";
    public static final String IS_EXCLUDED_FROM_DOWNLOAD_ELEMENT = "is-excluded-from-download";
    private static final String CREATED_BY_ELEMENT = "created-by";
    public static final String LICENSED_AUTHOR = "licensed-author-name";
    private static final String LAST_EDITED_BY_ELEMENT = "last-edited-by";
    public static final String LAST_SAVED_FILENAME_ELEMENT = "last-saved-file-name";
    public static final String INTERNAL_VIEW_TYPE_ELEMENT = "internal-view-type";
    public static final String FILE_FORMAT_VERSION = "file-format-version";
    public static final String VALUE_ATTRIBUTE = "value";
    private static final String X_OFFSET = "x-offset";
    private static final String Y_OFFSET = "y-offset";
    public static final String LAST_MODIFIED_DATE = "last-modified-date";
    /**
     * Year.month.day hours:minutes:seconds, then milliseconds. This pattern is used both to write
     * and to parse, so both sides must keep it exactly.
     */
    private static final String DATE_TIME_FORMAT = "yyyy.MM.dd HH:mm:ss S";

    /**
     * Taken from the x-offset and y-offset root attributes; both must be present for a read to
     * succeed.
     */
    public Point offset = new Point();

    /**
     * Namespace URI of the root element as read. On write, every element is put in this namespace,
     * so that root.getChild(name, ns) finds them again.
     */
    public String namespace;
    public String version = "0";

    public boolean isLockedFromUser = false;
    public boolean isExcludedFromDownload = false;

    /**
     * toString and toViewType are inverses for every constant except NONE, which writes as an
     * empty string. Any unknown, empty or null text reads back as NONE.
     */
    public enum ViewType {
        NONE, GRAPHIC, BACVIEW1, BACVIEW2, EXPRESSAREA, EXPRESSCONTROLLER, IMPRESS, CUSTOM_TOUCH;

        @Override
        public String toString() {
            switch (this) {
                default:
                    return "";
                case GRAPHIC:
                    return "Graphic";
                case BACVIEW1:
                    return "Bacview1";
                case BACVIEW2:
                    return "Bacview2";
                case EXPRESSAREA:
                    return "ExpressArea";
                case EXPRESSCONTROLLER:
                    return "ExpressController";
                case IMPRESS:
                    return "Impress";
                case CUSTOM_TOUCH:
                    return "Custom Touch";
            }
        }

        public static ViewType toViewType(final String viewTypeString) {
            if ("Graphic".equals(viewTypeString)) return ViewType.GRAPHIC;
            if ("Bacview1".equals(viewTypeString)) return ViewType.BACVIEW1;
            if ("Bacview2".equals(viewTypeString)) return ViewType.BACVIEW2;
            if ("ExpressArea".equals(viewTypeString)) return ViewType.EXPRESSAREA;
            if ("ExpressController".equals(viewTypeString)) return ViewType.EXPRESSCONTROLLER;
            if ("Impress".equals(viewTypeString)) return ViewType.IMPRESS;
            if ("Custom Touch".equals(viewTypeString)) return ViewType.CUSTOM_TOUCH;
            return ViewType.NONE;
        }
    }

    public ViewType internalViewType = ViewType.NONE;
    public String createdBy = "End User";
    public String lastEditedBy = "End User";
    public String lastSavedFilename = "";
    /**
     * Set to null by readInfo when the element is missing or cannot be parsed; getDataBytes then
     * writes the time of writing instead.
     */
    public Calendar lastModifiedDate = Calendar.getInstance();  // default is the current date/time


    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getLastSavedFilename() {
        return lastSavedFilename;
    }

    public void setLastSavedFilename(String lastSavedFilename) {
        this.lastSavedFilename = lastSavedFilename;
    }

    /**
     * Written only when non-null, and readInfo leaves it unchanged when the element is absent.
     */
    private FormatVersion fileFormatVersion;

    public FormatVersion getFileFormatVersion() {
        return fileFormatVersion;
    }

    public void setFileFormatVersion(final FormatVersion fileFormatVersion) {
        this.fileFormatVersion = fileFormatVersion;
    }

    /**
     * Resets only offset, namespace and version; the other fields keep their values until
     * readInfo(Document) assigns them.
     */
    private void clear() {
        offset.setLocation(0, 0);
        namespace = null;
        version = "0";
    }

    /**
     * Opens the file as a zip and delegates to the DataInputter overload. Both the inputter and
     * the zip are closed on exit, the inputter first. An IOException, such as one from a file that
     * is not a zip, yields false.
     */
    public boolean readInfo(File viewFile) {
        clear();

        try (ZipFile zip = new ZipFile(viewFile)) {
            try (ZipFileDataInputter zipInputter = new ZipFileDataInputter(zip)) {
                if (readInfo(zipInputter))
                    return true;
            }
        }
        catch (IOException e) {
            // empty
        }
        return false;
    }

    public boolean readInfo(DataInputter viewFile) {
        clear();

        try {
            // A null result means the archive has no info.xml entry.
            EntryInputStreamInfo input = viewFile.getInputStream(SerializedViewInfo.VIEW_INFO_ZIP_ENTRY_NAME);
            if (input == null)
                return false;
            // External general and parameter entities are switched off, so the parser does not
            // fetch content that the document references.
            SAXBuilder domBuilder = new SAXBuilder();
            // do not resolve external entities
            domBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            Document document = domBuilder.build(input.inputStream);

            // Any exception from parsing or from the Document overload is turned into false,
            // including a NumberFormatException from a non-numeric offset.
            return readInfo(document);

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Works the same as the DataInputter overload, but parses the given stream directly without
     * looking up an entry.
     */
    public boolean readInfo(InputStream inputStream) {
        clear();

        try {
            SAXBuilder domBuilder = new SAXBuilder();
            // do not resolve external entities
            domBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            Document document = domBuilder.build(inputStream);

            return readInfo(document);

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Repeats the reset done by the public overloads, so this path starts from the same state.
     */
    private boolean readInfo(Document document) {
        clear();

        if (document == null)
            return false;
        Element root = document.getRootElement();

        Namespace ns = root.getNamespace();      // get the root tag namespace.
        namespace = ns.getURI();

        String xOffsetString = root.getAttributeValue(X_OFFSET);
        String yOffsetString = root.getAttributeValue(Y_OFFSET);
        // Both offsets are required. If either is missing, the method returns false after clear,
        // and the other fields keep their earlier values.
        if ((xOffsetString != null) && (yOffsetString != null)) {
            offset.setLocation(Integer.parseInt(xOffsetString), Integer.parseInt(yOffsetString));
            // version becomes null when the root has no version attribute.
            version = root.getAttributeValue("version");

            Element child = root.getChild(SerializedViewInfo.IS_LOCKED_ELEMENT, ns);
            if (child != null) {
                String value = child.getAttributeValue("value");
                // The comparison ignores case, so "TRUE" gives true and "yes" gives false. When
                // the element is absent this field keeps its previous value, unlike
                // isExcludedFromDownload, which resets to false.
                isLockedFromUser = "true".compareToIgnoreCase(value) == 0;
            }

            // A missing element resets the field to "End User", but an element present without a
            // value attribute sets it to null.
            child = root.getChild(SerializedViewInfo.CREATED_BY_ELEMENT, ns);
            if (child != null) {
                createdBy = child.getAttributeValue(SerializedViewInfo.VALUE_ATTRIBUTE);
            } else {
                createdBy = "End User";
            }

            child = root.getChild(SerializedViewInfo.LAST_EDITED_BY_ELEMENT, ns);
            if (child != null) {
                lastEditedBy = child.getAttributeValue(SerializedViewInfo.VALUE_ATTRIBUTE);
            } else {
                lastEditedBy = "End User";
            }

            child = root.getChild(SerializedViewInfo.LAST_SAVED_FILENAME_ELEMENT, ns);
            if (child != null)  // the element may be missing
                lastSavedFilename = child.getAttributeValue(SerializedViewInfo.VALUE_ATTRIBUTE);
            else
                lastSavedFilename = "";

            child = root.getChild(SerializedViewInfo.INTERNAL_VIEW_TYPE_ELEMENT, ns);
            if (child != null) {
                internalViewType = ViewType.toViewType(child.getAttributeValue(SerializedViewInfo.VALUE_ATTRIBUTE));
            } else {
                internalViewType = ViewType.NONE;
            }

            child = root.getChild(SerializedViewInfo.LAST_MODIFIED_DATE, ns);
            if (child != null) {
                String lastModifiedDateText = child.getAttributeValue(SerializedViewInfo.VALUE_ATTRIBUTE);

                // convert string back to a date object
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
                try {
                    Date date = dateFormat.parse(lastModifiedDateText);

                    // The field can be null from an earlier read, so a new Calendar is created
                    // before the time is set.
                    if (lastModifiedDate == null)
                        lastModifiedDate = Calendar.getInstance();

                    lastModifiedDate.setTime(date);
                } catch (ParseException e) {
                    // A null date here makes getDataBytes write the current date/time instead.
                    lastModifiedDate = null;
                    e.printStackTrace();
                }
            } else {
                lastModifiedDate = null;
            }

            child = root.getChild(SerializedViewInfo.FILE_FORMAT_VERSION, ns);
            if (child != null) {
                String versionAsString = child.getAttributeValue(SerializedViewInfo.VALUE_ATTRIBUTE);
                // The lookup passes FormatVersion.WithoutPermissions as its second argument,
                // alongside the stored key.
                FormatVersion formatVersion = FormatVersion.getFromKey(versionAsString, FormatVersion.WithoutPermissions);
                this.setFileFormatVersion(formatVersion);
            }

            child = root.getChild(SerializedViewInfo.IS_EXCLUDED_FROM_DOWNLOAD_ELEMENT, ns);
            if (child != null) {
                String value = child.getAttributeValue("value");
                isExcludedFromDownload = "true".compareToIgnoreCase(value) == 0;
            }
            else {
                this.isExcludedFromDownload = false;
            }

            return true;
        }
        return false;
    }

    /**
     * Adds info.xml as a new entry and closes that entry but not the stream, so the caller can add
     * more entries and must close the stream itself. Any exception is discarded silently.
     */
    public void writeInfo(ZipOutputStream zipOutputStream) {
        try {
            ZipEntry zipEntry = new ZipEntry(VIEW_INFO_ZIP_ENTRY_NAME);

            zipOutputStream.putNextEntry(zipEntry);
            zipOutputStream.write(getDataBytes());
            zipOutputStream.flush();
            zipOutputStream.closeEntry();
        } catch (Exception ignored) {
        }
    }

    /**
     * Failures are printed and not rethrown.
     */
    public void writeInfo(DataOutputter dataOutputter) {
        try {
            dataOutputter.writeEntry(VIEW_INFO_ZIP_ENTRY_NAME, getDataBytes());
        } catch (Exception e) {
            e.printStackTrace(); // ignore
        }
    }

    /**
     * Builds a root element with offset and version attributes and one child per field, each
     * holding its text in a value attribute. readInfo looks children up by name, so their order
     * does not matter to it.
     */
    public byte[] getDataBytes() {
        Element root = new Element(INFO_ELEMENT);
        // Each element gets the same namespace as the root; without it, readInfo's namespaced
        // getChild calls would not match.
        root.setNamespace(Namespace.getNamespace(namespace));

        root.setAttribute(X_OFFSET, Integer.toString(offset.x));
        root.setAttribute(Y_OFFSET, Integer.toString(offset.y));
        root.setAttribute("version", version);
        Element child;

        child = new Element(SerializedViewInfo.IS_LOCKED_ELEMENT);
        child.setNamespace(Namespace.getNamespace(namespace));
        child.setAttribute("value", Boolean.toString(isLockedFromUser));
        root.addContent(child);

        child = new Element(SerializedViewInfo.IS_EXCLUDED_FROM_DOWNLOAD_ELEMENT);
        child.setNamespace(Namespace.getNamespace(namespace));
        child.setAttribute("value", Boolean.toString(isExcludedFromDownload));
        root.addContent(child);

        child = new Element(SerializedViewInfo.CREATED_BY_ELEMENT);
        child.setNamespace(Namespace.getNamespace(namespace));
        child.setAttribute(SerializedViewInfo.VALUE_ATTRIBUTE, createdBy);
        root.addContent(child);

        // Added only when a license display name exists, and readInfo does not read this element
        // back.
        final String licensedAuthor = Manager.getLicenseDisplayName();
        if (licensedAuthor != null) {
            child = new Element(SerializedViewInfo.LICENSED_AUTHOR);
            child.setNamespace(Namespace.getNamespace(namespace));
            child.setAttribute(SerializedViewInfo.VALUE_ATTRIBUTE, licensedAuthor);
            root.addContent(child);
        }

        child = new Element(SerializedViewInfo.LAST_EDITED_BY_ELEMENT);
        child.setNamespace(Namespace.getNamespace(namespace));
        child.setAttribute(SerializedViewInfo.VALUE_ATTRIBUTE, lastEditedBy);
        root.addContent(child);

        // write out the last modified date in a human readable format

        child = new Element(SerializedViewInfo.LAST_MODIFIED_DATE);
        child.setNamespace(Namespace.getNamespace(namespace));
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
        // A null date writes the current time, so a file read without a valid date gets the time
        // of this write.
        child.setAttribute(SerializedViewInfo.VALUE_ATTRIBUTE, dateFormat.format((lastModifiedDate != null ? lastModifiedDate : Calendar.getInstance()).getTime()));
        root.addContent(child);

        child = new Element(SerializedViewInfo.LAST_SAVED_FILENAME_ELEMENT);
        child.setNamespace(Namespace.getNamespace(namespace));
        child.setAttribute(SerializedViewInfo.VALUE_ATTRIBUTE, lastSavedFilename);
        root.addContent(child);

        if (this.fileFormatVersion != null) {
            child = new Element(SerializedViewInfo.FILE_FORMAT_VERSION);
            child.setNamespace(Namespace.getNamespace(namespace));
            child.setAttribute(SerializedViewInfo.VALUE_ATTRIBUTE, fileFormatVersion.getKey());
            root.addContent(child);
        }

        child = new Element(SerializedViewInfo.INTERNAL_VIEW_TYPE_ELEMENT);
        child.setNamespace(Namespace.getNamespace(namespace));
        child.setAttribute(SerializedViewInfo.VALUE_ATTRIBUTE, internalViewType.toString());
        root.addContent(child);

        // Pretty printing adds line breaks and indentation between elements, which readInfo
        // tolerates because it reads only elements and attributes.
        XMLOutputter2 outputter = new XMLOutputter2();
        outputter.setFormat(Format.getPrettyFormat());
        String xml = outputter.outputString(root);
        // The bytes use UTF-8.
        return xml.getBytes(StandardCharsets.UTF_8);
    }
}
