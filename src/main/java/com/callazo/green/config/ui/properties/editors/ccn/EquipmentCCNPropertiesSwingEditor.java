package com.callazo.green.config.ui.properties.editors.ccn;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.ccn.EquipmentCCNPropertiesEditor;
import com.callazo.green.config.ui.properties.editors.bacnet.EquipmentBACnetPropertiesSwingEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.BasicEditableFieldPanel;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Swing version of the Properties Editor for CCN Equipment.
 *
 */
public class EquipmentCCNPropertiesSwingEditor extends EquipmentBACnetPropertiesSwingEditor<EquipmentCCNPropertiesEditor> {

    // Required fields
    private SingleLineEnumerationTextSwingEditorField elementNumberField =
            new SingleLineEnumerationTextSwingEditorField(null, true);
    /**
     * Both CCN number fields are created with a null label so only the combo boxes show; the row
     * header supplies the caption instead.
     */
    private SingleLineEnumerationTextSwingEditorField busNumberField =
            new SingleLineEnumerationTextSwingEditorField(null, true);

    // Interface components, created on the fly
    JComponent ccnNetworkComponent;
    /**
     * Shown in place of ccnNetworkComponent whenever no CCN device microblock is available;
     * exactly one of the two is visible after updateCcnAddress.
     */
    JLabel ccnNetworkComponentMissing;
    private JLabel ccnNumberHeader;
    private JLabel ccnNumberComma;

    /**
     * Both CCN fields must be registered here with add, as the other fields are;
     * createCCNNetworkComponent later only places their components and tracks their errors.
     */
    public EquipmentCCNPropertiesSwingEditor(EquipmentCCNPropertiesEditor editor, InternationalizationLord internationalizationLord) {
        super(editor, "CCN Equipment", internationalizationLord);

        add(elementNumberField);
        add(busNumberField);
    }

    @Override
    protected void populateFields(EquipmentCCNPropertiesEditor editor) {
        // The superclass binds controlProgramField first; the observer below depends on that
        // binding already existing.
        super.populateFields(editor);

        elementNumberField.setEnumerationEditorField(editor.getElementNumberField());
        busNumberField.setEnumerationEditorField(editor.getBusNumberField());

        // Changing the control program can add or remove the CCN device microblock, so the bus and
        // element numbers are re-checked on every change.
        controlProgramField.getEditorField().addEditorFieldValueChangeObserver(new EditorField.EditorFieldValueChangeObserver() {
            @Override
            public void valueChanged() {
                // The observer keeps a reference to this editor for as long as the field lives;
                // calling populateFields again adds another observer rather than replacing this
                // one.
                updateCcnAddress(editor);
            }
        });

        // The initial state has to be set here, since the observer only fires on later changes.
        updateCcnAddress(editor);
    }

    /**
     * Enables or disables the CCN network component editing based on the availability of a CCN device microblock
     * in the controller.
     * @param editor The properties editor class that contains the fields the component's values are set from.
     */
    private void updateCcnAddress(EquipmentCCNPropertiesEditor editor) {
        // The components touched below are built in createCCNNetworkComponent; calling this before
        // the general tab exists throws a NullPointerException.
        boolean ccnDeviceMicroblockAvailable = editor.isCcnDeviceMicroblockAvailable();

        ccnNetworkComponent.setVisible(ccnDeviceMicroblockAvailable);
        ccnNetworkComponentMissing.setVisible(!ccnDeviceMicroblockAvailable);

        // Disabling the underlying editor fields, not just hiding the panel, keeps hidden values
        // from being edited while no microblock is present.
        editor.getBusNumberField().setEnabled(ccnDeviceMicroblockAvailable);
        editor.getElementNumberField().setEnabled(ccnDeviceMicroblockAvailable);
    }

    /**
     * General tab is modified to reflect CCN specific network component.  More space is made
     * here for the bus/element network component we add.
     *
     * @return The tab
     */
    @Override
    protected Tab createGeneralTab() {
        // This replaces the superclass layout; any field the superclass places on its general tab
        // has to be added here explicitly or it will not appear.
        Tab tab = new Tab();
        tab.setLayout(new BoxLayout(tab, BoxLayout.Y_AXIS));
        tab.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        tab.add(displayNameField);
        tab.add(Box.createVerticalStrut(10));
        tab.add(referenceNameField);
        tab.add(Box.createVerticalStrut(10));
        // The number row also records objectInstanceField and the CCN fields for error tracking,
        // so it must be built on this same tab.
        tab.add(createNumberRow(tab));
        tab.add(Box.createVerticalStrut(10));
        tab.add(controlProgramField);
        tab.add(Box.createVerticalStrut(10));
        tab.add(requireChangesToBeRecordedField);
        tab.add(Box.createVerticalStrut(10));
        tab.add(graphicsField);

        return tab;

    }

