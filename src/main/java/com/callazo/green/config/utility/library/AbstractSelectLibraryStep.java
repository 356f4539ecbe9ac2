/*
 * Base for a wizard step in which the user picks a library file and one entry inside it. The file
 * is opened as a ZipLibrary, its entries fill the combo box, and choosing an entry fills the path
 * field and description area. displayed() either skips ahead with an entry given at construction
 * or restores the last library from the INI file. finish() builds a LibraryEntry from the widgets,
 * runs the subclass validate(), passes the entry to instantiateLibraryInfo and records the path
 * and entry name for next time. Subclasses supply node type, validation, editability and when Next
 * is enabled.
 */
package com.callazo.green.config.utility.library;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.ui.utility.ImageComboBoxCellRenderer;
import com.callazo.green.config.utility.ConfigUtility;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.controller.proxy.LibraryEntry;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryInvalidException;
import com.callazo.green.core.proxy.library.ZipLibrary;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Implements ImageHavingThing so the combo renderer can ask getImage for each row's icon.
 */
public abstract class AbstractSelectLibraryStep implements StepInterface, ImageComboBoxCellRenderer.ImageHavingThing {
    private ConfigMainFrame configMainFrame;
    protected StepManager stepManager;
    protected LibraryEntryOverlord overlord;
    protected LibraryInfo libraryContainer;
    protected CoreNode parentNode;
    protected JPanel mainPanel = null;
    protected JTextField libraryFileTextField = new JTextField();
    protected JComboBox entryComboBox = new JComboBox();
    protected JTextArea descriptionArea = new JTextArea();
    /**
     * Set true on each display and on each combo selection; autoSelectEntry reads it to decide
     * whether to pick the first entry.
     */
    protected boolean autoSelect = true;
    /**
     * Cleared after the first display, so the skip-ahead and the INI restore in displayed() happen
     * at most once.
     */
    private boolean isFirstTimeDisplayed = true;
    private JButton browseButton = new JButton("Browse...");
    /**
     * Starts as the entry given to the constructor, is replaced by combo selections, and is
     * rebuilt from the widgets in finish().
     */
    private LibraryEntry selectedEntry = null;
    public LibraryEntry getSelectedEntry() { return selectedEntry; }
    private File libraryFile = null;
    protected File getLibraryFile() { return libraryFile; }
    /**
     * Kept in a field so populateEntries can detach it while it refills the combo and reattach it
     * afterwards.
     */
    private ItemListener itemListener = null;

    /**
     * Section and keys in the INI file where finish() saves, and the getInitial methods read, the
     * last library path and entry name.
     */
    private final String INI_SECTION = "Library";
    private final String INI_LAST_LIBRARY = "LastLibraryFile";
    private final String INI_LAST_ENTRY = "LastLibraryEntry";

    public AbstractSelectLibraryStep(ConfigMainFrame configMainFrame,
                                     StepManager stepManager,
                                     LibraryEntryOverlord overlord,
                                     CoreNode parentNode,
                                     LibraryInfo libraryContainer,
                                     LibraryEntry initialEntry) {
        this.configMainFrame = configMainFrame;
        this.stepManager = stepManager;
        this.overlord = overlord;
        this.parentNode = parentNode;
        this.libraryContainer = libraryContainer;
        this.selectedEntry = initialEntry;
        // The renderer takes this step as its image source, so each row's icon comes from getImage
        // below.
        LibraryCellRenderer renderer = new LibraryCellRenderer(this);
        entryComboBox.setRenderer(renderer);
        // Creates itemListener, which populateEntries later removes and re-adds around each
        // refill.
        setupListeners();
    }

    /**
     * Call when the step begins to load, but before
     * shown to the user and before a worker thread is created.
     *
     * @return true if the step can continue.
     */
    public boolean start() {
        return true;
    }

