package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.favorites.FavoriteSymbol;
import com.callazo.logicbuilder.foundation.favorites.FavoriteSymbolInstance;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLord;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.FormatLord;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * FavoritesEditor provides a logical interface around FavoritesLord that is useful for building the UI for a UI editor.
 * It has a notion of the following:
 * <ul>
 * <li>The current favorite symbols (in the edited state).</li>
 * <li>A method for adding in a new symbol, which prompts the user for the name.</li>
 * <li>A method for saving the new favorites.</li>
 * </ul>
 */
public class FavoritesEditor {
    // //////////////////
    // Services, etc...
    // //////////////////

    private FavoritesLord favoritesLord;
    private FormatLord formatLord;
    private ServiceDirector serviceDirector;
    private LanguageInfo languageInfo;
    private LanguageLocaleCorrelator languageLocaleCorrelator;
    private Foundation.ApplicationContext applicationContext;
    private ControlProgramLord controlProgramLord;
    private Librarian librarian;

    // /////////////////
    // Lists of symbols
    // /////////////////

    /**
     * The current union of favorites symbols from disk and new unsaved WorkingFavoriteSymbols.
     */
    private ReorderableList<WorkingFavoriteSymbol> workingFavorites = new ReorderableList<WorkingFavoriteSymbol>();

    /**
     * Symbols that have been removed from workingFavorites. They are only removed from the FavoritesLord (and their
     * files deleted, if requested) when saving, in case the user decides not to save.
     */
    private ReorderableList<WorkingFavoriteSymbol> removedFavorites = new ReorderableList<WorkingFavoriteSymbol>();

    private FavoritesService favoritesService;

    private FavoritesEditorObserver favoritesEditorObserver;

    /**
     * Creates a FavoritesEditor given the specified FavoritesLord, FormatLord, ServiceDirector, ControlProgramLord,
     * Librarian, LanguageInfo, LanguageLocaleCorrelator, and ApplicationContext. Many of these dependencies are used to
     * perform serialization and deserialization of Logic Symbols.
     * 
     * @param favoritesLord
     *            the FavoritesLord for the FavoriteSymbols to be edited
     * @param favoritesEditorObserver
     *            a FavoritesEditorObserver to callback to.
     * @param formatLord
     *            the FormatLord
     * @param serviceDirector
     *            the ServiceDirector
     * @param controlProgramLord
     *            the ControlProgramLord
     * @param librarian
     *            the Librarian
     * @param languageInfo
     *            the LanguageInfo
     * @param languageLocaleCorrelator
     *            the LanguageLocaleCorrelator
     * @param applicationContext
     *            the ApplicationContext
     */
    public FavoritesEditor(FavoritesLord favoritesLord, FavoritesEditorObserver favoritesEditorObserver,
            FormatLord formatLord, ServiceDirector serviceDirector, ControlProgramLord controlProgramLord,
            Librarian librarian, LanguageInfo languageInfo, LanguageLocaleCorrelator languageLocaleCorrelator,
            Foundation.ApplicationContext applicationContext) {
        this.favoritesEditorObserver = favoritesEditorObserver;
        this.librarian = librarian;
        this.controlProgramLord = controlProgramLord;
        this.favoritesLord = favoritesLord;
        this.formatLord = formatLord;
        this.serviceDirector = serviceDirector;
        this.languageInfo = languageInfo;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
        this.applicationContext = applicationContext;
        favoritesService = serviceDirector.getService(FavoritesService.class);
        initilializeFavoriteLists();
    }

    /**
     * Initializes the list of working favorite symbols with the current FavoriteSymbols from the FavoriteLord. This
     * method will clear the existing working favorites before adding the new favorite symbols.
     */
    private void initilializeFavoriteLists() {
        // Only the working list is reset. removedFavorites is left as it is, although it is empty
        // when this runs from the constructor.
        workingFavorites.clear();
        for (Iterator<FavoriteSymbol> iterator = favoritesLord.iterator(); iterator.hasNext();) {
            FavoriteSymbol favorite = iterator.next();
            WorkingFavoriteSymbol workingFavoriteSymbol = new WorkingFavoriteSymbol(favorite);
            workingFavorites.add(workingFavoriteSymbol);
        }
    }

    /**
     * Returns the number of items in the list of working favorites.
     * 
     * @return the number of items in the list of working favorites
     */
    public int getSize() {
        return workingFavorites.size();
    }

