/*
 * Shows and edits the settings of one receptacle from a shape definition editor. populate() fills
 * the controls while internallyMakingChanges is set. Each edit listener calls saveValues(), which
 * reads every control and writes them all back through one receptacleInformation.set call. The
 * pane keeps the editor last passed to editorChanged and uses it for two things: to filter
 * validity callbacks, which recolor the three conditional fields, and to apply a text color to all
 * receptacles at once. In read-only mode no listeners are attached, the controls are disabled and
 * the two action buttons are left out of the layout.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.shapeeditor;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockShapeDefinitionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ColorSelector;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockBuilderConstants;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockDefinitionEditorChangeObserver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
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
 * Acts as an observer of two kinds: it stores the current editor reference and it reacts to
 * validity changes reported for that editor.
 */
public class ReceptacleInformationPane implements MicroblockDefinitionEditorService.ValidityChangeObserver, MicroblockDefinitionEditorChangeObserver
{
    private JPanel mainPanel = new JPanel();
    private JFrame parent;
    private LanguageInfo languageInfo;
    private boolean isReadOnly;

    /**
     * The receptacle shown in the fields; null before the first initialize and after remove, and
     * while null, saving and refreshing return without doing anything.
     */
    private MicroblockShapeDefinitionEditor.ReceptacleInformation receptacleInformation;

    private JSpinner minimumIndexField;
    private JSpinner evaluationIndexField;
    private JComboBox typeComboBox;
    private JTextField shortNameField;
    private ColorSelector textColorSelector;
    private JCheckBox showTextCheckbox;
    private JTextField descriptionField;
    private JSpinner fontSizeField;
    private JComboBox directionComboBox;

    private JTextField conditionalPathField;
    private JTextField conditionalAttributeField;
    private JTextField conditionalValueField;

    private JButton removeButton;
    private JButton changeTextColorForAllButton;

    /**
     * Cleared at the end of populate, and also raised briefly in changeTextColorForAllReceptacles
     * around the selector update.
     */
    private boolean internallyMakingChanges = false;  // this should be set to true if we are filling in the fields, this would otherwise trigger a change in the values

    /**
     * Shared combo items: populate selects one of these two instances by the receptacle's isInput
     * flag, and saveValues reads back their value, where true means input.
     */
    private static final Direction INPUT = new Direction(true);
    private static final Direction OUTPUT = new Direction(false);

    /**
     * Set only by editorChanged; while null, validity callbacks are ignored and the color-for-all
     * action does nothing.
     */
    private MicroblockDefinitionEditor editor;

