/*
 * Builds and drives a Swing form for editing one web app content control: its name, content path,
 * location (attached or an alternate text location), width and height, and a table of name/value
 * parameters. The widgets are built once by initialize, then load binds a control and its view,
 * fills every widget from the control and re-registers listeners. Edits reach valuesChanged, which
 * sends only the changed aspect to the content actuator, or sends width and height to the resize
 * actuator; save pushes every aspect at once. Parameter rows live in an inner table model whose
 * change events also flow back into valuesChanged.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.actuators.ResizeActuator;
import com.callazo.green.builder.foundation.actuators.control.WebAppContentControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.WebAppContentControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.NonZeroValidator;
import com.callazo.green.builder.userinterface.graphical.editors.RestrictZeroDocumentValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Editor panel that lays its sections out top to bottom; the widget fields below are created in
 * build and stay the same across loads, while control and view are replaced on each load.
 */
public class WebAppContentControlEditor extends BasicEditorAbstract {
    private WebAppContentControlActuator webAppContentControlActuator;
    private ResizeActuator resizeActuator;

    /**
     * Control and view being edited; both stay null until load succeeds, and every actuator call
     * passes them along.
     */
    private WebAppContentControl control;
    private View view;

    private ValidateableTextField webappNameField;
    private JTextField contentPathField;

    /**
     * The two location buttons share one button group, so exactly one is selected; each also
     * carries its WebAppLocation value as a client property.
     */
    private JRadioButton attachedLocationRadionButton;
    private JRadioButton alternateLocationRadionButton;
    private JTextField alternateLocationTextField;

    private JTextField sizeWidthTextField;
    private JTextField sizeHeightTextField;

    /**
     * Table backed by a ParametersTableModel; the add and remove buttons act on its current
     * selection.
     */
    private JTable parametersTable;
    private JButton addParameterButton;
    private JButton removeParameterButton;

    /**
     * Only stores the actuators; no widgets exist until initialize runs build.
     */
    public WebAppContentControlEditor(WebAppContentControlActuator webAppContentControlActuator,
                                           ResizeActuator resizeActuator, LanguageInfo languageInfo) {
        super(languageInfo);
        this.webAppContentControlActuator = webAppContentControlActuator;
        this.resizeActuator = resizeActuator;
    }

    @Override
    public void initialize() {
        // Guard so the widgets are built and added only once even if initialize is called again.
        if (!isInitialized()) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            build(getLanguageInfo());

            setInitialized();
        }
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public Class getEditClass() {
        return WebAppContentControl.class;
    }

    @Override
    public Object getEditedObject() {
        return control;
    }

    @Override
    public JComponent getInterface() {
        return this;
    }

    /**
     * Stacks the four sections with 5-pixel vertical gaps, then runs the location listener once so
     * the alternate text field starts disabled.
     */
    private void build(LanguageInfo languageInfo) {
        this.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
        this.add(getSpacerPanel(languageInfo));
        this.add(Box.createRigidArea(new Dimension(0, 5)));
        this.add(getLocationPanel(languageInfo));
        this.add(Box.createRigidArea(new Dimension(0, 5)));
        this.add(getSizePanel(languageInfo));
        this.add(Box.createRigidArea(new Dimension(0, 5)));
        this.add(getParametersPanel(languageInfo));
        // Safe before any control is loaded only because the attached button was selected while
        // building, so setAlternateLocationEnabled takes the branch that clears the field and
        // never reads control.
        locationListener.actionPerformed(null);
    }

    private JPanel getSpacerPanel(LanguageInfo languageInfo) {
        JPanel spacerPanel = new JPanel();

        spacerPanel.setLayout(new BoxLayout(spacerPanel, BoxLayout.Y_AXIS));
        spacerPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        spacerPanel.add(getLabelFieldPanel(languageInfo));

        return spacerPanel;
    }

    private JPanel getLabelFieldPanel(LanguageInfo languageInfo) {
        JPanel labelFieldPanel = new JPanel();

        labelFieldPanel.setLayout(new BoxLayout(labelFieldPanel, BoxLayout.X_AXIS));
        labelFieldPanel.add(getLabelPanel(languageInfo));
        labelFieldPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        labelFieldPanel.add(getFieldPanel());

        return labelFieldPanel;
    }