    /**
     * Returns the WorkingFavoriteSymbol in the working list of favorite symbols at the specified 0-based index.
     * 
     * @param index
     *            the index
     * @return the WorkingFavoriteSymbol
     */
    public WorkingFavoriteSymbol getWorkingFavoriteSymbol(int index) {
        return workingFavorites.get(index);
    }

    public interface FavoritesEditorObserver {
        public void notifyFavoritesChanged(List<WorkingFavoriteSymbol> selection);
    }

    /**
     * <p>
     * WorkingFavoriteSymbol is a mutable view of a FavoriteSymbol that can be used for the editing of the
     * FavoriteSymbol information through a UI. It allows the name and description to be changed prior to saving. This
     * class is also the replacement for FavoriteSymbol that is added to the working list of favorite symbols used by
     * FavoritesEditor.
     * </p>
     */
    public class WorkingFavoriteSymbol {
        private FavoriteSymbol originalFavoriteSymbol;

        private String name;
        private String description;
        private File file;
        private boolean isPresent;
        private boolean deleteFile = false;

        /**
         * Creates a WorkingFavoriteSymbol based on the specified FavoriteSymbol.
         * 
         * @param favoriteSymbol
         *            the FavoriteSymbol from which to initialize the new WorkingFavoriteSymbol
         */
        public WorkingFavoriteSymbol(FavoriteSymbol favoriteSymbol) {
            originalFavoriteSymbol = favoriteSymbol;

            name = favoriteSymbol.getName();
            description = favoriteSymbol.getDescription();
            file = favoriteSymbol.getFile();
            isPresent = favoriteSymbol.isPresent();
        }

        /**
         * Creates a WorkingFavoriteSymbol based on the specified file and name.
         * 
         * @param file
         *            the file that contains the symbol.
         * @param name
         *            the name of the symbol.
         */
        public WorkingFavoriteSymbol(File file, String name) {
            this.originalFavoriteSymbol = null;
            this.file = file;
            this.name = name;
            description = "";
            // Without a file the favorite is treated as not present, and it cannot be saved until
            // setFile is called.
            if (file == null) {
                isPresent = false;
            } else {
                isPresent = file.exists();
            }
        }

        /**
         * Returns the description from this working favorite.
         * 
         * @return this favorite's description.
         */
        public String getDescription() {
            return description;
        }

        /**
         * Modifies the description of this working favorite to the specified description.
         * 
         * @param description
         *            the new description.
         */
        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * Returns the file associated with this favorite.
         * 
         * @return the file associated with this favorite
         */
        public File getFile() {
            return file;
        }

        /**
         * Modifies the file associated with this favorite.
         * 
         * @param file
         *            the new file associated with this favorite
         */
        public void setFile(File file) {
            this.file = file;
        }

        /**
         * Returns the name of this favorite.
         * 
         * @return the name of this favorite.
         */
        public String getName() {
            return name;
        }

        /**
         * Modifies the name of this favorite.
         * 
         * @param name
         *            the new name of this favorite.
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Returns true if the symbol file represented by this working favorite is present on disk.
         * 
         * @return true if the file represented by this working favorite is present on disk and false otherwise.
         */
        public boolean isPresent() {
            return isPresent;
        }

        /**
         * Does nothing; the presence flag is refreshed when this working favorite is saved.
         */
        public void updatePresenceFlag() {
        }

        @Override
        public String toString() {
            return "'" + name + "' file: "
                    + ((file == null) ? "no file" : file.getAbsolutePath());
        }

        /**
         * Saves this working favorite to the specified FavoritesLord, bypassing the FavoritesService.
         * 
         * @param favoritesLord
         *            the FavoritesLord to associate with this working favorite.
         */
        public void save(FavoritesLord favoritesLord) {
            // Favorites created by addFromFile or addFromControlProgram have no original yet, so
            // nothing is removed from the FavoritesLord before the first add.
            if (originalFavoriteSymbol != null) {
                favoritesLord.remove(originalFavoriteSymbol);
            }
            originalFavoriteSymbol = new FavoriteSymbolInstance(file, name, description);
            // Presence is recomputed here from the file on disk, which is why updatePresenceFlag
            // can be empty. A favorite whose file was never set throws here, because file.exists()
            // is called without a null check.
            isPresent = file.exists();

            // The previous FavoriteSymbol is removed and a new FavoriteSymbolInstance added rather
            // than edited in place, so each save replaces the entry in the FavoritesLord. The new
            // instance becomes the original for the next save, so saving twice replaces the entry
            // again instead of adding a duplicate.
            favoritesLord.add(originalFavoriteSymbol);
        }

