package com.callazo.green.update.entries;

import com.callazo.green.update.UpdateType;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * One applied update as recorded in the update information file. Dates are kept as the text
 * written to that file (see UpdateInfoFile for the formats).
 */
public abstract class UpdateInfo
{
    public static final String UPDATE_TAG = "UPDATE";
    public static final String TYPE_ATTR = "type";
    protected static final String FILENAME_TAG = "FILE-NAME";
    protected static final String CREATED_DATE_TAG = "CREATED-DATE";
    protected static final String DATE_APPLIED_TAG = "DATE-APPLIED";
    protected static final String NOTES_TAG = "NOTES";

    private final UpdateType type;
    private final String fileName;
    private final String createdDate;
    private final String dateApplied;
    private final String notes;

    protected UpdateInfo(@NotNull UpdateType type, String fileName, String createdDate, String dateApplied, String notes)
    {
        this.type = type;
        // Null text becomes "", so the getters and describes never see null. Notes stay null, and
        // toElement then omits NOTES.
        this.fileName = fileName == null ? "" : fileName;
        this.createdDate = createdDate == null ? "" : createdDate;
        this.dateApplied = dateApplied == null ? "" : dateApplied;
        this.notes = notes;
    }

    /**
     * Reads the common fields from a stored UPDATE element.
     */
    protected UpdateInfo(@NotNull UpdateType type, @NotNull Element element)
    {
        // Notes are read untrimmed, keeping their whitespace; the other fields are trimmed.
        this(type, element.getChildTextTrim(FILENAME_TAG), element.getChildTextTrim(CREATED_DATE_TAG),
             element.getChildTextTrim(DATE_APPLIED_TAG), element.getChildText(NOTES_TAG));
    }

    @NotNull
    public UpdateType getType()
    {
        return type;
    }

    @NotNull
    public String getFileName()
    {
        return fileName;
    }

    @NotNull
    public String getCreatedDate()
    {
        return createdDate;
    }

    @NotNull
    public String getDateApplied()
    {
        return dateApplied;
    }

    /**
     * May be null when the update carried no notes.
     */
    public String getNotes()
    {
        return notes;
    }

    /**
     * Whether this record stands for the update with the given type, file name and created date.
     */
    public boolean describes(@NotNull UpdateType type, @NotNull String fileName, @NotNull String createdDate)
    {
        // Exact, case-sensitive match of all three values.
        return this.type == type && this.fileName.equals(fileName) && this.createdDate.equals(createdDate);
    }

    @NotNull
    public Element toElement()
    {
        Element element = new Element(UPDATE_TAG);
        element.setAttribute(TYPE_ATTR, type.name());
        addText(element, FILENAME_TAG, fileName);
        addText(element, CREATED_DATE_TAG, createdDate);
        addText(element, DATE_APPLIED_TAG, dateApplied);
        addText(element, NOTES_TAG, notes);
        // Subclass elements follow the common ones.
        addDetails(element);
        return element;
    }

    /**
     * Subclasses add the elements of their own fields.
     */
    protected abstract void addDetails(@NotNull Element element);

    protected static void addText(@NotNull Element parent, @NotNull String tag, String text)
    {
        // Null is skipped; an empty string is written as an empty element.
        if (text != null)
            parent.addContent(new Element(tag).setText(text));
    }

    /**
     * Builds the record class that fits the stored type.
     *
     * @throws IllegalArgumentException for a missing or unknown type
     */
    @NotNull
    public static UpdateInfo fromElement(@NotNull Element element)
    {
        // A missing attribute gives "", which valueOf rejects just like an unknown or wrongly
        // cased name.
        UpdateType type = UpdateType.valueOf(element.getAttributeValue(TYPE_ATTR, ""));
        switch (type)
        {
            case LangPack:
                return new LangPackUpdateInfo(element);
            case Image:
            case Help:
                return new VersionBasedUpdateInfo(type, element);
            // Patch, ServicePack and Drivers.
            default:
                return new DescriptionBasedUpdateInfo(type, element);
        }
    }

    public String toString()
    {
        return type + " " + fileName + " (created " + createdDate + ", applied " + dateApplied + ")";
    }
}
