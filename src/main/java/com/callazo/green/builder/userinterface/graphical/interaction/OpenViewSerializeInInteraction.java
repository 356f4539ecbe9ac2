/*
 * Asks the user to pick a view file in a file chooser and hands it to the base class's open flow.
 * The chooser lists only view types: a combined filter selected by default, one for .view and
 * .viewsource, and one for .viewsymbol. Optional filters for bacview, equipment touch and system
 * touch views are added when the ViewLibrarian reports support for them. The chooser starts in the
 * directory the FileChooserAssistant keeps for OpenViewAction, and it records a new directory only
 * after an approved choice. The chosen file is stored in fileToOpen so that the base's
 * invalid-view handling can offer an upgrade for it.
 */
package com.callazo.green.builder.userinterface.graphical.interaction;

import com.callazo.green.builder.common.ViewDescription;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.OpenViewActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.FileChooserEx;
import com.callazo.green.builder.userinterface.graphical.actions.OpenViewAction;
import com.callazo.green.common.FileType;
import com.callazo.green.common.foundation.ExtensionFileFilter;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

public class OpenViewSerializeInInteraction extends AbstractOpenViewWithUpgradeInteraction {
    private Component   parent;
    private final ViewDirector viewDirector;
    private final ViewLibrarian viewLibrarian;
    private final FileChooserAssistant fileChooserAssistant;
    private LanguageInfo languageInfo;

    public OpenViewSerializeInInteraction(Component    parent,
                                          final OpenViewActuator actuator,
                                          ViewDirector viewDirector,
                                          ViewLibrarian viewLibrarian,
                                          FileChooserAssistant fileChooserAssistant,
                                          LanguageInfo languageInfo, Foundation foundation)
    {
        // The parent must be a JFrame, since it is cast for the base class; any other Component
        // throws ClassCastException here.
        super((JFrame)parent, languageInfo, actuator, foundation);
        this.parent    = parent;
        this.viewDirector = viewDirector;
        this.viewLibrarian = viewLibrarian;
        this.fileChooserAssistant = fileChooserAssistant;
        this.languageInfo = languageInfo;
    }

    public boolean nameViewFile() {
        return true;
    }

    public void entityAdded(Entity entity) {
    }

    public boolean readAttachmentInfo() {
        return true;
    }

    public File promptForFile() {
        // A new chooser is built on each call, so filters never pile up between prompts.
        FileChooserEx chooser = new FileChooserEx(languageInfo, false, viewDirector);

         // add file filters
        AllViewsExtensionFileFilter allViewFilter = new AllViewsExtensionFileFilter(ViewDescription.ALL_VIEW_FILES_DESCRIPTION.getText(languageInfo), viewLibrarian);
        chooser.addChoosableFileFilter(allViewFilter);
        AllGraphicViewsExtensionFileFilter viewFilter = new AllGraphicViewsExtensionFileFilter(ViewDescription.VIEW_FILE_DESCRIPTION.getText(languageInfo));
        chooser.addChoosableFileFilter(viewFilter);
        ExtensionFileFilter symbolFilter = new ExtensionFileFilter(ViewDescription.VIEW_SYMBOL_FILE_DESCRIPTION.getText(languageInfo), "viewsymbol");
        chooser.addChoosableFileFilter(symbolFilter);
        // Each optional filter is added only when the librarian supports that type, so the list
        // shown matches what the combined filter accepts.
        if (viewLibrarian.doesSupportBacviewViews()) {
            ExtensionFileFilter bacviewFilter = new ExtensionFileFilter(ViewDescription.BACVIEW_FILE_DESCRIPTION.getText(languageInfo), "bacview");
            chooser.addChoosableFileFilter(bacviewFilter);
        }
        if (viewLibrarian.doesSupportEquipmentTouchView()) {
            ExtensionFileFilter touchViewFilter = new ExtensionFileFilter(ViewDescription.TOUCH_VIEW_FILE_DESCRIPTION.getText(languageInfo), FileType.TOUCHVIEW.extension());
            chooser.addChoosableFileFilter(touchViewFilter);
        }
        if (viewLibrarian.doesSupportSystemTouchView()) {
            ExtensionFileFilter systemTouchViewFilter = new ExtensionFileFilter(ViewDescription.SYSTEM_TOUCH_VIEW_FILE_DESCRIPTION.getText(languageInfo), FileType.SYSTEMTOUCHVIEW.extension());
            chooser.addChoosableFileFilter(systemTouchViewFilter);
        }
        // Removing the accept-all filter keeps files of other types out of the list; the combined
        // filter is then made the starting selection.
        chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
        chooser.setFileFilter(allViewFilter);

        fileChooserAssistant.initializeFileChooser(chooser, OpenViewAction.class);
        // Taken after initializeFileChooser, so the home location is whatever directory that call
        // left current.
        chooser.setHomeLocation(chooser.getCurrentDirectory());
        int returnValue = chooser.showOpenDialog(parent);

        // Cancel, closing the dialog or an error all return null, leaving fileToOpen and the
        // remembered directory unchanged.
        if (returnValue != JFileChooser.APPROVE_OPTION)
            return null;
        
        // Saved under the same OpenViewAction key that initializeFileChooser used above.
        fileChooserAssistant.setLastVisitedDirectory(chooser.getCurrentDirectory(), OpenViewAction.class);
        fileToOpen = chooser.getSelectedFile();

        return fileToOpen;
    }

    public boolean allowMultipleCopiesOfViews() {
        return false;
    }

    public boolean isForInternalUse() {
        return false;
    }

    public boolean respectPermissionsOnFileOpen() {
        return true;
    }

    /**
     * Matches .view and .viewsource names regardless of case, and accepts every directory so the
     * user can browse into folders. For example, Plant.VIEW passes but Plant.viewsymbol does not.
     */
    private class AllGraphicViewsExtensionFileFilter extends FileFilter {
        private String description;
        
        public AllGraphicViewsExtensionFileFilter(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public boolean accept(File file) {
            if (file.isDirectory()) {
                return true;
            } else {
                return file.getName().toLowerCase().endsWith(".view") || file.getName().toLowerCase().endsWith(".viewsource");
            }
        }
    }

    /**
     * The combined filter used as the default selection; it holds the librarian so it can check
     * type support each time a file is filtered.
     */
    private class AllViewsExtensionFileFilter extends FileFilter {
        private String description;
        private ViewLibrarian viewLibrarian;

        public AllViewsExtensionFileFilter(String description, ViewLibrarian viewLibrarian) {
            this.description = description;
            this.viewLibrarian = viewLibrarian;
        }

        public String getDescription() {
            return description;
        }

        /**
         * The support flags are read on each call rather than at construction. For example,
         * lobby.bacview passes only while bacview views are supported, whereas lobby.viewsymbol
         * passes the final check whatever the flags say.
         */
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return true;
            } else {
                String fileName = file.getName().toLowerCase();
                if (viewLibrarian.doesSupportBacviewViews() && fileName.endsWith("bacview")) {
                    return true;
                } else if (viewLibrarian.doesSupportEquipmentTouchView() && fileName.endsWith(FileType.TOUCHVIEW.extension())) {
                    return true;
                } else if (viewLibrarian.doesSupportSystemTouchView() && fileName.endsWith(FileType.SYSTEMTOUCHVIEW.extension())) {
                    return true;
                } else {
                    return fileName.endsWith(".view") || fileName.endsWith(".viewsource") || fileName.endsWith(".viewsymbol");
                }
            }
        }
    }
}
