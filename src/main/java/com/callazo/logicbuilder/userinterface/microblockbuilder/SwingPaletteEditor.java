/*
 * Builds a modal Swing dialog for editing palette sections and palette items, and passes each user
 * action to a PaletteEditor backend that holds the sections, the current selection and the
 * drawing. Control runs both ways: buttons and clicks on the drawing panel call the editor, and
 * the editor calls back through updatePaletteSections and updateCurrentPaletteItem to refresh the
 * form fields, which widgets are enabled, and the drawing. saveValues copies the form into the
 * current section and item when a field loses focus, when a combo selection changes, and before
 * each click in the drawing panel. show must come first, since it builds the widgets and then
 * creates the editor; OK calls the editor's save, while Cancel and the window's close box only
 * hide the dialog.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.PaletteEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Swing GUI for the PaletteEditor backend
 */
public class SwingPaletteEditor implements PaletteEditor.PaletteEditorInteraction {
    /**
     * Owner of the dialog, and also of the definition selection dialog opened when an item is
     * added.
     */
    private JFrame parent;
    /**
     * Handed to each new PaletteEditor; the editor passes a librarian back when it asks for a
     * definition.
     */
    private Librarian librarian;
    private LanguageInfo languageInfo;
    /**
     * Only forwarded to MicroblockDefinitionSelectionDialog.
     */
    private boolean isAdvancedMode;

    /**
     * Null until show runs initialize, and replaced by a new editor on each show; every listener
     * reads this field at event time, so all of them reach the current editor.
     */
    private PaletteEditor editor;


    /**
     * Built once by setupUI and then only hidden, so later calls to show reuse the same window and
     * widgets.
     */
    private JDialog dialog;

    /**
     * Section form widgets: initializeSectionInfo fills them, saveValues reads them, and
     * enableItemsAppropriately enables or disables them.
     */
    private JTextField sectionImageResourceKeyField;
    private JTextField sectionDisplayNameResourceKeyField;
    private JTextField sectionMnemonicResourceKeyField;
    /**
     * Labels show the resolved display name and mnemonic of the current section; they are never
     * read back by saveValues.
     */
    private JLabel sectionDisplayNameLabel;
    private JLabel sectionMnemnicLabel;
    private JComboBox sectionConditionalComboBox;
    private JComboBox sectionRestrictionLevelComboBox;
    private JTextField sectionOrderField;
    private JTextField sectionLibraryName;

    /**
     * Item form widgets, filled by initializeItemInfo and read by saveValues.
     */
    private JTextField itemImageResourceKeyField;
    private JTextField itemDisplayNameResourceKeyField;
    private JLabel itemDisplayNameLabel;
    private JComboBox itemRestrictionLevelComboBox;

    /**
     * Drawing surface whose painting and size both come from the editor.
     */
    private SectionPanel sectionPanel;
    /**
     * Kept as a field because the same instance is removed and re-added around every programmatic
     * refresh of the combo boxes.
     */
    private Action saveChangesComboBoxChangeAction;

    // keep reference to these so we know when to enable/disable them
    private JButton removeSectionButton;
    private JButton removePaletteItemButton;

    /**
     * Only stores its arguments; nothing is built until show.
     */
    public SwingPaletteEditor(JFrame parent, Librarian librarian, LanguageInfo languageInfo, boolean isAdvancedMode) {
        this.parent = parent;
        this.librarian = librarian;
        this.languageInfo = languageInfo;
        this.isAdvancedMode = isAdvancedMode;
    }

    /**
     * Update the list of palette sections shown in the GUI.
     */
    @Override
    public void updatePaletteSections() {
        // Refreshes only the section fields; the item fields are refreshed by
        // updateCurrentPaletteItem.
        initializeSectionInfo(); // update section ordering info
        enableItemsAppropriately(); // enable/disable section-related GUI items
        // Must run before repaint so the scroll pane learns the new extent of the drawing.
        sectionPanel.updateSize(); // new section means new size

        sectionPanel.repaint(); // update image
    }

