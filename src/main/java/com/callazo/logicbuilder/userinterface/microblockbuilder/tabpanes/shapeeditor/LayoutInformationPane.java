/*
 * Builds and drives a Swing panel for editing one layout-information entry of a microblock shape
 * definition: its primitive shape, color, minimum size, offset, a conditional path/attribute/value
 * triple, plus buttons that add receptacles or decorators to it or remove it. Each editable widget
 * calls saveValues when it changes, which copies every widget value into currentLayoutInformation
 * in one set call. The internallyMakingChanges flag silences those calls while code itself fills
 * the widgets. initialize flushes pending edits to the old entry before switching to a new one.
 * Validity callbacks, filtered to the editor last reported through editorChanged, recolor the
 * conditional fields.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapeeditor;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.TableLayout;
import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockShapeDefinitionEditor;
import com.callazo.logicbuilder.foundation.shape.primitives.PrimitiveShape;
import com.callazo.logicbuilder.foundation.shape.primitives.PrimitiveShapeConstants;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ColorSelector;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.LocationPanel;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockBuilderConstants;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockDefinitionEditorChangeObserver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.NumberFormat;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * This panel contains options for editing information about shapes.
 */
public class LayoutInformationPane implements MicroblockDefinitionEditorService.ValidityChangeObserver, MicroblockDefinitionEditorChangeObserver {

    // The panel that everything goes inside
    private JPanel mainPanel = new JPanel();

    /**
     * Parent window for the Add Many Receptacles dialog.
     */
    private JFrame frame;
    private LanguageInfo languageInfo;

    /**
     * When true, setupListeners attaches nothing, getShapeFields omits the add, conditional and
     * remove sections, and enableAppropriately disables every field, so the pane can only display.
     */
    private boolean isReadOnly;

    /**
     * Editor last reported through editorChanged; validity callbacks about any other editor
     * instance are ignored, and all of them are ignored while this is still null.
     */
    private MicroblockDefinitionEditor editor;
    /**
     * Entry currently being edited, or null when there is nothing to edit; saveValues,
     * populateFields, updateExpressionValidity and enableAppropriately each treat null as a no-op
     * or disabled state.
     */
    private MicroblockShapeDefinitionEditor.LayoutInformation currentLayoutInformation;

    private JComboBox shapeComboBox;
    private JSpinner widthField;
    private JSpinner heightField;
    private ColorSelector colorSelector;
    private LocationPanel locationPanel;

    private JButton addInputReceptacleButton;
    private JButton addOutputReceptacleButton;
    private JButton addManyReceptacleButton;
    private JButton addStaticImageDecoratorButton;
    private JButton addStaticTextDecoratorButton;
    private JButton addVariableTextDecoratorButton;
    private JButton addVariableImageDecoratorButton;
    private JButton removeButton;

    private JTextField conditionalPathField;
    private JTextField conditionalAttributeField;
    private JTextField conditionalValueField;

    /**
     * Held true while code writes into widgets, so the listener-driven saveValues calls return
     * early. Without it, populateFields setting the width first would fire saveValues and write
     * the new width together with the previous entry's height, offsets and text into the newly
     * selected entry.
     */
    private boolean internallyMakingChanges = false;


    /**
     * The observers are registered after setupUI, so the widget fields are already assigned if a
     * callback arrives during registration.
     */
    public LayoutInformationPane(JFrame frame, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo, boolean isReadOnly) {
        // Save local variables
        this.frame = frame;
        this.languageInfo = languageInfo;
        this.isReadOnly = isReadOnly;

        // Create UI
        setupUI();

        // Observe changes so we know if the current microblock definition editor changed
        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);

