/*
 * Provides a Swing tab that shows the property tree of the current microblock definition editor
 * and lets the user add or remove properties and attributes through that editor. Editor switches
 * arrive through editorChanged, which stores the editor, refills the tree and recomputes which
 * buttons are enabled. Definition-change notifications refill the tree only for structural
 * changes, and tree selection drives both button enablement and the two read-only address fields.
 * Each edit button passes an anonymous interaction to the editor, which calls back for the
 * selected property and for dialog input. The constructor registers three observers and
 * performCleanup removes them and saves the tree's sort setting.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor.AddAttributeInteraction;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor.AddPropertyInteraction;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor.EditAttributeInteraction;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor.RemoveAttributeInteraction;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor.RemovePropertyInteraction;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService.ChangeType;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService.ValidationType;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService.ValidityChangeObserver;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.DefinitionActionLord;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ErrorReporter;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockDefinitionEditorChangeObserver;
import com.callazo.logicbuilder.userinterface.microblockbuilder.PropertyTreePanel;
import com.callazo.logicbuilder.userinterface.microblockbuilder.SwingAddCommonPropertyInteraction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.ImportPropertiesAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import static com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService.MASSIVE_CHANGE;
import static com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService.PROPERTY_STRUCTURE_CHANGE;

/**
 * Observes three sources: editor switches, definition content changes and validity changes. It
 * holds the current editor in a field that stays null until the first editorChanged call.
 */
@SuppressWarnings({"ClassWithTooManyMethods", "ClassWithoutLogger"})
public class PropertiesPane implements MicroblockDefinitionChangedObserver, ValidityChangeObserver, MicroblockDefinitionEditorChangeObserver {
    // Root component returned by getComponent. The tree goes in the centre and the address fields
    // and buttons go in the south.
    private JPanel mainPanel = new JPanel(new BorderLayout());
    private PropertyTreePanel propertyTreePanel;

    private JButton importButton;
    private JButton addPropertyButton;
    private JButton addCommonPropertyButton;
    private JButton removePropertyButton;

    // The three attribute buttons share one enable rule with the add and remove property buttons;
    // see enableAppropriately.
    private JButton addAttributeButton;
    private JButton removeAttributeButton;
    private JButton editAttributeButton;

    // Both address fields are non-editable displays, filled by updateSelectedPaths for a single
    // selected property and cleared otherwise.
    private JTextField gqlAddressField;
    private JTextArea xPathAddressField;

    // Null until editorChanged supplies one. Every button handler dereferences it, so the buttons
    // are disabled while it is null.
    private MicroblockDefinitionEditor editor;

    private DefinitionActionLord definitionActionLord;
    private ErrorReporter errorReporter;
    // Fixed at construction. When true, createButtonPanel adds no buttons and enableAppropriately
    // keeps every button disabled.
    private boolean isReadOnly;
    private JFrame parent;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    // Created lazily by addCommonProperty and then reused for later calls.
    private SwingAddCommonPropertyInteraction swingAddCommonPropertyInteraction;

    // Preferences key under which performCleanup stores the tree's sort state and from which
    // setupUI reads it back.
    private static final String SORT_BY_REFERENCE_NAME = "sort-by-reference-name";

    // Observers are registered before the UI is built. setupUI must run before
    // enableAppropriately, because enableAppropriately dereferences the tree panel and all seven
    // buttons that setupUI creates.
    public PropertiesPane(JFrame parent, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo, DefinitionActionLord definitionActionLord, ErrorReporter errorReporter, boolean isReadOnly) {
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.definitionActionLord = definitionActionLord;
        this.errorReporter = errorReporter;
        this.isReadOnly = isReadOnly;
        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addMicroblockDefinitionChangedObserver(this, true);
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);