    /**
     * setupUI must run before enableAppropriately because the latter touches every control; the
     * observers are registered last, so any callback finds the controls already built.
     */
    public ReceptacleInformationPane(JFrame parent, CurrentMicroblockDefinitionEditorObserverable observerable, LanguageInfo languageInfo, boolean isReadOnly)
    {
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.isReadOnly = isReadOnly;

        setupUI();
        enableAppropriately();

        observerable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);
    }

    public Component getComponent()
    {
        return mainPanel;
    }

    /**
     * saveValues runs before the field is replaced so pending edits go to the previously shown
     * receptacle; swapping the two steps would write the old control values over the new
     * receptacle's settings.
     */
    public void initialize(MicroblockShapeDefinitionEditor.ReceptacleInformation receptacleInformation)
    {
        saveValues();

        this.receptacleInformation = receptacleInformation;
        populate();
    }

    public void performCleanup()
    {

    }


    private void initializeControls()
    {
        // Both index spinners allow 0 to 100 in steps of 1 and start at 0; the font size spinner
        // below allows 5 to 40 and starts at 5.
        minimumIndexField = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
        evaluationIndexField = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
        typeComboBox = new JComboBox();
        shortNameField = new JTextField();

        // The selector is given the eight-color palette from getDefaultColors plus two icons
        // loaded through languageInfo.
        textColorSelector = new ColorSelector(null, getDefaultColors(), languageInfo.getImageIcon("drop-down-arrow.gif"), languageInfo.getImageIcon("eye-dropper.gif"));

        showTextCheckbox = new JCheckBox("Show Text");

        descriptionField = new JTextField();
        fontSizeField = new JSpinner(new SpinnerNumberModel(5, 5, 40, 1));

        directionComboBox = new JComboBox();

        removeButton = new JButton(new AbstractAction("Remove Receptacle")
        {
            public void actionPerformed(ActionEvent e)
            {
                remove();
            }
        });

        changeTextColorForAllButton = new JButton(new AbstractAction("Change Text Color For All...")
        {
            public void actionPerformed(ActionEvent e)
            {
                changeTextColorForAllReceptacles();
            }
        });

        conditionalPathField = new JTextField();
        conditionalAttributeField = new JTextField();
        conditionalValueField = new JTextField();
    }

    private void setupUI()
    {
        initializeControls();

        // The fields are stacked above vertical glue, so any extra height goes below them.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(getReceptacleFields(), BorderLayout.CENTER);
        mainPanel.add(Box.createVerticalGlue());

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        addListeners();
    }

    /**
     * Also fills the type and direction combo boxes; because setupUI calls addListeners only after
     * this, adding these items triggers no save.
     */
    private Component getReceptacleFields()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        typeComboBox.addItem(Type.ANALOG);
        typeComboBox.addItem(Type.BINARY);


        directionComboBox.addItem(INPUT);
        directionComboBox.addItem(OUTPUT);


        panel.add(AddResourcePanel.getComponentWithHeaderPanel(minimumIndexField, "Minimum Index:"));
        panel.add(AddResourcePanel.getComponentWithHeaderPanel(evaluationIndexField, "Evaluation Index:"));

        panel.add(Box.createVerticalStrut(5));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(typeComboBox, "Type:"));

        panel.add(Box.createVerticalStrut(5));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(directionComboBox, "Direction:"));

        panel.add(Box.createVerticalStrut(5));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(shortNameField, "Short Name:"));

        panel.add(Box.createVerticalStrut(5));

        panel.add(LayoutInformationPane.getLeftAlignedPanel(showTextCheckbox));

        panel.add(Box.createVerticalStrut(5));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(textColorSelector.getMainPanel(), "Text Color:"));

        panel.add(Box.createVerticalStrut(5));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(descriptionField, "Description:"));

        panel.add(Box.createVerticalStrut(5));

        panel.add(AddResourcePanel.getComponentWithHeaderPanel(fontSizeField, "Font Size:"));

        panel.add(Box.createVerticalStrut(20));

        panel.add(getConditionalPanel());

        panel.add(Box.createVerticalStrut(30));

        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 5));
        panel.add(separator);

        // In read-only mode the remove and color-for-all buttons are never placed in the panel.
        if (!isReadOnly)
        {
            panel.add(Box.createVerticalStrut(5));
            panel.add(LayoutInformationPane.getLeftAlignedPanel(removeButton));
            panel.add(Box.createVerticalStrut(5));
            panel.add(LayoutInformationPane.getLeftAlignedPanel(changeTextColorForAllButton));
        }

        panel.add(Box.createVerticalGlue());

        return panel;
    }

    /**
     * Groups the path, attribute and value fields under a titled border together with a label
     * explaining how they are used.
     */
    private Component getConditionalPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Conditionally Shown"), BorderFactory.createEmptyBorder(0, 10, 10, 10)));

        MultilineLabel multilineLabel = new MultilineLabel("This receptacle is only available when the value of 'attribute' on the node specified by 'path' equals 'value'. Leave blank to always be available.");
        multilineLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(multilineLabel);

        panel.add(Box.createVerticalStrut(5));
        panel.add(AddResourcePanel.getComponentWithHeaderPanel(conditionalPathField, "Path:"));
        panel.add(Box.createVerticalStrut(5));
        panel.add(AddResourcePanel.getComponentWithHeaderPanel(conditionalAttributeField, "Attribute:"));
        panel.add(Box.createVerticalStrut(5));
        panel.add(AddResourcePanel.getComponentWithHeaderPanel(conditionalValueField, "Value:"));

        return panel;
    }


    /**
     * Returns early in read-only mode, so no control edit can reach the receptacle. Text fields
     * save when they lose focus, not on every keystroke, while the spinners, checkbox, combo boxes
     * and color selector save on each change.
     */
    private void addListeners()
    {
        if (isReadOnly)
        {
            return;
        }

        conditionalPathField.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                saveValues();
            }
        });
        conditionalAttributeField.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                saveValues();
            }
        });
        conditionalValueField.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                saveValues();
            }
        });

        fontSizeField.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                saveValues();
            }
        });
        minimumIndexField.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                saveValues();
            }
        });
        evaluationIndexField.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                saveValues();
            }
        });

        // Selection changes in a default combo model are reported as contentsChanged events, so
        // listening on the model catches a new selection.
        typeComboBox.getModel().addListDataListener(new ListDataListener()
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
        directionComboBox.getModel().addListDataListener(new ListDataListener()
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
        textColorSelector.addColorChangeListener(new ColorSelector.ColorChangeListener()
        {
            public void colorChanged(ColorSelector colorSelector)
            {
                saveValues();
            }
        }, true);

        shortNameField.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                saveValues();
            }
        });
        descriptionField.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                saveValues();
            }
        });

        showTextCheckbox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                saveValues();
            }
        });
    }

    /**
     * Does nothing while fields are being filled or when no receptacle is shown; otherwise every
     * setting is written together, so one changed control also rewrites all the others from their
     * current values.
     */
    private void saveValues()
    {
        if (internallyMakingChanges || receptacleInformation == null)
        {
            return;
        }

        int minimumIndex = ((Integer) minimumIndexField.getValue()).intValue();
        int evaluationIndex = ((Integer) evaluationIndexField.getValue()).intValue();
        boolean showText = showTextCheckbox.getModel().isSelected();
        String description = descriptionField.getText();
        String shortName = shortNameField.getText();
        // The selected item is always one of the two shared Direction instances, since those are
        // the only items added.
        boolean isInput = ((Direction) directionComboBox.getModel().getSelectedItem()).value;
        Type type = (Type) typeComboBox.getModel().getSelectedItem();
        int fontSize = ((Integer) fontSizeField.getValue()).intValue();
        Color textColor = textColorSelector.getColor();

        String conditionalPath = conditionalPathField.getText();
        String conditionalAttribute = null;
        try
        {
            // The attribute is read from the field's document; if that read throws, the stack
            // trace is printed and null is passed on as the attribute.
            conditionalAttribute = conditionalAttributeField.getDocument().getText(0, conditionalAttributeField.getDocument().getLength());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        String conditionalValue = conditionalValueField.getText();


        receptacleInformation.set(minimumIndex, evaluationIndex, shortName, description, showText, isInput, type, fontSize, textColor, Color.GREEN, conditionalPath, conditionalAttribute, conditionalValue);
    }

    /**
     * Builds a new array of eight fixed colors on each call, used as the selector's preset
     * palette.
     */
    private Color[] getDefaultColors()
    {
        Color[] palette = new Color[]{new Color(0x3C, 0x3C, 0x3C), new Color(0, 0x28, 0x50), new Color(0xA8, 0xA8, 0xA8),
                new Color(0xFC, 0xE0, 0x78), new Color(0x00, 0xD0, 0xD0), new Color(0x78, 0xD0, 0xC0),
                new Color(0xD0, 0xB8, 0x90), new Color(0xD0, 0xD0, 0x68)};

        return palette;
    }

    /**
     * The guard flag stops the setValue, setText and setSelected calls below from firing listeners
     * that would save a half-filled set of values back into the receptacle.
     */
    private void populate()
    {
        if (receptacleInformation == null)
        {
            return;
        }

        internallyMakingChanges = true;

        minimumIndexField.setValue(Integer.valueOf(receptacleInformation.getMinimumIndex()));
        evaluationIndexField.setValue(Integer.valueOf(receptacleInformation.getEvaluationIndex()));
        shortNameField.setText(receptacleInformation.getName());

        textColorSelector.setColor(receptacleInformation.getTextColor());
        showTextCheckbox.setSelected(receptacleInformation.showName());

        descriptionField.setText(receptacleInformation.getDescription());
        fontSizeField.setValue(Integer.valueOf(receptacleInformation.getFontSize()));

        conditionalPathField.setText(receptacleInformation.getConditionalXPath());
        conditionalAttributeField.setText(receptacleInformation.getConditionalAttribute());
        conditionalValueField.setText(receptacleInformation.getConditionalValue());

        // Direction needs no equals method because the combo holds the same INPUT and OUTPUT
        // objects selected here, so they match by identity.
        typeComboBox.setSelectedItem(receptacleInformation.getType());

        if (receptacleInformation.isInput())
        {
            directionComboBox.setSelectedItem(INPUT);
        }
        else
        {
            directionComboBox.setSelectedItem(OUTPUT);
        }

        internallyMakingChanges = false;

        // Runs after the fields are filled so the conditional field colors reflect the newly shown
        // receptacle.
        updateExpressionValidity();
    }

    /**
     * Clearing the reference turns later saves and validity refreshes into no-ops; the fields keep
     * showing the removed receptacle's values.
     */
    private void remove()
    {
        receptacleInformation.remove();
        receptacleInformation = null;
    }

    /**
     * Combo item for the direction choice; toString supplies the label shown in the list, where
     * true becomes "Input" and false becomes "Output".
     */
    public static class Direction
    {
        private boolean value;

        public Direction(boolean value)
        {
            this.value = value;
        }

        public String toString()
        {
            if (value)
            {
                return "Input";
            }
            else
            {
                return "Output";
            }
        }
    }

    /**
     * Short name and description are made non-editable rather than disabled, while every other
     * control, including the conditional fields, is disabled.
     */
    private void enableAppropriately()
    {
        boolean isEnabled = !isReadOnly;

        minimumIndexField.setEnabled(isEnabled);
        evaluationIndexField.setEnabled(isEnabled);
        shortNameField.setEditable(isEnabled);
        descriptionField.setEditable(isEnabled);
        typeComboBox.setEnabled(isEnabled);
        directionComboBox.setEnabled(isEnabled);
        textColorSelector.setEnabled(isEnabled);
        showTextCheckbox.setEnabled(isEnabled);
        fontSizeField.setEnabled(isEnabled);

        removeButton.setEnabled(isEnabled);
        changeTextColorForAllButton.setEnabled(isEnabled);

        conditionalPathField.setEnabled(isEnabled);
        conditionalAttributeField.setEnabled(isEnabled);
        conditionalValueField.setEnabled(isEnabled);
    }

    /**
     * Reacts only to receptacle validation for the editor this pane is tracking, and ignores every
     * other type and every other editor.
     */
    public void validityChanged(MicroblockDefinitionEditor editor, MicroblockDefinitionEditorService.ValidationType type, ErrorLevel level)
    {
        if (this.editor == null || this.editor != editor)
        {
            return;
        }

        if (type == MicroblockDefinitionEditorService.RECEPTACLE_VALIDATION)
        {
            updateExpressionValidity();
        }
    }

    /**
     * Any validity change for the tracked editor refreshes the conditional field colors, whatever
     * its type.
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
     * All three conditional fields share one background because isConditionalValid reports on the
     * condition as a whole.
     */
    private void updateExpressionValidity()
    {
        if (receptacleInformation == null)
        {
            return;
        }

        Color backgroundColor;

        if (receptacleInformation.isConditionalValid())
        {
            backgroundColor = MicroblockBuilderConstants.VALID_EDITABLE_HIGHLIGHT_BACKGROUND_COLOR;
        }
        else
        {
            backgroundColor = MicroblockBuilderConstants.ERROR_HIGHLIGHT_BACKGROUND_COLOR;
        }

        conditionalPathField.setBackground(backgroundColor);
        conditionalAttributeField.setBackground(backgroundColor);
        conditionalValueField.setBackground(backgroundColor);
    }

    /**
     * Only stores the reference; the fields are not repopulated here.
     */
    public void editorChanged(MicroblockDefinitionEditor editor)
    {
        this.editor = editor;
    }

    /**
     * Applies one color chosen in a dialog to every receptacle through the tracked editor's shape
     * definition editor.
     */
    private void changeTextColorForAllReceptacles()
    {
        if (editor == null)
        {
            return;
        }

        // The dialog opens on the shown receptacle's text color, or with null when no receptacle
        // is shown.
        Color initialColor = receptacleInformation != null ? receptacleInformation.getTextColor() : null;
        Color newColor = JColorChooser.showDialog(parent, "Change Color for All Receptacles", initialColor);

        if (newColor == null)
            // if user cancelled, do nothing
        {
            return;
        }

        // The selector takes the new color first, because the change below reloads this pane,
        // which saves the selector's color to the current receptacle.
        internallyMakingChanges = true;
        // Because the guard is raised, the selector's change listener does not save to the current
        // receptacle at this point.
        textColorSelector.setColor(newColor);
        internallyMakingChanges = false;

        // The bulk change goes through the shape definition editor rather than through
        // receptacleInformation, so every receptacle is updated, not only the one shown.
        editor.getMicroblockShapeDefinitionEditor().setTextColorForAllReceptacles(newColor);
    }

}
