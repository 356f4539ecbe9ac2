package com.callazo.logicbuilder.foundation.favorites;

import java.io.File;

/**
 * A FavoriteSymbol represents a symbol that is saved in the Favorites directory so it easily
 * shows up in the symbol browser.
 */
public interface FavoriteSymbol
{

    /**
     * Updates the record of whether the symbol this FavoriteSymbol refers to is available or not.
     */
    public void updatePresenceFlag();

    /**
     * Changes the FavoriteSymbol's description to be <tt>description</tt>.
     *
     * @param description new description
     */
    public void setDescription(String description);

    /**
     * Returns the description of the FavoriteSymbol.
     *
     * @return description of this symbol for symbol browser purposes
     */
    public String getDescription();

    /**
     * Returns the file that contains the symbol.
     *
     * @return file that contains the symbol
     */
    public File getFile();

    /**
     * Changes the file the FavoriteSymbol points to to be <tt>file</tt>.
     *
     * @param file new file
     */
    public void setFile(File file);

    /**
     * Returns the name of the symbol.
     *
     * @return the name of symbol in the symbol browser
     */
    public String getName();

    /**
     * Changes the name of the symbol that is in the symbol browser
     *
     * @param symbolName the new name of the symbol in the symbol browser
     */
    public void setName(String symbolName);

    /**
     * Returns the present flag for this particular FavoriteSymbol.
     *
     * @return true if symbol is present, false if it is missing
     */
    public boolean isPresent();
}
