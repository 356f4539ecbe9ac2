/*
 * Presents and edits the settings of one variable-text shape decorator in a Swing form: expression
 * path and attribute, offset, alignments, colour, font size, character limit, orientation,
 * vertical spacing, format and background display. The constructor builds the controls, fills the
 * choice lists, wires listeners and subscribes to editor and validity notifications. initialize
 * then points the form at a decorator, first writing any pending edits into the previous one, and
 * copies the new decorator's values into the controls. Unless the pane is read-only, every
 * listener calls saveValues, which reads all controls and writes them back in a single set call.
 * Validity notifications for the current editor recolour the expression fields.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapeeditor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockShapeDefinitionEditor;
import com.callazo.logicbuilder.foundation.shape.decorator.formats.BinaryDecoratorFormatter;
import com.callazo.logicbuilder.foundation.shape.decorator.formats.DecoratorFormatFactory;
import com.callazo.logicbuilder.foundation.shape.decorator.formats.DecoratorFormatter;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ColorSelector;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.LocationPanel;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockBuilderConstants;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockDefinitionEditorChangeObserver;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.AdvancedTabPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Form bound to at most one decorator at a time; it also listens for editor switches and validity
 * changes so it can highlight expression errors for the editor currently selected.
 */
public class VariableTextDecoratorInformationPane
        implements MicroblockDefinitionEditorService.ValidityChangeObserver, MicroblockDefinitionEditorChangeObserver
{
    /**
     * Root container returned by getComponent; setupUI replaces this BorderLayout with a vertical
     * BoxLayout.
     */
    private JPanel mainPanel = new JPanel(new BorderLayout());
    /**
     * Editor most recently reported through editorChanged; validity events from any other editor
     * are ignored, and all of them are ignored while this is null.
     */
    private MicroblockDefinitionEditor editor;

    /**
     * Creates every control before setupUI lays them out and before populateComboBoxes and
     * setupListeners use them, so it must run first. The font size spinner starts at 5 within
     * 5..40, and the character limit starts at -1 within -1..100.
     */
    private void initializeControls()
    {
        pathField = new JTextField();
        attributeField = new JTextField();
        locationPanel = new LocationPanel(languageInfo, -1000, 1000);
        horizontalAlignmentComboBox = new JComboBox();
        verticalAlignmentComboBox = new JComboBox();
        textColorSelector = new ColorSelector(null, getDefaultColors(),
                languageInfo.getImageIcon("drop-down-arrow.gif"),
                languageInfo.getImageIcon("eye-dropper.gif"));
        fontSizeSpinner = new JSpinner(new SpinnerNumberModel(5, 5, 40, 1));
        orientationComboBox = new JComboBox();
        verticalOrientationSpacingSpinner = new JSpinner();
        maximumCharactersSpinner = new JSpinner(new SpinnerNumberModel(-1, -1, 100, 1));
        isDisplayedOnLogicPageBackgroundCheckBox = new JCheckBox("Is Displayed On Logic Page Background");
        formatComboBox = new JComboBox();
        binaryFormatTrueExpression = new JTextField();
        binaryFormatFalseExpression = new JTextField();

        // The button only delegates to remove(), so a subclass overriding remove changes what the
        // button does.
        removeButton = new JButton(new AbstractAction("Remove Decorator")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               remove();
            }
        });
    }

    /**
     * Order matters: controls must exist before the lists are filled, and the lists are filled
     * before listeners are attached, so adding items never triggers saveValues. No decorator is
     * bound yet, so saveValues and updateExpressionValidity return early until initialize is
     * called.
     */
    public VariableTextDecoratorInformationPane(CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                                LanguageInfo languageInfo,
                                                boolean isReadOnly)
    {
        this.languageInfo = languageInfo;
        this.isReadOnly = isReadOnly;
        setupUI();
        populateComboBoxes();
        setupListeners();

        // Registers for editor switches and validity changes; the editor field is set through
        // editorChanged.
        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);

        // Applies the read-only flag last, after all controls are built and wired.
        enableAppropriately();
    }

    public Component getComponent()
    {
        return mainPanel;
    }


    /**
     * Expects a non-null decorator, since populateFields reads it directly. Edits still held by
     * the controls are first saved into the previous decorator; saveValues itself returns early on
     * the first call, when none is bound yet.
     */
    public void initialize(MicroblockShapeDefinitionEditor.VariableTextDecoratorInformation decoratorInformation)
    {
        if (!isReadOnly)
            saveValues();
        // Swap the target only after the save above, or the old values would be written into the
        // new decorator.
        this.decoratorInformation = decoratorInformation;
        populateFields();
    }

    /**
     * Stacks labelled rows top to bottom with 5-pixel gaps. Attribute and format rows depend on
     * the overridable hooks, and the remove button is added only when editable. The trailing glue
     * absorbs extra height so the rows stay packed at the top.
     */
    public void setupUI()
    {
        initializeControls();

        mainPanel.setLayout(
                new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(pathField, getPathFieldName()));

        // These hooks are called from the constructor through setupUI, so a subclass override runs
        // before that subclass's own fields are initialized and must not depend on them.
        if (isAttributeFieldShown())
        {
            mainPanel.add(Box.createVerticalStrut(5));
            mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(attributeField, "Attribute:"));
        }

        mainPanel.add(Box.createVerticalStrut(5));

        mainPanel.add(locationPanel.getMainPanel());

        mainPanel.add(Box.createVerticalStrut(5));

        mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(horizontalAlignmentComboBox, "Horizontal Alignment:"));

        mainPanel.add(Box.createVerticalStrut(5));

        mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(verticalAlignmentComboBox, "Vertical Alignment:"));

        mainPanel.add(Box.createVerticalStrut(5));

        mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(textColorSelector.getMainPanel(), "Color:"));

        mainPanel.add(Box.createVerticalStrut(5));

        mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(fontSizeSpinner, "Font Size:"));

        mainPanel.add(Box.createVerticalStrut(5));

        mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(
                maximumCharactersSpinner, "Maximum Characters (-1 for no maximum):"));

        mainPanel.add(Box.createVerticalStrut(5));

        mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(orientationComboBox, "Orientation:"));

        mainPanel.add(Box.createVerticalStrut(5));

        mainPanel.add(AddResourcePanel.getComponentWithHeaderPanel(verticalOrientationSpacingSpinner, "Vertical Spacing:"));

        mainPanel.add(Box.createVerticalStrut(5));

        if (displayFormat())
        {
            mainPanel.add(getFormatPanel());
            mainPanel.add(Box.createVerticalStrut(5));
        }

        mainPanel.add(AdvancedTabPane.getLeftJustifiedComponent(isDisplayedOnLogicPageBackgroundCheckBox));

        mainPanel.add(Box.createVerticalStrut(30));

        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        // Caps the separator's height so BoxLayout stretches it only horizontally.
        separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 5));
        mainPanel.add(separator);

        // A read-only pane gets no remove button, although enableAppropriately still disables it.
        if (!isReadOnly)
        {
            mainPanel.add(Box.createVerticalStrut(5));
            mainPanel.add(LayoutInformationPane.getLeftAlignedPanel(removeButton));
        }

        mainPanel.add(Box.createVerticalGlue());

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    /**
     * Overridable hook; when false the attribute row is left out of the layout, but attributeField
     * is still created and read by saveValues.
     */
    protected boolean isAttributeFieldShown()
    {
        return true;
    }

    /**
     * Overridable label for the path row.
     */
    protected String getPathFieldName()
    {
        return "Path:";
    }

    /**
     * Overridable hook; when false the format chooser and its argument panel are never laid out,
     * though formatComboBox is still filled and read.
     */
    protected boolean displayFormat()
    {
        return true;
    }

    /**
     * Builds the format chooser above formatSpecificPanel, which holds the binary argument fields
     * only while the binary format is selected.
     */
    private Component getFormatPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        createBinaryFormatPanel();

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(formatComboBox, "Format:"));
        panel.add(Box.createVerticalStrut(5));
        panel.add(formatSpecificPanel);

        // This titled border replaces the inset border set in createBinaryFormatPanel, since a
        // component has only one border.
        binaryFormatPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Format Arguments"),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));

        return panel;
    }

    /**
     * Lays out the true and false expression fields used by the binary formatter; the panel is
     * attached to the form later by displayBinaryFormatFields.
     */
    private void createBinaryFormatPanel()
    {
        binaryFormatPanel.setLayout(new BoxLayout(binaryFormatPanel, BoxLayout.Y_AXIS));
        binaryFormatPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        binaryFormatPanel.add(AddResourcePanel.getComponentWithHeaderPanel(binaryFormatTrueExpression, "True Expression:"));
        binaryFormatPanel.add(AddResourcePanel.getComponentWithHeaderPanel(binaryFormatFalseExpression, "False Expression:"));
    }

    /**
     * Wires every editable control to saveValues. Spinners, location and colour react on each
     * change, the check box on action, and text fields only on focus loss, so typing is saved when
     * the user leaves the field.
     */
    private void setupListeners()
    {
        // Read-only panes get no listeners at all, so nothing typed or selected is ever written
        // back.
        if (isReadOnly)
            return;

        locationPanel.addXChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                saveValues();
            }
        });

        locationPanel.addYChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                saveValues();
            }
        });

        fontSizeSpinner.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
               saveValues();
            }
        });

        verticalOrientationSpacingSpinner.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                saveValues();
            }
        });

        maximumCharactersSpinner.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                saveValues();
            }
        });

        isDisplayedOnLogicPageBackgroundCheckBox.addActionListener(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                saveValues();
            }
        });

        attributeField.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                saveValues();
            }
        });

        pathField.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                saveValues();
            }
        });

        binaryFormatTrueExpression.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                saveValues();
            }
        });

        binaryFormatFalseExpression.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                saveValues();
            }
        });


        // Combo box selection changes reach the model as contentsChanged events, so these list
        // listeners fire on each new selection.
        formatComboBox.getModel().addListDataListener(new ListDataListener()
        {
            public void contentsChanged(ListDataEvent e)
            {
               handleChange();
            }

            public void intervalAdded(ListDataEvent e)
            {
                handleChange();
            }

            public void intervalRemoved(ListDataEvent e)
            {
                handleChange();
            }

            // Saves first, then shows or hides the binary argument fields depending on the name of
            // a formatter created from the selected entry.
            private void handleChange()
            {
                saveValues();

                String decoratorName = formatComboBox.getModel().getSelectedItem().toString();
                DecoratorFormatter formatter = DecoratorFormatFactory.createForMicroblockBuilder(decoratorName);
                displayBinaryFormatFields(formatter.getName() == "binary");
            }
        });

        // Alignment and orientation selections are saved the same way as the format choice,
        // through the model's contentsChanged events.
        horizontalAlignmentComboBox.getModel().addListDataListener(new ListDataListener()
        {
            public void contentsChanged(ListDataEvent e)
            {
               saveValues();
            }

            public void intervalAdded(ListDataEvent e)
            {
                saveValues();
            }

            public void intervalRemoved(ListDataEvent e)
            {
                saveValues();
            }
        });

        verticalAlignmentComboBox.getModel().addListDataListener(new ListDataListener()
        {
            public void contentsChanged(ListDataEvent e)
            {
                saveValues();
            }

            public void intervalAdded(ListDataEvent e)
            {
                saveValues();
            }

            public void intervalRemoved(ListDataEvent e)
            {
                saveValues();
            }
        });

        orientationComboBox.getModel().addListDataListener(new ListDataListener()
        {
            public void contentsChanged(ListDataEvent e)
            {
                saveValues();
            }

            public void intervalAdded(ListDataEvent e)
            {
                saveValues();
            }

            public void intervalRemoved(ListDataEvent e)
            {
                saveValues();
            }
        });

        // The colour listener is registered with a second argument of true, as the selector's API
        // takes it.
        textColorSelector.addColorChangeListener(new ColorSelector.ColorChangeListener()
        {
            @Override
            public void colorChanged(ColorSelector colorSelector)
            {
                saveValues();
            }
        }, true);
    }

    /**
     * formatSpecificPanel uses BorderLayout, so adding without a constraint places the binary
     * panel in the center; removing when it is absent leaves the panel unchanged.
     */
    private void displayBinaryFormatFields(boolean displayBinary)
    {
        if (displayBinary)
        {
            formatSpecificPanel.add(binaryFormatPanel);
        }
        else
        {
            formatSpecificPanel.remove(binaryFormatPanel);
        }
    }

    /**
     * Copies every control into the bound decorator in a single set call. It does nothing while
     * populateFields is filling the controls or before any decorator is bound, which keeps
     * partially filled controls from being written back.
     */
    protected void saveValues()
    {
        if (internallyMakingChanges || decoratorInformation == null)
            return;

        int xOffset = locationPanel.getXValue();
        int yOffset = locationPanel.getYValue();
        int fontSize = (Integer)fontSizeSpinner.getValue();
        int verticalSpacing = (Integer) verticalOrientationSpacingSpinner.getValue();
        int maximumCharacters = (Integer)maximumCharactersSpinner.getValue();
        boolean isDisplayedOnLogicPageBackground = isDisplayedOnLogicPageBackgroundCheckBox.isSelected();
        String path = pathField.getText();
        String attribute = attributeField.getText();
        Color textColor = textColorSelector.getColor();

        // Each alignment list holds ComboBoxItem entries, so the cast yields the int value stored
        // by populateComboBoxes, not the displayed text.
        int horizontalAlignment = ((ComboBoxItem)(horizontalAlignmentComboBox.getModel().getSelectedItem())).value;
        int verticalAlignment = ((ComboBoxItem)(verticalAlignmentComboBox.getModel().getSelectedItem())).value;
        ComboBoxItem orientationComboBoxItem = ((ComboBoxItem)(orientationComboBox.getModel().getSelectedItem()));

        // Spacing only applies to vertical orientation, so the spinner is enabled only while the
        // stored vertical entry is selected; the comparison is by identity with that exact item.
        verticalOrientationSpacingSpinner.setEnabled(verticalOrientationOption == orientationComboBoxItem);

        // A fresh formatter is built from the selected name on every save, so the decorator
        // receives a new formatter object each time.
        String decoratorName = formatComboBox.getModel().getSelectedItem().toString();
        DecoratorFormatter formatter = DecoratorFormatFactory.createForMicroblockBuilder(decoratorName);

        // For binary formatting the text fields supply the expression paths, while each new
        // PathInstance keeps the attribute of the fresh formatter's existing expression.
        if (decoratorInformation.getFormatter() != null && formatter.getName().equals("binary"))
        {
           BinaryDecoratorFormatter binaryFormatter = (BinaryDecoratorFormatter)formatter;

           Path trueExpression  = binaryFormatter.getTrueValueExpression();
           Path falseExpression = binaryFormatter.getFalseValueExpression();

           binaryFormatter.setTrueValueExpression(
              new PathInstance(binaryFormatTrueExpression.getText(), trueExpression.getAttribute()));
           binaryFormatter.setFalseValueExpression(
              new PathInstance(binaryFormatFalseExpression.getText(), falseExpression.getAttribute()));
        }

        // The path and attribute fields are combined into one PathInstance for the decorator's
        // main expression.
        decoratorInformation.set(xOffset, yOffset, new PathInstance(path, attribute), fontSize, textColor,
            orientationComboBoxItem.value, horizontalAlignment, verticalAlignment, verticalSpacing, formatter,
            maximumCharacters, isDisplayedOnLogicPageBackground);
    }

    /**
     * Loads the bound decorator into the controls. The flag is raised for the whole fill so the
     * listeners' saveValues calls return early instead of writing half-loaded values back.
     */
    private void populateFields()
    {
        internallyMakingChanges = true;

        locationPanel.setValue(decoratorInformation.getXOrigin(), decoratorInformation.getYOrigin());
        // Path and attribute come from one expression object and are split across the two fields.
        final Path expression = decoratorInformation.getExpression();
        pathField.setText(expression.getPath());
        attributeField.setText(expression.getAttribute());

        // set comboboxes
        setSelectedComboBoxValue(horizontalAlignmentComboBox, decoratorInformation.getHorizontalAlignment());
        setSelectedComboBoxValue(verticalAlignmentComboBox, decoratorInformation.getVerticalAlignment());
        textColorSelector.setColor(decoratorInformation.getColor());
        fontSizeSpinner.setValue(decoratorInformation.getFontSize());
        setSelectedComboBoxValue(orientationComboBox, decoratorInformation.getOrientation());
        verticalOrientationSpacingSpinner.setValue(decoratorInformation.getVerticalOrientationSpacing());
        maximumCharactersSpinner.setValue(decoratorInformation.getMaximumCharacters());
        isDisplayedOnLogicPageBackgroundCheckBox.setSelected(decoratorInformation.isDisplayedOnLogicPageBackground());

        // Selecting the format also adds or removes the binary argument panel.
        setSelectedFormat(decoratorInformation.getFormatter());

        // The spacing spinner's enabled state is recomputed here, because saveValues, which
        // normally sets it, was suppressed during the fill.
        final ComboBoxItem comboBoxItem = (ComboBoxItem)(orientationComboBox.getModel().getSelectedItem());
        verticalOrientationSpacingSpinner.setEnabled(verticalOrientationOption == comboBoxItem);

        // Only a binary formatter carries true and false expressions; for any other format the two
        // fields keep their previous text.
        if (decoratorInformation.getFormatter() != null &&
            decoratorInformation.getFormatter().getName().equals("binary"))
        {
           BinaryDecoratorFormatter formatter = (BinaryDecoratorFormatter)decoratorInformation.getFormatter();
           Path trueExpression  = formatter.getTrueValueExpression();
           Path falseExpression = formatter.getFalseValueExpression();
           binaryFormatTrueExpression.setText(trueExpression.getPath());
           binaryFormatFalseExpression.setText(falseExpression.getPath());
        }

        // The flag is lowered before the validity refresh; that refresh only recolours fields and
        // writes nothing back.
        internallyMakingChanges = false;
        updateExpressionValidity();
    }

    /**
     * Selects the entry whose stored int equals value by scanning every item. If none matches the
     * selection is unchanged; if several match, the last one wins. For example, value 2 in the
     * vertical alignment list selects index 1.
     */
    public static void setSelectedComboBoxValue(JComboBox comboBox, int value)
    {
        for(int index = 0;index < comboBox.getModel().getSize(); index++)
        {
            ComboBoxItem comboBoxItem = (ComboBoxItem)(comboBox.getModel().getElementAt(index));
            if (comboBoxItem.value == value)
            {
                comboBox.setSelectedIndex(index);
            }
        }
    }

    /**
     * A null formatter selects the first list entry and hides the binary fields. Otherwise the
     * entry whose name equals the formatter's name is selected, and the binary fields are shown or
     * hidden by that name.
     */
    private void setSelectedFormat(DecoratorFormatter decoratorFormatter)
    {
        if (decoratorFormatter == null)
        {
           formatComboBox.setSelectedIndex(0);
           displayBinaryFormatFields(false);
           return;
        }

        for(int index = 0;index < formatComboBox.getModel().getSize(); index++)
        {
           final String name = (String)formatComboBox.getItemAt(index);
           if (name.equals(decoratorFormatter.getName()))
           {
                formatComboBox.setSelectedIndex(index);
           }
        }

        displayBinaryFormatFields(decoratorFormatter.getName() == "binary");
    }

    /**
     * Pairs the int value written to the decorator with the localized text shown in a combo box;
     * toString supplies the display text.
     */
    private static class ComboBoxItem
    {
        public int value;
        public String text;

        public ComboBoxItem(int value, String text)
        {
            this.value = value;
            this.text = text;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }

    /**
     * Each alignment and orientation entry holds an int value plus text looked up by resource key.
     * The format list holds only formatter names, which saveValues later turns back into
     * formatters through the factory.
     */
    private void populateComboBoxes()
    {
        addComboBoxItem(horizontalAlignmentComboBox,
            3, "horizontal-alignment-left", languageInfo);
        addComboBoxItem(horizontalAlignmentComboBox,
            2, "horizontal-alignment-center", languageInfo);
        addComboBoxItem(horizontalAlignmentComboBox,
            4, "horizontal-alignment-right", languageInfo);

        addComboBoxItem(verticalAlignmentComboBox,
            0, "vertical-alignment-top", languageInfo);
        addComboBoxItem(verticalAlignmentComboBox, 
            2, "vertical-alignment-center", languageInfo);
        addComboBoxItem(verticalAlignmentComboBox,
            1, "vertical-alignment-bottom", languageInfo);

        addComboBoxItem(orientationComboBox, 0, "horizontal-orientation", languageInfo);
        // The vertical entry is kept so saveValues and populateFields can tell by identity whether
        // vertical orientation is selected.
        verticalOrientationOption = addComboBoxItem(orientationComboBox, 1, "vertical-orientation", languageInfo);

        // getAllFormats is iterated as plain Objects, so each entry is cast to DecoratorFormatter
        // before its name is added.
        for(Object o : DecoratorFormatFactory.getAllFormats())
        {
           final DecoratorFormatter decoratorFormatter = (DecoratorFormatter)o;
           ((DefaultComboBoxModel)formatComboBox.getModel()).addElement(decoratorFormatter.getName());
        }
    }

    /**
     * Adds one localized entry and returns it, so callers can keep a reference for identity
     * checks.
     */
    private static ComboBoxItem addComboBoxItem(JComboBox comboBox, int value, String key, LanguageInfo languageInfo)
    {
        String text = languageInfo.getText(key);
        ComboBoxItem comboBoxItem = new ComboBoxItem(value, text);
        comboBox.addItem(comboBoxItem);
        return comboBoxItem;
     }

    /**
     * Preset swatches offered by the colour selector; a new array is built on each call.
     */
    private Color[] getDefaultColors()
    {
        return new Color[]{new Color(60, 60, 60),
                           new Color(0, 40, 80),
                           new Color(214, 211, 214),
                           new Color(252, 224, 120),
                           new Color(0, 208, 208),
                           new Color(120, 208, 192),
                           new Color(208, 184, 144),
                           new Color(208, 208, 104)};
    }


    /**
     * Removal is delegated to the bound decorator; this pane itself changes no layout.
     */
    protected void remove()
    {
        decoratorInformation.remove();
    }

    /**
     * Path and attribute share one colour based on the main expression's error level, while each
     * binary field is coloured by its own level. Any level other than NONE shows the error
     * background.
     */
    private void updateExpressionValidity()
    {
        if(decoratorInformation == null)
        {
            return;
        }

        if (decoratorInformation.getExpressionErrorLevel() == ErrorLevel.NONE)
        {
            pathField.setBackground(MicroblockBuilderConstants.VALID_EDITABLE_HIGHLIGHT_BACKGROUND_COLOR);
            attributeField.setBackground(MicroblockBuilderConstants.VALID_EDITABLE_HIGHLIGHT_BACKGROUND_COLOR);
        }
        else
        {
            pathField.setBackground(MicroblockBuilderConstants.ERROR_HIGHLIGHT_BACKGROUND_COLOR);
            attributeField.setBackground(MicroblockBuilderConstants.ERROR_HIGHLIGHT_BACKGROUND_COLOR);
        }

        if (decoratorInformation.getBinaryTrueErrorLevel() == ErrorLevel.NONE)
        {
            binaryFormatTrueExpression.setBackground(MicroblockBuilderConstants.VALID_EDITABLE_HIGHLIGHT_BACKGROUND_COLOR);
        }
        else
        {
            binaryFormatTrueExpression.setBackground(MicroblockBuilderConstants.ERROR_HIGHLIGHT_BACKGROUND_COLOR);
        }

        if (decoratorInformation.getBinaryFalseErrorLevel() == ErrorLevel.NONE)
        {
            binaryFormatFalseExpression.setBackground(MicroblockBuilderConstants.VALID_EDITABLE_HIGHLIGHT_BACKGROUND_COLOR);
        }
        else
        {
            binaryFormatFalseExpression.setBackground(MicroblockBuilderConstants.ERROR_HIGHLIGHT_BACKGROUND_COLOR);
        }
    }


    /**
     * Refreshes colours only for decorator validation events from the editor reported by
     * editorChanged.
     */
    public void validityChanged(MicroblockDefinitionEditor editor,
                                MicroblockDefinitionEditorService.ValidationType validationType,
                                ErrorLevel errorLevel)
    {
        // Skips events from other editors and all events before an editor has been reported.
        if (this.editor == null || this.editor != editor)
        {
            return;
        }

        if (validationType == MicroblockDefinitionEditorService.DECORATOR_VALIDATION)
        {
            updateExpressionValidity();
        }
    }

    /**
     * Variant without a validation type; any change for the current editor refreshes the colours.
     */
    public void validityChanged(MicroblockDefinitionEditor editor)
    {
        if (this.editor == null || this.editor != editor)
        {
            return;
        }

        updateExpressionValidity();
    }

    /**
     * Stores the active editor so later validity events can be filtered; this neither rebinds the
     * decorator nor refreshes the fields.
     */
    public void editorChanged(MicroblockDefinitionEditor editor)
    {
        this.editor = editor;
    }

    /**
     * Runs once from the constructor: text fields become non-editable and the other controls
     * disabled when read-only.
     */
    private void enableAppropriately()
    {
        boolean isEnabled = !isReadOnly;

        horizontalAlignmentComboBox.setEnabled(isEnabled);
        verticalAlignmentComboBox.setEnabled(isEnabled);
        textColorSelector.setEnabled(isEnabled);
        fontSizeSpinner.setEnabled(isEnabled);
        orientationComboBox.setEnabled(isEnabled);
        // Enabled here whenever the pane is editable; populateFields and saveValues later narrow
        // this to vertical orientation only.
        verticalOrientationSpacingSpinner.setEnabled(isEnabled);
        maximumCharactersSpinner.setEnabled(isEnabled);
        isDisplayedOnLogicPageBackgroundCheckBox.setEnabled(isEnabled);
        formatComboBox.setEnabled(isEnabled);
        locationPanel.setEnabled(isEnabled);
        pathField.setEditable(isEnabled);
        attributeField.setEditable(isEnabled);
        binaryFormatTrueExpression.setEditable(isEnabled);
        binaryFormatFalseExpression.setEditable(isEnabled);
        removeButton.setEnabled(isEnabled);
    }

    /**
     * Decorator being edited; null until initialize is first called, which makes saveValues and
     * updateExpressionValidity return early.
     */
    private MicroblockShapeDefinitionEditor.VariableTextDecoratorInformation decoratorInformation;
    private LanguageInfo languageInfo;
    private boolean isReadOnly;
    /**
     * Raised only while populateFields runs, so listener-triggered saves are suppressed during a
     * programmatic fill.
     */
    private boolean internallyMakingChanges = false;
    private JTextField pathField;
    private JTextField attributeField;
    private LocationPanel locationPanel;
    private JComboBox horizontalAlignmentComboBox;
    private JComboBox verticalAlignmentComboBox;
    private ColorSelector textColorSelector;
    private JSpinner fontSizeSpinner;
    private JComboBox orientationComboBox;
    private JSpinner verticalOrientationSpacingSpinner;
    private JSpinner maximumCharactersSpinner;
    private JCheckBox isDisplayedOnLogicPageBackgroundCheckBox;
    private JComboBox formatComboBox;
    /**
     * Slot holding the binary argument panel while the binary format is selected, and empty
     * otherwise.
     */
    private JPanel formatSpecificPanel = new JPanel(new BorderLayout());
    private JPanel binaryFormatPanel = new JPanel();
    private JTextField binaryFormatTrueExpression;
    private JTextField binaryFormatFalseExpression;
    /**
     * Set by populateComboBoxes; compared by identity with the selected orientation entry.
     */
    private ComboBoxItem verticalOrientationOption;
    private JButton removeButton;
}
