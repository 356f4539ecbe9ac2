/*
 * Provides the side panel for the add-symbol tool: a file-chooser-like browser limited to
 * "viewsymbol" files, which starts in the symbols directory and is built lazily the first time
 * getPanel is called. Selecting a file passes it to the tool so it can be previewed and placed by
 * mouse. Double-clicking inserts it at (0, 0) in the active view straight away and switches to the
 * selection tool. As a view observer, the panel moves the assistant's home directory to the active
 * or last saved view, enables or disables the chooser as views open and close, and refreshes the
 * listing when a symbol is saved into the directory being shown.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.common.filechooserlike.AbstractFileChooserLikeItem;
import com.callazo.green.builder.common.filechooserlike.FileChooserLikeItem;
import com.callazo.green.builder.common.filechooserlike.FileChooserLikePanel;
import com.callazo.green.builder.common.filechooserlike.MiscellaneousLocation;
import com.callazo.green.builder.foundation.FoundationObserver;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AddSymbolActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.SymbolFileChooserLikeItem;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.imageio.ExtensionFileFilter;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

public class SymbolToolProperties extends ToolPropertiesPanelAbstract implements PropertyPanel, FileChooserLikePanel.Notification, ViewObserver, FoundationObserver {
    private FileChooserLikePanel likeFileChooser;
    private AddSymbolActuator addSymbolActuator;
    private LanguageInfo lookup;
    private ViewDirector viewDirector;
    private ToolBox toolBox;
    private MiscellaneousDirectoryAssistant miscellaneousDirectoryAssistant;
    private PreferencesContainer preferences;
    private SwingSymbolSerializeInInteraction swingSymbolSerializeInInteraction;
    private String lastSymbolLocationPrefKey;

    public SymbolToolProperties(ViewDirector viewDirector, ToolBox toolBox, ActuatorsDirector director, LanguageInfo lookup, PreferencesContainer preferences, SwingSymbolSerializeInInteraction swingSymbolSerializeInInteraction) {
        this.viewDirector = viewDirector;
        this.toolBox = toolBox;
        // Must come after toolBox is assigned, because the key is derived from the toolbox's view
        // class.
        initPreferencesKey();
        addSymbolActuator = (AddSymbolActuator) director.getActuator(AddSymbolActuator.class);
        this.lookup = lookup;
        this.preferences = preferences;
        this.swingSymbolSerializeInInteraction = swingSymbolSerializeInInteraction;
        // This assistant builds symbol items instead of generic ones and adds a shortcut to the
        // symbols views directory on top of the inherited locations.
        miscellaneousDirectoryAssistant = new MiscellaneousDirectoryAssistant(lookup) {
            @Override
            public FileChooserLikeItem createFileChooserLikeItem(File file) {
                return new SymbolFileChooserLikeItem(file);
            }

            @Override
            protected void initialize(LanguageInfo languageInfo) {
                super.initialize(languageInfo);
                super.addMiscellaneousLocation(new MiscellaneousLocation(getSymbolsFileChooser(), VbImage.SYMBOL_VIEWS_DIRECTORY.getIcon(), languageInfo.getText("go-to-symbols-views")));
            }
        };
        viewDirector.addViewObserver(this);
    }

    private void initPreferencesKey() {
        String className = toolBox.getViewClassKey().getName();
        int index = className.lastIndexOf('.');
        if (index > -1) {
            // The index points at the dot, so the simple name keeps its leading dot. For example,
            // "a.b.Foo" becomes ".Foo", and the key reads "last-symbol-location .Foo <version>".
            className = className.substring(index);
        }
        lastSymbolLocationPrefKey = "last-symbol-location " + className + " " + CJProduct.getVersion();
    }

    /**
     * The first call builds the chooser. Observer methods check likeFileChooser for null because
     * they can run before this happens.
     */
    public JPanel getPanel() {
        if (likeFileChooser == null) {
            initializePanel();
        }
        return likeFileChooser.getPanel();
    }

    private void initializePanel() {
        viewDirector.getActiveView();
        // Start in the symbols directory
        File file = miscellaneousDirectoryAssistant.getSymbolsFile();
        SymbolFileChooserLikeItem sfcli = new SymbolFileChooserLikeItem(file);
        //finally, create the panel
        likeFileChooser = new FileChooserLikePanel(new ExtensionFileFilter(new String[]{"viewsymbol"}), sfcli, this, miscellaneousDirectoryAssistant.getMiscellaneousLocations(), lookup, preferences);
    }

    public String getTitle() {
        return lookup.getText("tools.add-symbol-window-title");
    }

    /**
     * Folders, and an empty selection, send null, which lets the tool drop any current preview.
     */
    public void itemSelected(FileChooserLikeItem item) {
        File file = null;
        if (item != null && !item.isContainer()) {
            file = ((AbstractFileChooserLikeItem) item).getFile();
        }
        tool.activateTool(file);
    }

    public void itemDoubleClicked(FileChooserLikeItem item) {
        if (item != null && !item.isContainer()) {
            File file = ((AbstractFileChooserLikeItem) item).getFile();
            // Configures the shared callback with zero offset, matching the (0, 0) position passed
            // to actuate.
            swingSymbolSerializeInInteraction.setupUsage(file, 0, 0);
            addSymbolActuator.actuate(file, 0, 0, viewDirector.getActiveView(), viewDirector, lookup, this, swingSymbolSerializeInInteraction);
            toolBox.toolChanged(toolBox.getTool(SelectionTool.class));
        }
    }

    public void activeViewChanged(View view) {
        if (view == null) {
            return;
        }
        miscellaneousDirectoryAssistant.setHomeDirectory(view);
    }

    public void viewOpened(View view) {
        if (likeFileChooser != null) {
            likeFileChooser.setEnabled(true);
        }
    }

    /**
     * The chooser is disabled only when closing a view leaves no active view.
     */
    public void viewClosed(View view) {
        if (likeFileChooser != null && viewDirector.getActiveView() == null) {
            likeFileChooser.setEnabled(false);
        }
    }

    /**
     * Unsaved and unnamed views are ignored. Symbol files can only affect the listing, while any
     * other saved file moves the home directory to that view.
     */
    public void viewSaved(View view) {
        if (view.getFile() == null) {
            return;
        }
        if (!view.isNamedView()) {
            return;
        }

        if (view.getFile().getName().toLowerCase().endsWith("viewsymbol")) {
            // Nothing to refresh until the panel has been built.
            if (likeFileChooser == null) {
                return;
            }
            SymbolFileChooserLikeItem currentItem = (SymbolFileChooserLikeItem) likeFileChooser.getCurrentItem();
            // Refreshes only if the symbol was saved into the directory currently displayed. This
            // assumes the current item is a SymbolFileChooserLikeItem, which is what this panel
            // creates.
            if (view.getFile().getParentFile().equals(currentItem.getFile())) {
                likeFileChooser.refresh();
            }
        } else {
            miscellaneousDirectoryAssistant.setHomeDirectory(view);
        }
    }

    public void reportStartupError(String errorMessage, FoundationObserver.ErrorType errorType) {
    }

    public void startUpComplete() {
    }

    /**
     * Requires the chooser to be built. A missing key or a stored path that no longer exists
     * leaves the current location unchanged.
     */
    private void restorePreferences() {
        // The node comes from the runtime class's package, so subclasses in other packages read
        // and write a different node.
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        String location = prefs.get(lastSymbolLocationPrefKey, null);
        if (location == null) {
            return;
        }
        File file = new File(location);
        if (!file.exists()) {
            return;
        }
        likeFileChooser.setCurrentItem(new SymbolFileChooserLikeItem(file));
    }

    public void aboutToShutDown() {
    }

    /**
     * Stores the absolute path of the chooser's current item under the version- and view-specific
     * key. Requires the chooser to be built.
     */
    private void savePreferences() {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        AbstractFileChooserLikeItem item = (AbstractFileChooserLikeItem) likeFileChooser.getCurrentItem();
        String location = item.getFile().getAbsolutePath();
        prefs.put(lastSymbolLocationPrefKey, location);
    }

    public void shutdownComplete() {
    }

    /**
     * Does nothing before the panel exists.
     */
    public void refresh() {
        if (likeFileChooser != null) {
            likeFileChooser.refreshIfNeeded();
        }
    }
}
