/*
 * Supplies the image tool's side panel: a file-chooser-like browser rooted at the images library
 * folder, with shortcut locations from MiscellaneousDirectoryAssistant plus one for the symbol
 * images. Picking a file activates the image tool with it, while a double-click adds the image at
 * the view's origin straight away and switches to the selection tool. As an observer of the view
 * director it moves the home shortcut to the active or just-saved view's folder, and it enables
 * the browser only while a view is open.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.common.filechooserlike.FileChooserLikeItem;
import com.callazo.green.builder.common.filechooserlike.FileChooserLikePanel;
import com.callazo.green.builder.common.filechooserlike.MiscellaneousLocation;
import com.callazo.green.builder.foundation.FoundationObserver;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AddImageActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.ImageFileChooserLikeItem;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Point;
import java.io.File;

import javax.swing.JPanel;

public class ImageToolProperties extends ToolPropertiesPanelAbstract implements PropertyPanel, FileChooserLikePanel.Notification, ViewObserver, FoundationObserver {

    private FileChooserLikePanel likeFileChooser;
    private AddImageActuator addImageActuator;
    private LanguageInfo lookup;
    private ViewDirector viewDirector;
    private ToolBox toolBox;
    private CustomControlEditorDirector customEntityEditorDirector;
    private AddImageActuator.AddImageInteraction interaction;
    private MiscellaneousDirectoryAssistant miscellaneousDirectoryAssistant;
    private PreferencesContainer preferences;
    private String lastImageLocationPrefKey;

    public ImageToolProperties(ViewDirector viewDirector, ToolBox toolBox, ActuatorsDirector actuatorsDirector,
                               LanguageInfo lookup, CustomControlEditorDirector customEntityEditorDirector
            , AddImageActuator.AddImageInteraction interaction, PreferencesContainer preferences) {
        super();
        this.viewDirector = viewDirector;
        this.toolBox = toolBox;
        // Runs after toolBox is assigned, because the key is built from the toolBox's view class
        // name.
        initPreferencesKey();
        this.customEntityEditorDirector = customEntityEditorDirector;
        this.interaction = interaction;

        this.addImageActuator = (AddImageActuator) actuatorsDirector.getActuator(AddImageActuator.class);
        this.lookup = lookup;
        this.preferences = preferences;

        // Subclassed inline so folders are wrapped as image items and an extra symbol-images
        // shortcut is added; initialize runs from the assistant's own constructor.
        miscellaneousDirectoryAssistant = new MiscellaneousDirectoryAssistant(lookup) {
            @Override
            public FileChooserLikeItem createFileChooserLikeItem(File file) {
                return new ImageFileChooserLikeItem(file);
            }

            @Override
            protected void initialize(LanguageInfo lookup) {
                // The base locations are built first, then the symbol-images shortcut is appended,
                // and it is skipped if an equal entry is already listed.
                super.initialize(lookup);
                super.addMiscellaneousLocation(new MiscellaneousLocation(getImagesFileChooser(),
                        VbImage.SYMBOL_IMAGES_DIRECTORY.getIcon(),
                        lookup.getText("go-to-symbols-images")));
            }
        };
        // Registered here so activeViewChanged and viewSaved keep the home shortcut current.
        viewDirector.addViewObserver(this);
    }

    private void initPreferencesKey() {
        String className = this.toolBox.getViewClassKey().getName();
        int lastPeriod = className.lastIndexOf('.');
        // The cut keeps the period: "x.y.Z" becomes ".Z", giving a key of "last-image-location .Z
        // " followed by the product version.
        if (lastPeriod > -1)
            className = className.substring(lastPeriod);
        lastImageLocationPrefKey = "last-image-location " + className + " " + CJProduct.getVersion();
    }

    public JPanel getPanel() {
        // The browser is built on the first request only, so later calls return the same panel.
        if (likeFileChooser == null)
            initializePanel();
        return likeFileChooser.getPanel();
    }

    private void initializePanel() {
        viewDirector.getActiveView();
        FileChooserLikeItem root = null;

        File file;
        // The browser starts in the images library folder picked by the assistant.
        file = miscellaneousDirectoryAssistant.getImagesFile();

        root = new ImageFileChooserLikeItem(file);

        likeFileChooser = new FileChooserLikePanel(ImageFileChooserLikeItem.DEFAULT_IMAGE_FILE_FILTER, root, this,
                miscellaneousDirectoryAssistant.getMiscellaneousLocations(), lookup, preferences);
    }

    public String getTitle() {
        return lookup.getText("tools.add-image-window-title");
    }

    public void itemSelected(FileChooserLikeItem item) {
        File file = null;
        // Folders and a null item activate the tool with null, which clears its preview image.
        if (item != null && !item.isContainer()) {
            file = ((ImageFileChooserLikeItem) item).getFile();
        }
        tool.activateTool(file);
    }

    public void itemDoubleClicked(FileChooserLikeItem item) {
        if (item != null && !item.isContainer()) {
            File file = ((ImageFileChooserLikeItem) item).getFile();
            // The same point serves as both pointer and top-left corner, so the image goes at (0,
            // 0).
            Point p = new Point(0, 0);
            // A null result leaves the current tool unchanged.
            if (addImageActuator.actuate(file, p, p, viewDirector.getActiveView(), viewDirector, customEntityEditorDirector, interaction, this)
                    != null) {
                toolBox.toolChanged(toolBox.getTool(SelectionTool.class));
            }
        }
    }

    public void viewSaved(View view) {
        //  Sets up the 'save' directory when the save is completed
        miscellaneousDirectoryAssistant.setHomeDirectory(view);

    }

    public void activeViewChanged(View view) {
        // Skipped for null because getDefaultDirectory reads the view's file.
        if (view == null) return;
        miscellaneousDirectoryAssistant.setHomeDirectory(view);
    }

    public void viewOpened(View view) {
        if (likeFileChooser != null)
            likeFileChooser.setEnabled(true);
    }

    public void viewClosed(View view) {
        // Disabled only when the close leaves no active view; closing one of several views keeps
        // it enabled.
        if (likeFileChooser != null && viewDirector.getActiveView() == null)
            likeFileChooser.setEnabled(false);
    }

    public void reportStartupError(String errorMessage, FoundationObserver.ErrorType errorType) {
    }

    public void startUpComplete() {
        restorePreferences();
    }

    private void restorePreferences() {
    }

    public void aboutToShutDown() {
        savePreferences();
    }

    private void savePreferences() {
    }

    public void shutdownComplete() {
    }

    @Override
    public void refresh() {
        if (likeFileChooser != null)
            likeFileChooser.refreshIfNeeded();
    }
}
