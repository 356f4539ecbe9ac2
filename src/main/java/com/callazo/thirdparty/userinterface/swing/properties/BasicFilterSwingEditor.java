/*
 * Builds the Swing form for a filter editor and binds its fields to the matching fields of a
 * BasicFilterEditor. setupUI stacks a show-hidden-objects check box, any extra check boxes a
 * subclass supplies, a device ID field and three option lists (object types, vendors, models) in
 * one vertical column, and passes each field to the inherited add. populateFields then connects
 * every Swing field to the editor's field of the same role. The same LanguageInfo feeds both the
 * object-type cell renderer and the comparator handed over with the object-type options.
 */
package com.callazo.thirdparty.userinterface.swing.properties;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.OptionsSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.SwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.InternationalizedOptionListCellRenderer;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractPropertiesSwingEditor;
import com.callazo.green.toolscommon.properties.swing.properties.PropertiesUtility;
import com.callazo.thirdparty.foundation.filters.editor.BasicFilterEditor;
import com.callazo.thirdparty.foundation.filters.editor.ObjectTypesEditorField;

import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Generic in B so a subclass can work with a more specific filter editor and still reuse this
 * layout and binding.
 */
public class BasicFilterSwingEditor<B extends BasicFilterEditor> extends AbstractPropertiesSwingEditor<B> {
    private BooleanSwingEditorField showHiddenObjects = new BooleanSwingEditorField("Show hidden objects");
    private EnumerationSwingEditorField deviceIDEditorField = new EnumerationSwingEditorField("Device ID", false);
    private OptionsSwingEditorField modelsEditorField = new OptionsSwingEditorField(OptionsSwingEditorField.SelectAllOptions.East);
    private OptionsSwingEditorField objectTypesEditorField = new OptionsSwingEditorField(OptionsSwingEditorField.SelectAllOptions.East);
    private OptionsSwingEditorField vendorsEditorField = new OptionsSwingEditorField(OptionsSwingEditorField.SelectAllOptions.East);

    /**
     * Kept from the constructor because it is needed twice: by setupUI for the object-type
     * renderer and by populateFields for the object-type comparator.
     */
    private LanguageInfo applicationLanguageInfo;

    public BasicFilterSwingEditor(B editor, LanguageInfo applicationLanguageInfo) {
        super(editor, "Filter Properties");
        this.applicationLanguageInfo = applicationLanguageInfo;
    }

    /**
     * Every field is added twice, once as a component to the panel and once to the inherited add,
     * so each row has a visible widget and is also known to the base class. The 10-pixel struts
     * only set spacing.
     */
    protected JComponent setupUI() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(showHiddenObjects.getComponent());
        add(showHiddenObjects);

        // additional check boxes supplied by subclasses
        panel.add(Box.createVerticalStrut(10));
        List<BooleanSwingEditorField> checkboxes = getAdditionalCheckBoxesToAddToPanel();
        addAdditionalComponents(checkboxes, panel);

        // device ID
        panel.add(Box.createVerticalStrut(10));
        panel.add(deviceIDEditorField.getComponent());
        add(deviceIDEditorField);

        // object types
        panel.add(Box.createVerticalStrut(10));
        panel.add(PropertiesUtility.createLeftJustifiedComponent(new JLabel("Object Types")));
        panel.add(objectTypesEditorField.getComponent());
        add(objectTypesEditorField);
        panel.add(Box.createVerticalStrut(10));
        // Only the object-type list gets this renderer. The vendor and model lists keep their
        // default rendering.
        InternationalizedOptionListCellRenderer internationalizedOptionListCellRenderer = new InternationalizedOptionListCellRenderer(applicationLanguageInfo);
        objectTypesEditorField.setCellRenderer(internationalizedOptionListCellRenderer);

        // vendor
        panel.add(PropertiesUtility.createLeftJustifiedComponent(new JLabel("Vendors")));
        panel.add(vendorsEditorField.getComponent());
        add(vendorsEditorField);
        panel.add(Box.createVerticalStrut(10));

        // model
        panel.add(PropertiesUtility.createLeftJustifiedComponent(new JLabel("Models")));
        panel.add(modelsEditorField.getComponent());
        add(modelsEditorField);

        // Vertical glue at the end takes up any extra height, so the fields stay packed at the top
        // of a tall panel.
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    /**
     * A null list adds nothing, so the default hook can return null safely. Otherwise each field
     * is placed in list order at the current end of the panel, between the show-hidden-objects
     * check box and the device ID field.
     */
    private void addAdditionalComponents(List<? extends SwingEditorField> fields, JPanel panel) {
        if (fields == null) {
            return;
        }
        for (SwingEditorField swingEditorField : fields) {
            panel.add(swingEditorField.getComponent());
            add(swingEditorField);
        }
    }

    /**
     * Hook for subclasses that need more check boxes under the show-hidden-objects one. Returning
     * null means none are added.
     */
    protected List<BooleanSwingEditorField> getAdditionalCheckBoxesToAddToPanel() {
        return null;
    }

    @Override
    protected void populateFields(B editor) {
        showHiddenObjects.setBooleanEditorField(editor.getShowHiddenObjects());
        deviceIDEditorField.setEnumerationEditorField(editor.getDeviceIDEditorField());
        modelsEditorField.setOptionsEditorField(editor.getModelsEditorField());

        vendorsEditorField.setOptionsEditorField(editor.getVendorsEditorField());
        objectTypesEditorField.setOptionsEditorField(editor.getObjectTypesEditorField(), new ObjectTypesEditorField.ObjectTypeComparator(applicationLanguageInfo));
    }
}