    /**
     * Creates the row holding the CCN network component next to the object instance field.
     *
     * @param tab - the general tab
     * @return the row component
     */
    private JComponent createNumberRow(Tab tab) {
        // objectInstanceField's component is placed in the row by hand, so the tab is told of it
        // only for error tracking.
        tab.addForErrorTrackingOnly(objectInstanceField);
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.add(createCCNNetworkComponent(tab));
        // The 70-pixel strut keeps the CCN component and the object instance field apart on the
        // same line.
        row.add(Box.createHorizontalStrut(70));
        row.add(objectInstanceField.getComponent());
        return row;
    }

    /**
     * Creates the network component of the address/reference number row that is specific to CCN networks.
     *
     * @return Swing component
     */
    private JComponent createCCNNetworkComponent(Tab tab) {
        // Place already created fields in the tab for error tracking
        tab.addForErrorTrackingOnly(elementNumberField);
        // The fields themselves are not laid out on the tab; only their inner components go into
        // the row below, so errors are tracked through this call.
        tab.addForErrorTrackingOnly(busNumberField);

        // Create the UI pieces
        ccnNumberHeader = new JLabel("Associate with CCN Controller");
        // Shown between the bus and element combo boxes, with the bus number first.
        ccnNumberComma = new JLabel(" , ");

        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.X_AXIS));
        header.add(ccnNumberHeader);
        header.add(Box.createHorizontalGlue());
        
        // Stored in a field so updateCcnAddress can toggle its visibility.
        ccnNetworkComponent = new JPanel();
        ccnNetworkComponent.setLayout(new BoxLayout(ccnNetworkComponent, BoxLayout.X_AXIS));
        ccnNetworkComponent.add(busNumberField.getComponent());
        ccnNetworkComponent.add(ccnNumberComma);
        ccnNetworkComponent.add(elementNumberField.getComponent());

        // Added next to ccnNetworkComponent; updateCcnAddress shows only one of them, so both
        // share the same space in the column.
        ccnNetworkComponentMissing = new JLabel("No CCN Device microblock");
        
        // put the whole pile into a panel
        JPanel component = new JPanel();
        component.setLayout(new BoxLayout(component, BoxLayout.Y_AXIS));
        component.add(header);
        component.add(ccnNetworkComponent);
        component.add(ccnNetworkComponentMissing);
        return component;
    }

    /**
     * ccnNumberHeader and ccnNumberComma are null until the general tab is built; a font set
     * earlier than that throws a NullPointerException.
     */
    @Override
    public void setFont(Font font) {
        super.setFont(font);

        ccnNumberHeader.setFont(font);
        ccnNumberComma.setFont(font);
    }

    /**
     * Enumeration field whose combo box is slightly taller and whose panel shows no error field.
     */
    private class SingleLineEnumerationTextSwingEditorField extends EnumerationSwingEditorField {

        /**
         * Non-static inner class, so each instance is tied to the enclosing editor.
         */
        private SingleLineEnumerationTextSwingEditorField(String labelText, boolean editable) {
            super(labelText, editable);
        }

        protected BasicEditableFieldPanel createEditableFieldPanel(String labelText,
                                                                   JComboBox enumerationComboBox,
                                                                   Character mnemonic) {
            Dimension size = enumerationComboBox.getPreferredSize();
            // Two pixels taller than the combo box's own preferred height, e.g. 20 becomes 22,
            // with the width kept.
            enumerationComboBox.setPreferredSize(new Dimension(size.width, size.height + 2));
            return new SingleLineEditableFieldPanel(labelText, mnemonic, enumerationComboBox);
        }

    }

    /**
     * Panel used by the CCN number fields so they stay on one line; errors are reported through
     * the tab's error tracking instead.
     */
    private class SingleLineEditableFieldPanel extends BasicEditableFieldPanel {
        private SingleLineEditableFieldPanel(String labelText, Character mnemonic, JComponent component) {
            super(labelText, mnemonic, component);
        }

        /**
         * Overridden to do nothing, so no error text area is ever added to this panel.
         */
        protected void addErrorField(JTextArea errorField) {
            // No error field for this component!
        }

    }

}