    /**
     * Call when the step is displayed to the user, but before a worker thread
     * is created.
     *
     * @return true if the step is ready to continue.
     */
    public boolean displayed() {
        autoSelect = true;
        // Refills the combo from the entry's own file without auto-selecting, so setSelectedEntry
        // below can find the entry's name among the loaded items.
        if ((selectedEntry != null) && (selectedEntry.getLibraryFile() != null)) {
            updateEntryChoices(selectedEntry.getLibraryFile(), false);
        }
        setSelectedEntry(selectedEntry);
        // If an entry has been specified, just select it and move on.

        // If not, fill in the library and the entry as best it can.

        if (isFirstTimeDisplayed) {
            // With a preset entry on the first display, the step advances at once and returns
            // before enableNextAppropriately runs.
            if (getSelectedEntry() != null) {
                isFirstTimeDisplayed = false;
                stepManager.goNext();
                return true;
            } else {
                // No preset entry: try to restore the last library file and entry saved in the INI
                // file.
                setupInitialValues();
            }
        }
        isFirstTimeDisplayed = false;
        enableNextAppropriately();
        return true;
    }

    private void setupInitialValues() {
        // Null when the INI holds no path or only blanks, in which case the fields stay empty.
        libraryFile = getInitialLibraryFile();
        if (libraryFile == null) {
            return;
        }
        // Opens and closes the file only as a probe; if it is not a valid library the step returns
        // quietly, with no path shown and no entries loaded.
        try {
            ZipLibrary zipLib = new ZipLibrary(libraryFile.getAbsolutePath(), Library.LIBRARY_TYPE, Library.READ_MODE);
            zipLib.close();
        } catch (LibraryInvalidException e) {
            return;
        }

        if (libraryFile != null) {
            libraryFileTextField.setText(libraryFile.getAbsolutePath());
        }
        // First fill loads the entries without choosing one; if no entry name was saved, nothing
        // is selected.
        updateEntryChoices(libraryFile, false);
        String entry = getInitialEntry();
        if ((entry == null) || (entry.equals(""))) {
            return;
        }
        // The saved name is only checked for being non-empty; this refill runs autoSelectEntry,
        // which, with autoSelect set by displayed(), selects the first entry.
        updateEntryChoices(libraryFile, true);
    }

    protected File getInitialLibraryFile() {
        String lastLibrary = configMainFrame.getSiteBuilderController().getINIFile().
                getString(INI_SECTION, INI_LAST_LIBRARY, "");
        // Blank or missing values mean no remembered library; a non-blank path is returned without
        // checking that the file exists.
        if ((lastLibrary == null) || (lastLibrary.trim().equals(""))) { return null; }
        return new File(lastLibrary);
    }

    protected String getInitialEntry() {
        return configMainFrame.getSiteBuilderController().getINIFile().
                getString(INI_SECTION, INI_LAST_ENTRY, "");
    }

    protected abstract void instantiateLibraryInfo(LibraryEntry libraryEntry, CoreNode node);

    public boolean finish() {
        // The entry is built from the current widgets rather than taken from the combo item, so a
        // typed name or edited description is captured, with the subclass's node type.
        selectedEntry = new LibraryEntry(libraryFile, getSelectedEntryName(), descriptionArea.getText(), getNodeType());
        // On failed validation nothing is passed on or saved, and false keeps the wizard on this
        // step.
        if (!validate()) {
            return false;
        }
        instantiateLibraryInfo(getSelectedEntry(), parentNode);
        // Remember the last library used.
        configMainFrame.getSiteBuilderController().getINIFile().
                setString(INI_SECTION, INI_LAST_LIBRARY, libraryFileTextField.getText());
        configMainFrame.getSiteBuilderController().getINIFile().
                setString(INI_SECTION, INI_LAST_ENTRY, getSelectedEntryName());
        return true;
    }

    protected abstract short getNodeType();

    /**
     * Returns 0 when nothing is selected or the selection is typed text rather than a loaded
     * entry.
     */
    protected short getSelectedEntryNodeTypeInternal() {
        Object o = entryComboBox.getSelectedItem();
        if (o == null) {
            return 0;
        }
        if (o instanceof EntryForComboBoxes)
            return (short) ((EntryForComboBoxes) o).entry.getNodeType();
        return 0;
    }