    private JPanel getLabelPanel(LanguageInfo languageInfo) {
        JPanel labelPanel = new JPanel();

        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
        JLabel webappNameLabel = new JLabel(languageInfo.getText("webapp.name"));
        JLabel contentPathLabel = new JLabel(languageInfo.getText("webapp.content.path"));
        labelPanel.add(webappNameLabel);
        labelPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        labelPanel.add(contentPathLabel);
        sizeLabel(webappNameLabel);
        sizeLabel(contentPathLabel);

        return labelPanel;
    }

    /**
     * Creates the name and content path fields in the same order as their labels in getLabelPanel,
     * so each label lines up with its field.
     */
    private JPanel getFieldPanel() {
        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));

        webappNameField = new ValidateableTextField();
        contentPathField = new ViewBuilderTextField();

        fieldPanel.add(webappNameField);
        fieldPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        fieldPanel.add(contentPathField);

        sizeField(webappNameField);
        sizeField(contentPathField);

        return fieldPanel;
    }

    /**
     * Builds the titled location section: the attached button alone on one row, and the alternate
     * button beside its text field on a second row.
     */
    private JPanel getLocationPanel(LanguageInfo languageInfo) {
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));
        titlePanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("webapp.location")));

        JPanel locationPanel = new JPanel();
        locationPanel.setLayout(new BoxLayout(locationPanel, BoxLayout.Y_AXIS));
        locationPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        attachedLocationRadionButton = new JRadioButton(languageInfo.getText("webapp.location.attached"));
        // Both buttons use the same key, so updateWebAppLocation and selectWebAppLocation can read
        // either button's location value with one lookup.
        attachedLocationRadionButton.putClientProperty(WebAppContentControl.WebAppLocation.class.getClass(),
                WebAppContentControl.WebAppLocation.Attached);
        alternateLocationRadionButton = new JRadioButton(languageInfo.getText("webapp.location.alternate"));
        alternateLocationRadionButton.putClientProperty(WebAppContentControl.WebAppLocation.class.getClass(),
                WebAppContentControl.WebAppLocation.Alternate);

        ButtonGroup locationButtonGroup = new ButtonGroup();
        locationButtonGroup.add(attachedLocationRadionButton);
        locationButtonGroup.add(alternateLocationRadionButton);

        alternateLocationTextField = new ViewBuilderTextField();

        // Attached is the default selection until load picks the control's actual location.
        attachedLocationRadionButton.setSelected(true);
        sizeField(alternateLocationTextField);

        JPanel attachedLocationPanel = new JPanel();
        attachedLocationPanel.setLayout(new BoxLayout(attachedLocationPanel, BoxLayout.X_AXIS));
        attachedLocationPanel.add(attachedLocationRadionButton);
        attachedLocationPanel.add(Box.createHorizontalGlue());

        JPanel alternateLocationPanel = new JPanel();
        alternateLocationPanel.setLayout(new BoxLayout(alternateLocationPanel, BoxLayout.X_AXIS));
        alternateLocationPanel.add(alternateLocationRadionButton);
        alternateLocationPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        alternateLocationPanel.add(alternateLocationTextField);

        locationPanel.add(attachedLocationPanel);
        locationPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        locationPanel.add(alternateLocationPanel);

        titlePanel.add(locationPanel);

        return titlePanel;
    }

    /**
     * Builds the size section with width and height fields centered between horizontal glue and 15
     * pixels apart.
     */
    private JPanel getSizePanel(LanguageInfo languageInfo) {
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));
        titlePanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("webapp.size")));

        JPanel labelFieldPanel = new JPanel();
        labelFieldPanel.setLayout(new BoxLayout(labelFieldPanel, BoxLayout.X_AXIS));
        labelFieldPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        sizeWidthTextField = new ViewBuilderTextField();
        // Each size field gets its own validator and document, so width and height are checked
        // independently.
        NonZeroValidator nonZeroValidator = new NonZeroValidator(sizeWidthTextField);
        sizeWidthTextField.setDocument(new RestrictZeroDocumentValidator(nonZeroValidator));
        sizeHeightTextField = new ViewBuilderTextField();
        nonZeroValidator = new NonZeroValidator(sizeHeightTextField);
        sizeHeightTextField.setDocument(new RestrictZeroDocumentValidator(nonZeroValidator));

        labelFieldPanel.add(Box.createHorizontalGlue());
        labelFieldPanel.add(getSubSizePanel(languageInfo, sizeWidthTextField, "webapp.size.width"));
        labelFieldPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        labelFieldPanel.add(getSubSizePanel(languageInfo, sizeHeightTextField, "webapp.size.height"));
        labelFieldPanel.add(Box.createHorizontalGlue());

        titlePanel.add(labelFieldPanel);

        return titlePanel;
    }

    /**
     * Puts a label and a size field side by side and fixes the field's width.
     */
    private JPanel getSubSizePanel(LanguageInfo languageInfo, JTextField textField, String resourceKey) {
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));

        JLabel label = new JLabel(languageInfo.getText(resourceKey));
        labelPanel.add(label);
        labelPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        labelPanel.add(textField);
        sizeLabel(label);
        sizeField(textField);
        // Keeps the height that sizeField gave the field but caps the width at 80; setting minimum
        // and preferred to the same size stops BoxLayout from stretching or shrinking it.
        Dimension maxSize = textField.getMaximumSize();
        textField.setMaximumSize(new Dimension(80, maxSize.height));
        textField.setMinimumSize(textField.getMaximumSize());
        textField.setPreferredSize(textField.getMaximumSize());

        return labelPanel;
    }

    private JPanel getParametersPanel(LanguageInfo languageInfo) {
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));
        titlePanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("webapp.parameters")));

        JPanel tablePanel = new JPanel();
        tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.X_AXIS));
        tablePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        tablePanel.add(getParametersTable(languageInfo));
        tablePanel.add(Box.createRigidArea(new Dimension(5, 0)));
        tablePanel.add(getParametersButtonPanel());
        titlePanel.add(tablePanel);

        return titlePanel;
    }

    /**
     * Two columns whose headers come from the language resources; the model holds no rows until
     * load gives it parameters.
     */
    private JComponent getParametersTable(LanguageInfo languageInfo) {
        List<String> headers = Arrays.asList(
                new String[]{
                        languageInfo.getText("webapp.parameters.name"),
                        languageInfo.getText("webapp.parameters.value")
                }
        );
        parametersTable = new JTable(new ParametersTableModel(headers));
        // Fixed column order and single-row selection let the add and remove listeners work with
        // one selected index.
        parametersTable.getTableHeader().setReorderingAllowed(false);
        parametersTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane scrollPane = new JScrollPane(parametersTable);

        return scrollPane;
    }

    /**
     * Stacks the icon-only add and remove buttons at the top; the vertical glue pushes them up
     * next to the table.
     */
    private JPanel getParametersButtonPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));

        addParameterButton = new JButton(VbImage.IMAGE_ADD.getIcon());
        addParameterButton.setContentAreaFilled(false);
        addParameterButton.setBorder(null);

        removeParameterButton = new JButton(VbImage.IMAGE_REMOVE.getIcon());
        removeParameterButton.setContentAreaFilled(false);
        removeParameterButton.setBorder(null);

        buttonPanel.add(addParameterButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        buttonPanel.add(removeParameterButton);
        buttonPanel.add(Box.createVerticalGlue());

        return buttonPanel;
    }

    /**
     * Reacts to either location button by enabling or disabling the alternate text field to match.
     */
    private class LocationListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            setAlternateLocationEnabled();
        }
    }
    /**
     * Field initializers like this run before the constructor body, so the listener already exists
     * when build calls it.
     */
    LocationListener locationListener = new LocationListener();

    /**
     * Adds a blank parameter row and selects it, so the user can start typing into the new row.
     */
    private class AddParameterListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            int selectedRowIndex = parametersTable.getSelectedRow();
            // With no selection the row is appended; for example, with 3 rows the new row gets
            // index 3 and that index becomes selected.
            if (selectedRowIndex == -1) {
                ((ParametersTableModel)(parametersTable.getModel())).addRow();
                int lastRowIndex = parametersTable.getRowCount() - 1;
                parametersTable.setRowSelectionInterval(lastRowIndex, lastRowIndex);
            } else {
                ((ParametersTableModel)(parametersTable.getModel())).insertRow(selectedRowIndex);
                parametersTable.setRowSelectionInterval(selectedRowIndex, selectedRowIndex);
            }
        }
    }
    AddParameterListener addParameterListener = new AddParameterListener();

    /**
     * Removes the selected parameter row and moves the selection to a neighbouring row; it does
     * nothing when no row is selected.
     */
    private class RemoveParameterListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            int selectedRowIndex = parametersTable.getSelectedRow();
            if (selectedRowIndex > -1) {
                ((ParametersTableModel) (parametersTable.getModel())).removeRow(selectedRowIndex);
                // If a later row moved up into the removed index, that row is selected; for
                // example, removing index 1 of 3 selects the former row 2, now at index 1.
                if (selectedRowIndex < parametersTable.getRowCount()) {
                    parametersTable.setRowSelectionInterval(selectedRowIndex, selectedRowIndex);
                } else {
                    // The last row was removed, so the new last row is selected; for example,
                    // removing index 2 of 3 selects index 1, and removing the only row leaves -1
                    // and no selection.
                    int lastRowIndex = parametersTable.getRowCount() - 1;
                    if (lastRowIndex > -1) {
                        parametersTable.setRowSelectionInterval(lastRowIndex, lastRowIndex);
                    }
                }
            }
        }
    }
    RemoveParameterListener removeParameterListener = new RemoveParameterListener();

    /**
     * Routes a change by which widget or model raised it, so only the aspect that changed is sent
     * to an actuator.
     */
    @Override
    public void valuesChanged(Object source) {
        // The name is sent to the actuator even when empty; validity only sets the field's marker.
        if (source == webappNameField) {
            webAppContentControlActuator.setWebAppContentName(webappNameField.getText(), control, this, view);
            webappNameField.setIsValid(isWebAppNameFieldValid());
        } else if (source == contentPathField) {
            webAppContentControlActuator.setContentPath(contentPathField.getText(), control, this, view);
        } else if ((source == sizeWidthTextField) || (source == sizeHeightTextField)){
            updateSize();
        } else if ((source == attachedLocationRadionButton) || (source == alternateLocationRadionButton) ||
                   (source == alternateLocationTextField)) {
            updateWebAppLocation();
        } else if ((source == parametersTable) || (source == parametersTable.getModel())) {
            webAppContentControlActuator.setParameters(
                    ((ParametersTableModel) parametersTable.getModel()).getParameters(), control, this, view);
        }
    }

    /**
     * A null or empty name counts as invalid, so a blank name field is flagged.
     */
    private boolean isWebAppNameFieldValid() {
        String webAppName = webappNameField.getText();
        return ((webAppName != null) && !webAppName.isEmpty());
    }

    /**
     * Pushes all five aspects in one pass, in the order name, content path, location, size and
     * parameters, whatever changed.
     */
    @Override
    public void save() {
        webAppContentControlActuator.setWebAppContentName(webappNameField.getText(), control, this, view);
        webAppContentControlActuator.setContentPath(contentPathField.getText(), control, this, view);
        updateWebAppLocation();
        updateSize();
        webAppContentControlActuator.setParameters(
                ((ParametersTableModel) parametersTable.getModel()).getParameters(), control, this, view);
    }

    /**
     * Reads the location value stored on whichever button is selected and sends it together with
     * the alternate text, which setAlternateLocationEnabled has cleared when attached is chosen.
     */
    private void updateWebAppLocation() {
        WebAppContentControl.WebAppLocation webAppLocation = attachedLocationRadionButton.isSelected() ?
                (WebAppContentControl.WebAppLocation)attachedLocationRadionButton.getClientProperty(
                        WebAppContentControl.WebAppLocation.class.getClass()) :
                (WebAppContentControl.WebAppLocation)alternateLocationRadionButton.getClientProperty(
                        WebAppContentControl.WebAppLocation.class.getClass());
        webAppContentControlActuator.setWebAppLocation(webAppLocation, alternateLocationTextField.getText(),
                control, this, view);
    }

    /**
     * Resizes only when both fields hold text; for example, "640" and "480" become a Dimension of
     * 640 by 480 passed to resizeAtomically, while an empty height skips the resize.
     */
    private void updateSize() {
        if (!sizeWidthTextField.getText().isEmpty() && !sizeHeightTextField.getText().isEmpty()) {
            int width = Integer.parseInt(sizeWidthTextField.getText());
            int height = Integer.parseInt(sizeHeightTextField.getText());
            Dimension dimension = new Dimension(width, height);
            this.resizeActuator.resizeAtomically(dimension, control, this, view);
        }
    }

    /**
     * Returns false without changing anything for objects that are not web app content controls;
     * otherwise it binds the control and view and refreshes every widget from the control.
     */
    @Override
    public boolean load(Object editedClass, View view, BasicEditor rootEditor) {
        if (editedClass instanceof WebAppContentControl) {
            // Listeners are taken off first so filling the widgets, above all the
            // fireTableDataChanged from setParameters, does not echo the loaded values back
            // through valuesChanged, and so the addListeners call below never registers a listener
            // twice.
            removeListeners();
            this.view = view;
            this.control = (WebAppContentControl)editedClass;
            webappNameField.setText(control.getWebAppContentName());
            webappNameField.setIsValid(isWebAppNameFieldValid());
            contentPathField.setText(control.getContentPath());
            sizeWidthTextField.setText(Integer.toString(control.getWidth()));
            sizeHeightTextField.setText(Integer.toString(control.getHeight()));
            selectWebAppLocation(control);
            ((ParametersTableModel)parametersTable.getModel()).setParameters(control.getParameters());

            // Listeners are re-attached only after all widgets show the new control's values.
            addListeners();

            return true;
        }

        return false;
    }

    /**
     * Selects the button whose stored location is identical to the control's; any location other
     * than the attached one selects the alternate button.
     */
    private void selectWebAppLocation(WebAppContentControl editedClass) {
        boolean isAttachedLocationSelected = (attachedLocationRadionButton.
                getClientProperty(WebAppContentControl.WebAppLocation.class.getClass()) ==
                editedClass.getWebAppLocation());
        attachedLocationRadionButton.setSelected(isAttachedLocationSelected);
        alternateLocationRadionButton.setSelected(!isAttachedLocationSelected);
        setAlternateLocationEnabled();
    }

    /**
     * The alternate text field is editable only while the alternate button is selected; it is
     * emptied for the attached case and otherwise filled from the control, which must already be
     * loaded.
     */
    private void setAlternateLocationEnabled() {
        alternateLocationTextField.setEnabled(alternateLocationRadionButton.isSelected());
        if (attachedLocationRadionButton.isSelected()) {
            alternateLocationTextField.setText(null);
        } else {
            alternateLocationTextField.setText(control.getAlternateLocation());
        }
    }

    @Override
    public String getHelp() {
        return null;
    }

    /**
     * Detaches every listener added by addListeners; Swing ignores removal of a listener that was
     * never added, so this is harmless on the first load.
     */
    private void removeListeners() {
        webappNameField.removeFocusListener(valueChangeListener);
        webappNameField.removeKeyListener(valueChangeListener);
        contentPathField.removeFocusListener(valueChangeListener);
        contentPathField.removeKeyListener(valueChangeListener);
        alternateLocationTextField.removeFocusListener(valueChangeListener);
        alternateLocationTextField.removeKeyListener(valueChangeListener);
        sizeWidthTextField.removeFocusListener(valueChangeListener);
        sizeWidthTextField.removeKeyListener(valueChangeListener);
        sizeHeightTextField.removeFocusListener(valueChangeListener);
        sizeHeightTextField.removeKeyListener(valueChangeListener);

        attachedLocationRadionButton.removeActionListener(valueChangeListener);
        alternateLocationRadionButton.removeActionListener(valueChangeListener);

        addParameterButton.removeActionListener(addParameterListener);
        removeParameterButton.removeActionListener(removeParameterListener);

        alternateLocationRadionButton.removeActionListener(locationListener);
        attachedLocationRadionButton.removeActionListener(locationListener);

        // The model listener is the link that turns parameter edits, inserts and deletes into
        // calls to valuesChanged.
        parametersTable.getModel().removeTableModelListener(parametersTableModelListener);

        ((DefaultCellEditor)parametersTable.getDefaultEditor(String.class)).getComponent().
                removeFocusListener(parametersTableFocusListener);
    }

    /**
     * Mirrors removeListeners listener for listener, so each load leaves exactly one registration
     * of each.
     */
    private void addListeners() {
        webappNameField.addFocusListener(valueChangeListener);
        webappNameField.addKeyListener(valueChangeListener);
        contentPathField.addFocusListener(valueChangeListener);
        contentPathField.addKeyListener(valueChangeListener);
        alternateLocationTextField.addFocusListener(valueChangeListener);
        alternateLocationTextField.addKeyListener(valueChangeListener);
        sizeWidthTextField.addFocusListener(valueChangeListener);
        sizeWidthTextField.addKeyListener(valueChangeListener);
        sizeHeightTextField.addFocusListener(valueChangeListener);
        sizeHeightTextField.addKeyListener(valueChangeListener);

        attachedLocationRadionButton.addActionListener(valueChangeListener);
        alternateLocationRadionButton.addActionListener(valueChangeListener);

        addParameterButton.addActionListener(addParameterListener);
        removeParameterButton.addActionListener(removeParameterListener);

        alternateLocationRadionButton.addActionListener(locationListener);
        attachedLocationRadionButton.addActionListener(locationListener);

        // The focus listener below goes on the String cell editor's component because every column
        // reports String, so all parameter cells are edited through that editor.
        parametersTable.getModel().addTableModelListener(parametersTableModelListener);

        ((DefaultCellEditor)parametersTable.getDefaultEditor(String.class)).getComponent().
                addFocusListener(parametersTableFocusListener);
    }

    /**
     * Table model that reads and writes parameter rows directly in a
     * WebAppContentControl.Parameters object; each change fires a table event so the listener can
     * forward it.
     */
    private static class ParametersTableModel extends AbstractTableModel {
        private List<String> columnNames;
        /**
         * Unset until setParameters is called from load, so row counts and cell access depend on a
         * control having been loaded.
         */
        private WebAppContentControl.Parameters parameters;

        ParametersTableModel(List<String> columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public int getColumnCount() {
            return columnNames.size();
        }

        /**
         * One table row for each name/value pair held by the parameters object.
         */
        @Override
        public int getRowCount() {
            return parameters.getParametersCount();
        }

        /**
         * Replaces the whole row set and fires a full data change so the table redraws every row.
         */
        private void setParameters(WebAppContentControl.Parameters parameters) {
            this.parameters = parameters;
            fireTableDataChanged();
        }

        /**
         * Hands out the result of copy() instead of the held object, so the actuator does not get
         * the object that the table keeps editing.
         */
        public WebAppContentControl.Parameters getParameters() {
            return parameters.copy();
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames.get(column);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        /**
         * Appends a blank pair and fires a full data change, which also reaches the model
         * listener.
         */
        public void addRow() {
            parameters.add(new WebAppContentControl.Parameters.NameValuePair());
            fireTableDataChanged();
        }

        /**
         * The blank pair takes the given index and later rows shift down by one; the insert event
         * names just that row.
         */
        public void insertRow(int index) {
            parameters.insert(index, new WebAppContentControl.Parameters.NameValuePair());
            fireTableRowsInserted(index, index);
        }

        /**
         * Removes the pair at the index and reports that single deletion, so the table shifts the
         * rows below it up.
         */
        public void removeRow(int index) {
            parameters.remove(index);
            fireTableRowsDeleted(index, index);
        }

        /**
         * Column 0 shows the pair's name and any other column its value; a row index past the end
         * yields null.
         */
        @Override
        public Object getValueAt(int row, int column) {
            Object returnValue = null;

            if (row < parameters.getParametersCount()) {
                WebAppContentControl.Parameters.NameValuePair nameValuePair = parameters.getNameValuePair(row);
                if (column == 0) {
                    returnValue = nameValuePair.getName();
                } else {
                    returnValue = nameValuePair.getValue();
                }
            }

            return returnValue;
        }

        /**
         * Writes the edited cell's text into the pair, using the same column rule as getValueAt,
         * and ignores row indexes past the end.
         */
        @Override
        public void setValueAt(Object aValue, int row, int column) {
            if (row < parameters.getParametersCount()) {
                WebAppContentControl.Parameters.NameValuePair nameValuePair = parameters.getNameValuePair(row);
                if (column == 0) {
                    nameValuePair.setName(aValue.toString());
                } else {
                    nameValuePair.setValue(aValue.toString());
                }
                // Firing here is what makes a committed cell edit reach valuesChanged and be
                // pushed to the actuator.
                fireTableDataChanged();
            }
        }
    }

    /**
     * Forwards every table model event to valuesChanged, passing the model as the source.
     */
    private class ParametersTableModelListener implements TableModelListener {
        @Override
        public void tableChanged(TableModelEvent event) {
            valuesChanged(event.getSource());
        }
    }
    private ParametersTableModelListener parametersTableModelListener = new ParametersTableModelListener();

    /**
     * Commits an in-progress cell edit when the editor component loses focus, so the typed text
     * reaches setValueAt and the actuator rather than staying pending in the editor.
     */
    private class ParametersTableFocusListener implements FocusListener {
        @Override
        public void focusGained(FocusEvent e) {
            //not needed
        }

        /**
         * Only acts while a cell is being edited; stopCellEditing stores the editor's value
         * through the model's setValueAt.
         */
        @Override
        public void focusLost(FocusEvent e) {
            if (parametersTable.getCellEditor() != null) {
                parametersTable.getCellEditor().stopCellEditing();
            }
        }
    }
    private ParametersTableFocusListener parametersTableFocusListener = new ParametersTableFocusListener();
}