        /**
         * Returns true if this working favorite is found to be underneath the current FavoritesLord's directory and
         * false otherwise.
         * 
         * @return true if this working favorite is underneath the FavoritesLord's directory and false otherwise.
         */
        public boolean isUnderFavoritesDirectory() {
            return favoritesLord.isUnderneathFavoritesDirectory(file);
        }

        /**
         * Removes this working favorite from the specified FavoritesLord.
         * 
         * @param favoritesLord
         *            the FavoritesLord from which this working favorite should be removed.
         */
        private void remove(FavoritesLord favoritesLord) {
            // A favorite that was never saved has a null original, which is passed through to the
            // FavoritesLord unchanged.
            favoritesLord.remove(originalFavoriteSymbol);
        }
    }

    /**
     * Interaction with the user to support adding a favorite symbol by opening a Logic Symbol file.
     */
    public interface AddFromFileInteraction {
        /**
         * Prompts the user for files.
         * 
         * @return the files to add
         */
        public File[] promptForFiles();

        /**
         * Notifies the user that the file being opened is not a valid symbol.
         * 
         * @param file
         *            the file that isn't a valid symbol.
         */
        public void informUserFileIsNotAValidSymbol(File file);

        /**
         * Notifies the UI that the specified favoriteSymbol has been added.
         * 
         * @param favoriteSymbol
         *            the working favorite symbol.
         */
        public void added(WorkingFavoriteSymbol favoriteSymbol);
    }

    /**
     * Interaction with the user to add a favorite from a Control Program.
     */
    public interface AddFromControlProgramInteraction {
        /**
         * Allow user the opportunity to edit the WorkingFavoriteSymbol (like choosing a name).
         * 
         * @param workingFavoriteSymbol
         *            the working favorite symbol
         * @return true if the user chose to continue with the add. If the user opts out, return false.
         */
        public boolean edit(WorkingFavoriteSymbol workingFavoriteSymbol);

        /**
         * Notifies the user that the add from control program was successful.
         * 
         * @param workingFavoriteSymbol
         *            the working favorite symbol
         */
        public void symbolAddedSuccessfully(WorkingFavoriteSymbol workingFavoriteSymbol);

        /**
         * Reports a general failure to the user.
         */
        public void reportFailure();

        /**
         * Notifies the user of a pre-serialization error.
         * 
         * @param error
         *            the ErrorHolder
         */
        public void reportPreSerializationError(ErrorHolder error);

        /**
         * Notifies the user that the names must be unique.
         * 
         * @param proposedName
         *            the name that must be changed
         */
        public void informUserNamesMustBeUnique(String proposedName);

        /**
         * Reports a general error to the user.
         * 
         * @param message
         *            the message to report
         */
        public void reportError(String message);

    }

    /**
     * Commits the edited state. Removed favorites are taken out of the FavoritesLord and their
     * files are deleted if requested. Every working favorite is then re-added in list order, and
     * the FavoritesService persists and announces the result. removedFavorites is cleared once
     * its removals are processed, so a later save does not repeat them.
     */
    public void save() {
        // Now is the time to save all workingFavorites.
        // First, remove all removed favorites.
        for (Iterator<WorkingFavoriteSymbol> iterator = removedFavorites.iterator(); iterator.hasNext();) {
            WorkingFavoriteSymbol favoriteSymbol = iterator.next();

            favoriteSymbol.remove(favoritesLord);
            // This is the point at which we delete the file, if requested.

            if (favoriteSymbol.deleteFile) {
                // The file is deleted only at save time, so a user who closes the editor without
                // saving keeps both the favorite and its file. The result of delete() is ignored,
                // and a failed deletion is not reported.
                favoriteSymbol.getFile().delete();
            }
        }

        removedFavorites.clear();

        // Now that removals are taken care of, add all the workingFavorites.
        for (Iterator<WorkingFavoriteSymbol> iterator = workingFavorites.iterator(); iterator.hasNext();) {
            WorkingFavoriteSymbol workingFavoriteSymbol = iterator.next();
            workingFavoriteSymbol.save(favoritesLord);
        }

        // Finally, save all of it to disk.
        favoritesService.saveSettings(favoritesLord);
        favoritesService.notifyFavoritesModified(favoritesLord);
    }

