/*
 * Builds and maintains the shortcut locations for a file-chooser-like browser: the desktop, the
 * documents folder when it differs, the systems and webroot folders when webroot support is on and
 * they exist, and a movable home entry. Subclasses decide which item type wraps each folder
 * through createFileChooserLikeItem, which is already called during construction. The home entry
 * starts at the documents folder and is later re-pointed by setHomeDirectory(View) at the folder
 * the view was saved in, or at a fallback folder.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.common.BuilderConstants;
import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.common.filechooserlike.AbstractFileChooserLikeItem;
import com.callazo.green.builder.common.filechooserlike.FileChooserLikeItem;
import com.callazo.green.builder.common.filechooserlike.MiscellaneousLocation;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.ImageFileChooserLikeItem;
import com.callazo.green.builder.userinterface.graphical.SymbolFileChooserLikeItem;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

public abstract class MiscellaneousDirectoryAssistant {

    private LanguageInfo lookup;

    public MiscellaneousDirectoryAssistant(LanguageInfo lookup) {
        this.lookup = lookup;
        // initialize runs from the constructor, so overrides execute before any subclass field
        // initializers and must not depend on subclass state.
        initialize(lookup);
    }

    /**
     * The entry that setHomeDirectory re-points; the same object is kept in
     * miscellaneousLocations, so changes to it show up through that list.
     */
    private MiscellaneousLocation homeLocation;

    private List<MiscellaneousLocation> miscellaneousLocations;

    protected void initialize(LanguageInfo lookup) {
        miscellaneousLocations = new ArrayList<MiscellaneousLocation>();

        File desktopFile = FileSystemView.getFileSystemView().getHomeDirectory();
        Icon desktopIcon = FileSystemView.getFileSystemView().getSystemIcon(desktopFile);
        String desktopFileToolTip = FileSystemView.getFileSystemView().getSystemDisplayName(desktopFile);

        File myDocumentsFile = FileSystemView.getFileSystemView().getDefaultDirectory();
        Icon myDocumentsIcon = FileSystemView.getFileSystemView().getSystemIcon(myDocumentsFile);
        String myDocumentsFileToolTip = FileSystemView.getFileSystemView().getSystemDisplayName(myDocumentsFile);

        miscellaneousLocations.add(new MiscellaneousLocation(createFileChooserLikeItem(desktopFile), desktopIcon, desktopFileToolTip));

        // When the documents folder is the home directory itself, only the desktop entry is added.
        if (!desktopFile.equals(myDocumentsFile))
            miscellaneousLocations.add(new MiscellaneousLocation(createFileChooserLikeItem(myDocumentsFile), myDocumentsIcon, myDocumentsFileToolTip));

        if (CJProduct.doesWebroot()) {
            File systemsDir = CJProductDirectories.getSystemsDir();
            if (systemsDir.exists())
                miscellaneousLocations.add(new MiscellaneousLocation(createFileChooserLikeItem(systemsDir), VbImage.WEBROOT_DIRECTORY.getIcon(), systemsDir.getName()));

            File webroot = PropertyHelper.getWebroot();
            if (webroot.exists())
                miscellaneousLocations.add(new MiscellaneousLocation(createFileChooserLikeItem(webroot), VbImage.IMAGE_OPEN.getIcon(), webroot.getName()));

        }

        // The tooltip given here is replaced at once by the setHomeDirectory(myDocumentsFile) call
        // below.
        homeLocation = new MiscellaneousLocation(createFileChooserLikeItem(myDocumentsFile), VbImage.SAVED_DIRECTORY.getIcon(), "hello");
        miscellaneousLocations.add(homeLocation);
        setHomeDirectory(myDocumentsFile);
    }

    public List getMiscellaneousLocations() {
        return miscellaneousLocations;
    }

    protected void addMiscellaneousLocation(MiscellaneousLocation miscellaneousLocation) {
        // Null, or an entry equal to one already listed, is ignored.
        if (miscellaneousLocation != null && !miscellaneousLocations.contains(miscellaneousLocation))
            miscellaneousLocations.add(miscellaneousLocation);
    }

    protected File getSymbolsFile() {
        // Tries the standard or carrier symbols library under the webroot and falls back to the
        // plain symbols folder if it does not exist; the fallback itself is not checked.
        File symbols = new File(PropertyHelper.getWebroot(), CJProduct.doesUsedStandardLibraries() ? BuilderConstants.SYMBOLS_LIBRARY_DIRECTORY_STANDARD : BuilderConstants.SYMBOLS_LIBRARY_DIRECTORY_CARRIER);
        if (!symbols.exists()) {
            symbols = new File(PropertyHelper.getWebroot(), BuilderConstants.SYMBOLS_DIRECTORY);
        }
        return symbols;
    }

    protected FileChooserLikeItem getSymbolsFileChooser() {
        return new SymbolFileChooserLikeItem(getSymbolsFile());
    }

    protected File getImagesFile() {
        // Same choice as getSymbolsFile, made for the images library.
        File imageFile = new File(PropertyHelper.getWebroot(), CJProduct.doesUsedStandardLibraries() ? BuilderConstants.IMAGES_LIBRARY_DIRECTORY_STANDARD : BuilderConstants.IMAGES_LIBRARY_DIRECTORY_CARRIER);
        if (imageFile == null || !imageFile.exists()) {
            imageFile = new File(PropertyHelper.getWebroot(), BuilderConstants.IMAGES_LIBRARY_DIRECTORY_BASE);
        }
        return imageFile;
    }

    protected FileChooserLikeItem getImagesFileChooser() {
        return new ImageFileChooserLikeItem(getImagesFile());
    }

    public void setHomeDirectory(View view) {
        File f = getDefaultDirectory(view);

        AbstractFileChooserLikeItem fileItem = (AbstractFileChooserLikeItem) homeLocation.getItem();
        // Returns without change if the home entry holds no item.
        if (fileItem == null)
            return;

        // No new item is made when the home entry already points at this folder.
        if (fileItem.getFile().equals(f))
            return;
        setHomeDirectory(f);
    }

    private void setHomeDirectory(File file) {
        // The tooltip is the localized go-to-home text followed by the full path in parentheses.
        String tooltip = lookup.getText("go-to-home") + " (" + file.getPath() + ")";
        homeLocation.setItem(createFileChooserLikeItem(file), tooltip);
    }

    public File getDefaultDirectory(View view) {

        final File webrootSavedDirectory = PropertyHelper.getWebroot();
        final File documentsDirectory = FileSystemView.getFileSystemView().getDefaultDirectory();

        // view must not be null. A named view with a file gives that file's parent folder;
        // otherwise the webroot is used when webroot support is on and the folder exists, else the
        // documents folder.
        if (view.getFile() != null && view.isNamedView()) {  // view saved at least once --> use the directory it was saved in
            File saveAsFile = view.getFile();
            if (saveAsFile != null) {
                File file = saveAsFile.getParentFile();
                if (file != null) return file;
            }
            // Reached when the saved file has no parent folder.
            return CJProduct.doesWebroot() && webrootSavedDirectory.exists() ? webrootSavedDirectory : documentsDirectory;

        }

        return CJProduct.doesWebroot() && webrootSavedDirectory.exists() ? webrootSavedDirectory : documentsDirectory;
    }

    public abstract FileChooserLikeItem createFileChooserLikeItem(final File file);
}
