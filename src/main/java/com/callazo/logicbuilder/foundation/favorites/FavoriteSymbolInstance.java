package com.callazo.logicbuilder.foundation.favorites;

import java.io.File;

/**
 * A favorite symbol: a symbol file in the favorites directory with a name and description for
 * the favorites menu. The presence flag says whether the file still exists; it is refreshed by
 * updatePresenceFlag (and when the file changes).
 */
public class FavoriteSymbolInstance implements FavoriteSymbol
{
    private File file;
    private String name;
    private String description;
    /**
     * A snapshot taken by updatePresenceFlag, not a live check of the file.
     */
    private boolean isPresent;

    public FavoriteSymbolInstance(File file, String name, String description)
    {
        this.file = file;
        // Without a name, the file name minus its last extension is used, e.g. "pump.sym" gives
        // "pump".
        this.name = name != null ? name : getFileNameSansExtension(file);
        this.description = description;
        updatePresenceFlag();
    }

    /**
     * @return the file name without its last extension, or null for a null file
     */
    public static String getFileNameSansExtension(File file)
    {
        if (file == null)
            return null;
        String fileName = file.getName();
        int dot = fileName.lastIndexOf('.');
        // Requires dot > 0, so ".hidden" keeps its whole name. "a.b.sym" gives "a.b", and a name
        // without a dot is returned unchanged.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public void updatePresenceFlag()
    {
        // False for a null file, a missing file, or a directory.
        isPresent = file != null && file.isFile();
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    public File getFile()
    {
        return file;
    }

    public void setFile(File file)
    {
        this.file = file;
        updatePresenceFlag();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String symbolName)
    {
        // The name is not tied to the file. setFile does not change it.
        this.name = symbolName;
    }

    public boolean isPresent()
    {
        return isPresent;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