    /**
     * Adds one favorite per selected file that the SymbolSerializer can read. A file already in
     * the working list is skipped silently and is not reported to the user. The observer is told
     * only when at least one favorite was actually added, and the new favorites form the
     * selection.
     */
    public void addFromFile(AddFromFileInteraction addInteraction) {
        // Get the files to add from the user.
        File[] files = addInteraction.promptForFiles();
        if (files == null || files.length == 0) {
            // User chose to not add any files, most likely.
            return;
        }

        SymbolSerializer serializer = formatLord.getSerializer(SymbolSerializer.class);

        List<WorkingFavoriteSymbol> favoritesToSelect = new ArrayList<WorkingFavoriteSymbol>();

        // Process each of the selected files.
        for (int index = 0; index < files.length; index++) {
            File file = files[index];

            // Test to see if can serialize this file in.
            if (!serializer.canSerializeIn(file)) {
                addInteraction.informUserFileIsNotAValidSymbol(file);
            } else {
                // The symbol file is serializable in.
                // Check if the current list of working favorite symbols contains a
                // file with the current file.
                WorkingFavoriteSymbol workingFavoriteSymbol = getWorkingFavoriteSymbol(file);
                if (workingFavoriteSymbol == null) {
                    // The file doesn't already exist in the current working list of favorite
                    // symbols.
                    // Add it to the list.

                    workingFavoriteSymbol = new WorkingFavoriteSymbol(file,
                            FavoriteSymbolInstance.getFileNameSansExtension(file));

                    // Add the working favorite symbol to the list.
                    workingFavorites.add(workingFavoriteSymbol);
                    favoritesToSelect.add(workingFavoriteSymbol);
                    addInteraction.added(workingFavoriteSymbol);
                }
            }
        }

        // The favorites have been modified...
        // Let's tell whoever cares about knowing.
        if (!favoritesToSelect.isEmpty()) {
            notifyFavoritesChanged(favoritesToSelect);
        }
    }

    /**
     * Writes the given logic out as a new symbol file in the favorites directory and adds it to
     * the working list. Returns null if the user cancels the name prompt or serialization fails,
     * and returns the written file otherwise. Nothing is registered in the FavoritesLord until
     * save() is called.
     */
    public File addFromControlProgram(ControlProgram controlProgram, LogicBlock logicBlock, LogicList logicList,
            AddFromControlProgramInteraction addInteraction) {
        // Suggest a default symbol name.
        String name = generateUniqueSymbolName("New Symbol");

        WorkingFavoriteSymbol workingFavoriteSymbol = new WorkingFavoriteSymbol(null, name);

        // Get the symbol serializer.
        SymbolSerializer symbolSerializer = formatLord.getSerializer(SymbolSerializer.class);

        // Ask the user for confirmation.
        File file = promptForOutFile(workingFavoriteSymbol, addInteraction);
        if (file == null) {
            // User dismissed dialog.
            // Don't add anything.
            return null;
        }

        // Serialize out the symbol.
        SerializeToSymbolInteraction serializeToSymbolInteraction = new SerializeToSymbolInteraction(
                controlProgram, languageInfo, logicBlock, logicList, addInteraction);
        boolean successful = symbolSerializer.serializeOutToSpecificFile(file, controlProgram,
                serializeToSymbolInteraction, languageLocaleCorrelator, applicationContext.getEndUserName());

        if (successful) {
            // Added to the list...
            workingFavoriteSymbol.setFile(file);
            workingFavorites.add(workingFavoriteSymbol);
            notifyFavoritesChanged(workingFavoriteSymbol);
            addInteraction.symbolAddedSuccessfully(workingFavoriteSymbol);
        } else {
            addInteraction.reportFailure();
            return null;
        }

        return file;
    }

