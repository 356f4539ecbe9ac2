package com.callazo.logicbuilder.foundation.favorites;

import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.FavoritesService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A FavoritesLord instance keeps track of the Favorite symbols that are displayed in the symbol browser.
 */
public class FavoritesLord
{

    /**
     * Order is insertion order; add does not check for duplicates, so the same symbol can appear
     * twice and remove drops only the first match.
     */
    private List<FavoriteSymbol> favorites = new ArrayList<FavoriteSymbol>();
    private File favoritesDirectory;

    /**
     * Initializes this FavoritesLord through the FavoritesService obtained from the service director.
     *
     * @param favoritesDirectory file (assumed to be a directory) containing all Favorites
     * @param serviceDirector    service director used to look up the FavoritesService
     */
    public void initialize(File favoritesDirectory, ServiceDirector serviceDirector)
    {
        // The service is looked up on every call; initialize does not set favoritesDirectory
        // itself, so isUnderneathFavoritesDirectory works only once setFavoritesDirectory has been
        // called.
        FavoritesService favoritesService = serviceDirector.getService(FavoritesService.class);
        favoritesService.initialize(this, favoritesDirectory);
    }

    /**
     * Sets the file that is the directory associated with this FavoritesLord.
     *
     * @param favoritesDirectory file (assumed to be a directory)
     */
    public void setFavoritesDirectory(File favoritesDirectory)
    {
        this.favoritesDirectory = favoritesDirectory;
    }

    /**
     * Removes the symbol represented by <tt>favoriteSymbol</tt> from the Favorites directory.
     * <p>
     * <b>DOES NOT DELETE ANYTHING FROM THE FILE SYSTEM</b>.
     * </p>
     *
     * @param favoriteSymbol symbol that represents the one about to be moved OUT of Favorites
     */
    public void remove(FavoriteSymbol favoriteSymbol)
    {
        // Removal uses the symbol's equals; a symbol that is not in the list is ignored without
        // error.
        favorites.remove(favoriteSymbol);
    }

    /**
     * Adds the symbol represented by <tt>favoriteSymbol</tt> to the Favorites directory.
     * <p>
     * <b>DOES NOT MODIFY THE FILE SYSTEM IN ANY WAY</b>.
     * </p>
     *
     * @param favoriteSymbol symbol (perhaps newly created) that is about to be added to the Favorites directory
     * @return the given favoriteSymbol, with its presence flag updated
     */
    public FavoriteSymbol add(FavoriteSymbol favoriteSymbol)
    {
        // The presence flag is refreshed before the symbol becomes visible through iterator, so
        // callers never see a stale flag for a newly added symbol.
        favoriteSymbol.updatePresenceFlag();
        favorites.add(favoriteSymbol);
        return favoriteSymbol;
    }

    /**
     * An Iterator over all the FavoriteSymbols that are held
     * within its favorites collection.
     *
     * @return Iterator of FavoriteSymbols
     */
    public Iterator<FavoriteSymbol> iterator()
    {
        // This is the live list's iterator, so its remove method changes the favorites held here,
        // and calling add or remove while iterating makes the next call to next throw.
        return favorites.iterator();
    }

    /**
     * Returns true if <tt>file</tt> is underneath the favorites directory. Also true if <tt>file</tt>
     * <b>is</b> the favorites directory.
     *
     * @param file file in question
     * @return true if this file is somewhere underneath the Favorites directory
     */
    public boolean isUnderneathFavoritesDirectory(File file)
    {
        // This is a plain string prefix test, so a sibling such as "FavoritesOld" also matches a
        // directory named "Favorites". It throws NullPointerException if no directory has been
        // set.
        return file.getAbsolutePath().startsWith(favoritesDirectory.getAbsolutePath());
    }

    /**
     * Returns the Favorites directory for this lord.
     *
     * @return the Favorites directory for this lord
     */
    public File getFavoritesDirectory()
    {
        return favoritesDirectory;
    }

    /**
     * Returns the FavoriteSymbol that points to <tt>file</tt> or null if no symbol exists in
     * the Favorites directory.
     *
     * @param file file in question
     * @return either the found symbol or null
     */
    public FavoriteSymbol getFavoriteSymbol(File file)
    {
        for(Iterator<FavoriteSymbol> iterator = iterator(); iterator.hasNext();)
        {
            FavoriteSymbol favoriteSymbol = iterator.next();
            // The first match wins; a symbol whose file is null makes this throw
            // NullPointerException.
            if(favoriteSymbol.getFile().equals(file)) return favoriteSymbol;
        }
        return null;
    }
}
