/*
 * Wraps a file-chooser-like panel that browses image files, starting in the platform's default
 * directory and offering an extra shortcut location for symbol images. The panel calls back
 * itemSelected and itemDoubleClicked, which are passed on to ImageSelectionListeners with a flag
 * saying whether the chosen item is a usable image. getImage and getImageFile read the panel's
 * current selection.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.image;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.common.filechooserlike.FileChooserLikeItem;
import com.callazo.green.builder.common.filechooserlike.FileChooserLikePanel;
import com.callazo.green.builder.common.filechooserlike.MiscellaneousLocation;
import com.callazo.green.builder.userinterface.graphical.ImageFileChooserLikeItem;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.tools.MiscellaneousDirectoryAssistant;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;

import javax.swing.filechooser.FileSystemView;

import org.jetbrains.annotations.NotNull;

public class ImageFileChooserEditor extends ImageEditorAbstract implements FileChooserLikePanel.Notification {

    public ImageFileChooserEditor(LanguageInfo languageInfo, PreferencesContainer preferences) {
        super();
        init(languageInfo, preferences);
    }

    /**
     * Field initializers run before the constructor body, so init builds the panel with this
     * default filter; setFilter replaces it later.
     */
    FileFilter filter = ImageFileChooserLikeItem.DEFAULT_IMAGE_FILE_FILTER;
    private FileChooserLikePanel imageChooserPanel;

    public void setFilter(@NotNull FileFilter filter) {
        this.filter = filter;
        // Pushes the new filter into the panel and refreshes its list so the items are filtered
        // again.
        if (imageChooserPanel != null) {
            imageChooserPanel.setFilter(filter);
            updateImageChooserPanel();
    }
    }

    private void init(LanguageInfo languageInfo, PreferencesContainer preferences) {
        // The assistant builds its items as ImageFileChooserLikeItem and adds one extra location
        // labelled by the go-to-symbols-images text.
        final MiscellaneousDirectoryAssistant miscellaneousDirectoryAssistant = new MiscellaneousDirectoryAssistant(languageInfo) {
            @Override
            public FileChooserLikeItem createFileChooserLikeItem(File file) {
                return new ImageFileChooserLikeItem(file);
            }

            @Override
            protected void initialize(LanguageInfo languageInfo) {
                super.initialize(languageInfo);
                super.addMiscellaneousLocation(new MiscellaneousLocation(getImagesFileChooser(), VbImage.SYMBOL_IMAGES_DIRECTORY.getIcon(), languageInfo.getText("go-to-symbols-images")));
            }
        };

        ImageFileChooserLikeItem homeItem = new ImageFileChooserLikeItem(FileSystemView.getFileSystemView().getDefaultDirectory());
        imageChooserPanel = new FileChooserLikePanel(filter, homeItem,  this, miscellaneousDirectoryAssistant.getMiscellaneousLocations(), languageInfo, preferences);
    }

    public Component getEditor() {
        return imageChooserPanel.getPanel();
    }

    public void updateImageChooserPanel() {
        imageChooserPanel.updateImageChooserPanel();
    }

    public void itemSelected(FileChooserLikeItem chosenFile) {
        notifyScreensChangeListenersOfItemSelection(isValidImage(chosenFile));
    }

    private boolean isValidImage(FileChooserLikeItem chosenFile) {
        // An item counts as a valid image only when it is non-null, is not a container, and its
        // preview loaded without error.
        return chosenFile != null && !chosenFile.isContainer() && chosenFile.getPreviewError() == null;
    }

    public void itemDoubleClicked(FileChooserLikeItem chosenFile) {
        // Null and container items send no notification; for any other item, isImage is true only
        // when a preview image could be produced.
        if (chosenFile != null && !chosenFile.isContainer()) {
            BufferedImage selectedImage = chosenFile.getPreview();
            notifyScreensChangeListenersOfDoubleClick(selectedImage != null);
        }
    }

    public BufferedImage getImage() {
        FileChooserLikeItem fileChooserLikeItem = imageChooserPanel.getSelectedListItem();
        if (fileChooserLikeItem != null && !fileChooserLikeItem.isContainer()) {
            BufferedImage selectedImage = fileChooserLikeItem.getPreview();
            if (selectedImage != null) {
                return selectedImage;
            }
        }
        return null;
    }

    /**
     * Expects a selected item that is an ImageFileChooserLikeItem; with no selection or another
     * item type, the cast or the getFile call throws.
     */
    public File getImageFile() {
        FileChooserLikeItem fileChooserLikeItem = imageChooserPanel.getSelectedListItem();
        File imageFile = ((ImageFileChooserLikeItem) fileChooserLikeItem).getFile();
        return imageFile;
    }

}
