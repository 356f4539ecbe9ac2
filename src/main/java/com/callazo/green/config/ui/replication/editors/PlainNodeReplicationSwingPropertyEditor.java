/*
 * Builds the Swing "Replicate" editor over a PlainNodeReplicationPropertyEditor model. The
 * constructor registers the editable fields with the base editor, and setupUI lays them out in one
 * vertical tab above a preview grid. populateFields then binds each Swing field to the matching
 * editor field from the model. The increasing and decreasing radio buttons both bind to the same
 * boolean editor field and share one RadioButtonEditorFieldGroup. Subclasses can extend the tab
 * through three protected hooks: extra general-tab fields, extra preview rows, and the count of
 * those rows.
 */
package com.callazo.green.config.ui.replication.editors;

import com.callazo.green.config.foundation.services.replication.editors.PlainNodeReplicationPropertyEditor;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.replication.ReplicationSwingPropertyEditor;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.swing.fields.SwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.radiobutton.BooleanRadioButtonSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.radiobutton.RadioButtonEditorFieldGroup;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractPropertiesSwingEditor;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PlainNodeReplicationSwingPropertyEditor<E extends PlainNodeReplicationPropertyEditor> extends AbstractPropertiesSwingEditor<E> implements ReplicationSwingPropertyEditor<E>
{
    private TextSwingEditorField numberOfTimesToReplicateField = new TextSwingEditorField("Number of Times To Replicate");
    private TextSwingEditorField startingNumberField = new TextSwingEditorField("Starting Character to Replace * in Names");
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Name Template");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name Template");
    /**
     * Both buttons are bound to the same getIsIncreasingEditorField in populateFields; they differ
     * only in their label and in the boolean passed here.
     */
    private BooleanRadioButtonSwingEditorField displayNameNumberIncreasingField =new BooleanRadioButtonSwingEditorField("Increase characters", true);
    private BooleanRadioButtonSwingEditorField displayNameNumberDecreasingField =new BooleanRadioButtonSwingEditorField("Decrease characters", false);

    /**
     * The preview fields have no label because the preview grid supplies its own column headers
     * (First, Last) and row labels (Name, Reference Name).
     */
    private TextSwingEditorField firstDisplayNamePreviewField = new TextSwingEditorField(null);
    private TextSwingEditorField lastDisplayNamePreviewField = new TextSwingEditorField(null);
    private TextSwingEditorField firstReferenceNamePreviewField = new TextSwingEditorField(null);
    private TextSwingEditorField lastReferenceNamePreviewField = new TextSwingEditorField(null);

    /**
     * Only the six editable fields are registered through add; the four preview fields are
     * registered for error tracking only, in createPreviewPanel.
     */
    public PlainNodeReplicationSwingPropertyEditor(E editor)
    {
        super(editor, "Replicate");
        add(numberOfTimesToReplicateField);
        add(startingNumberField);
        add(displayNameField);
        add(referenceNameField);
        add(displayNameNumberIncreasingField);
        add(displayNameNumberDecreasingField);

        HelpLinks.setHelpHandler(this, HelpLinks.REPLICATE_HELP_LINK);
    }

    public CoreNode getSelectedNode() {
        return ((PlainNodeReplicationPropertyEditor) editor).getCoreNode();
    }

    /**
     * The tab stacks, from top to bottom: the count field, the name template, the reference
     * template, the starting-character and direction row, any subclass fields, a filler panel and
     * the preview box. The first three items are each followed by a 10-pixel strut.
     */
    protected JComponent setupUI() {
        final AbstractTabbedPropertiesSwingEditor.Tab tabPanel = new AbstractTabbedPropertiesSwingEditor.Tab();
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tabPanel.add(numberOfTimesToReplicateField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(displayNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(referenceNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        createDisplayNameStartingNumbersPanel(tabPanel);

        addAdditionalFieldsToGeneralTab(tabPanel);

        // A BorderLayout panel reports an unbounded maximum size, so in this Y_AXIS BoxLayout it
        // absorbs the spare height and pushes the preview box to the bottom.
        tabPanel.add(new JPanel(new BorderLayout()));
        createPreviewPanel(tabPanel);
        return tabPanel;
    }

    /**
     * These three fields are placed through getComponent into nested panels rather than through
     * tabPanel.add, so they are registered with addForErrorTrackingOnly to keep their errors
     * tracked by the tab.
     */
    protected void createDisplayNameStartingNumbersPanel(AbstractTabbedPropertiesSwingEditor.Tab tabPanel) {
        tabPanel.addForErrorTrackingOnly(displayNameNumberIncreasingField);
        tabPanel.addForErrorTrackingOnly(displayNameNumberDecreasingField);
        tabPanel.addForErrorTrackingOnly(startingNumberField);

        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.X_AXIS));
        tabPanel.add(outerPanel);

        // The left column holds the starting-character field, and the right column stacks the two
        // direction radio buttons, with a 10-pixel gap between the columns.
        outerPanel.add(leftPanel);
        outerPanel.add(Box.createHorizontalStrut(10));
        outerPanel.add(rightPanel);

        leftPanel.add(startingNumberField.getComponent());
        rightPanel.add(displayNameNumberIncreasingField.getComponent());
        rightPanel.add(displayNameNumberDecreasingField.getComponent());

        // Grouping the two buttons makes them mutually exclusive, so exactly one direction shows
        // as selected for the shared boolean.
        RadioButtonEditorFieldGroup group = new RadioButtonEditorFieldGroup();
        group.add(displayNameNumberIncreasingField);
        group.add(displayNameNumberDecreasingField);
    }

    private void createPreviewPanel(AbstractTabbedPropertiesSwingEditor.Tab tabPanel) {
        // The grid has 3 base rows (header, Name, Reference Name) plus the subclass's extra rows,
        // in 3 columns. For example, one extra row gives a 4-by-3 grid, so addExtraRowsToPreview
        // should add three cells for that row to keep them aligned under First and Last.
        JPanel panel = new JPanel(new GridLayout(3 + getNumberOfExtraRowsInPreview(), 3, 10, 5));
        tabPanel.add(panel);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Preview"),
                BorderFactory.createEmptyBorder(0, 10, 10, 10)));

        // The rigid area fills the empty top-left cell, so the "First" and "Last" headers land
        // over the second and third columns.
        panel.add(Box.createRigidArea(new Dimension(2, 2)));
        panel.add(new JLabel("First"));
        panel.add(new JLabel("Last"));
        panel.add(new JLabel("Name"));
        panel.add(firstDisplayNamePreviewField.getComponent());
        panel.add(lastDisplayNamePreviewField.getComponent());
        panel.add(new JLabel("Reference Name"));
        panel.add(firstReferenceNamePreviewField.getComponent());
        panel.add(lastReferenceNamePreviewField.getComponent());

        tabPanel.addForErrorTrackingOnly(firstDisplayNamePreviewField);
        tabPanel.addForErrorTrackingOnly(lastDisplayNamePreviewField);
        tabPanel.addForErrorTrackingOnly(firstReferenceNamePreviewField);
        tabPanel.addForErrorTrackingOnly(lastReferenceNamePreviewField);
        addExtraRowsToPreview(tabPanel, panel);
    }

    /**
     * Called after the base preview rows, with the grid already sized from
     * getNumberOfExtraRowsInPreview. An override should change both methods together.
     */
    protected void addExtraRowsToPreview(AbstractTabbedPropertiesSwingEditor.Tab tabPanel, JPanel panel) {
        //do nothing. designed to be overriden
    }

    protected int getNumberOfExtraRowsInPreview() {
        return 0;
    }

    /**
     * Called from setupUI between the direction row and the filler panel, so any fields added here
     * appear above the preview.
     */
    protected void addAdditionalFieldsToGeneralTab(AbstractTabbedPropertiesSwingEditor.Tab tabPanel) {
        //do nothing. Designed to be overriden.
    }

    /**
     * Helper for subclasses that builds a horizontal row of two fields. Because the fields go in
     * as components, both are registered for error tracking here, and the caller must still add
     * the returned panel to the tab.
     */
    public static JComponent createSideBySidePanel(AbstractTabbedPropertiesSwingEditor.Tab tabPanel, SwingEditorField leftField, SwingEditorField rightField) {
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(leftField.getComponent());
        panel.add(Box.createHorizontalStrut(10));
        panel.add(rightField.getComponent());
        tabPanel.addForErrorTrackingOnly(leftField);
        tabPanel.addForErrorTrackingOnly(rightField);
        return panel;
    }

    @Override
    protected void populateFields(E editor) {
        numberOfTimesToReplicateField.setTextEditorField(editor.getNumberOfTimesToReplicateEditorField());
        startingNumberField.setTextEditorField(editor.getDisplayNameStartingCharacterEditorField());
        displayNameField.setTextEditorField(editor.getDisplayNameEditorField());
        referenceNameField.setTextEditorField(editor.getReferenceNameEditorField());
        // Both radio buttons share one boolean editor field; the radio group keeps the two visual
        // states opposite.
        displayNameNumberIncreasingField.setBooleanEditorField(editor.getIsIncreasingEditorField());
        displayNameNumberDecreasingField.setBooleanEditorField(editor.getIsIncreasingEditorField());
        firstDisplayNamePreviewField.setTextEditorField(editor.getFirstDisplayNamePreviewField());
        lastDisplayNamePreviewField.setTextEditorField(editor.getLastDisplayNamePreviewField());
        firstReferenceNamePreviewField.setTextEditorField(editor.getFirstReferenceNamePreviewField());
        lastReferenceNamePreviewField.setTextEditorField(editor.getLastReferenceNamePreviewField());
    }
}