        // Register with the MicroblockDefinitionEditorService so we know when validity changes
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);

        // Update widgets so that everything is appropriately enabled
        enableAppropriately();
    }


    ///////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////////

    // Returns the main component of this pane
    public Component getComponent() {
        return mainPanel;
    }


    /**
     * Sets and populates fields based on new layout information (can be null)
     * 
     * @param newLayoutInformation - the new layout information to be edited
     */
    public void initialize(MicroblockShapeDefinitionEditor.LayoutInformation newLayoutInformation) {
        // Save any outstanding changes
        saveValues();

        // Update fields based on new layout information
        currentLayoutInformation = newLayoutInformation;
        // The old entry was flushed by saveValues before the field was reassigned. With a null
        // entry, populateFields returns at once, so the widgets keep the previous values but are
        // disabled by enableAppropriately.
        populateFields(currentLayoutInformation);

        // Update which widgets get enabled
        enableAppropriately();
    }

    /**
     * The observer registrations made in the constructor are left in place.
     */
    public void performCleanup() {
        // Nothing needs to be done here right now
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////////////
    private void setupUI() {
        // Create UI widgets
        initializeControls();

        // Set up the layout of the component
        mainPanel = new JPanel();
        // Replaces the panel created by the field initializer. BoxLayout ignores the
        // BorderLayout.CENTER constraint passed below, so the shape fields simply stack above the
        // trailing glue.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Our content will be entered into pretty much one big layout
        mainPanel.add(getShapeFields(), BorderLayout.CENTER);

        // Some space at the bottom
        mainPanel.add(Box.createVerticalGlue());

        // Set up the listeners to be notified when the various components change
        setupListeners();
    }

    // Fields holding various user entered information
    private void initializeControls() {
        // Left empty here; getShapeFields fills it through populateShapeComboBox.
        shapeComboBox = new JComboBox();
        // Integer values from 8 to 1000 in steps of 8 (arrows go 8, 16, 24...); saveValues relies
        // on these being Integers when it casts getValue.
        widthField = new JSpinner(new SpinnerNumberModel(8, 8, 1000, 8));
        heightField = new JSpinner(new SpinnerNumberModel(8, 8, 1000, 8));
        locationPanel = new LocationPanel(languageInfo, -1000, 1000);
        // Starts with no color and offers the fixed palette from getDefaultMicroblockColors.
        colorSelector = new ColorSelector(null, getDefaultMicroblockColors(), languageInfo.getImageIcon("drop-down-arrow.gif"), languageInfo.getImageIcon("eye-dropper.gif"));
        // Each button's action name is its label, and each handler delegates to a private method
        // acting on currentLayoutInformation.
        addInputReceptacleButton = new JButton(new AbstractAction("Add Input Receptacle") {
            public void actionPerformed(ActionEvent e) {
                addReceptacle(true);
            }
        });
        addOutputReceptacleButton = new JButton(new AbstractAction("Add Output Receptacle") {
            public void actionPerformed(ActionEvent e) {
                addReceptacle(false);
            }
        });
        addManyReceptacleButton = new JButton(new AbstractAction("Add Many Receptacles") {
            public void actionPerformed(ActionEvent e) {
                addManyReceptacles();
            }
        });
        addStaticImageDecoratorButton = new JButton(new AbstractAction("Add Static Image Decorator") {
            public void actionPerformed(ActionEvent e) {
                addStaticImageDecorator();
            }
        });
        addStaticTextDecoratorButton = new JButton(new AbstractAction("Add Static Text Decorator") {
            public void actionPerformed(ActionEvent e) {
                addStaticTextDecorator();
            }
        });
        addVariableTextDecoratorButton = new JButton(new AbstractAction("Add Variable Text Decorator") {
            public void actionPerformed(ActionEvent e) {
                addVariableTextDecorator();
            }
        });
        addVariableImageDecoratorButton = new JButton(new AbstractAction("Add Variable Image Decorator") {
            public void actionPerformed(ActionEvent e) {
                addVariableImageDecorator();
            }
        });
        // Enabled only when the current entry reports canRemove, see enableAppropriately.
        removeButton = new JButton(new AbstractAction("Remove Shape") {
            public void actionPerformed(ActionEvent e) {
                remove();
            }
        });
        // These three fields save on focus loss rather than per keystroke, see setupListeners.
        conditionalPathField = new JTextField();
        conditionalAttributeField = new JTextField();
        conditionalValueField = new JTextField();
    }

    /**
     * Builds the stacked form; the local mainPanel shadows the field. In read-only mode only the
     * property fields and the first separator are added.
     */
    private Component getShapeFields() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(shapeComboBox, "Shape:"));
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(colorSelector.getMainPanel(), "Color:"));
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(widthField, "Minimum Width:"));
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(heightField, "Minimum Height:"));
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(locationPanel.getMainPanel());
        mainPanel.add(Box.createVerticalStrut(40));
        JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 5));
        mainPanel.add(separator);
        // The add buttons, conditional section and remove button exist only for editable panes.
        if (!isReadOnly) {
            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(createAddButtonPanel());
            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(getConditionalPanel());
            mainPanel.add(Box.createVerticalStrut(5));
            separator = new JSeparator(JSeparator.HORIZONTAL);
            separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 5));
            mainPanel.add(separator);
            mainPanel.add(Box.createVerticalStrut(5));
            mainPanel.add(getLeftAlignedPanel(removeButton));
        }
        mainPanel.add(Box.createVerticalGlue());

        // Runs before setupListeners is called in setupUI, so filling the combo box cannot trigger
        // saves even apart from the internallyMakingChanges flag.
        populateShapeComboBox();

        return mainPanel;
    }

    private Component createAddButtonPanel() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        // The constraints put the three receptacle buttons under first index 0 and the four
        // decorator buttons under first index 1.
        TableLayout tableLayout = new TableLayout(2, 4, 2, 2);
        JPanel panel = new JPanel(tableLayout);
        panel.add(addInputReceptacleButton, new TableLayout.Constraints(0, 0));
        panel.add(addOutputReceptacleButton, new TableLayout.Constraints(0, 1));
        panel.add(addManyReceptacleButton, new TableLayout.Constraints(0, 2));
        // 0, 3 is empty
        panel.add(addStaticTextDecoratorButton, new TableLayout.Constraints(1, 0));
        panel.add(addVariableTextDecoratorButton, new TableLayout.Constraints(1, 1));
        panel.add(addStaticImageDecoratorButton, new TableLayout.Constraints(1, 2));
        panel.add(addVariableImageDecoratorButton, new TableLayout.Constraints(1, 3));
        mainPanel.add(panel);

        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(new JLabel("There are other decorators available that must be edited manually (not via MicroblockBuilder). See the MicroblockBuilder documentation for more information."));

        return mainPanel;
    }

    /**
     * Horizontal glue after the component takes the spare width, pushing the component to the left
     * edge.
     */
    public static JPanel getLeftAlignedPanel(Component comp) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(comp);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    // This will attach listeners to the various input components so that if they change we are notified and can update things
    private void setupListeners() {
        // Read-only panes never attach listeners, so no widget can write back into the layout
        // information.
        if (isReadOnly) {
            return;
        }

        // Combo box source listener
        shapeComboBox.getModel().addListDataListener(new ListDataListener() {
            // Model events cover selection changes as well as list edits, since a combo box model
            // reports a new selection as a contents change; every event just triggers a full save.
            public void contentsChanged(ListDataEvent e) {
                saveValues();
            }

            public void intervalAdded(ListDataEvent e) {
                saveValues();
            }

            public void intervalRemoved(ListDataEvent e) {
                saveValues();
            }
        });

        // Fires for arrow clicks and committed typed values alike, each one rewriting the whole
        // entry.
        widthField.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                saveValues();
            }
        });

        heightField.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                saveValues();
            }
        });

        locationPanel.addXChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                saveValues();
            }
        });

        locationPanel.addYChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                saveValues();
            }
        });
        
        colorSelector.addColorChangeListener(new ColorSelector.ColorChangeListener() {
            public void colorChanged(ColorSelector colorSelector) {
                saveValues();
            }
            
        }, true);
        
        // Text is saved only when the field loses focus; text still being typed when initialize
        // switches entries is flushed by the saveValues call there.
        conditionalPathField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                saveValues();
            }
        });
        conditionalAttributeField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                saveValues();
            }
        });
        conditionalValueField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                saveValues();
            }
        });
    }

    /**
     * This will save the current values from the various widgets back into the layout information field associated with this panel.
     */
    private void saveValues() {
        // Check to see if we're making any changes in here...
        if (internallyMakingChanges || currentLayoutInformation == null) {
            // Skips saves caused by programmatic widget updates and saves when no entry is
            // selected.
            return;
        }

        // The combo box holds only PrimitiveShape objects, added by populateShapeComboBox, so the
        // cast matches its contents.
        PrimitiveShape shape = (PrimitiveShape) shapeComboBox.getModel().getSelectedItem();
        // The SpinnerNumberModels were built with int arguments, so getValue returns Integer and
        // the unboxing casts hold.
        int width = (Integer) widthField.getValue();
        int height = (Integer) heightField.getValue();
        int xOffset = locationPanel.getXValue();
        int yOffset = locationPanel.getYValue();
        Color color = colorSelector.getColor();
        String conditionalXPath = conditionalPathField.getText();
        String conditionalAttribute = conditionalAttributeField.getText();
        String conditionalValue = conditionalValueField.getText();

        // All nine values are written at once, so changing any single widget also rewrites the
        // other eight from the current widget state.
        currentLayoutInformation.set(width, height, xOffset, yOffset, color, shape, conditionalXPath, conditionalAttribute, conditionalValue);
    }

    /**
     * Fifteen preset colors offered in the ColorSelector's palette.
     */
    private Color[] getDefaultMicroblockColors() {
        return new Color[]{
                    new Color(60, 60, 60), // dark grey
                    new Color(84, 168, 84), // dark green
                    new Color(80, 68, 56), // dark brown
                    new Color(80, 80, 0), // dark yellow
                    new Color(168, 148, 80), // light yellow
                    new Color(80, 168, 128), // dark cyan
                    new Color(168, 112, 108), // dark red
                    new Color(0, 40, 80), // dark blue
                    new Color(0, 80, 80), // blue green
                    new Color(96, 124, 168), // medium blue
                    new Color(168, 144, 116), // tan
                    new Color(168, 84, 72), // medium red
                    new Color(0, 168, 88), // medium green
                    new Color(168, 112, 64), // praline brown
                    new Color(96, 168, 152), // medium turquoise
                };
    }

    /**
     * Adds all global shapes to the shapes combo box.
     */
    private void populateShapeComboBox() {
        // Adding items fires list data events, and the first addition also selects that item; the
        // flag keeps those from reaching saveValues.
        internallyMakingChanges = true;
        Iterator iterator = PrimitiveShapeConstants.listAllShapes().iterator();
        while (iterator.hasNext()) {
            PrimitiveShape primitiveShape = (PrimitiveShape) iterator.next();
            shapeComboBox.addItem(primitiveShape);
        }
        internallyMakingChanges = false;
    }

    /**
     * Enables the fields when there is editable layout information.
     */
    private void enableAppropriately() {
        // Editing requires both a selected entry and a writable pane.
        boolean structureEnabled = currentLayoutInformation != null && !isReadOnly;

        shapeComboBox.setEnabled(structureEnabled);
        widthField.setEnabled(structureEnabled);
        heightField.setEnabled(structureEnabled);
        colorSelector.setEnabled(structureEnabled);
        locationPanel.setEnabled(structureEnabled);
        conditionalPathField.setEnabled(structureEnabled);
        conditionalAttributeField.setEnabled(structureEnabled);
        conditionalValueField.setEnabled(structureEnabled);
        // Removal is additionally gated by the entry's own canRemove answer.
        if (structureEnabled == false) {
            removeButton.setEnabled(false);
        } else {
            removeButton.setEnabled(currentLayoutInformation.canRemove() && !isReadOnly);
        }
    }

    /**
     * Sets the values and selections for the various widgets.
     *
     * @param layoutInformation - the layout information for which to populate the fields
     */
    private void populateFields(MicroblockShapeDefinitionEditor.LayoutInformation layoutInformation) {
        // Nothing to show; callers rely on enableAppropriately to disable the stale widgets.
        if (layoutInformation == null) {
            return;
        }

        // Ignore all user changes
        internallyMakingChanges = true;

        // Fill in combo box
        shapeComboBox.setSelectedItem(layoutInformation.getShape());

        // Fill in field
        widthField.setValue(layoutInformation.getMinimumWidth());
        // These setters fire the widget change listeners, which return early because the flag is
        // set above.
        heightField.setValue(layoutInformation.getMinimumHeight());
        colorSelector.setColor(layoutInformation.getColor());
        locationPanel.setValue(layoutInformation.getShapeXOffset(), layoutInformation.getShapeYOffset());
        conditionalPathField.setText(layoutInformation.getConditionalXPath());
        conditionalAttributeField.setText(layoutInformation.getConditionalAttribute());
        // The flag is cleared next and the conditional fields are then recolored for the new
        // entry's validity.
        conditionalValueField.setText(layoutInformation.getConditionalValue());

        // Re-enable user actions
        internallyMakingChanges = false;

        // Update validity information
        updateExpressionValidity();
    }

    /**
     * true adds an input receptacle, false an output receptacle.
     */
    private void addReceptacle(boolean input) {
        currentLayoutInformation.addReceptacle(input);
    }

    private void addManyReceptacles() {
        AddManyPrompt prompt = new AddManyPrompt();
        // With null options the dialog shows the standard OK and Cancel buttons; closing the
        // window returns a value other than OK_OPTION, so it is treated as a cancel.
        int option = JOptionPane.showOptionDialog(frame, prompt.promptPanel, "Add Many Receptacles", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
        if (option != JOptionPane.OK_OPTION) {
            return;
        }
        // Counts are read only after OK, from the fields' committed values.
        currentLayoutInformation.addManyReceptacles(prompt.getNumberOfInputs(), prompt.getNumberOfOutputs());
    }

    /**
     * Content of the Add Many Receptacles dialog: two integer fields for the input and output
     * counts, both starting at 0.
     */
    private class AddManyPrompt {

        private JPanel promptPanel = new JPanel();
        /**
         * These initializers are replaced in the constructor by fields that share a formatter with
         * grouping turned off.
         */
        private JFormattedTextField numberOfInputsField = new JFormattedTextField(NumberFormat.getIntegerInstance());
        private JFormattedTextField numberOfOutputsField = new JFormattedTextField(NumberFormat.getIntegerInstance());

        public AddManyPrompt() {
            // Initialize number fields
            NumberFormat numberFormatter = NumberFormat.getIntegerInstance();
            // Without grouping, a value such as 1000 shows and parses as "1000" rather than
            // "1,000".
            numberFormatter.setGroupingUsed(false);
            numberOfInputsField = new JFormattedTextField(numberFormatter);
            numberOfOutputsField = new JFormattedTextField(numberFormatter);
            // Seeded with Integer 0, which is why getValue must accept Integer as well as Long.
            numberOfInputsField.setValue(0);
            numberOfOutputsField.setValue(0);

            // Add components
            promptPanel.setLayout(new BoxLayout(promptPanel, BoxLayout.Y_AXIS));
            promptPanel.add(new JLabel("Number of inputs: "));
            promptPanel.add(numberOfInputsField);
            promptPanel.add(Box.createVerticalStrut(10));
            promptPanel.add(new JLabel("Number of outputs: "));
            promptPanel.add(numberOfOutputsField);
        }

        public int getNumberOfInputs() {
            return getValue(numberOfInputsField);
        }

        public int getNumberOfOutputs() {
            return getValue(numberOfOutputsField);
        }

        /**
         * Converts either boxed type to int, so a count left at its default of 0 and a typed count
         * are both handled.
         */
        private int getValue(JFormattedTextField field) {
            Object value = field.getValue();
            if (value instanceof Long) {
                return (int) ((Long) value).longValue();// the fields return longs sometimes for some reason, even when typed
            } else {
                return (Integer) value; // when set to default values in the constructor, they appear as Integers not Longs
            }
        }
    }

    /**
     * Each decorator button delegates straight to the matching method of the current entry; no
     * widget state is saved or refreshed here.
     */
    private void addStaticTextDecorator() {
        currentLayoutInformation.addStaticTextDecorator();
    }

    private void addVariableTextDecorator() {
        currentLayoutInformation.addVariableTextDecorator();
    }

    private void addStaticImageDecorator() {
        currentLayoutInformation.addStaticImageDecorator();
    }

    private void addVariableImageDecorator() {
        currentLayoutInformation.addVariableImageDecorator();
    }

    /**
     * Delegates removal to the entry itself; the button is enabled only when canRemove allowed it.
     */
    private void remove() {
        currentLayoutInformation.remove();
    }

    /**
     * Titled box holding the three conditional fields under an explanatory label.
     */
    private Component getConditionalPanel() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(
                        "Conditionally Shown"), 
                        BorderFactory.createEmptyBorder(0, 10, 10, 10)));

        // Left alignment keeps the label flush with the header panels in the vertical box.
        MultilineLabel instructionsLabel = new MultilineLabel("This receptacle is only available when the value of 'attribute' on the node specified by 'path' equals 'value'. Leave blank to always be available.");
        instructionsLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(instructionsLabel);
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(conditionalPathField, "Path:"));
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(conditionalAttributeField, "Attribute:"));
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(conditionalValueField, "Value:"));
        return mainPanel;
    }

    @Override
    public void validityChanged(
            MicroblockDefinitionEditor editor,
            MicroblockDefinitionEditorService.ValidationType validationType,
            ErrorLevel errorLevel) {
        // Compares by identity with the editor from editorChanged; the null check makes every
        // callback a no-op until one has been reported.
        if (this.editor == null || this.editor != editor) {
            return;
        }

        // The layout's conditional is judged in the shape validation, so other validation types
        // are ignored.
        if (validationType == MicroblockDefinitionEditorService.SHAPE_VALIDATION) {
            updateExpressionValidity();
        }
    }

    /**
     * Same editor filter as above, but without a validation type every notification refreshes the
     * conditional fields.
     */
    @Override
    public void validityChanged(MicroblockDefinitionEditor editor) {
        if (this.editor == null || this.editor != editor) {
            return;
        }

        updateExpressionValidity();
    }

    /**
     * Validity is a single flag for the path/attribute/value combination, so all three fields
     * always get the same background.
     */
    private void updateExpressionValidity() {
        if (currentLayoutInformation == null) {
            return;
        }

        final Color backgroundColor;
        if (currentLayoutInformation.isConditionalValid()) {
            backgroundColor = MicroblockBuilderConstants.VALID_EDITABLE_HIGHLIGHT_BACKGROUND_COLOR;
        } else {
            backgroundColor = MicroblockBuilderConstants.ERROR_HIGHLIGHT_BACKGROUND_COLOR;
        }

        conditionalPathField.setBackground(backgroundColor);
        conditionalAttributeField.setBackground(backgroundColor);
        conditionalValueField.setBackground(backgroundColor);
    }

    /**
     * Records the editor for validity filtering only; it does not change currentLayoutInformation,
     * which is set separately through initialize.
     */
    @Override
    public void editorChanged(MicroblockDefinitionEditor editor) {
        this.editor = editor;
    }
}