    /**
     * Repeats the edit prompt until the name is non-blank and no other working favorite uses it.
     * Returns null when the user backs out. The file comes from the trimmed-of-nothing name, so a
     * name that differs only in case or illegal characters can still map to a new, distinct file
     * through generateUniqueFile.
     */
    public File promptForOutFile(WorkingFavoriteSymbol workingFavoriteSymbol,
            AddFromControlProgramInteraction addInteraction) {
        // Let the user modify the name and description.
        boolean keepHarrassingUser = true;
        while (keepHarrassingUser) {
            if (!addInteraction.edit(workingFavoriteSymbol)) {
                return null;
            }

            if (!validateName(workingFavoriteSymbol, addInteraction)) {
                keepHarrassingUser = true; // ...still have more "edit" work to do.
            } else {
                // The favorite being edited is not yet in workingFavorites, so any match here is a
                // different symbol with the same name.
                keepHarrassingUser = (getWorkingFavoriteSymbol(workingFavoriteSymbol.getName()) != null);
                if (keepHarrassingUser) {
                    // We already have a symbol by this name.
                    addInteraction.informUserNamesMustBeUnique(workingFavoriteSymbol.getName());
                }
            }
        }

        File file = generateUniqueFile(workingFavoriteSymbol.getName());

        workingFavoriteSymbol.setFile(file);
        return file;
    }