    /**
     * In an editable combo a typed name that matches no item comes back as a String, so the editor
     * text is used instead.
     */
    protected String getSelectedEntryName() {
        Object o = entryComboBox.getSelectedItem();
        if ((o != null) && (o instanceof EntryForComboBoxes))
            return ((EntryForComboBoxes) o).entry.getEntryName();
        return entryComboBox.getEditor().getItem().toString();
    }

    /**
     * Matches names case-insensitively and selects the first match; with no match the current
     * selection is left as it is. Every item is cast, so the combo must hold only
     * EntryForComboBoxes.
     */
    protected void setSelectedEntryName(String entryText) {
        for (int index = 0; index < entryComboBox.getModel().getSize(); index++) {
            EntryForComboBoxes entry = (EntryForComboBoxes) entryComboBox.getItemAt(index);
            if (entry.entry.getEntryName().equalsIgnoreCase(entryText)) {
                entryComboBox.setSelectedIndex(index);
                return;
            }
        }
    }

    /**
     * Wraps a LibraryEntry for the combo; toString gives the entry name, which the editor and list
     * show. isEnabled is used in this class only by the renderer, to draw the row greyed out.
     */
    protected class EntryForComboBoxes {
        private LibraryEntry entry;
        private boolean isEnabled;

        public EntryForComboBoxes(LibraryEntry entry, boolean isEnabled) {
            this.entry = entry;
            this.isEnabled = isEnabled;
        }

        public String toString() {
            return entry.getEntryName();
        }
    }

    private class LibraryCellRenderer extends ImageComboBoxCellRenderer {
        JLabel emptyLabel = new JLabel();

        public LibraryCellRenderer(ImageComboBoxCellRenderer.ImageHavingThing imageHolder) {
            super(imageHolder);
        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            // Null is the value shown when no item is selected, as after populateEntries clears
            // the selection; a blank label is returned instead of calling the base renderer with
            // it.
            if (value == null)
                return emptyLabel;
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            c.setEnabled(((EntryForComboBoxes) value).isEnabled);
            return c;
        }
    }

    protected abstract boolean validate();