        setupUI(languageInfo);
        enableAppropriately();
    }

    public Component getComponent() {
        return mainPanel;
    }

    // Fixed tab title, independent of the editor.
    public String getName() {
        return "Properties";
    }

    public boolean isOnlyForAdvancedUsers() {
        return true;
    }

    // Switching editors can change both the tree content and the edit permissions, so the tree is
    // refilled first and the button states are then recomputed against the new tree.
    public void editorChanged(MicroblockDefinitionEditor editor) {
        this.editor = editor;
        populateTree();
        enableAppropriately();
    }

    // Calls populate(null) when there is no editor or when the editor reports no default
    // properties; otherwise passes the editor's default properties.
    private void populateTree() {
        ImmutableProperty defaultProperties = null;

        if (editor != null) {
            defaultProperties = editor.getDefaultProperties();
        }

        if (defaultProperties == null) {
            propertyTreePanel.populate(null);
        } else {
            propertyTreePanel.populate(defaultProperties);
        }
    }

    // Recomputes all seven button states from the editor, the read-only flag and the first
    // selected tree node. It runs at construction, after each editor switch and after each tree
    // selection change.
    private void enableAppropriately() {
        if (editor == null) {

            //If there is no editor, then you cannot do anything.
            propertyTreePanel.populate(null);

            importButton.setEnabled(false);
            addPropertyButton.setEnabled(false);
            addCommonPropertyButton.setEnabled(false);
            removePropertyButton.setEnabled(false);
            addAttributeButton.setEnabled(false);
            removeAttributeButton.setEnabled(false);
            editAttributeButton.setEnabled(false);

        } else {

            // Stays false unless a property is selected and the editor reports it editable. With
            // no selection, the five selection-dependent buttons are disabled.
            boolean isEnabled = false;
            if (isReadOnly) {

                //Hmm. That was easy. Everything is disabled.

            } else {

                //If the editor claims that the selected property is editable, then it is.
                Property selectedProperty = propertyTreePanel.getFirstSelectedProperty();

                if (selectedProperty != null) {
                    isEnabled = editor.isEditableProperty(selectedProperty);
                }
            }

            // Import and Add Common do not depend on the selection. They are enabled whenever an
            // editor is present and the pane is not read-only.
            importButton.setEnabled(!isReadOnly);
            addCommonPropertyButton.setEnabled(!isReadOnly);


            // Example: in an editable pane, selecting a property the editor rejects leaves only
            // Import and Add Common enabled. In a read-only pane all seven buttons end up
            // disabled.
            addPropertyButton.setEnabled(isEnabled);
            removePropertyButton.setEnabled(isEnabled);
            addAttributeButton.setEnabled(isEnabled);
            removeAttributeButton.setEnabled(isEnabled);
            editAttributeButton.setEnabled(isEnabled);
        }
    }

    // Fills the address fields only when exactly one node is selected and it is a property. A
    // multi-selection clears both fields even though a first property exists.
    private void updateSelectedPaths() {
        if (editor == null) {
            gqlAddressField.setText("");
            xPathAddressField.setText("");
        } else {
            Property selectedProperty = propertyTreePanel.getFirstSelectedProperty();
            int selectionCount = propertyTreePanel.getTree().getSelectionCount();

            if (selectedProperty != null && selectionCount == 1) {
                // The GQL address is built by the editor for the selected property with the fixed
                // argument "value". The XPath comes from the editor as well.
                String gql = editor.getGQLExpression(selectedProperty, "value");
                String xpath = editor.getXPath(selectedProperty);
                gqlAddressField.setText(gql);
                xPathAddressField.setText(xpath);
            } else {
                gqlAddressField.setText("");
                xPathAddressField.setText("");
            }
        }
    }

    // Unregisters from all three notification sources so this pane no longer receives callbacks.
    // It then persists the current sort choice so the next pane built in setupUI starts with it.
    public void performCleanup() {
        currentMicroblockDefinitionEditorObserverable.removeMicroblockDefinitionEditorChangeObserver(this);
        MicroblockDefinitionEditorService.removeMicroblockDefinitionChangedObserver(this);
        MicroblockDefinitionEditorService.removeValidityChangeObserver(this);

        Preferences prefs = Preferences.userNodeForPackage(PropertiesPane.class);
        prefs.putBoolean(SORT_BY_REFERENCE_NAME, propertyTreePanel.isSorted());
    }

    // Must run before createButtonPanel and enableAppropriately, which both use these button
    // fields. Each button delegates to a private handler that forwards to the editor.
    private void initializeButtons() {
        importButton = new JButton(new AbstractAction("Import...") {
            public void actionPerformed(ActionEvent e) {
                // Import is not handled here. It runs the ImportPropertiesAction supplied by the
                // definition action lord and passes the original event through.
                Action action = definitionActionLord.getAction(ImportPropertiesAction.class);
                action.actionPerformed(e);
            }
        });

        addPropertyButton = new JButton(new AbstractAction("Add...") {
            public void actionPerformed(ActionEvent e) {
                addProperty();
            }
        });

        addCommonPropertyButton = new JButton(new AbstractAction("Add Common...") {
            public void actionPerformed(ActionEvent e) {
                addCommonProperty();
            }
        });

        removePropertyButton = new JButton(new AbstractAction("Remove") {
            public void actionPerformed(ActionEvent e) {
                removeProperty();
            }
        });

        addAttributeButton = new JButton(new AbstractAction("Add...") {
            public void actionPerformed(ActionEvent e) {
                addAttribute();
            }
        });

        removeAttributeButton = new JButton(new AbstractAction("Remove...") {
            public void actionPerformed(ActionEvent e) {
                removeAttribute();
            }
        });

        editAttributeButton = new JButton(new AbstractAction("Edit...") {
            public void actionPerformed(ActionEvent e) {
                editAttribute();
            }
        });
    }

    // Reads the saved sort preference, defaulting to false, before building the tree panel, so the
    // panel starts in the last stored order.
    private void setupUI(LanguageInfo languageInfo) {
        initializeButtons();

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        Preferences prefs = Preferences.userNodeForPackage(PropertiesPane.class);
        boolean sortByReferenceName = prefs.getBoolean(SORT_BY_REFERENCE_NAME, false);

        propertyTreePanel = new PropertyTreePanel(languageInfo, sortByReferenceName, true);
        // The root node is hidden, so the top-level properties appear as the first visible level.
        propertyTreePanel.getTree().setRootVisible(false);
        // Each selection change recomputes the button states and the address fields, so both
        // always reflect the current first selected property.
        propertyTreePanel.getTree().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                enableAppropriately();
                updateSelectedPaths();
            }
        });

        mainPanel.add(propertyTreePanel.getComponent(), BorderLayout.CENTER);

        mainPanel.add(createBottomPanel(), BorderLayout.SOUTH);

        // A small minimum size lets the surrounding container shrink this pane without the layout
        // refusing.
        Dimension minimumSize = new Dimension(100, 50);
        mainPanel.setMinimumSize(minimumSize);
    }

    private Component createLocationPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        // The text field's preferred height is used below to size the XPath scroll area. The XPath
        // area is a wrapping text area because the path can be long.
        gqlAddressField = new JTextField(" ");
        xPathAddressField = new JTextArea();

        gqlAddressField.setEditable(false);
        xPathAddressField.setEditable(false);
        xPathAddressField.setLineWrap(true);
        xPathAddressField.setWrapStyleWord(true);

        // Gives the read-only text area the same background as the text field so the two address
        // displays look alike.
        xPathAddressField.setBackground(gqlAddressField.getBackground());

        JScrollPane scroll = new JScrollPane(xPathAddressField);
        // The scroll area's preferred height is three times the single-line field's height.
        // Horizontal scrolling is turned off, so long XPaths wrap and scroll vertically.
        scroll.setPreferredSize(new Dimension(Integer.MAX_VALUE, gqlAddressField.getPreferredSize().height * 3));
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        //Add them
        panel.add(AddResourcePanel.getComponentWithHeaderPanel(gqlAddressField, "Selected Property GQL Address:"), BorderLayout.NORTH);
        panel.add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.CENTER);
        panel.add(AddResourcePanel.getComponentWithHeaderPanel(scroll, "Selected Property XPath Address:"), BorderLayout.SOUTH);

        //Extra spacing on top. We still need a little extra.
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        return panel;
    }

    // Stacks the address panel above the button panel. Both are created here, which assigns the
    // address field references that updateSelectedPaths later uses.
    private Component createBottomPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(createLocationPanel(), BorderLayout.NORTH);
        panel.add(createButtonPanel(), BorderLayout.SOUTH);
        return panel;
    }

    // In read-only mode this returns an empty bordered panel, so no edit buttons are shown at all.
    // Otherwise property buttons sit in a titled row above the attribute buttons.
    private Component createButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // This initial state is replaced when the constructor calls enableAppropriately after
        // setupUI returns.
        importButton.setEnabled(false);

        //Extra spacing on top. We still need a little extra.
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        if (!isReadOnly) {
            JPanel topPanel = new JPanel();
            topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

            JPanel lowerPanel = new JPanel();
            lowerPanel.setLayout(new BoxLayout(lowerPanel, BoxLayout.X_AXIS));

            panel.add(topPanel);
            panel.add(Box.createVerticalStrut(10));
            panel.add(lowerPanel);

            topPanel.setBorder(BorderFactory.createTitledBorder("Properties"));
            topPanel.add(importButton);
            topPanel.add(Box.createHorizontalStrut(5));
            topPanel.add(addCommonPropertyButton);
            topPanel.add(Box.createHorizontalStrut(5));
            topPanel.add(addPropertyButton);
            topPanel.add(Box.createHorizontalStrut(5));
            topPanel.add(removePropertyButton);
            topPanel.add(Box.createHorizontalGlue());

            lowerPanel.setBorder(BorderFactory.createTitledBorder("Attributes"));
            panel.add(Box.createHorizontalStrut(5));
            lowerPanel.add(addAttributeButton);
            lowerPanel.add(Box.createHorizontalStrut(5));
            lowerPanel.add(removeAttributeButton);
            lowerPanel.add(Box.createHorizontalStrut(5));
            lowerPanel.add(editAttributeButton);
            lowerPanel.add(Box.createHorizontalGlue());
        }

        return panel;
    }

    // Ignored until an editor is set. Only MASSIVE_CHANGE and PROPERTY_STRUCTURE_CHANGE refill the
    // tree; other change types leave it as it is. Button states are not recomputed here.
    public void microblockDefinitionChanged(MicroblockDefinition microblockDefinition, ChangeType changeType) {
        if (editor == null) {
            return;
        }

        if (changeType == MASSIVE_CHANGE || changeType == PROPERTY_STRUCTURE_CHANGE) {
            propertyTreePanel.populate(editor.getDefaultProperties());
        }
    }

    public PropertyTreePanel getPropertyTreePanel() {
        return propertyTreePanel;
    }

    // Intentionally empty; this pane displays no validity state.
    public void validityChanged(MicroblockDefinitionEditor editor, ValidationType validationType, ErrorLevel errorLevel) {
        //Nothing to show for validity changes in this pane.
    }

    // Forwards only for the editor currently shown, compared by reference. Notifications for other
    // editors, or any arriving before an editor is set, are dropped.
    public void validityChanged(MicroblockDefinitionEditor editor) {
        if (this.editor != null && this.editor == editor) {
            validityChanged(editor, MicroblockDefinitionEditorService.PROPERTIES_VALIDATION, editor.getPropertyErrorLevel());
        }
    }

    // The interaction is built once with the parent frame and reused on each click. The editor
    // drives the whole add-common flow through it.
    private void addCommonProperty() {
        if (swingAddCommonPropertyInteraction == null) {
            swingAddCommonPropertyInteraction = new SwingAddCommonPropertyInteraction(parent);
        }

        editor.addCommonLogicBuilderProperty(swingAddCommonPropertyInteraction);
    }

    // The editor calls back for the parent property, which is the first selected tree node
    // regardless of the root passed in. It also asks for a tag name chosen from its list, and
    // calls one of the report methods when a choice is rejected.
    private void addProperty() {
        editor.addLogicBuilderProperty(new AddPropertyInteraction() {

            public Property getParentProperty(Property rootProperty) {
                return getProperty();
            }

            public String getTagName(List<String> tagChoices) {
                // Returns null when the dialog is cancelled or closed. How the editor treats a
                // null tag is decided there.
                Object tag = promptForOption("Add Property", "Select a tag name:", tagChoices);
                return (String) tag;
            }

            public void reportTagNameIsNotValid() {
                JOptionPane.showMessageDialog(parent, "You must choose a tag that exist. Edit EditorType.java if you need a new tag.");
            }

            public void reportParentPropertyMustBeUnderneathLogicBuilderProperties() {
                JOptionPane.showMessageDialog(parent, "You can only add properties underneath the LogicBuilder property root. Other properties must be added to mb.xml. If you don't like this, talk to Core.");
            }
        });
    }

    // Only the first selected property is used, so with a multi-selection every property and
    // attribute action applies to that one node.
    private Property getProperty() {
        return propertyTreePanel.getFirstSelectedProperty();
    }

    // The property to remove is the first selected node. The editor calls the report method when
    // that property lies outside the area it allows.
    private void removeProperty() {
        editor.removeLogicBuilderProperty(new RemovePropertyInteraction() {

            public Property getPropertyToRemove(Property rootProperty) {
                return getProperty();
            }

            public void reportPropertyMustBeUnderneathLogicBuilderProperties() {
                JOptionPane.showMessageDialog(parent, "You can only remove properties underneath the LogicBuilder property root. Other properties must be added to mb.xml. If you don't like this, talk to Core.");
            }
        });
    }

    // The editor supplies the attribute names to choose from and the current value to prefill. A
    // cancelled choice or value prompt yields null.
    private void editAttribute() {
        editor.editLogicBuilderPropertyAttribute(new EditAttributeInteraction() {
            public Property getProperty(Property rootProperty) {
                return PropertiesPane.this.getProperty();
            }

            public String getAttribute(List<String> attributeNames) {
                return (String) promptForOption("Edit Attribute", "Select an attribute to edit", attributeNames);
            }

            public String getAttributeValue(String currentValue) {
                // The input dialog returns null on cancel and the typed text otherwise, prefilled
                // with the current value.
                return JOptionPane.showInputDialog(parent, "Enter a value for the attribute:", currentValue);
            }
        });
    }

    // Attribute name and value are free text. The name prompt is prefilled with "reference-name"
    // and the value prompt starts empty.
    private void addAttribute() {
        editor.addLogicBuilderPropertyAttribute(new AddAttributeInteraction() {

            public Property getProperty(Property rootProperty) {
                return PropertiesPane.this.getProperty();
            }

            public String getAttribute() {
                return JOptionPane.showInputDialog(parent, "Enter the name of attribute to add", "reference-name");
            }

            public String getAttributeValue() {
                return JOptionPane.showInputDialog(parent, "Enter a value for the attribute:", "");
            }
        });
    }

    // The editor supplies the attribute names and receives the chosen one, or null when the dialog
    // is cancelled.
    private void removeAttribute() {
        editor.removeLogicBuilderPropertyAttribute(new RemoveAttributeInteraction() {
            public Property getProperty(Property logicBuilderPropertyRoot) {
                return PropertiesPane.this.getProperty();
            }

            public String getAttribute(List<String> attributeNames) {
                return (String) promptForOption("Remove Attribute", "Select an attribute to remove", attributeNames);
            }
        });
    }

    // Shows a non-editable combo box of the options in an OK/Cancel dialog and returns the
    // selected item. It returns null for Cancel or for closing the window, and also for an empty
    // option list, since the combo then has no selection.
    private Object promptForOption(String title, String message, List options) {

        JComboBox comboBox = new JComboBox<>(options.toArray());
        comboBox.setEditable(false);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(new JLabel(message));
        panel.add(comboBox);

        // No custom option labels are passed, so the dialog shows the standard OK and Cancel
        // buttons and returns their standard codes.
        int option = JOptionPane.showOptionDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);

        if (option != JOptionPane.OK_OPTION) {
            return null;
        }

        return comboBox.getSelectedItem();
    }
}
