package com.callazo.green.builderutils.foundation.serialize;

import com.callazo.green.builderutils.FileType;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Groups file types by source. Unknown holds no file types and is the fallback result of every
 * lookup.
 */
public enum SourceType
{
    ControlProgram(FileType.EQUIPMENT, FileType.LOGICSYMBOL),
    Graphic       (FileType.VIEW, FileType.VIEWSYMBOL),
    Bacview       (FileType.BACVIEW),
    Touchview     (FileType.TOUCHVIEW),
    Unknown,
    ;

    private final List<FileType> fileTypes;

    SourceType(FileType... fileTypes)
    {
        this.fileTypes = Arrays.asList(fileTypes);
    }

    public static SourceType getSourceType(FileType fileType)
    {
        SourceType[] allSourceTypes = SourceType.values();
        for (SourceType sourceType: allSourceTypes)
        {
            // The first constant in declaration order whose list contains the type wins, so order
            // matters if a type is listed under two constants.
            if (sourceType.fileTypes.contains(fileType))
                return sourceType;
        }
        return Unknown;
    }

    public static SourceType getSourceType(File file)
    {
        return getSourceType(FileType.getFileType(file));
    }

    public static SourceType getSourceType(String sourceTypeName)
    {
        SourceType foundType = null;
        try
        {
            // Matches the exact constant name, case included. Any other name maps to Unknown.
            foundType = valueOf(sourceTypeName);
        }
        catch (IllegalArgumentException e)
        {
            // not the name of a known source type
        }
        if (foundType == null)
        {
            foundType = Unknown;
        }
        return foundType;
    }
    /**
     * Returns {@code true} if the specified array contains the
     * specified element, {@code false} otherwise.
     *
     * @param sourceTypes array list of {@link SourceType}
     * @param sourceType sp designer file type
     * @return {@code true} if the specified array contains the
     * specified element, {@code false} otherwise.
     */
    public static boolean containsSourceType(SourceType[] sourceTypes, SourceType sourceType)
    {
        List<SourceType> sourceTypeList = Arrays.asList(sourceTypes);
        return sourceTypeList.contains(sourceType);
    }
}