    public JPanel getPanel() {
        // A new panel is built on each call and stored in mainPanel, which browse() also uses as
        // the parent of its dialog.
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));
        mainPanel.add(ComponentUtility.getSideBySideComponentsWithHeaderPanel("Library File:",
                libraryFileTextField, browseButton));
        mainPanel.add(ComponentUtility.getEtchedLine());
        mainPanel.add(ComponentUtility.getComponentWithHeaderPanel(entryComboBox, "Entry Name:"));
        mainPanel.add(ComponentUtility.getEtchedLine());
        mainPanel.add(new JLabel("Description:"));
        mainPanel.add(getDescriptionPanel());
        // The path cannot be typed; it changes only through Browse or by selecting an entry.
        libraryFileTextField.setEditable(false);
        // These run after getDescriptionPanel, which sets the description read-only, so the
        // subclass's choice is the one that applies.
        entryComboBox.setEditable(areEntryAndDescriptionEditable());
        descriptionArea.setEditable(areEntryAndDescriptionEditable());
        if (!areEntryAndDescriptionEditable()) {
            // A read-only description is given the combo's background so it looks like a fixed
            // field.
            descriptionArea.setBackground(entryComboBox.getBackground());
        }
        // Preselects the subclass's initial entry name among whatever items are loaded at this
        // point.
        setSelectedEntryName(getInitialSelectedEntry());
        mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return mainPanel;
    }

    protected abstract String getInitialSelectedEntry();

    protected abstract boolean areEntryAndDescriptionEditable();

    protected abstract String getInstructionsFormat();

    private JPanel getDescriptionPanel() {
        JPanel panel = new JPanel();
        JScrollPane scroll = new JScrollPane(descriptionArea,
                JScrollPane.
                        VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        panel.setLayout(new BorderLayout());
        panel.add(scroll, BorderLayout.CENTER);
        descriptionArea.setLineWrap(true);
        descriptionArea.setEditable(false);
        descriptionArea.setWrapStyleWord(true);
        descriptionArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The very large preferred width lets the box layout stretch the scroll pane, while its
        // height stays between 37 and 75 pixels.
        scroll.setPreferredSize(new Dimension(Integer.MAX_VALUE, 75));
        scroll.setMinimumSize(new Dimension(0, 37));
        scroll.setMaximumSize(new Dimension(0, 75));
        // Uses the combo's font so the description matches the entry name above it.
        descriptionArea.setFont(entryComboBox.getFont());
        return panel;
    }

    protected void setupListeners() {
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                browse();
            }
        }

        );
        itemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                // A change fires DESELECTED for the old item and SELECTED for the new one; only
                // the latter is handled so each change is processed once.
                if (ie.getStateChange() == ItemEvent.SELECTED) {
                    autoSelect = true;
                    setSelectedEntry();
                    enableNextAppropriately();
                }
            }
        };
        entryComboBox.addItemListener(itemListener);
        // Typing in the editor fires no item event, so each key release rechecks whether Next
        // should be enabled.
        entryComboBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                enableNextAppropriately();
            }
        }

        );

    }

    protected abstract void enableNextAppropriately();

    private void browse() {
        // Browsing is possible only with an active tree view that has a selected node; otherwise
        // the button does nothing.
        TreeView view = configMainFrame.getSiteBuilderController().
                getTreeViewLord().getActiveView();
        if (view == null)
            return;
        CoreNode coreNode = view.getSelectedCoreNode();
        if (coreNode == null)
            return;

        // The current choices are passed to the overlord, which shows the browse dialog and
        // returns the chosen file or null.
        LibraryEntry currentEntry = new LibraryEntry(libraryFile, getSelectedEntryName(), descriptionArea.getText(), getNodeType());
        File file = overlord.browseForLibrary(mainPanel, currentEntry);
        if (file == null)
            return;
        // Ensures the "library" extension, which updateEntryChoices requires before it will read
        // the file.
        file = ConfigUtility.getFileWithCorrectExtension(file, "library");
        libraryFile = file;
        libraryFileTextField.setText(file.getAbsolutePath());
        // Loads the new file's entries and lets autoSelectEntry pick one.
        updateEntryChoices(libraryFile, true);
        enableNextAppropriately();
    }

    private void setSelectedEntry() {
        // Typed text is ignored; only a loaded entry updates the selection.
        Object o = entryComboBox.getSelectedItem();
        if (o instanceof EntryForComboBoxes)
            setSelectedEntry(((EntryForComboBoxes) o).entry);
    }

    private void setSelectedEntry(LibraryEntry entry) {
        // Null clears the stored entry but leaves the widgets as they are.
        selectedEntry = entry;
        if (entry == null) {
            return;
        }
        // The library file follows the chosen entry, so selecting an entry also switches the file
        // used by finish() and browse().
        libraryFile = selectedEntry.getLibraryFile();
        libraryFileTextField.setText(libraryFile == null ? "" : libraryFile.getAbsolutePath());
        setSelectedEntryName(selectedEntry.getEntryName());
        descriptionArea.setText(selectedEntry.getDescription());
        // Scrolls the description back to its start after the text is replaced.
        descriptionArea.setCaretPosition(0);
        enableNextAppropriately();
    }


    public SwingWorker getWorker() {
        return null;
    }

    public String getHelpID() {
        return HelpLinks.HELP_LINK_5.toString();
    }

    public boolean isDynamicStep() {
        return true;
    }

    public boolean isCancelable() {
        return false;
    }

    public boolean cancel() {
        return true;
    }

    /**
     * The parameter hides the field of the same name: the parameter decides whether
     * autoSelectEntry runs, and the field decides inside it whether the first entry is taken.
     */
    private void updateEntryChoices(File currentFile, boolean autoSelect) {
        try {
            // A null file or a name not ending in "library" empties the combo instead of loading
            // it.
            if (currentFile != null && currentFile.getName().endsWith("library")) {
                populateEntries(currentFile);
                if (autoSelect) {
                    autoSelectEntry();
                }
            } else {
                populateEntries(null);
            }
        } catch (LibraryInvalidException e) {
            // The error text is stored on the shared LibraryInfo, where EventTemplateStep checks
            // hasErrorOccurred and LastStep shows getError.
            libraryContainer.setError(e.toString());
            JOptionPane.showMessageDialog(stepManager.getWizardDialog(), "The selected library is invalid or corrupt.", "Error Reading Library", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void populateEntries(File libraryFile) throws LibraryInvalidException {
        ZipLibrary zipLib;
        // Removing the listener keeps removeAllItems and addItem from running the selection
        // handling for each change.
        entryComboBox.removeItemListener(itemListener);
        entryComboBox.removeAllItems();
        try {
            // A missing file leaves the combo empty without an exception; the finally block still
            // runs.
            if ((libraryFile == null) || (!libraryFile.exists())) {
                return;
            }
            zipLib = new ZipLibrary(libraryFile.getAbsolutePath(), Library.LIBRARY_TYPE, Library.READ_MODE);
            try {
                // One combo item per library entry, in the order getEntries returns them.
                Iterator iterator = zipLib.getEntries().iterator();
                while (iterator.hasNext()) {
                    ZipLibrary.Entry manifestEntry = (ZipLibrary.Entry) iterator.next();
                    LibraryEntry libraryEntry = new LibraryEntry(libraryFile,
                            manifestEntry.getName(),
                            manifestEntry.getNotation(),
                            manifestEntry.getNodeType()
                    );
                    entryComboBox.addItem(createComboBoxEntry(libraryEntry));
                }
            } finally {
                // The library is closed even when reading its entries throws.
                zipLib.close();
            }
        } finally {
            // Runs on every path, including errors: the combo ends with no selection and its
            // listener attached again.
            entryComboBox.setSelectedItem(null);
            entryComboBox.addItemListener(itemListener);
        }

    }

    /**
     * Hook for subclasses; this version marks every entry enabled.
     */
    protected AbstractSelectLibraryStep.EntryForComboBoxes createComboBoxEntry(LibraryEntry libraryEntry) {
        return new EntryForComboBoxes(libraryEntry, true);
    }

    protected void autoSelectEntry() {
        // Picks the first entry when autoSelect is set or no name is selected; with an empty combo
        // nothing happens. Example: three loaded entries lead to index 0 being selected and copied
        // into the path field and description.
        if (autoSelect || getSelectedEntryName().equals("")) {
            if (entryComboBox.getModel().getSize() == 0)
                return;
            entryComboBox.setSelectedIndex(0);
            // Copies the chosen item into selectedEntry and the fields directly rather than
            // relying only on the listener.
            setSelectedEntry();
        }
    }

    protected abstract String getNodeTypeText();

    public ImageIcon getImage(Object value) {
        // Only wrapped entries get an icon, chosen by their node type.
        if (!(value instanceof EntryForComboBoxes)) {
            return null;
        }
        return ConfigIconContainer.getNodeIcon(((EntryForComboBoxes) value).entry.getNodeType(), false);
    }

    public static boolean validateLibraryProductAndVersion(Component parent, File libraryFile) {
        ZipLibrary zipLib = null;
        try {
            // Opens the file, hands it to the check below and closes it in finally; when the file
            // cannot be opened as a library this method returns true.
            zipLib = new ZipLibrary(libraryFile.getAbsolutePath(), Library.LIBRARY_TYPE, Library.READ_MODE);
            return validateLibraryProductAndVersion(parent, zipLib);
        } catch (LibraryInvalidException e) {
            return true;
        } finally {
            if (zipLib != null) {
                zipLib.close();
            }
        }
    }

    public static boolean validateLibraryProductAndVersion(Component parent, ZipLibrary zipLib) {
        // Libraries reporting a version below 6 get an error dialog and a false result.
        if (zipLib.getVersion() < 6) {
            JOptionPane.showMessageDialog(parent, "The version of this library is not supported by the current version of SiteBuilder.", "Library Version Incompatibility!", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
}