    /**
     * Show information related to the current palette item
     */
    @Override
    public void updateCurrentPaletteItem() {
        enableItemsAppropriately(); // keep GUI manipulatablity up-to-date
        initializeItemInfo(); // show current information
        sectionPanel.repaint(); // new currently selected item will need to be highlighted
    }

    /**
     * Widgets are built before initialize because initialize fills them and enables or disables
     * them; because the dialog is modal, setVisible(true) blocks until close hides it.
     */
    public void show() {
        setupUI();
        initialize();
        dialog.setVisible(true);
    }

    private void initialize() {
        // The editor receives this object as its callback target, and editor.initialize must run
        // before the info methods, which read the current section and item from it.
        editor = new PaletteEditor(librarian, this, languageInfo);
        editor.initialize();
        initializeSectionInfo();
        initializeItemInfo();
        enableItemsAppropriately();
    }

    private void setupUI() {
        if (dialog != null) return; // no need to build twice
        dialog = new JDialog(parent, "Palette Editor", true);
        // The close box does nothing by itself; the window listener sends it through close(false),
        // the same path as Cancel.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                SwingPaletteEditor.this.close(false);
            }
        });
        dialog.setSize(1000, 850);
        dialog.setLocationRelativeTo(dialog.getParent());
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        panel.add(getCenterPanel(), BorderLayout.CENTER);
        panel.add(getBottomButtonPanel(), BorderLayout.SOUTH);
        dialog.getContentPane().add(panel);

        // Runs after getCenterPanel has created every field and combo box, because it dereferences
        // all of them.
        setupListeners();
    }

    /**
     * Ensures that changes made by the user within these fields are carried over to the current
     * section and palette item. Whenever a field loses focus, or a combo box selection changes,
     * saveValues() is called to save the current state of the fields.
     */
    private void setupListeners() {

        // One shared listener saves every section and item field whenever any one of them loses
        // focus. Typed text reaches the model through this listener, or when the section panel is
        // clicked, so text still in a field is otherwise not saved until focus leaves it.
        FocusListener focusListener = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent focusEvent) {
                saveValues();
            }
        };


        sectionImageResourceKeyField.addFocusListener(focusListener);
        sectionDisplayNameResourceKeyField.addFocusListener(focusListener);
        sectionMnemonicResourceKeyField.addFocusListener(focusListener);
        sectionOrderField.addFocusListener(focusListener);
        sectionLibraryName.addFocusListener(focusListener);
        sectionConditionalComboBox.addFocusListener(focusListener);
        sectionRestrictionLevelComboBox.addFocusListener(focusListener);

        itemImageResourceKeyField.addFocusListener(focusListener);
        itemDisplayNameResourceKeyField.addFocusListener(focusListener);
        itemRestrictionLevelComboBox.addFocusListener(focusListener);

        // Combo boxes also save when their selection changes, because picking with the mouse does
        // not always move focus out of the combo.
        saveChangesComboBoxChangeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                saveValues();
            }
        };
        sectionConditionalComboBox.addActionListener(saveChangesComboBoxChangeAction);
        sectionRestrictionLevelComboBox.addActionListener(saveChangesComboBoxChangeAction);

        itemRestrictionLevelComboBox.addActionListener(saveChangesComboBoxChangeAction);
    }

    /**
     * The drawing panel fills the center, and the forms stack on the east side; the vertical glue
     * pushes the create-library button to the bottom.
     */
    private Component getCenterPanel() {
        JPanel outterPanel = new JPanel(new BorderLayout());

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.add(getPaletteSectionOptionsPanel());
        innerPanel.add(Box.createVerticalStrut(10));
        innerPanel.add(getPaletteItemOptionsPanel());
        innerPanel.add(Box.createVerticalStrut(10));

        innerPanel.add(Box.createVerticalGlue());
        innerPanel.add(getCreateLibraryButtonPanel());

        outterPanel.add(getSectionImagePanel(), BorderLayout.CENTER);
        outterPanel.add(innerPanel, BorderLayout.EAST);

        return outterPanel;
    }

    private Component getSectionImagePanel() {
        JPanel panel = new JPanel(new BorderLayout());
        // Wrapped in a black bordered panel inside a scroll pane; the scroll pane sizes to that
        // panel, whose preferred size follows the section panel's size set by updateSize.
        sectionPanel = new SectionPanel();

        JPanel bufferPanel = new JPanel(new BorderLayout());
        bufferPanel.add(sectionPanel, BorderLayout.CENTER);
        bufferPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(10,10,10,10)));
        bufferPanel.setBackground(Color.black);
        bufferPanel.setOpaque(true);

        panel.add(new JScrollPane(bufferPanel), BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder(0,0,0,10));

        // Add a mouse listener to the section panel that checks to see what element was clicked on, that way we can decide what data to put in the other fields.
        sectionPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                // Saving first writes pending edits into the section and item that are selected
                // before the click; handleSelection may change the selection, and the callbacks
                // then refill the fields from the new selection.
                saveValues();
                editor.handleSelection(mouseEvent.getPoint());
            }
        });
        return panel;
    }

    /**
     * Creates the section widgets that setupListeners and the info methods use later.
     */
    private Component getPaletteSectionOptionsPanel() {
        sectionImageResourceKeyField = new JTextField();
        sectionDisplayNameResourceKeyField = new JTextField();
        sectionMnemonicResourceKeyField = new JTextField();
        sectionConditionalComboBox = new JComboBox();
        sectionRestrictionLevelComboBox = new JComboBox();
        sectionOrderField = new JTextField();
        sectionLibraryName = new JTextField();
        sectionDisplayNameLabel = new JLabel();
        sectionMnemnicLabel = new JLabel();

        // The combos are filled here, before any action listener exists, so the selection events
        // fired while items are added trigger no save.
        populateConditionalComboBox();
        populateLicenseRequiredComboBox(sectionRestrictionLevelComboBox);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Palette section"), BorderFactory.createEmptyBorder(0,10,10,10)));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(sectionImageResourceKeyField, "Header image resource key"));
        panel.add(Box.createVerticalStrut(10));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(sectionConditionalComboBox, "Visibility condition"));
        panel.add(Box.createVerticalStrut(10));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(sectionRestrictionLevelComboBox, "Restriction Level"));
        panel.add(Box.createVerticalStrut(10));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(sectionOrderField, "Order"));
        panel.add(Box.createVerticalStrut(10));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(sectionLibraryName, "Library"));
        panel.add(Box.createVerticalStrut(10));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(sectionDisplayNameResourceKeyField, "Display name resource key for main menu"));
        panel.add(getLabelPanel(sectionDisplayNameLabel));
        panel.add(Box.createVerticalStrut(10));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(sectionMnemonicResourceKeyField, "Mnemonic resource key for main menu"));
        panel.add(getLabelPanel(sectionMnemnicLabel));
        panel.add(Box.createVerticalStrut(10));

        panel.add(getSectionButtonPanel());

        return panel;
    }

    private Component getSectionButtonPanel() {
        // Acts on the editor's current section; enableItemsAppropriately enables this button only
        // when editor.canRemoveSection allows it.
        removeSectionButton = new JButton(new AbstractAction("Remove Section") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                editor.removePaletteSection(editor.getCurrentEditablePaletteSection());
            }
        });

        JButton addSectionButton = new JButton(new AbstractAction("Add Section") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // The interaction object asks the user which library the new section goes into.
                editor.addNewPaletteSection(new SwingAddNewSectionInteraction());
            }
        });

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalGlue());
        panel.add(addSectionButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(removeSectionButton);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    private Component getPaletteItemOptionsPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Palette Item"), BorderFactory.createEmptyBorder(0,10,0,10)));


        itemImageResourceKeyField = new JTextField();
        itemDisplayNameResourceKeyField = new JTextField();
        itemDisplayNameLabel = new JLabel();
        itemRestrictionLevelComboBox = new JComboBox();

        populateLicenseRequiredComboBox(itemRestrictionLevelComboBox);

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(itemImageResourceKeyField, "Image resource key"));
        panel.add(Box.createVerticalStrut(10));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(itemDisplayNameResourceKeyField, "Display name resource key"));
        panel.add(getLabelPanel(itemDisplayNameLabel));
        panel.add(Box.createVerticalStrut(10));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(itemRestrictionLevelComboBox, "Restriction Level"));
        panel.add(Box.createVerticalStrut(10));

        panel.add(Box.createVerticalStrut(10));
        panel.add(getPaletteButtonPanel());

        panel.add(Box.createVerticalStrut(10));
        panel.add(getMovePaletteButtonPanel());

        return panel;
    }

    private Component getLabelPanel(JLabel label) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(label);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    private Component getPaletteButtonPanel() {
        // Enabled whenever an item is selected, even when that item's text fields are disabled as
        // not editable.
        removePaletteItemButton = new JButton(new AbstractAction("Remove Item") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                editor.removePaletteItem(editor.getCurrentPaletteItem());
            }
        });

        JButton addPaletteItemButton = new JButton(new AbstractAction("Add Item") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // The interaction object asks the user for the item type and, where the editor
                // needs one, a definition.
                editor.addNewPaletteItem(new SwingNewItemInteraction());
            }
        });

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalGlue());
        panel.add(addPaletteItemButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(removePaletteItemButton);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }


    private Component getMovePaletteButtonPanel() {
        // Four icon-only buttons, each passing the current item to one of the editor's move
        // methods; the editor decides what each move does.
        BuilderButton moveBeforeButton = new BuilderButton(new ActionForImages(languageInfo.getImageIcon("move-up.png")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                editor.movePaletteItemBefore(editor.getCurrentPaletteItem());
            }
        });


        BuilderButton moveAfterButton = new BuilderButton(new ActionForImages(languageInfo.getImageIcon("move-down.png")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                editor.movePaletteItemAfter(editor.getCurrentPaletteItem());
            }
        });

        BuilderButton moveLeftButton = new BuilderButton(new ActionForImages(languageInfo.getImageIcon("move-left.png")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                editor.movePaletteItemLeft(editor.getCurrentPaletteItem());
            }
        });

        BuilderButton moveRightButton = new BuilderButton(new ActionForImages(languageInfo.getImageIcon("move-right.png")) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                editor.movePaletteItemRight(editor.getCurrentPaletteItem());
            }
        });

        // With glue only on the leading side, the four buttons sit against the right edge of the
        // row.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalGlue());

        panel.add(moveLeftButton);
        panel.add(Box.createHorizontalStrut(10));

        panel.add(moveBeforeButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(moveAfterButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(moveRightButton);

        return panel;

    }


    private Component getCreateLibraryButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        final JButton createNewLibraryButton = new JButton(new AbstractAction("Create new library") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // showInputDialog returns null on Cancel or close; only then is the call skipped,
                // so an empty name still reaches the editor.
                String newLibraryName = JOptionPane.showInputDialog(dialog, "Enter the library name:");
                if (newLibraryName != null) editor.createNewLibrary(newLibraryName);
            }
        });

        panel.add(Box.createHorizontalGlue());
        panel.add(createNewLibraryButton);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }


    /**
     * Lets an action carry only an icon, giving buttons with no text; subclasses supply
     * actionPerformed.
     */
    private abstract class ActionForImages extends AbstractAction {

        public ActionForImages(Icon icon) {
            super(null, icon);
        }
    }

    /**
     * Populate the visibility condition combo box with all conditional values.
     */
    private void populateConditionalComboBox() {
        // Clearing first keeps entries from doubling if the box is filled again; values are added
        // in enum declaration order.
        sectionConditionalComboBox.removeAllItems();
        PaletteSectionDefinition.Conditional[] conditionals = PaletteSectionDefinition.Conditional.values();
        for (int i = 0; i < conditionals.length; i++) {
            PaletteSectionDefinition.Conditional conditional = conditionals[i];
            sectionConditionalComboBox.addItem(conditional);
        }
    }

    /**
     * Populate the passed combo box with all restriction level values.
     */
    private static void populateLicenseRequiredComboBox(JComboBox restrictionLevelComboBox) {
        // Static and shared by the section and item combos, so both list the same RestrictionLevel
        // values in enum order.
        restrictionLevelComboBox.removeAllItems();
        RestrictionLevel[] levels = RestrictionLevel.values();
        for (int i = 0; i < levels.length; i++) {
            RestrictionLevel restrictionLevel = levels[i];
            restrictionLevelComboBox.addItem(restrictionLevel);
        }
    }


    private Component getBottomButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        JButton okButton = new JButton(new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                close(true);
            }
        });
        JButton cancelButton = new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                close(false);
            }
        });

        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));

        return panel;
    }

    /**
     * Saves through the editor only when asked; hiding instead of disposing keeps the dialog for
     * reuse and lets the blocked setVisible call in show return.
     */
    public void close(boolean saveSettings) {
        if(saveSettings) editor.save();
        dialog.setVisible(false);
    }

    /**
     * GUI component that draws items onto the screen.
     */
    private class SectionPanel extends JPanel {
        /**
         * Placeholder size until updateSize applies the editor's size.
         */
        public SectionPanel() {
            // set some sort of default size
            setPreferredSize(new Dimension(10, 10));
        }
        
        @Override
        protected void paintComponent(Graphics g) {
            // Painting is left entirely to the editor, which gets the panel's current size.
            Graphics2D graphics =  (Graphics2D) g;
            Dimension size = getSize();
            editor.paint(graphics, size);
        }

        /**
         * Update the size of this component based on the sections of the palette that we have drawn.
         * This will allow the parent scroll pane to know how much area this component needs.
         */
        public void updateSize() {
            // get new size from editor
            Dimension size = new Dimension(editor.getSize());
            // Copies the editor's size into a new Dimension; when it equals the current preferred
            // size the layout pass is skipped.
            if (size.equals(getPreferredSize())) return; // no change in size.

            // tell panel and everyone up the chain what the new size is.
            setPreferredSize(size);
            // Fixing minimum and maximum as well keeps layouts from stretching or shrinking the
            // panel away from the editor's size.
            setMinimumSize(size);
            setMaximumSize(size);
            // The parent is the black bordered panel and the grandparent is the scroll pane's
            // viewport; validating the viewport lays the view out again so the scroll bars match
            // the new size.
            invalidate();
            getParent().invalidate();
            getParent().getParent().validate();
        }
    }

    /**
     * Every flag starts false, so with nothing selected all section and item widgets and both
     * remove buttons are disabled.
     */
    private void enableItemsAppropriately() {
        boolean enablePaletteSectionFields = false;
        boolean enablePaletteItemFields = false;
        boolean canRemovePaletteSection = false;
        boolean canRemovePaletteItem = false;
        boolean canEditItemRestrictionLevel = false;

        // Section fields are enabled whenever a section is selected, but removing it also depends
        // on the editor's canRemoveSection.
        if (editor.getCurrentEditablePaletteSection() != null) {
            enablePaletteSectionFields = true;
            canRemovePaletteSection = editor.canRemoveSection(editor.getCurrentEditablePaletteSection());
        }
        // Example: a selected item that is not editable but has restrictions gets disabled text
        // fields, an enabled Remove Item button and an enabled restriction combo.
        if (editor.getCurrentPaletteItem() != null) {
            enablePaletteItemFields = editor.getCurrentPaletteItem().isEditable();
            canRemovePaletteItem = true;
            canEditItemRestrictionLevel = editor.getCurrentPaletteItem().hasRestrictions();
        }


        sectionImageResourceKeyField.setEnabled(enablePaletteSectionFields);
        sectionDisplayNameResourceKeyField.setEnabled(enablePaletteSectionFields);
        sectionMnemonicResourceKeyField.setEnabled(enablePaletteSectionFields);
        sectionConditionalComboBox.setEnabled(enablePaletteSectionFields);
        sectionRestrictionLevelComboBox.setEnabled(enablePaletteSectionFields);
        sectionOrderField.setEnabled(enablePaletteSectionFields);
        sectionLibraryName.setEnabled(enablePaletteSectionFields);

        itemImageResourceKeyField.setEnabled(enablePaletteItemFields);
        itemDisplayNameResourceKeyField.setEnabled(enablePaletteItemFields);

        removeSectionButton.setEnabled(canRemovePaletteSection);
        removePaletteItemButton.setEnabled(canRemovePaletteItem);

        itemRestrictionLevelComboBox.setEnabled(canEditItemRestrictionLevel);
    }

    /**
     * Populate the fields with the current section's information.
     */
    private void initializeSectionInfo() {
        // Without this, setSelectedItem below would fire saveValues partway through the refresh;
        // the order field still holds the previous section's order when the conditional combo is
        // set, so that save would copy the old order into the newly selected section.
        sectionConditionalComboBox.removeActionListener(saveChangesComboBoxChangeAction);
        sectionRestrictionLevelComboBox.removeActionListener(saveChangesComboBoxChangeAction);

        PaletteEditor.EditablePaletteSection currentEditablePaletteSection = editor.getCurrentEditablePaletteSection();
        if (currentEditablePaletteSection == null) {
            // just clear the fields
            sectionImageResourceKeyField.setText("");
            sectionDisplayNameResourceKeyField.setText("");
            sectionMnemonicResourceKeyField.setText("");
            sectionConditionalComboBox.setSelectedItem("");
            sectionRestrictionLevelComboBox.setSelectedItem("");
            sectionOrderField.setText("");
            sectionLibraryName.setText("");
            sectionDisplayNameLabel.setText("Value: ");
            sectionMnemnicLabel.setText("Value: ");
        } else {
            sectionImageResourceKeyField.setText(currentEditablePaletteSection.getImageResourceKey());
            sectionDisplayNameResourceKeyField.setText(currentEditablePaletteSection.getDisplayNameResourceKey());
            sectionMnemonicResourceKeyField.setText(currentEditablePaletteSection.getMnemonicResourceKey());
            // Setting the selection fires no save here, because the shared action was removed
            // above.
            sectionConditionalComboBox.setSelectedItem(currentEditablePaletteSection.getConditional());
            sectionRestrictionLevelComboBox.setSelectedItem(currentEditablePaletteSection.getRestrictionLevel());
            sectionOrderField.setText(Integer.toString(currentEditablePaletteSection.getOrder()));
            sectionLibraryName.setText(currentEditablePaletteSection.getLibraryName());

            sectionDisplayNameLabel.setText("Value: " + currentEditablePaletteSection.getDisplayName());
            sectionMnemnicLabel.setText("Value: " + currentEditablePaletteSection.getMnemonic());
        }

        // Re-adding after the earlier removal leaves exactly one copy of the shared action on each
        // combo.
        sectionConditionalComboBox.addActionListener(saveChangesComboBoxChangeAction);
        sectionRestrictionLevelComboBox.addActionListener(saveChangesComboBoxChangeAction);
    }

    /**
     * Populate the fields with the current item's information.
     */
    private void initializeItemInfo() {
        // Removed for the same reason as in initializeSectionInfo, so setting the restriction
        // level fires no save.
        itemRestrictionLevelComboBox.removeActionListener(saveChangesComboBoxChangeAction);

        PaletteEditor.EditablePaletteItem currentEditablePaletteItem = editor.getCurrentPaletteItem();
        // With no item, the restriction combo keeps its last selection; enableItemsAppropriately
        // disables it in that case.
        if (currentEditablePaletteItem == null) {
            itemImageResourceKeyField.setText("");
            itemDisplayNameResourceKeyField.setText("");
            itemDisplayNameLabel.setText("Display Value: ");
        } else {
            itemImageResourceKeyField.setText(currentEditablePaletteItem.getImageResourceKey());
            itemDisplayNameResourceKeyField.setText(currentEditablePaletteItem.getDisplayNameResourceKey());
            itemDisplayNameLabel.setText("Display Value: '" + currentEditablePaletteItem.getDisplayName() + "'");

            // Items without restrictions leave the combo as it was; saveValues also skips the
            // restriction level for them.
            if (currentEditablePaletteItem.hasRestrictions()) {
                itemRestrictionLevelComboBox.setSelectedItem(currentEditablePaletteItem.getRestrictionLevel());
            }

        }

        itemRestrictionLevelComboBox.addActionListener(saveChangesComboBoxChangeAction);
    }

    /**
     * Copy the values of the fields back to the current section and palette item.
     */
    private void saveValues() {
        // Reads the current section and item from the editor at call time, which is why the mouse
        // handler saves before the selection changes.
        PaletteEditor.EditablePaletteSection currentEditablePaletteSection = editor.getCurrentEditablePaletteSection();
        if (currentEditablePaletteSection != null) {
            currentEditablePaletteSection.setImageResourceKey(sectionImageResourceKeyField.getText());
            currentEditablePaletteSection.setDisplayNameResourceKey(sectionDisplayNameResourceKeyField.getText());
            currentEditablePaletteSection.setMnemonicResourceKey(sectionMnemonicResourceKeyField.getText());
            // The casts hold because the combos contain only enum values added by the populate
            // methods.
            currentEditablePaletteSection.setConditional((PaletteSectionDefinition.Conditional) sectionConditionalComboBox.getSelectedItem());
            currentEditablePaletteSection.setLicenseRequired((RestrictionLevel) sectionRestrictionLevelComboBox.getSelectedItem());
            // Example: "12" sets the order to 12; "abc", an empty field or "99999999999", which
            // overflows int, throws NumberFormatException, and the field is reset to the section's
            // stored order.
            try {
                String orderText = sectionOrderField.getText();
                currentEditablePaletteSection.setOrder(Integer.parseInt(orderText));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                sectionOrderField.setText(Integer.toString(currentEditablePaletteSection.getOrder())); // reset the order
            }
        }


        PaletteEditor.EditablePaletteItem currentEditablePaletteItem = editor.getCurrentPaletteItem();
        if (currentEditablePaletteItem != null) {
            currentEditablePaletteItem.setImageResourceKey(itemImageResourceKeyField.getText());
            currentEditablePaletteItem.setDisplayNameResourceKey(itemDisplayNameResourceKeyField.getText());
            // Matches enableItemsAppropriately, which enables the item restriction combo only when
            // the item has restrictions.
            if (currentEditablePaletteItem.hasRestrictions())
                currentEditablePaletteItem.setRestrictionLevel((RestrictionLevel)itemRestrictionLevelComboBox.getSelectedItem());
        }
    }


    /**
     * Answers the editor's questions while an item is added: first the item type, then a
     * definition picked in a separate dialog.
     */
    private class SwingNewItemInteraction implements PaletteEditor.NewItemInteraction {
        @Override
        public PaletteEditor.NewItemType promptForNewItemType(PaletteEditor.NewItemType[] choices) {
            // choices must not be empty, since choices[0] is read as the default; the result is
            // the index of the clicked option, for example 1 for the second choice, or -1 when the
            // dialog is closed.
            int index = JOptionPane.showOptionDialog(
                    dialog,
                    "Select the type of item to add:",
                    "Add Palette Item",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    choices,
                    choices[0]
            );

            if (index == -1)
                return null;

            return choices[index];
        }

        @Override
        public Definition promptForDefinition(Librarian librarian) {
            // A new selection dialog is built on each request, owned by the main frame rather than
            // this dialog; a null result is passed on unchanged.
            MicroblockDefinitionSelectionDialog microblockDefinitionSelectionDialog = new MicroblockDefinitionSelectionDialog(parent, librarian, languageInfo, isAdvancedMode);
            return microblockDefinitionSelectionDialog.show(null);
        }
    }


    /**
     * Asks the user which library a new section goes into.
     */
    private class SwingAddNewSectionInteraction implements PaletteEditor.AddNewSectionInteraction {
        @Override
        public int promptForLibrary(List<String> availableLibraries) {
            // availableLibraries must not be empty, since its first entry is the default; the
            // returned index, or -1 when the dialog is closed, goes unchanged to the editor.
            return JOptionPane.showOptionDialog(
                    dialog,
                    "What library will the new section go into?",
                    "Section Library",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    availableLibraries.toArray(),
                    availableLibraries.get(0)
            );
        }
    }
}
