package com.callazo.green.toolscommon.properties.foundation.fields.advanced;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.serialization.foundation.FileType;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A text field holding the path of a file or directory to open or to save to, chosen by hand or
 * with a file dialog.
 */
public class FileEditorField extends AbstractTextEditorField
{
    public enum SelectionType
    {
        FilesOnly,
        DirectoriesOnly,
        FilesAndDirectories
    }

    private final SelectionType selectionType;
    private final boolean isOpening;
    private final boolean isRequired;
    private final boolean mustExist;
    private final List<FileType> allowedFileTypes;
    private FileType selectedFileType;
    /**
     * Used in every validation message; createDirectoryChooser sets it to "Directory".
     */
    private String fieldName = "File";

    /**
     * @param isEnabled        whether the field may be edited
     * @param selectionType    what may be chosen
     * @param isOpening        true for a file to open, false for one to save to
     * @param isRequired       whether an empty value is an error
     * @param mustExist        whether the chosen file or directory must exist
     * @param allowedFileTypes the file types that may be chosen, or null for any
     */
    public FileEditorField(boolean isEnabled, SelectionType selectionType, boolean isOpening, boolean isRequired,
                           boolean mustExist, FileType[] allowedFileTypes)
    {
        super(isEnabled, true);
        this.selectionType = selectionType;
        this.isOpening = isOpening;
        this.isRequired = isRequired;
        this.mustExist = mustExist;
        // Null means any type: the empty list skips the type check in validate. Arrays.asList is a
        // view backed by the caller's array.
        this.allowedFileTypes = allowedFileTypes == null ? Collections.<FileType>emptyList() : Arrays.asList(allowedFileTypes);
    }

    public static FileEditorField createDirectoryChooser(boolean isEnabled, boolean isRequired, boolean mustExist)
    {
        // Directories are chosen as opening, with no file types.
        FileEditorField field = new FileEditorField(isEnabled, SelectionType.DirectoriesOnly, true, isRequired, mustExist, null);
        field.setFieldName("Directory");
        return field;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public SelectionType getSelectionType()
    {
        return selectionType;
    }

    public boolean isOpening()
    {
        return isOpening;
    }

    public boolean isForFiles()
    {
        // FilesAndDirectories counts as for files, so its files get the type check too.
        return selectionType != SelectionType.DirectoriesOnly;
    }

    /**
     * @return the file of the current value, or null if it is empty
     */
    public File getFile()
    {
        String value = getValue();
        // The value is trimmed, so surrounding spaces are ignored and a blank value gives null, as
        // validate treats it.
        return value == null || value.trim().length() == 0 ? null : new File(value.trim());
    }

    /**
     * Sets the chosen file and the file type chosen with it (may be null).
     */
    public void setFile(File file, FileType fileType)
    {
        // A null file clears the text but still keeps the given type.
        this.selectedFileType = fileType;
        setValue(file == null ? "" : file.getPath());
    }

    public FileType getSelectedFileType()
    {
        return selectedFileType;
    }

    /**
     * @return the type chosen last, else the first allowed type, else null
     */
    public FileType getPreferredFileType()
    {
        if (selectedFileType != null)
            return selectedFileType;
        // The first allowed type is the default.
        return allowedFileTypes.isEmpty() ? null : allowedFileTypes.get(0);
    }

    public FileType[] getAllowedFileTypesAsArray()
    {
        // A copy: changing it does not change the field.
        return allowedFileTypes.toArray(new FileType[allowedFileTypes.size()]);
    }

    @Override
    public EditorFieldError validate(String value)
    {
        // A blank value is an error only when required; no other check runs on it.
        if (value == null || value.trim().length() == 0)
        {
            return isRequired ? new BasicEditorFieldError("The " + getFieldName() + " is a required field.") : null;
        }
        File file = new File(value.trim());
        // All these errors are Fatal. A missing path that need not exist skips the kind check
        // below, since that needs an existing path.
        if (mustExist && !file.exists())
            return new BasicEditorFieldError("The " + getFieldName() + " does not exist.");
        if (file.exists())
        {
            if (selectionType == SelectionType.FilesOnly && file.isDirectory())
                return new BasicEditorFieldError("The " + getFieldName() + " must be a file.");
            if (selectionType == SelectionType.DirectoriesOnly && !file.isDirectory())
                return new BasicEditorFieldError("The " + getFieldName() + " must be a directory.");
        }
        // isDirectory is false for a path that does not exist yet, so a new file to save to is
        // checked by type too.
        if (isForFiles() && !allowedFileTypes.isEmpty() && !file.isDirectory())
        {
            boolean accepted = false;
            // The file is accepted if any allowed type accepts it.
            for (FileType fileType : allowedFileTypes)
                accepted |= fileType.isAcceptedFile(file, false);
            if (!accepted)
                return new BasicEditorFieldError("The " + getFieldName() + " is not of an allowed file type.");
        }
        return null;
    }
}
