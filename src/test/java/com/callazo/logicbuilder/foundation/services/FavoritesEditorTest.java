/*
 * Checks that removing a favorite together with its file deletes that file on the first save only,
 * so a file written later under the same name survives a second save. The editor works on a
 * favorites lord pointed at a temporary directory. Its service director returns the single
 * FavoritesService, built with null collaborators, through type.cast for whatever type is
 * requested.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.favorites.FavoriteSymbolInstance;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Organize Favorites: a favorite removed with its file, the editor saved, and a symbol of the same
 * file name written later into the favorites directory, then the editor saved again.
 */
class FavoritesEditorTest
{
    @Test
    void removedFavoriteDeletesItsFileOnlyOnce(@TempDir Path dir) throws Exception
    {
        File symbol = dir.resolve("pump.logicsymbol").toFile();
        Files.writeString(symbol.toPath(), "first");
        FavoritesLord favorites = new FavoritesLord();
        favorites.setFavoritesDirectory(dir.toFile());
        favorites.add(new FavoriteSymbolInstance(symbol, "pump", ""));
        FavoritesService service = new FavoritesService(null, null, null, null, null);
        FavoritesEditor editor = new FavoritesEditor(favorites, selection -> { }, null, new ServiceDirector()
        {
            public <T> T getService(Class<T> type) { return type.cast(service); }
        }, null, null, null, null, null);

        // The callback answers Delete, and the check after save shows the file is gone once the
        // editor has been saved.
        editor.remove(editor.getWorkingFavoriteSymbol(0), file -> FavoritesEditor.DeleteFileAnswer.Delete);
        editor.save();
        assertFalse(symbol.exists());

        // A new file is written at the same path, so a deletion repeated on the next save would
        // remove it again.
        Files.writeString(symbol.toPath(), "second");
        editor.save();
        assertTrue(symbol.exists());
    }
}