    private boolean validateName(WorkingFavoriteSymbol workingFavoriteSymbol,
            AddFromControlProgramInteraction addInteraction) {
        // A null name, or a name of only whitespace, counts as missing.
        if (workingFavoriteSymbol.name == null || workingFavoriteSymbol.name.trim().equals("")) {
            addInteraction.reportError("The name is required");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Numbering starts at 2 and is appended with no separator. For example, if "Base" and "Base2"
     * exist, the result is "Base3".
     */
    private String generateUniqueSymbolName(String baseName) {
        if (getWorkingFavoriteSymbol(baseName) == null) {
            return baseName;
        }

        int counter = 2;
        String testName = baseName + counter;
        while (getWorkingFavoriteSymbol(testName) != null) {
            counter++;
            testName = baseName + counter;
        }

        return testName;
    }

    private void notifyFavoritesChanged(WorkingFavoriteSymbol workingFavoriteSymbol) {
        List<WorkingFavoriteSymbol> selection = new ArrayList<WorkingFavoriteSymbol>();
        selection.add(workingFavoriteSymbol);
        notifyFavoritesChanged(selection);
    }

    private void notifyFavoritesChanged(List<WorkingFavoriteSymbol> selection) {
        // The observer is optional, and with none, change notifications are dropped.
        if (favoritesEditorObserver != null) {
            favoritesEditorObserver.notifyFavoritesChanged(selection);
        }
    }

    /**
     * Adapts an AddFromControlProgramInteraction to the native serializer's callbacks. It writes
     * the given logic block and list, with the program's value sets and a preview image included.
     */
    private class SerializeToSymbolInteraction extends BasicSerializeErrorInteraction implements
            NativeSerializer.NativeOutFileSerializerInteraction {

        private LanguageInfo languageInfo;
        private LogicBlock topLevelLogicBlockToWriteOut;
        private LogicList topLevelLogicListToWriteOut;
        private ControlProgram controlProgram;
        private AddFromControlProgramInteraction addInteraction;

        public SerializeToSymbolInteraction(ControlProgram controlProgram, LanguageInfo languageInfo,
                LogicBlock topLevelLogicBlockToWriteOut, LogicList topLevelLogicListToWriteOut,
                AddFromControlProgramInteraction addInteraction) {
            super(languageInfo);
            this.addInteraction = addInteraction;
            this.controlProgram = controlProgram;
            this.languageInfo = languageInfo;
            this.topLevelLogicBlockToWriteOut = topLevelLogicBlockToWriteOut;
            this.topLevelLogicListToWriteOut = topLevelLogicListToWriteOut;
        }

        @Override
        public LanguageInfo getLanguageInfo() {
            return languageInfo;
        }

        @Override
        public void warnUserFileNameIsIllegal(String fileName, String reason) {
            // An illegal file name is reported as a fatal pre-serialization error through the add
            // interaction.
            addInteraction
                    .reportPreSerializationError(new ErrorHolder("Failed to write file.", "Illegal file name '"
                            + fileName + "': " + reason, ErrorLevel.FATAL));
        }

        @Override
        public boolean shouldUpdateCurrentControlProgram() {
            // The symbol is written as a standalone file and must not replace the program being
            // edited.
            return false;
        }

        @Override
        public boolean allowPoundSignsInFileName() {
            return false;
        }

        @Override
        public LogicBlock getTopLevelLogicBlockToWriteOut() {
            return topLevelLogicBlockToWriteOut;
        }

        @Override
        public LogicList getTopLevelLogicListToWriteOut() {
            return topLevelLogicListToWriteOut;
        }

        @Override
        public List<ValueSetIdentifier> getValueSets() {
            return controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        @Override
        public boolean shouldIncludePreviewImage() {
            return true;
        }

        @Override
        public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks() {
            return false;
        }
    }

    /**
     * Returns the WorkingFavoriteSymbol for the specified file. If the specified file is not associated with a
     * WorkingFavoriteSymbol, null is returned.
     * 
     * @param file
     *            the file for which a WorkingFavoriteSymbol is desired.
     * @return the WorkingFavoriteSymbol for the specified file or null if the file has no associated
     *         WorkingFavoriteSymbol
     */
    public WorkingFavoriteSymbol getWorkingFavoriteSymbol(File file) {
        for (Iterator<WorkingFavoriteSymbol> iterator = workingFavorites.iterator(); iterator.hasNext();) {
            WorkingFavoriteSymbol favoriteSymbol = iterator.next();
            // The comparison is File.equals, which compares abstract paths. Two differently
            // written paths to the same file therefore do not match. A null file throws here.
            if (file.equals(favoriteSymbol.getFile())) {
                return favoriteSymbol;
            }
        }
        return null;
    }

    private WorkingFavoriteSymbol getWorkingFavoriteSymbol(String name) {
        for (Iterator<WorkingFavoriteSymbol> iterator = workingFavorites.iterator(); iterator.hasNext();) {
            WorkingFavoriteSymbol favoriteSymbol = iterator.next();
            // Matching is exact and case-sensitive. A working favorite with a null name throws
            // here.
            if (favoriteSymbol.getName().equals(name)) {
                return favoriteSymbol;
            }
        }
        return null;
    }

    public enum DeleteFileAnswer {
        Delete, DoNotDelete, Cancel
    }

    public interface RemoveInteraction {
        public DeleteFileAnswer promptUserIfWeShouldDeleteTheFile(File file);
    }

    /**
     * OpenSymbolSerializationInteraction supports the serialization of a symbol referenced by a WorkingFavoriteSymbol
     * but not yet present in the current Control Program.
     */
    public interface OpenSymbolSerializationInteraction {
        public LanguageInfo getLanguageInfo();

        public void reportPreSerializationError(ErrorHolder preSerializationErrorHolder);

        public NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction();

        public XeikonSerializer.XeikonInSerializerInteraction getXeikonSerializerInteraction();
    }

    /**
     * Indices refer to positions in the current working list and are resolved to favorites before
     * anything is removed, so later shifts in the list cannot change which favorites are targeted.
     * An index out of range throws before any removal takes place.
     */
    public void remove(int[] indicesToRemove, RemoveInteraction removeInteraction) {
        List<WorkingFavoriteSymbol> workingFavoriteSymbolsToRemove = new ArrayList<WorkingFavoriteSymbol>();
        for (int index = 0; index < indicesToRemove.length; index++) {
            int indexIntoWorkingList = indicesToRemove[index];
            WorkingFavoriteSymbol workingFavoriteSymbol = workingFavorites.get(indexIntoWorkingList);

            workingFavoriteSymbolsToRemove.add(workingFavoriteSymbol);
        }

        removeInternal(workingFavoriteSymbolsToRemove, indicesToRemove, removeInteraction);
    }

    public void remove(WorkingFavoriteSymbol workingFavoriteSymbol, RemoveInteraction removeInteraction) {
        List<WorkingFavoriteSymbol> workingFavoriteSymbolsToRemove = new ArrayList<WorkingFavoriteSymbol>();
        workingFavoriteSymbolsToRemove.add(workingFavoriteSymbol);
        remove(workingFavoriteSymbolsToRemove, removeInteraction);
    }

    public void remove(List<WorkingFavoriteSymbol> workingFavoriteSymbolsToRemove, RemoveInteraction removeInteraction) {
        // A favorite not found in the working list gets index -1. getSelectAfterDelete tolerates
        // -1 only when it is the sole or highest index, and then selects nothing.
        int[] indicesToRemove = getIndices(workingFavoriteSymbolsToRemove);

        // Perform the removal process.
        removeInternal(workingFavoriteSymbolsToRemove, indicesToRemove, removeInteraction);
    }

    private int[] getIndices(List<WorkingFavoriteSymbol> workingFavoriteSymbolsToRemove) {
        int[] indicesToRemove = new int[workingFavoriteSymbolsToRemove.size()];
        for (int walkingIndex = 0; walkingIndex < workingFavoriteSymbolsToRemove.size(); walkingIndex++) {
            WorkingFavoriteSymbol workingFavoriteSymbol = workingFavoriteSymbolsToRemove.get(walkingIndex);
            int indexIntoTheWorkingList = workingFavorites.indexOf(workingFavoriteSymbol);
            indicesToRemove[walkingIndex] = indexIntoTheWorkingList;
        }

        return indicesToRemove;
    }

    /**
     * Removes the favorites in order until the user cancels. Favorites handled before the cancel
     * stay removed, and the one being asked about and all later ones stay in the list. Only a file
     * that is present and under the favorites directory triggers a prompt. Other favorites are
     * removed without deleting their file.
     */
    public void removeInternal(List<WorkingFavoriteSymbol> workingFavoriteSymbolsToRemove, int[] indicesToRemove,
            RemoveInteraction removeInteraction) {
        boolean canceled = false;
        for (Iterator<WorkingFavoriteSymbol> iterator = workingFavoriteSymbolsToRemove.iterator(); iterator.hasNext()
                && !canceled;) {
            WorkingFavoriteSymbol favoriteSymbol = iterator.next();

            // Determine if we need to remove the file.
            if (favoriteSymbol.isPresent()) {
                // If it is under the favorites dir, ask the user about it.
                if (favoriteSymbol.isUnderFavoritesDirectory()) {
                    DeleteFileAnswer answer = removeInteraction.promptUserIfWeShouldDeleteTheFile(favoriteSymbol
                            .getFile());
                    if (answer == DeleteFileAnswer.Cancel) {
                        canceled = true;
                    } else if (answer == DeleteFileAnswer.Delete) {
                        // The deletion is only recorded here; save() performs it.
                        favoriteSymbol.deleteFile = true;
                    }
                }
            }

            // Remove it if they didn't cancel.
            if (!canceled) {
                workingFavorites.remove(favoriteSymbol);
                removedFavorites.add(favoriteSymbol);
            }
        }

        // Before I notify observers, lets see what I can do for selection.
        ArrayList<WorkingFavoriteSymbol> selection = getSelectAfterDelete(indicesToRemove);
        notifyFavoritesChanged(selection);
    }

    /**
     * After removal, selects the favorite now at the highest removed index, which is the item that
     * slid up into that spot, clamped to the last item. For example, removing indices 1 and 4 from
     * six items leaves four, so index 3 is selected. An empty list yields an empty selection. This
     * method sorts the caller's array in place.
     */
    private ArrayList<WorkingFavoriteSymbol> getSelectAfterDelete(int[] indicesToSelect) {
        ArrayList<WorkingFavoriteSymbol> selection = new ArrayList<WorkingFavoriteSymbol>();
        if (indicesToSelect == null || indicesToSelect.length == 0) {
            return selection;
        }

        // Compute what indices to select after removal.
        int newIndex;
        if (indicesToSelect.length == 1) {
            newIndex = indicesToSelect[0];
        } else {
            // Select the highest index.
            Arrays.sort(indicesToSelect);
            newIndex = indicesToSelect[indicesToSelect.length - 1];
        }

        // Is the newIndex bigger than the size of the list.
        if (newIndex >= workingFavorites.size()) {
            newIndex = workingFavorites.size() - 1;
        }

        // A negative index means the list is empty, so there is nothing to select.
        if (newIndex >= 0) {
            // Now that I have a new index, select the working favorite at that index.
            WorkingFavoriteSymbol favoriteSymbol = workingFavorites.get(newIndex);
            selection.add(favoriteSymbol);
        }

        return selection;
    }

    /**
     * Moves the favorites at the given indices, which must be valid, and reports them as the new
     * selection so that the UI can keep them highlighted.
     */
    public void moveUp(int[] indicesToMove) {
        List<WorkingFavoriteSymbol> favoritesToMove = getWorkingFavoriteSymbols(indicesToMove);
        workingFavorites.moveUp(favoritesToMove);
        notifyFavoritesChanged(favoritesToMove);
    }

    public void moveDown(int[] indicesToMove) {
        List<WorkingFavoriteSymbol> favoritesToMove = getWorkingFavoriteSymbols(indicesToMove);
        workingFavorites.moveDown(favoritesToMove);
        notifyFavoritesChanged(favoritesToMove);
    }

    private List<WorkingFavoriteSymbol> getWorkingFavoriteSymbols(int[] indices) {
        List<WorkingFavoriteSymbol> workingFavoriteSymbolsResults = new ArrayList<WorkingFavoriteSymbol>();
        for (int index = 0; index < indices.length; index++) {
            int indexOfWorkingFavorite = indices[index];
            WorkingFavoriteSymbol favoriteSymbol = workingFavorites.get(indexOfWorkingFavorite);
            workingFavoriteSymbolsResults.add(favoriteSymbol);
        }
        return workingFavoriteSymbolsResults;
    }

    /**
     * Reads the favorite's file as a control program whatever its format. No file chooser is
     * shown, because the interaction below always answers with this file. Returns null for a null
     * favorite.
     */
    public ControlProgram openSymbol(WorkingFavoriteSymbol favoriteSymbol,
            OpenSymbolSerializationInteraction openSymbolInteraction) {
        if (favoriteSymbol == null) {
            return null;
        }

        SpecificFileOpenSymbolSerializationInteraction specificFileOpenSymbolSerializationInteraction = new SpecificFileOpenSymbolSerializationInteraction(
                openSymbolInteraction, favoriteSymbol.getFile());
        FileSerializationService fileSerializationService = serviceDirector
                .getService(FileSerializationService.class);
        ControlProgram controlProgram = fileSerializationService.serializeInUnknownFileType(new Class[0], languageInfo,
                true, specificFileOpenSymbolSerializationInteraction, languageLocaleCorrelator,
                SerializationContext.EndUser);
        return controlProgram;
    }

    private class SpecificFileOpenSymbolSerializationInteraction implements
            FileSerializationService.SerializeInUnknownInteraction {

        private OpenSymbolSerializationInteraction openSymbolInteraction;
        private File symbolFileToOpen;

        public SpecificFileOpenSymbolSerializationInteraction(OpenSymbolSerializationInteraction openSymbolInteraction,
                File symbolFileToOpen) {
            this.openSymbolInteraction = openSymbolInteraction;
            this.symbolFileToOpen = symbolFileToOpen;
        }

        @Override
        public FileAndFormat promptForInFile(File suggestedInDirectory, List<FileFilterEx> allowedFileFilters) {
            // The suggested directory and filters are ignored. A null format leaves the
            // serialization service to detect the format.
            return new FileAndFormat(symbolFileToOpen, null);
        }

        @Override
        public LanguageInfo getLanguageInfo() {
            return openSymbolInteraction.getLanguageInfo();
        }

        @Override
        public void reportPreSerializationError(ErrorHolder errorHolder) {
            openSymbolInteraction.reportPreSerializationError(errorHolder);
        }

        @Override
        public NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction() {
            return openSymbolInteraction.getNativeSerializerInteraction();
        }

        @Override
        public XeikonSerializer.XeikonInSerializerInteraction getXeikonSerializerInteraction() {
            return openSymbolInteraction.getXeikonSerializerInteraction();
        }

    }

    public SymbolSerializer getSymbolSerializer() {
        return formatLord.getSerializer(SymbolSerializer.class);
    }

    public ControlProgramLord getControlProgramLord() {
        return controlProgramLord;
    }

    /**
     * Returns a file in the favorites directory that does not yet exist. Illegal characters are
     * corrected first, and "favorite" is used when correction yields null. If "Pump.logicsymbol"
     * exists, "Pump2.logicsymbol", "Pump3.logicsymbol" and so on are tried. Nothing is created on
     * disk, so another writer could take the name before it is used.
     */
    public File generateUniqueFile(String baseFileName) {
        baseFileName = getSymbolSerializer().correctIllegalFileName(baseFileName);
        if (baseFileName == null) {
            baseFileName = "favorite";
        }

        File file = new File(favoritesLord.getFavoritesDirectory(), baseFileName + ".logicsymbol");
        if (!file.exists()) {
            return file;
        }

        int index = 2;
        while (file.exists()) {
            file = new File(favoritesLord.getFavoritesDirectory(), baseFileName + index + ".logicsymbol");
            index++;
        }

        return file;
    }

}
