/*
 * Presents a Swing tab for the compiled-output settings of the microblock definition held by the
 * current editor: how its X data is produced, what its compiled definition is, and four offsets
 * applied to its compiled extents. The constructor builds every widget, then registers with the
 * current-editor observable and the static editor service. Those callbacks swap in the editor
 * (editorChanged) and refill the widgets from it (microblockDefinitionChanged). Widget listeners
 * write user edits back to the editor: text fields on focus loss, radio buttons on action,
 * spinners on change. Validity callbacks recolour the radio buttons and report a combined error
 * level, and performCleanup detaches the observers and saves the sample location to user
 * preferences.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.TableLayout;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.SwitchExpression;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.SwitchExpressionEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ErrorReporter;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockBuilderConstants;
import com.callazo.logicbuilder.userinterface.microblockbuilder.SwitchExpressionEditorUI;
import com.callazo.logicbuilder.userinterface.microblockbuilder.TabPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as one tab of the builder and as an observer of editor switches, definition changes and
 * validity changes, so it is driven both by user input and by notifications.
 */
public class CompilerTabPane implements TabPane, MicroblockDefinitionEditorService.MicroblockDefinitionChangedObserver,
        MicroblockDefinitionEditorService.ValidityChangeObserver {
    /**
     * Used as both maximum and preferred size of the text fields, which pins them at 300x20 so the
     * X-axis boxes around them cannot stretch them.
     */
    public static final Dimension MAXIMUM_SIZE = new Dimension(300, 20);
    /**
     * Applied the same way to the four offset spinners only; the two sample spinners keep their
     * default size.
     */
    public static final Dimension MAXIMUM_SIZE_OF_EXTENTS_FIELDS = new Dimension(50, 20);

    /**
     * Preference keys under the user node for this class's package: read when the extents panel is
     * built and written in performCleanup, so the sample location carries over to the next time
     * the tab is built.
     */
    private static final String SAMPLE_Y_PREF = "sample-y";
    private static final String SAMPLE_X_PREF = "sample-x";

    /**
     * Root component handed out by getComponent; its contents are built once in setupUI.
     */
    private JPanel mainPanel = new JPanel();;
    /**
     * Null until editorChanged supplies one. While it is null, enableButtonsAppropriately disables
     * or locks every input, and the focus and button handlers test it before writing.
     */
    private MicroblockDefinitionEditor editor;
    /**
     * Kept as a field so populateExtentsOffsetFields can detach and re-attach this same instance
     * around programmatic updates.
     */
    private ChangeListener compiledExtentsChangeListener;

    private JRadioButton specificValueXDataRadioButton;
    private JRadioButton conditionalValueSwitchExpressionXDataRadioButton;
    private JRadioButton metricBasedXDataRadioButton;
    private JRadioButton propertyXDataRadioButton;
    private JTextField specificValueXDataField;
    private JTextField metricValueField;
    private JTextField standardValueField;
    private JTextField propertyXDataPath;
    private JTextField propertyXDataAttribute;

    private JRadioButton useStaticCompiledDefinitionRadioButton;
    private JRadioButton conditionalValueCompiledDefinitionRadioButton;
    private JRadioButton otherCompiledDefinitionRadioButton;
    private JTextField staticCompiledDefinitionField;
    private JButton editXDataButton;
    private JButton editConditionalDefinitionButton;

    /**
     * Offset spinners: integer models from -50 to 50 in steps of 1, starting at 0 until an
     * editor's values are loaded.
     */
    private JSpinner topExtentsField;
    private JSpinner leftExtentsField;
    private JSpinner rightExtentsField;
    private JSpinner bottomExtentsField;

    /**
     * Sample spinners (0 to 1000) are not written to the definition. They only pick the point
     * passed to getCompiledOffsetSample, and their values are stored in preferences.
     */
    private JSpinner sampleXField;
    private JSpinner sampleYField;
    /**
     * Shows the text the editor returns for the offsets applied at the sample location.
     */
    private JLabel extendsResultsLabel;

    private JFrame parent;

    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private LanguageInfo languageInfo;
    private ErrorReporter errorReporter;
    /**
     * Both flags are fixed at construction, and both must allow editing for any input to be
     * enabled.
     */
    private boolean isReadOnly;
	private boolean isAdvancedMode;
    /**
     * Last level computed by the two-argument validityChanged; it stays NONE until a matching
     * validation notification arrives.
     */
    private ErrorLevel ourErrorLevel = ErrorLevel.NONE;

    public CompilerTabPane(JFrame parent,
                           CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                           LanguageInfo languageInfo,
                           ErrorReporter errorReporter,
                           boolean isReadOnly,
						   boolean isAdvancedMode) {
        this.parent = parent;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        this.errorReporter = errorReporter;
        this.isReadOnly = isReadOnly;
		this.isAdvancedMode = isAdvancedMode;

        // setupUI must run first: enableButtonsAppropriately dereferences every widget field, and
        // the observer callbacks fill those widgets.
        setupUI();
        // The editor is still null at this point, so every input starts disabled.
        enableButtonsAppropriately();

        // Registration comes last, after all widgets exist, so any callback finds the fields
        // initialised.
        currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addMicroblockDefinitionChangedObserver(this, true);
        MicroblockDefinitionEditorService.addValidityChangeObserver(this, true);
    }

    @Override
    public String getName() {
        // Title used for the tab.
        return "Compiler";
    }

    @Override
    public Component getComponent() {
        return mainPanel;
    }

    @Override
    public void setVisible(boolean isVisible) {}

    @Override
    public ErrorLevel getErrorLevel() {
        return ourErrorLevel;
    }

	@Override
	public boolean isOnlyForAdvancedUsers() {
		// Returns true whatever isAdvancedMode holds; that flag only affects whether the inputs
		// are enabled.
		return true;
	}

	@Override
    public void performCleanup() {
        currentMicroblockDefinitionEditorObserverable.removeMicroblockDefinitionEditorChangeObserver(this);
        MicroblockDefinitionEditorService.removeMicroblockDefinitionChangedObserver(this);
        MicroblockDefinitionEditorService.removeValidityChangeObserver(this);

        Preferences prefs = Preferences.userNodeForPackage(getClass());
        // The spinner models were built from int arguments, so getValue yields Integer here and
        // the cast matches.
        prefs.putInt(SAMPLE_X_PREF, (Integer)sampleXField.getValue());
        prefs.putInt(SAMPLE_Y_PREF, (Integer)sampleYField.getValue());
    }

    @Override
    public void editorChanged(MicroblockDefinitionEditor editor) {
        this.editor = editor;

        if(editor != null) {
            populateExtentsOffsetFields();
            populateXDataAndDefinitionFields();
        }
        
        enableButtonsAppropriately();
    }

    private void setupUI() {
        // Two columns side by side: X Data above Compiled Definition on the left, the extents
        // panel on the right; vertical glue keeps each column packed at the top.
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        JPanel leftWrapperPanel = new JPanel();
        leftWrapperPanel.setLayout(new BoxLayout(leftWrapperPanel, BoxLayout.Y_AXIS));
        leftWrapperPanel.add(getXDataPanel());
        leftWrapperPanel.add(Box.createVerticalStrut(10));
        leftWrapperPanel.add(getCompiledDefinitionPanel());
        leftWrapperPanel.add(Box.createVerticalGlue());

        JPanel rightWrapperPanel = new JPanel();
        rightWrapperPanel.setLayout(new BoxLayout(rightWrapperPanel, BoxLayout.Y_AXIS));
        rightWrapperPanel.add(getCompiledExtentsPanel());
        rightWrapperPanel.add(Box.createVerticalGlue());

        panel.add(leftWrapperPanel);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(rightWrapperPanel);


        mainPanel.add(panel);
    }

    private Component getXDataPanel() {
        // Four mutually exclusive X data modes, each radio button followed by its own indented
        // input (text field, edit button or field table).
        JPanel panel;

        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        specificValueXDataField = new JTextField();

        specificValueXDataRadioButton = new JRadioButton("Single Value Always");
        conditionalValueSwitchExpressionXDataRadioButton = new JRadioButton("Conditional Value");
        metricBasedXDataRadioButton = new JRadioButton("Metric-Based");
        propertyXDataRadioButton = new JRadioButton("Property-Based");
        // Hands the editor's X data switch-expression editor to editExpression; only a non-null
        // result is written back with setXDataSwitchExpression.
        editXDataButton = new JButton(new AbstractAction("Edit Conditions") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(editor != null) {
                    SwitchExpression switchExpression = editExpression(editor.editXDataSwitchExpression());

                    if(switchExpression != null) {
                        editor.setXDataSwitchExpression(switchExpression);
                    }
                }
            }
        });

        // Typing alone does not reach the editor; the text is committed only when the field loses
        // focus.
        specificValueXDataField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if(editor != null) {
                    editor.setSpecificXData(specificValueXDataField.getText());
                }
            }
        });

        specificValueXDataField.setMaximumSize(MAXIMUM_SIZE);
        specificValueXDataField.setPreferredSize(MAXIMUM_SIZE);

        // The group allows at most one of the four modes to be selected.
        ButtonGroup group = new ButtonGroup();
        group.add(specificValueXDataRadioButton);
        group.add(conditionalValueSwitchExpressionXDataRadioButton);
        group.add(metricBasedXDataRadioButton);
        group.add(propertyXDataRadioButton);

        // x data types: 1 = conditional, 3 = metric-based, 4 = property-based, 0 = single value
        AbstractAction radioButtonListener = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reads the group's current selection rather than the event source, so one
                // instance serves all four buttons. The buttons are tested in order, and anything
                // unmatched, including the single-value button, falls to the final branch.
                if(conditionalValueSwitchExpressionXDataRadioButton.isSelected()) {
                    editor.setxDataType(1);
                } else if(metricBasedXDataRadioButton.isSelected()) {
                    editor.setxDataType(MicroblockDefinitionEditor.METRIC_BASED_XDATA);
                } else if(propertyXDataRadioButton.isSelected()) {
                    editor.setxDataType(MicroblockDefinitionEditor.PROPERTY_XDATA);
                } else {
                    // default
                    editor.setxDataType(0);
                }
            }
        };
        // The same listener goes on all four buttons. setSelected calls in
        // populateXDataAndDefinitionFields do not fire action events, so refreshing from the
        // editor does not write back through here.
        specificValueXDataRadioButton.addActionListener(radioButtonListener);
        conditionalValueSwitchExpressionXDataRadioButton.addActionListener(radioButtonListener);
        metricBasedXDataRadioButton.addActionListener(radioButtonListener);
        propertyXDataRadioButton.addActionListener(radioButtonListener);

        // Each mode's input sits directly under its radio button, indented 30 pixels by
        // getLeftJustifiedIndentedComponent.
        panel.add(getLeftJustifiedComponent(specificValueXDataRadioButton));
        panel.add(getLeftJustifiedIndentedComponent(specificValueXDataField));
        panel.add(Box.createVerticalStrut(10));
        panel.add(getLeftJustifiedComponent(conditionalValueSwitchExpressionXDataRadioButton));
        panel.add(getLeftJustifiedIndentedComponent(editXDataButton));
        panel.add(Box.createVerticalStrut(10));
        panel.add(getLeftJustifiedComponent(metricBasedXDataRadioButton));
        panel.add(getLeftJustifiedIndentedComponent(getMetricBasedFields()));
        panel.add(Box.createVerticalStrut(10));
        panel.add(getLeftJustifiedComponent(propertyXDataRadioButton));
        panel.add(getLeftJustifiedIndentedComponent(getPropertyXDataPathFields()));

        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("X Data"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        return panel;
    }

    private Component getPropertyXDataPathFields() {
        // Label-and-field table for the property-based mode; each field commits to the editor on
        // focus loss, like the other text fields.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        propertyXDataPath = new JTextField();
        propertyXDataAttribute = new JTextField();

        propertyXDataAttribute.setMaximumSize(MAXIMUM_SIZE);
        propertyXDataAttribute.setPreferredSize(MAXIMUM_SIZE);
        propertyXDataPath.setMaximumSize(MAXIMUM_SIZE);
        propertyXDataPath.setPreferredSize(MAXIMUM_SIZE);

        JPanel tablePanel = new JPanel(new TableLayout(2, 2, 2, 2));
        panel.add(tablePanel);
        tablePanel.add(new JLabel("Path:"), new TableLayout.Constraints(0, 0));
        tablePanel.add(propertyXDataPath, new TableLayout.Constraints(0, 1));
        tablePanel.add(new JLabel("Attribute:"), new TableLayout.Constraints(1, 0));
        tablePanel.add(propertyXDataAttribute, new TableLayout.Constraints(1, 1));

        propertyXDataPath.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if(editor != null) {
                    editor.setPropertyXDataPath(propertyXDataPath.getText());
                }
            }
        });
        propertyXDataAttribute.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if(editor != null) {
                    editor.setPropertyXDataAttribute(propertyXDataAttribute.getText());
                }
            }
        });

        return panel;
    }

    private Component getMetricBasedFields() {
        // Same label-and-field pattern for the metric-based mode's metric and standard values.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        metricValueField = new JTextField();
        standardValueField = new JTextField();

        metricValueField.setMaximumSize(MAXIMUM_SIZE);
        metricValueField.setPreferredSize(MAXIMUM_SIZE);
        standardValueField.setMaximumSize(MAXIMUM_SIZE);
        standardValueField.setPreferredSize(MAXIMUM_SIZE);

        JPanel tablePanel = new JPanel(new TableLayout(2, 2, 2, 2));
        panel.add(tablePanel);
        tablePanel.add(new JLabel("Metric:"), new TableLayout.Constraints(0, 0));
        tablePanel.add(metricValueField, new TableLayout.Constraints(0, 1));
        tablePanel.add(new JLabel("Standard:"), new TableLayout.Constraints(1, 0));
        tablePanel.add(standardValueField, new TableLayout.Constraints(1, 1));


        metricValueField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if(editor != null) {
                    editor.setMetricXDataValue(metricValueField.getText());
                }
            }
        });
        standardValueField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if(editor != null) {
                    editor.setStandardXDataValue(standardValueField.getText());
                }
            }
        });

        return panel;
    }

    private Component getCompiledDefinitionPanel() {
        // Three compiled-definition modes. Unlike the X data group, each radio has its own
        // listener passing a fixed CompiledDefinitionType, and the Other mode has no input on this
        // tab.
        JPanel panel;
        ButtonGroup group;

        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        useStaticCompiledDefinitionRadioButton = new JRadioButton("Single Value Always");
        conditionalValueCompiledDefinitionRadioButton = new JRadioButton("Conditional Value");
        otherCompiledDefinitionRadioButton = new JRadioButton("Other (Requires Manual Editing)");
        // Same flow as the X data edit button, but with the compiled-definition switch expression.
        editConditionalDefinitionButton = new JButton(new AbstractAction("Edit Conditions") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(editor != null) {
                    SwitchExpression switchExpression = editExpression(editor.editCompiledDefinitionSwitchExpression());

                    if(switchExpression != null) {
                        editor.setCompiledDefinitionSwitchExpression(switchExpression);
                    }
                }
            }
        });

        // add action handlers
        useStaticCompiledDefinitionRadioButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(editor != null) {
                    editor.setCompiledDefinitionType(MicroblockDefinitionEditor.CompiledDefinitionType.Static);
                }
            }
        });
        conditionalValueCompiledDefinitionRadioButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(editor != null) {
                    editor.setCompiledDefinitionType(MicroblockDefinitionEditor.CompiledDefinitionType.Conditional);
                }
            }
        });
        otherCompiledDefinitionRadioButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(editor != null) {
                    editor.setCompiledDefinitionType(MicroblockDefinitionEditor.CompiledDefinitionType.Other);
                }
            }
        });

        staticCompiledDefinitionField = new JTextField();

        // Commits the static definition text on focus loss.
        staticCompiledDefinitionField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if(editor != null) {
                    editor.setStaticCompiledDefinition(staticCompiledDefinitionField.getText());
                }
            }
        });

        staticCompiledDefinitionField.setMaximumSize(MAXIMUM_SIZE);
        staticCompiledDefinitionField.setPreferredSize(MAXIMUM_SIZE);

        // add radio button to group
        group = new ButtonGroup();
        group.add(useStaticCompiledDefinitionRadioButton);
        group.add(conditionalValueCompiledDefinitionRadioButton);
        group.add(otherCompiledDefinitionRadioButton);

        // add radio buttons to panel
        panel.add(getLeftJustifiedComponent(useStaticCompiledDefinitionRadioButton));
        panel.add(getLeftJustifiedIndentedComponent(staticCompiledDefinitionField));
        panel.add(Box.createVerticalStrut(10));
        panel.add(getLeftJustifiedComponent(conditionalValueCompiledDefinitionRadioButton));
        panel.add(getLeftJustifiedIndentedComponent(editConditionalDefinitionButton));
        panel.add(Box.createVerticalStrut(10));
        panel.add(getLeftJustifiedComponent(otherCompiledDefinitionRadioButton));

        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Compiled Definition"),
                BorderFactory.createEmptyBorder(0, 5, 10, 5)));

        return panel;
    }

    private Component getCompiledExtentsPanel() {
        // Builds the offset spinners, the sample spinners and the result label. Sample values are
        // restored from preferences before the change listener is created, so restoring them never
        // calls the editor, which is still null during construction.
        JPanel panel = new JPanel(new TableLayout(7, 2, 2, 2));
        JPanel outterPanel;

        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Compiled Extent Offset"),
                BorderFactory.createEmptyBorder(0, 5, 10, 5)));

        topExtentsField = new JSpinner(new SpinnerNumberModel(0, -50, 50, 1));
        leftExtentsField = new JSpinner(new SpinnerNumberModel(0, -50, 50, 1));
        rightExtentsField = new JSpinner(new SpinnerNumberModel(0, -50, 50, 1));
        bottomExtentsField = new JSpinner(new SpinnerNumberModel(0, -50, 50, 1));

        sampleXField = new JSpinner(new SpinnerNumberModel(0, 0, 1000, 1));
        sampleYField = new JSpinner(new SpinnerNumberModel(0, 0, 1000, 1));

        extendsResultsLabel = new JLabel();
        extendsResultsLabel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));

        // setup default sample values
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        // The fallback is the spinner's current value (0), so a missing preference leaves the
        // spinner unchanged.
        sampleXField.setValue(prefs.getInt(SAMPLE_X_PREF, (Integer)sampleXField.getValue()));
        sampleYField.setValue(prefs.getInt(SAMPLE_Y_PREF, (Integer)sampleYField.getValue()));


        // Any change pushes all four offsets, not just the one that moved, then refreshes the
        // sample text. Example: Top goes from 0 to 1 while Left, Right and Bottom are 0, 2 and 0;
        // the editor receives 1, 0, 2 and 0, and the label shows getCompiledOffsetSample for the
        // current sample X and Y.
        compiledExtentsChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                editor.setCompiledTopOffset((Integer)topExtentsField.getValue());
                editor.setCompiledLeftOffset((Integer)leftExtentsField.getValue());
                editor.setCompiledRightOffset((Integer)rightExtentsField.getValue());
                editor.setCompiledBottomOffset((Integer)bottomExtentsField.getValue());

                extendsResultsLabel.setText(editor.getCompiledOffsetSample((Integer)sampleXField.getValue(), (Integer)sampleYField.getValue()));
            }
        };

        // Attached to all six spinners, so moving a sample spinner also re-sends the unchanged
        // offsets before refreshing the label.
        topExtentsField.addChangeListener(compiledExtentsChangeListener);
        leftExtentsField.addChangeListener(compiledExtentsChangeListener);
        bottomExtentsField.addChangeListener(compiledExtentsChangeListener);
        rightExtentsField.addChangeListener(compiledExtentsChangeListener);
        sampleXField.addChangeListener(compiledExtentsChangeListener);
        sampleYField.addChangeListener(compiledExtentsChangeListener);

        JPanel samplePanel = buildSamplePanel();

        // Rows 0 to 3 hold the offsets, row 4 is an empty 10x10 spacer, and rows 5 and 6 hold the
        // sample location and its result.
        panel.add(new JLabel("Left:"), new TableLayout.Constraints(0,0));
        panel.add(leftExtentsField, new TableLayout.Constraints(0,1));

        panel.add(new JLabel("Top:"), new TableLayout.Constraints(1,0));
        panel.add(topExtentsField, new TableLayout.Constraints(1,1));

        panel.add(new JLabel("Right:"), new TableLayout.Constraints(2,0));
        panel.add(rightExtentsField, new TableLayout.Constraints(2,1));

        panel.add(new JLabel("Bottom:"), new TableLayout.Constraints(3,0));
        panel.add(bottomExtentsField, new TableLayout.Constraints(3,1));

        panel.add(Box.createRigidArea(new Dimension(10, 10)), new TableLayout.Constraints(4,0));

        panel.add(new JLabel("Sample Location:"), new TableLayout.Constraints(5,0));
        panel.add(samplePanel, new TableLayout.Constraints(5,1));

        panel.add(new JLabel("Sample Results:"), new TableLayout.Constraints(6,0));
        panel.add(extendsResultsLabel, new TableLayout.Constraints(6,1));


        topExtentsField.setMaximumSize(MAXIMUM_SIZE_OF_EXTENTS_FIELDS);
        topExtentsField.setPreferredSize(MAXIMUM_SIZE_OF_EXTENTS_FIELDS);

        leftExtentsField.setMaximumSize(MAXIMUM_SIZE_OF_EXTENTS_FIELDS);
        leftExtentsField.setPreferredSize(MAXIMUM_SIZE_OF_EXTENTS_FIELDS);

        rightExtentsField.setMaximumSize(MAXIMUM_SIZE_OF_EXTENTS_FIELDS);
        rightExtentsField.setPreferredSize(MAXIMUM_SIZE_OF_EXTENTS_FIELDS);

        bottomExtentsField.setMaximumSize(MAXIMUM_SIZE_OF_EXTENTS_FIELDS);
        bottomExtentsField.setPreferredSize(MAXIMUM_SIZE_OF_EXTENTS_FIELDS);

        // The trailing horizontal glue keeps the table at its natural width, aligned to the left.
        outterPanel = new JPanel();
        outterPanel.setLayout(new BoxLayout(outterPanel, BoxLayout.X_AXIS));
        outterPanel.add(panel);
        outterPanel.add(Box.createHorizontalGlue());

        return outterPanel;
    }

    private JPanel buildSamplePanel() {
        // Lays the X and Y sample spinners in one row; it must run after those spinners are
        // created, as getCompiledExtentsPanel does.
        JPanel samplePanel = new JPanel();
        samplePanel.setLayout(new BoxLayout(samplePanel, BoxLayout.X_AXIS));
        samplePanel.add(new JLabel("X:"));
        samplePanel.add(Box.createHorizontalStrut(3));
        samplePanel.add(sampleXField);
        samplePanel.add(Box.createHorizontalStrut(10));
        samplePanel.add(new JLabel("Y:"));
        samplePanel.add(Box.createHorizontalStrut(3));
        samplePanel.add(sampleYField);

        return samplePanel;
    }
    /**
     * Wraps a component in an X-axis box with trailing glue, so the component keeps its width and
     * sits at the left edge.
     */
    public static JPanel getLeftJustifiedComponent(JComponent component) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(component);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * Like getLeftJustifiedComponent, but with a 30-pixel rigid area in front to indent the
     * component under its radio button.
     */
    private JPanel getLeftJustifiedIndentedComponent(Component componentToIndent) {
         JPanel panel = new JPanel();
         panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
         panel.add(Box.createRigidArea(new Dimension(30,2)));
         panel.add(componentToIndent);
         panel.add(Box.createHorizontalGlue());
         return panel;
     }

    private SwitchExpression editExpression(SwitchExpressionEditor switchExpressionEditor) {
        // A new SwitchExpressionEditorUI is built for every edit, using the parent frame and
        // languageInfo. Whatever show returns is passed back, and both callers treat null as no
        // change.
        SwitchExpressionEditorUI ui = new SwitchExpressionEditorUI(parent, languageInfo);

        return ui.show(switchExpressionEditor);
    }

    private void populateXDataAndDefinitionFields() {
        // Set radio button selected status
        switch (editor.getxDataType()) {
            case 1:
                conditionalValueSwitchExpressionXDataRadioButton.setSelected(true);
                break;
            case MicroblockDefinitionEditor.METRIC_BASED_XDATA:
                metricBasedXDataRadioButton.setSelected(true);
                break;
            case MicroblockDefinitionEditor.PROPERTY_XDATA:
                propertyXDataRadioButton.setSelected(true);
                break;
            default:
                // Default is single value
                specificValueXDataRadioButton.setSelected(true);
                break;
        }
        // Any type other than Static or Conditional selects the Other button.
        if (editor.getCompiledDefinitionType() == MicroblockDefinitionEditor.CompiledDefinitionType.Static) {
            useStaticCompiledDefinitionRadioButton.setSelected(true);
        } else if (editor.getCompiledDefinitionType() == MicroblockDefinitionEditor.CompiledDefinitionType.Conditional) {
            conditionalValueCompiledDefinitionRadioButton.setSelected(true);
        } else {
            otherCompiledDefinitionRadioButton.setSelected(true);
        }

        // populate fields
        staticCompiledDefinitionField.setText(editor.getStaticCompiledDefinition());
        specificValueXDataField.setText(editor.getSpecificValueXData());

        metricValueField.setText(editor.getMetricXDataValue());
        standardValueField.setText(editor.getStandardXDataValue());

        propertyXDataPath.setText(editor.getPropertyXDataPath());
        propertyXDataAttribute.setText(editor.getPropertyXDataAttribute());
    }

    private void populateExtentsOffsetFields() {
        // temporarily remove listeners
        topExtentsField.removeChangeListener(compiledExtentsChangeListener);
        leftExtentsField.removeChangeListener(compiledExtentsChangeListener);
        bottomExtentsField.removeChangeListener(compiledExtentsChangeListener);
        rightExtentsField.removeChangeListener(compiledExtentsChangeListener);

        // update values
        topExtentsField.setValue(editor.getCompiledTopOffset());
        leftExtentsField.setValue(editor.getCompiledLeftOffset());
        rightExtentsField.setValue(editor.getCompiledRightOffset());
        bottomExtentsField.setValue(editor.getCompiledBottomOffset());
        extendsResultsLabel.setText(editor.getCompiledOffsetSample((Integer)sampleXField.getValue(), (Integer)sampleYField.getValue()));

        // ready listeners again
        topExtentsField.addChangeListener(compiledExtentsChangeListener);
        leftExtentsField.addChangeListener(compiledExtentsChangeListener);
        bottomExtentsField.addChangeListener(compiledExtentsChangeListener);
        rightExtentsField.addChangeListener(compiledExtentsChangeListener);
    }

    private void enableButtonsAppropriately() {
        // One flag decides every input: it needs an editor, not read-only, and advanced mode.
        // Example: with an editor present but isReadOnly true, everything is off. Text fields use
        // setEditable and the other controls use setEnabled.
        boolean isEnabled = editor != null && !isReadOnly && isAdvancedMode;

        // text fields
        specificValueXDataField.setEditable(isEnabled);
        metricValueField.setEditable(isEnabled);
        standardValueField.setEditable(isEnabled);
        propertyXDataPath.setEditable(isEnabled);
        propertyXDataAttribute.setEditable(isEnabled);

        // radio buttons
        specificValueXDataRadioButton.setEnabled(isEnabled);
        conditionalValueSwitchExpressionXDataRadioButton.setEnabled(isEnabled);
        useStaticCompiledDefinitionRadioButton.setEnabled(isEnabled);
        otherCompiledDefinitionRadioButton.setEnabled(isEnabled);
        staticCompiledDefinitionField.setEditable(isEnabled);
        conditionalValueCompiledDefinitionRadioButton.setEnabled(isEnabled);
        metricBasedXDataRadioButton.setEnabled(isEnabled);
        propertyXDataRadioButton.setEnabled(isEnabled);

        // buttons
        editConditionalDefinitionButton.setEnabled(isEnabled);
        editXDataButton.setEnabled(isEnabled);

        // spinners
        topExtentsField.setEnabled(isEnabled);
        leftExtentsField.setEnabled(isEnabled);
        rightExtentsField.setEnabled(isEnabled);
        bottomExtentsField.setEnabled(isEnabled);
        sampleXField.setEnabled(isEnabled);
        sampleYField.setEnabled(isEnabled);
    }


    @Override
    public void microblockDefinitionChanged(MicroblockDefinition microblockDefinition,
                                            MicroblockDefinitionEditorService.ChangeType changeType) {
        if(editor == null) {
            return;
        }

        if(changeType == MicroblockDefinitionEditorService.COMPILED_DEFINITION_CHANGE ||
                changeType == MicroblockDefinitionEditorService.XDATA_PROPERTY_CHANGE) {
            populateXDataAndDefinitionFields();
        }
        if(changeType == MicroblockDefinitionEditorService.COMPILED_EXTENT_OFFSET_CHANGE) {
        }
        // Reached for every change type, so the offsets and sample text are reloaded on each
        // notification for the current editor.
        populateExtentsOffsetFields();
    }

    @Override
    public void validityChanged(MicroblockDefinitionEditor editor) {
        if(this.editor == null || this.editor != editor) {
            // ignore notifications for other editors
            return;
        }

        validityChanged(editor, MicroblockDefinitionEditorService.COMPILED_PROPERTY_VALIDATION, editor.getCompiledPropertiesErrorLevel());
    }

    @Override
    public void validityChanged(MicroblockDefinitionEditor editor,
                                MicroblockDefinitionEditorService.ValidationType validationType, ErrorLevel errorLevel) {
        if(this.editor == null || this.editor != editor) {
            // ignore notifications for other editors
            return;
        }

        ErrorLevel maxErrorLevel = ErrorLevel.NONE;
        if(validationType == MicroblockDefinitionEditorService.COMPILED_DEFINITION_VALIDATION ||
                validationType == MicroblockDefinitionEditorService.XDATA_PROPERTY_VALIDATION) {

            // Only the Conditional compiled-definition radio is recoloured; the Static and Other
            // radios keep their colour.
            if(editor.getConditionalCompiledDefinitionErrorLevel() == ErrorLevel.NONE) {
                conditionalValueCompiledDefinitionRadioButton.setForeground(MicroblockBuilderConstants.VALID_HIGHLIGHT_FOREGROUND_COLOR);
            } else {
                conditionalValueCompiledDefinitionRadioButton.setForeground(MicroblockBuilderConstants.ERROR_HIGHLIGHT_FOREGROUND_COLOR);
                maxErrorLevel = ErrorLevel.getMostSevereErrorLevel(maxErrorLevel, ErrorLevel.FATAL);
            }

            if(editor.getXDataErrorLevel() == ErrorLevel.NONE) {
                specificValueXDataRadioButton.setForeground(MicroblockBuilderConstants.VALID_HIGHLIGHT_FOREGROUND_COLOR);
                conditionalValueSwitchExpressionXDataRadioButton.setForeground(MicroblockBuilderConstants.VALID_HIGHLIGHT_FOREGROUND_COLOR);
                metricBasedXDataRadioButton.setForeground(MicroblockBuilderConstants.VALID_HIGHLIGHT_FOREGROUND_COLOR);
                propertyXDataRadioButton.setForeground(MicroblockBuilderConstants.VALID_HIGHLIGHT_FOREGROUND_COLOR);
            } else {
                specificValueXDataRadioButton.setForeground(MicroblockBuilderConstants.ERROR_HIGHLIGHT_FOREGROUND_COLOR);
                conditionalValueSwitchExpressionXDataRadioButton.setForeground(MicroblockBuilderConstants.ERROR_HIGHLIGHT_FOREGROUND_COLOR);
                metricBasedXDataRadioButton.setForeground(MicroblockBuilderConstants.ERROR_HIGHLIGHT_FOREGROUND_COLOR);
                propertyXDataRadioButton.setForeground(MicroblockBuilderConstants.ERROR_HIGHLIGHT_FOREGROUND_COLOR);

                maxErrorLevel = ErrorLevel.getMostSevereErrorLevel(maxErrorLevel, ErrorLevel.FATAL);
            }

            // Kept for getErrorLevel and reported with this pane as the source; other validation
            // types leave both unchanged.
            ourErrorLevel = maxErrorLevel;
            errorReporter.setErrorLevel(this, maxErrorLevel);
        }
    }
}
