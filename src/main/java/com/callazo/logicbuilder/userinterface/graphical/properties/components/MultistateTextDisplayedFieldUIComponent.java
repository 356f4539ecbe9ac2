/*
 * Edits the per-state text of a multistate displayed field as a Swing table with one row per
 * state, an Add and a Remove Last button, and a red area that shows the editor's validation
 * message. setDisplayedField picks an editor holder by the editor's type: the basic holder lays
 * out three columns, and the sensor holder lays out six, with the enabled checkbox, sensor text
 * and preview columns filled only when the editor offers them. Text fields save when they lose
 * focus, and the checkbox and enumeration fields save when their value changes; each save then
 * revalidates. Any change to the number of states or to editability rebuilds the whole table
 * through populateStates. update refreshes the existing rows in place only while the row count
 * still matches the editor.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.TableLayout;
import com.callazo.green.toolscommon.characterdisplay.swing.MultiSegmentCharacterDisplayComponent;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.TextEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.BasicEditableFieldPanel;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.BasicMultistateTextEditor;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateTextDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateTextEditor;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateWithSensorTextEditor;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponentChangeListener;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class MultistateTextDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent
{
    /**
     * Ten pixels, used as the width of the struts between buttons, the gap between table columns
     * and the space below the button bar.
     */
    private static final int COLUMN_BUFFER = 10;
    /**
     * Two pixels, used as the gap between table rows and as the extra height added to each
     * single-line text field.
     */
    private static final int ROW_BUFFER = 2;
    private JPanel mainPanel;
    /**
     * Cleared and refilled by every populateStates call, with row 0 for headers and one row per
     * state below it.
     */
    private JPanel tablePanel = new JPanel();
    /**
     * Row objects in the same order as the editor's states, so index i here matches
     * getStateText(i) in updateControlValues; cleared on each rebuild.
     */
    private List<MultistateRow> rows = new ArrayList<MultistateRow>();
    /**
     * Null until setDisplayedField runs and again after finished; most methods use it without a
     * null check, so they must run while a displayed field is set.
     */
    private EditorHolder editorHolder;
    /**
     * Replaced by a new layout sized to the current state count on each rebuild.
     */
    private TableLayout layout;
    private JButton removeButton;
    private JButton addButton;
    private JTextArea errorField;
    /**
     * Starts true; it gates save, the two buttons and whether newly built row fields are enabled.
     */
    private boolean isEditable = true;
    /**
     * A single shared instance that every row adds to its text fields, so it must exist before any
     * row is built.
     */
    private FocusListener saveOnFocusLostFocusListener;
    /**
     * Shared like the focus listener; rows add it to their checkbox and enumeration fields so a
     * selection change saves at once.
     */
    private EditorField.EditorFieldValueChangeObserver saveOnValueChangeObserver;

    public MultistateTextDisplayedFieldUIComponent(final LanguageInfo applicationLanguageInfo, final FrameParentHTMLViewer frameParentHTMLViewer, final ExternalPopupAssistant externalPopupAssistant)
    {
        super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }

    @Override
    protected void setupUI()
    {
        // Placeholder layout with no cells; populateStates replaces it with one sized to the
        // states.
        layout = new TableLayout(0, 0);
        tablePanel.setLayout(layout);

        // mainPanel must be assigned before createButtonPanel runs, because that method registers
        // the Alt+A binding on mainPanel.
        mainPanel = new JPanel(new TableLayout(3, 1));
        mainPanel.add(createButtonPanel(), new TableLayout.Constraints(0, 0));
        mainPanel.add(createErrorField(), new TableLayout.Constraints(1, 0));
        mainPanel.add(tablePanel, new TableLayout.Constraints(2, 0));
        mainPanel.setBorder(BorderFactory.createTitledBorder("State Text"));

        // Text fields save on focus loss rather than on every keystroke; the observer below covers
        // fields whose value changes in a single action.
        saveOnFocusLostFocusListener = new FocusAdapter() {
            public void focusLost(FocusEvent e)
            {
                save();
            }
        };
        saveOnValueChangeObserver = new EditorField.EditorFieldValueChangeObserver() {

            public void valueChanged()
            {
                save();
            }
        };
    }

    /**
     * A non-opaque area lets the panel background, including any highlight colour, show through
     * behind the red message.
     */
    private JTextArea createErrorField()
    {
        errorField = new JTextArea();
        errorField.setOpaque(false);
        errorField.setForeground(Color.red);

        return errorField;
    }

    /**
     * Builds the button bar left-aligned: a strut, Add, a strut, Remove Last, then glue that takes
     * up the remaining width.
     */
    private Component createButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        addButton = new JButton(new AbstractAction("Add") {
            public void actionPerformed(ActionEvent e)
            {
                // Alt+A reaches this action through mainPanel's keyboard binding, which does not
                // look at the button's enabled state, so this check stops the shortcut from adding
                // a state while adding is disallowed or the component is read-only.
                if (addButton.isEnabled())
                    addStateText();
            }
        });
        // WHEN_IN_FOCUSED_WINDOW makes Alt+A work from anywhere in the window that contains the
        // panel, not only when a button has focus.
        mainPanel.registerKeyboardAction(addButton.getAction(), KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.ALT_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        addButton.setMnemonic('a');

        // No shortcut is bound for this action, so it only runs from a click, which Swing ignores
        // while the button is disabled.
        removeButton = new JButton(new AbstractAction("Remove Last") {
            public void actionPerformed(ActionEvent e)
            {
                deleteLastStateText();
            }
        });
        panel.add(Box.createHorizontalStrut(COLUMN_BUFFER));
        panel.add(addButton);
        panel.add(Box.createHorizontalStrut(COLUMN_BUFFER));
        panel.add(removeButton);
        panel.add(Box.createHorizontalGlue());

        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, COLUMN_BUFFER, 0));

        return panel;
    }

    /**
     * Adds the state to the editor, saves it to the displayed field, rebuilds the table so the new
     * state gets a row, then focuses that row. The new state's row is last in rows because
     * populateStates adds rows in the editor's state order.
     */
    private void addStateText()
    {
        editorHolder.getEditor().addNewBlankState();
        save();
        populateStates();
        MultistateRow multistateRow = rows.get(rows.size() - 1);
        multistateRow.requestFocus();
        enableButtonsAppropriately();
    }

    /**
     * Same sequence as adding, without moving focus; the rebuild drops the row of the removed
     * state.
     */
    private void deleteLastStateText()
    {
        editorHolder.getEditor().deleteLastState();
        save();
        populateStates();
        enableButtonsAppropriately();
    }

    public JComponent getComponent()
    {
        return mainPanel;
    }

    public Object getActualUIObject()
    {
        return getComponent();
    }

    /**
     * A holder is created only when none exists, so a second call before finished keeps the
     * existing holder and its editor. An editor of any type other than the two handled types
     * throws a RuntimeException. The table is then rebuilt and the error area set from a fresh
     * validation.
     */
    public void setDisplayedField(final DisplayedField displayedField)
    {
        super.setDisplayedField(displayedField);

        MultistateTextEditor multistateTextEditor = ((MultistateTextDisplayedField) displayedField).getMultistateTextEditor();
        if (multistateTextEditor instanceof BasicMultistateTextEditor)
        {
            if (editorHolder == null)
                editorHolder = new BasicEditorHolder((BasicMultistateTextEditor) multistateTextEditor);
        }
        else if (multistateTextEditor instanceof MultistateWithSensorTextEditor)
        {
            if (editorHolder == null)
                editorHolder = new MultistateWithSensorEditorHolder((MultistateWithSensorTextEditor) multistateTextEditor);
        }
        else
        {
            throw new RuntimeException("Unknown editor type: " + multistateTextEditor.getClass());
        }
        populateStates();
        validate();
    }

    /**
     * When the editor's state count differs from the row count, for example 4 states against 3
     * rows, the call falls through to the superclass. With equal counts the rows are rebound in
     * place, revalidated, and every registered listener is told the field changed.
     */
    public void update()
    {
        int editorSize = ((MultistateTextDisplayedField) displayedField).getMultistateTextEditor().getSize();
        if (editorSize != rows.size())
            super.update();
        else
        {
            updateControlValues();
            validate();
            for (DisplayedFieldUIComponentChangeListener listener: listeners)
            {
                listener.fieldChanged();
            }
        }

    }

    /**
     * Asks the displayed field to refresh its values first, then rebinds each existing row to the
     * state at the same index without rebuilding the table.
     */
    private void updateControlValues()
    {
        MultistateTextDisplayedField displayedField = (MultistateTextDisplayedField) getDisplayedField();
        displayedField.updateValues();
        for (int index = 0; index < rows.size(); index++)
        {
            MultistateRow multistateRow = rows.get(index);
            MultistateTextEditor.StateText stateText = displayedField.getMultistateTextEditor().getStateText(index);
            multistateRow.initialize(stateText);
        }
    }

    /**
     * A null error from the editor means the data is valid, and the error area is hidden;
     * otherwise the area shows the message.
     */
    protected void validate()
    {
        EditorFieldError error = editorHolder.getEditor().validate();
        if (error == null)
            errorField.setVisible(false);
        else
        {
            errorField.setText(error.getMessage());
            errorField.setVisible(true);
        }
    }

    public void setDefinitionMode(final SelectionListener selectionListener)
    {
        super.setDefinitionMode(selectionListener);
    }

    public void highlight(final boolean isHighlighted, final Color highlightColor)
    {
        RendererConstants.highlightBackground(mainPanel, isHighlighted, highlightColor);
    }

    /**
     * Drops the holder so the next setDisplayedField builds a new one for the new editor.
     */
    public void finished()
    {
        editorHolder = null;
    }

    /**
     * Focuses the first row's main text field; with no states there is nothing to focus.
     */
    public void setFocus()
    {
        if (rows.isEmpty())
            return;
        MultistateRow firstRow = rows.get(0);
        firstRow.requestFocus();
    }

    /**
     * Returns early when the value is unchanged, which also skips a needless rebuild. The loop
     * passes the flag to each state's data, and populateStates then builds new rows whose fields
     * read isEditable when they are initialized, so the Swing fields follow the new setting.
     */
    public void setEditable(final boolean editable)
    {
        if (isEditable == editable)
            return;
        super.setEditable(editable);
        isEditable = editable;
        for (MultistateRow row: rows)
        {
            row.setEditable(editable);
        }
        populateStates();
        enableButtonsAppropriately();
    }

    /**
     * Focus and value-change events still fire while read-only; this check keeps them from writing
     * to the displayed field or revalidating.
     */
    private void save()
    {
        if (isEditable)
        {
            ((MultistateTextDisplayedField) displayedField).save();
            validate();
        }
    }

    /**
     * Rebuilds the table from scratch: one extra layout row holds the headers, so 3 states give a
     * 4-row layout. Each row is placed at its state's line number, and the holder decides both the
     * column count and which cells are filled.
     */
    private void populateStates()
    {
        List<MultistateTextEditor.StateText> stateTextFields = editorHolder.getEditor().getStateTextFields();

        int totalRowCount = stateTextFields.size() + 1;
        rows.clear();
        tablePanel.removeAll();
        layout = new TableLayout(totalRowCount, editorHolder.getColumnCount(), ROW_BUFFER, COLUMN_BUFFER);

        tablePanel.setLayout(layout);
        editorHolder.addHeaders();

        for (MultistateTextEditor.StateText stateText : stateTextFields)
        {
            editorHolder.addRow(stateText);
        }
        enableButtonsAppropriately();
        // Invalidating the table and revalidating mainPanel makes Swing lay out the replaced
        // components again.
        tablePanel.invalidate();
        mainPanel.revalidate();
    }

    /**
     * Each button needs both the editor's permission and editable mode; in read-only mode both are
     * disabled whatever the editor allows.
     */
    private void enableButtonsAppropriately()
    {
        addButton.setEnabled(editorHolder.getEditor().canAddNewBlankState() && isEditable);
        removeButton.setEnabled(editorHolder.getEditor().canDeleteLastState() && isEditable);

    }

    /**
     * Operations on one displayed row that the outer component needs without knowing which editor
     * type built it.
     */
    private interface MultistateRow{
        void requestFocus();

        void setEditable(boolean editable);

        void initialize(MultistateTextEditor.StateText stateText);
    }

    /**
     * Holds the editor and knows its table shape, so populateStates can build headers and rows the
     * same way for either editor type.
     */
    private interface EditorHolder<E extends MultistateTextEditor>
    {
        int getColumnCount();

        E getEditor();

        void addHeaders();

        void addRow(MultistateTextEditor.StateText stateText);
    }

    /**
     * Lays out the basic editor in three columns: value number, text, and alarm/fault choice.
     */
    private class BasicEditorHolder implements EditorHolder<BasicMultistateTextEditor>
    {
        private static final int INDEX_COLUMN = 0;
        private static final int PRIMARY_TEXT_COLUMN = 1;
        private static final int FAULT_COLUMN = 2;
        private BasicMultistateTextEditor editor;

        public BasicEditorHolder(final BasicMultistateTextEditor multistateTextEditor)
        {
            editor = multistateTextEditor;
        }

        public int getColumnCount()
        {
            return 3;
        }

        public void addHeaders()
        {
            tablePanel.add(createCenterJustifiedComponent(new JLabel("Value")), new TableLayout.Constraints(0, INDEX_COLUMN));
            tablePanel.add(new JLabel("Text"), new TableLayout.Constraints(0, PRIMARY_TEXT_COLUMN));
            tablePanel.add(new JLabel("Alarm/Fault"), new TableLayout.Constraints(0, FAULT_COLUMN));
        }

        /**
         * Creates the row, records it in rows, and places its three cells on the layout row given
         * by the state's line number. The text field is then widened to 150 pixels while keeping
         * its own preferred height.
         */
        public void addRow(final MultistateTextEditor.StateText stateText)
        {
            int row = stateText.getLineNumber();
            BasicMultistateRow multistateRow = new BasicMultistateRow((BasicMultistateTextEditor.StateText) stateText);
            rows.add(multistateRow);

            tablePanel.add(createCenterJustifiedComponent(multistateRow.indexLabel), new TableLayout.Constraints(row, INDEX_COLUMN));
            tablePanel.add(multistateRow.baseTextField.getComponent(), new TableLayout.Constraints(row, PRIMARY_TEXT_COLUMN));
            tablePanel.add(multistateRow.multistateExtraField.getComponent(), new TableLayout.Constraints(row, FAULT_COLUMN));

            Dimension preferredSize = multistateRow.baseTextField.getComponent().getPreferredSize();
            multistateRow.baseTextField.getComponent().setPreferredSize(new Dimension(150, preferredSize.height));
        }

        public BasicMultistateTextEditor getEditor()
        {
            return editor;
        }
    }

    /**
     * Lays out the sensor-capable editor in six columns; the enabled, sensor text and preview
     * cells are filled only when the editor reports them available.
     */
    private class MultistateWithSensorEditorHolder implements EditorHolder<MultistateWithSensorTextEditor>
    {
        private static final int INDEX_COLUMN = 0;
        private static final int ENABLED_COLUMN = 1;
        private static final int PRIMARY_TEXT_COLUMN = 2;
        private static final int FAULT_COLUMN = 3;
        private static final int SENSOR_TEXT_COLUMN = 4;
        private static final int PREVIEW_COLUMN = 5;
        private MultistateWithSensorTextEditor editor;
        private JLabel enabledHeaderLabel;
        private JLabel rnetHeaderLabel;
        private JLabel previewHeaderLabel;

        /**
         * When the sensor availability changes, the header visibility is updated and the whole
         * table is rebuilt and revalidated. The rebuild calls addHeaders, which creates new header
         * labels and sets their visibility again.
         */
        private MultistateWithSensorEditorHolder(final MultistateWithSensorTextEditor editor)
        {
            this.editor = editor;
            this.editor.addUpdateObserver(new MultistateWithSensorTextEditor.UpdateObserver() {

                public void sensorAvailableChanged()
                {
                    MultistateWithSensorEditorHolder.this.updateHeaderVisibility();
                    populateStates();
                    validate();
                }
            }, true);
        }

        /**
         * The enabled header follows the enabled option; the sensor text and preview headers both
         * follow the sensor setting.
         */
        private void updateHeaderVisibility()
        {
            enabledHeaderLabel.setVisible(editor.isEnabledOptionAvailable());
            rnetHeaderLabel.setVisible(editor.isSensorEnabled());
            previewHeaderLabel.setVisible(editor.isSensorEnabled());
        }

        public int getColumnCount()
        {
            return 6;
        }

        public MultistateWithSensorTextEditor getEditor()
        {
            return editor;
        }

        public void addHeaders()
        {
            tablePanel.add(createCenterJustifiedComponent(new JLabel("Value")), new TableLayout.Constraints(0, INDEX_COLUMN));


            enabledHeaderLabel = new JLabel("Enabled");
            tablePanel.add(enabledHeaderLabel, new TableLayout.Constraints(0, ENABLED_COLUMN));

            tablePanel.add(new JLabel("BACnet Text"), new TableLayout.Constraints(0, PRIMARY_TEXT_COLUMN));
            tablePanel.add(new JLabel("Alarm/Fault"), new TableLayout.Constraints(0, FAULT_COLUMN));

            rnetHeaderLabel = new JLabel("Rnet Text");
            tablePanel.add(rnetHeaderLabel, new TableLayout.Constraints(0, SENSOR_TEXT_COLUMN));
            previewHeaderLabel = new JLabel("Preview");
            tablePanel.add(previewHeaderLabel, new TableLayout.Constraints(0, PREVIEW_COLUMN));

            updateHeaderVisibility();
        }

        /**
         * The Value, text and alarm/fault cells are always placed; the checkbox is placed only
         * with the enabled option, and the sensor text and preview only with the sensor enabled,
         * leaving those cells empty otherwise. Both text fields receive the same 150-pixel width,
         * including a sensor field that was not placed.
         */
        public void addRow(final MultistateTextEditor.StateText passedInStateText)
        {
            MultistateWithSensorTextEditor.StateText stateText = (MultistateWithSensorTextEditor.StateText) passedInStateText;
            int row = stateText.getLineNumber();
            MultistateWithSensorRow multistateRow = new MultistateWithSensorRow(stateText);
            rows.add(multistateRow);

            tablePanel.add(createCenterJustifiedComponent(multistateRow.indexLabel), new TableLayout.Constraints(row, INDEX_COLUMN));
            tablePanel.add(multistateRow.primaryBaseTextField.getComponent(), new TableLayout.Constraints(row, PRIMARY_TEXT_COLUMN));
            tablePanel.add(multistateRow.multistateExtraField.getComponent(), new TableLayout.Constraints(row, FAULT_COLUMN));
            if (editor.isEnabledOptionAvailable())
            {
                tablePanel.add(multistateRow.isStateEnabledField.getComponent(), new TableLayout.Constraints(row, ENABLED_COLUMN));
            }
            if (editor.isSensorEnabled())
            {
                tablePanel.add(multistateRow.sensorBaseTextField.getComponent(), new TableLayout.Constraints(row, SENSOR_TEXT_COLUMN));
                tablePanel.add(multistateRow.previewComponent, new TableLayout.Constraints(row, PREVIEW_COLUMN));
            }

            Dimension preferredSize = multistateRow.primaryBaseTextField.getComponent().getPreferredSize();
            Dimension newPreferredSize = new Dimension(150, preferredSize.height);
            multistateRow.primaryBaseTextField.getComponent().setPreferredSize(newPreferredSize);
            multistateRow.sensorBaseTextField.getComponent().setPreferredSize(newPreferredSize);
        }
    }

    /**
     * Binds one state of the basic editor to a number label, a single-line text field and an
     * enumeration field. initialize runs before the constructor adds the listeners, so the fields
     * are already bound to the state when the listeners are attached.
     */
    private class BasicMultistateRow implements MultistateRow
    {

        private BasicMultistateTextEditor.StateText stateText;
        protected JLabel indexLabel;
        protected SingleLineTextSwingEditorField<BasicMultistateTextEditor.StateTextField> baseTextField =
                new SingleLineTextSwingEditorField<BasicMultistateTextEditor.StateTextField>(null);
        protected EnumerationSwingEditorField multistateExtraField = new EnumerationSwingEditorField(null, false);

        private BasicMultistateRow(final BasicMultistateTextEditor.StateText stateText)
        {
            initialize(stateText);
            baseTextField.addFocusListener(saveOnFocusLostFocusListener);
            baseTextField.addMouseListener(new PopupMouseListener());
            multistateExtraField.addMouseListener(new PopupMouseListener());
        }

        /**
         * Calling this again on an existing row adds no listener twice: focus and popup listeners
         * are added once at construction, and a field keeps only one copy of the value observer.
         * update reuses rows this way.
         */
        public void initialize(final MultistateTextEditor.StateText newStateText)
        {
            this.stateText = (BasicMultistateTextEditor.StateText) newStateText;

            baseTextField.setEnabled(isEditable);
            multistateExtraField.setEnabled(isEditable);

            baseTextField.setTextEditorField(stateText.getBaseTextField());
            indexLabel = new JLabel(Integer.toString(stateText.getLineNumber()));
            multistateExtraField.setEnumerationEditorField(stateText.getMultistateExtraField());

            multistateExtraField.getEditorField().addEditorFieldValueChangeObserver(saveOnValueChangeObserver);
        }

        /**
         * Changes only the state's own editable flag; the Swing fields keep their enabled setting
         * until the table is rebuilt.
         */
        public void setEditable(final boolean editable)
        {
            stateText.setEditable(editable);
        }

        public void requestFocus()
        {
            baseTextField.requestFocus();
        }
    }

    /**
     * Binds one state of the sensor editor to a number label, main and sensor text fields, an
     * enabled checkbox, an enumeration field and a character-display preview of the sensor text.
     */
    private class MultistateWithSensorRow implements MultistateRow
    {

        private MultistateWithSensorTextEditor.StateText stateText;
        protected JLabel indexLabel;
        protected SingleLineTextSwingEditorField<BasicMultistateTextEditor.StateTextField> primaryBaseTextField =
                new SingleLineTextSwingEditorField<BasicMultistateTextEditor.StateTextField>(null);
        protected SingleLineTextSwingEditorField<BasicMultistateTextEditor.StateTextField> sensorBaseTextField =
                new SingleLineTextSwingEditorField<BasicMultistateTextEditor.StateTextField>(null);
        protected EnumerationSwingEditorField multistateExtraField = new EnumerationSwingEditorField(null, false);
        protected BooleanSwingEditorField isStateEnabledField = new BooleanSwingEditorField(null);
        private MultiSegmentCharacterDisplayComponent previewComponent;

        private MultistateWithSensorRow(final MultistateWithSensorTextEditor.StateText stateText)
        {
            initialize(stateText);
            primaryBaseTextField.addFocusListener(saveOnFocusLostFocusListener);
            sensorBaseTextField.addFocusListener(saveOnFocusLostFocusListener);
            primaryBaseTextField.addMouseListener(new PopupMouseListener());
            sensorBaseTextField.addMouseListener(new PopupMouseListener());
            isStateEnabledField.addMouseListener(new PopupMouseListener());
            multistateExtraField.addMouseListener(new PopupMouseListener());
        }

        /**
         * As for the basic row, focus and popup listeners are added once at construction; the
         * preview observer is added only when the sensor field is a different one.
         */
        public void initialize(final MultistateTextEditor.StateText newStateText)
        {
            this.stateText = (MultistateWithSensorTextEditor.StateText) newStateText;

            primaryBaseTextField.setEnabled(isEditable);
            sensorBaseTextField.setEnabled(isEditable);
            isStateEnabledField.setEnabled(isEditable);
            multistateExtraField.setEnabled(isEditable);

            // The sensor field bound before this call is kept so that it can be compared by
            // identity after rebinding, below.
            Object oldSensorField = sensorBaseTextField.getEditorField();
            primaryBaseTextField.setTextEditorField(stateText.getPrimaryBaseTextField());
            sensorBaseTextField.setTextEditorField(stateText.getSensorBaseTextField());
            indexLabel = new JLabel(Integer.toString(stateText.getLineNumber()));
            isStateEnabledField.setBooleanEditorField(stateText.getStateEnabledField());
            multistateExtraField.setEnumerationEditorField(stateText.getMultistateExtraField());

            isStateEnabledField.getEditorField().addEditorFieldValueChangeObserver(saveOnValueChangeObserver);
            multistateExtraField.getEditorField().addEditorFieldValueChangeObserver(saveOnValueChangeObserver);

            isStateEnabledField.setHorizontalAlignment(JCheckBox.CENTER);

            // The preview component is created once, so a refresh in place keeps updating the
            // instance shown in the table.
            if (previewComponent == null)
            {
                previewComponent = MultiSegmentCharacterDisplayedFieldUIComponent.createDisplayComponent();
                previewComponent.addMouseListener(new PopupMouseListener());
            }
            // Adds the preview observer only when the sensor editor field object has changed, so
            // rebinding to the same field does not stack a second observer.
            if (sensorBaseTextField.getEditorField() != oldSensorField)
                sensorBaseTextField.getEditorField().addEditorFieldValueChangeObserver(new EditorField.EditorFieldValueChangeObserver() {
                    public void valueChanged()
                    {
                        updatePreview();
                    }
                });

            // Sets the preview straight away so it matches the current sensor text even before any
            // edit.
            updatePreview();
        }

        /**
         * As in the basic row, only the state's editable flag changes here.
         */
        public void setEditable(final boolean editable)
        {
            stateText.setEditable(editable);
        }

        public void requestFocus()
        {
            primaryBaseTextField.requestFocus();
        }

        /**
         * Copies the sensor field's current value into the preview display; it runs on each
         * initialize and on every sensor value change.
         */
        private void updatePreview()
        {
            previewComponent.setText(sensorBaseTextField.getEditorField().getValue());
        }
    }

    /**
     * Glue on both sides takes up the spare width equally, so the component sits in the middle of
     * its table cell.
     */
    private JComponent createCenterJustifiedComponent(final JComponent component)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalGlue());
        panel.add(component);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    /**
     * Opens the popup on release of the right (third) mouse button, passing the point in the
     * clicked component's own coordinates.
     */
    private class PopupMouseListener extends MouseAdapter
    {
        public void mouseReleased(final MouseEvent e)
        {
            if (e.getButton() == MouseEvent.BUTTON3)
            {
                displayPopup((JComponent) e.getComponent(), e.getPoint());
            }
        }
    }

    /**
     * Goes through the superclass's showPopup, so every row field and the preview share the one
     * popup behaviour.
     */
    private void displayPopup(final JComponent component, final Point point)
    {
        showPopup(component, point);
    }

    /**
     * A text editor field for table rows: it adds ROW_BUFFER pixels to the text field's height (a
     * preferred height of 20 becomes 22) and uses the row panel variant below.
     */
    private class SingleLineTextSwingEditorField<T extends TextEditorField> extends TextSwingEditorField
    {
        private SingleLineTextSwingEditorField(final String header)
        {
            super(header);
        }

        protected BasicEditableFieldPanel createEditableFieldPanel(final String fieldName, final JTextField textField, final Character mnemonic)
        {
            Dimension oldPreferredSize = textField.getPreferredSize();
            textField.setPreferredSize(new Dimension(oldPreferredSize.width, oldPreferredSize.height + ROW_BUFFER));
            return new SingleLineEditableFieldPanel(fieldName, mnemonic, textField);
        }
    }

    /**
     * Row panel variant; the error message for the whole editor shows in the component's shared
     * error area above the table.
     */
    private class SingleLineEditableFieldPanel extends BasicEditableFieldPanel
    {
        private SingleLineEditableFieldPanel(final String headerText, final Character mnemonic, final JComponent fieldComponent)
        {
            super(headerText, mnemonic, fieldComponent);
        }

        protected void addErrorField(final JTextArea errorField)
        {
            // The error field is intentionally not added for single-line rows
        }
    }
}
