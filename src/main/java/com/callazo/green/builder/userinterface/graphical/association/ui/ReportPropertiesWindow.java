/*
 * Shows a dialog for editing a report's table name, default column name, column local variable and
 * a list of name/value variables, and offers a getter and setter for each value. The constructor
 * builds the widgets first and then applies a size and position taken from user preferences, so
 * every field exists before a setter runs. Variables cross this class as one JSON string:
 * setVariables parses it into rows of the variables panel, and getVariables serializes the current
 * rows back. storeState writes location and size to the preference keys that restoreState reads,
 * so the caller must call it for those values to persist.
 */
package com.callazo.green.builder.userinterface.graphical.association.ui;

import com.callazo.green.builder.common.CustomDecoratedDialog;
import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.userinterface.graphical.association.ui.variables.ReferenceNameValidator;
import com.callazo.green.builder.userinterface.graphical.association.ui.variables.VariablesPanel;
import com.callazo.green.builder.userinterface.graphical.association.ui.variables.VariablesSerializer;
import com.callazo.green.builder.userinterface.graphical.editors.DocumentValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringUtilities;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class ReportPropertiesWindow extends CustomDecoratedDialog
{
    /**
     * Default width, used when no width is stored or the stored width is below 50 pixels.
     */
    private static final int WINDOW_WIDTH = 400;
    /**
     * Default height, used when no height is stored or the stored height is below 50 pixels.
     */
    private static final int WINDOW_HEIGHT = 369;

    private transient LanguageInfo languageInfo = null;
    /**
     * Fraction of screen height used when the stored height is taller than the screen. For
     * example, a 768-pixel screen with a stored height of 900 gives (int)(768 * 0.7) = 537.
     */
    private static final double MAX_SCREEN_PERCENTAGE = 0.7;

    private ValidateableTextField reportNameField;
    private ValidateableTextField defaultColumnField;
    private ValidateableComboBox<String> columnLocalVariableComboBox;

    private VariablesPanel variablesPanel;

    /**
     * Converts between the panel's Variable list and the JSON string that getVariables and
     * setVariables exchange with the caller.
     */
    private transient VariablesSerializer variablesSerializer = new VariablesSerializer(new ObjectMapper());

    public ReportPropertiesWindow(JDialog owner, LanguageInfo languageInfo)
    {
        // The title is read through the languageInfo parameter before the field is assigned, so a
        // null languageInfo fails here.
        super(owner, languageInfo.getText("image-association.report-properties-editor-caption"), VbImage.IMAGE_MAP_REPORT_PROPERTIES.getIcon());
        this.languageInfo = languageInfo;

        // Creates every field that the getters and setters dereference, so it has to run before
        // any of them is called.
        buildMainPanel();
        restoreState();
    }

    public String getReportName() {
        return reportNameField.getText();
    }

    /**
     * Fills the same field that getReportName reads.
     */
    public void setTableName(String tableName) {
        reportNameField.setText(tableName);
    }

    public String getColumnName() {
        return defaultColumnField.getText();
    }

    public void setColumnName(String defaultColumn) {
        defaultColumnField.setText(defaultColumn);
    }

    public String getColumnLocalVariable() {
        // Reads the editor's text rather than the selected item, so a name the user typed but
        // never picked from the list is still returned.
        return ((JTextField)columnLocalVariableComboBox.getEditor().getEditorComponent()).getText();
    }

    public void setColumnLocalVariable(String columnLocalVariableName, List<String> availableColumnLocalVariables) {
        // The list is rebuilt from scratch on each call, so it holds exactly the names passed in.
        columnLocalVariableComboBox.removeAllItems();
        for(String localVariableName: availableColumnLocalVariables)
            columnLocalVariableComboBox.addItem(localVariableName);

        // The combo box is editable, so a name missing from the list is still shown as the
        // selection.
        columnLocalVariableComboBox.setSelectedItem(columnLocalVariableName);
    }

    public String getVariables() {
        // An empty panel gives an empty string. The serializer sorts the list it receives, but
        // that list is freshly built by getVariables, so the row order on screen is unchanged.
        return variablesSerializer.serializeOut(variablesPanel.getVariables());
    }

    public void setVariables(String variables) {
        // A null or empty string becomes an empty list, which clears every row.
        variablesPanel.setVariables(variablesSerializer.serializeIn(variables));
    }

    private void restoreState()
    {
        // Uses the preference node of the runtime class's package, under the same keys that
        // storeState writes.
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        // With nothing stored, the window opens at a fixed default position.
        final int x = prefs.getInt("table properties window x", 800);
        final int y = prefs.getInt("table properties window y", 660);
        Dimension defaultWindowSize = new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT);

        int width = prefs.getInt("table properties window width", defaultWindowSize.width);
        int height = prefs.getInt("table properties window height", defaultWindowSize.height);

        // If values too small, set to default
        if(width < 50) {
            // For example, a stored width of 30 is replaced by 400.
            width = defaultWindowSize.width;
        }
        if(height < 50) {
            height = defaultWindowSize.height;
        }

        double screenHeight = Toolkit.getDefaultToolkit().getScreenSize().getHeight();

        // Only height is clamped to the screen; width and position are used as stored.
        if(screenHeight < height) {
            height = (int)(screenHeight * MAX_SCREEN_PERCENTAGE);
        }

        setSize(width, height);
        setLocation(x, y);
    }

    /**
     * Only positive dimensions are saved, so a window that has not yet been given a size does not
     * overwrite an earlier saved size.
     */
    public void storeState() {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        Point p = this.getLocation();
        Dimension size = this.getSize();

        prefs.putInt("table properties window x", p.x);
        prefs.putInt("table properties window y", p.y);

        if(size.width > 0) {
            prefs.putInt("table properties window width", size.width);
        }

        if(size.height > 0) {
            prefs.putInt("table properties window height", size.height);
        }
    }

    private void buildMainPanel() {
        // The properties grid sits at the top at its natural height, and the variables panel in
        // the centre takes the remaining space.
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(buildPropertiesPanel(), BorderLayout.NORTH);
        variablesPanel = new VariablesPanel(languageInfo);
        mainPanel.add(variablesPanel, BorderLayout.CENTER);
        add(mainPanel);
    }

    private JPanel buildPropertiesPanel()
    {
        // Label and field pairs are added in row order, and makeCompactGrid below arranges them.
        JPanel propertiesPanel = new JPanel(new SpringLayout());
        propertiesPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));

        // Table name
        propertiesPanel.add(new JLabel(languageInfo.getText("image-association.report-properties.data-table-name")));
        reportNameField = new ValidateableTextField();
        // Each name field validates its text through ReferenceNameValidator, which shows a tip for
        // text that is not a lower-case identifier.
        reportNameField.setDocument(new DocumentValidator(new ReferenceNameValidator(reportNameField)));
        propertiesPanel.add(reportNameField);

        // Default column name
        propertiesPanel.add(new JLabel(languageInfo.getText("image-association.report-properties.default-column-name")));
        defaultColumnField = new ValidateableTextField();
        defaultColumnField.setDocument(new DocumentValidator(new ReferenceNameValidator(defaultColumnField)));
        propertiesPanel.add(defaultColumnField);

        // Column local variable
        propertiesPanel.add(new JLabel(languageInfo.getText("image-association.report-properties.column-local-variable")));
        columnLocalVariableComboBox = new ValidateableComboBox<>();
        // Made editable so a variable name outside the list can be typed. For that reason the
        // validator is attached to the editor's text field, which is where typing happens.
        columnLocalVariableComboBox.setEditable(true);
        ((JTextField) columnLocalVariableComboBox.getEditor().getEditorComponent()).setDocument(new DocumentValidator(new ReferenceNameValidator(columnLocalVariableComboBox)));
        propertiesPanel.add(columnLocalVariableComboBox);

        // The 3 rows and 2 columns must match the three label and field pairs added above, so
        // adding a field means changing the row count.
        SpringUtilities.makeCompactGrid(propertiesPanel, 3, 2, 0, 0, 5, 5);

        return propertiesPanel;
    }
}
