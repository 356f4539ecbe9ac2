package com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.StaticTextEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * This adds all the stuff that is typically on the Alarm tab of a microblock
 * <p>Includes potential alarm source, critical, category, template, low limit enable, alarm text, return text,
 * fault enabled and a whole lot more!
 */
public class AlarmDisplayedFieldsToAdd implements CommonDisplayedFieldsToAdd {
    /** get the name of this {@link CommonDisplayedFieldsToAdd}
     * @see com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.CommonDisplayedFieldsToAdd#getName()
     */
    @Override
    public String getName() {
        return "Alarm Information";
    }

    /** See {@link CommonDisplayedFieldsToAdd#getName()} */
    @Override
    public String toString() {
        return getName();
    }

    /** get the description of this {@link CommonDisplayedFieldsToAdd} */
    @Override
    public String getDescription() {
        return "This adds all the stuff that is typically on the Alarm tab of a microblock. Such as potential " +
                "alarm sourcecritical, category, template, low limit enable, alarm text, return text, fault enabled " +
                "and a whole lot more!\n" +
                "\n" +
                "Note: this works for both binary and analog alarms.\n" +
                "\n" +
                "This information will be appended to the end of the current tab.";
    }

    /** add the fields to the panel described by tabOrPanelPiece
     * @see com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.CommonDisplayedFieldsToAdd#add(EditorDefinitionPiece, MicroblockDefinitionEditor, MicroblockDefinitionDisplayedFieldEditor, MicroblockDefinitionDisplayedFieldEditor.CommonFieldsInteraction)
     */
    @Override
    public boolean add(EditorDefinitionPiece tabOrPanelPiece, MicroblockDefinitionEditor editor, MicroblockDefinitionDisplayedFieldEditor displayedFieldEditor, MicroblockDefinitionDisplayedFieldEditor.CommonFieldsInteraction commonFieldsInteraction) {
        // Fields are located by reference name, and "alarm_source" is the anchor: every other
        // alarm field is looked up among its siblings, so without one there is nothing to attach
        // to.
        List<Property> properties = editor.getAllPropertiesWithReferenceName("alarm_source");
        if (properties.isEmpty()) {
            // no properties were found, so report the error
            commonFieldsInteraction.reportError("No 'alarm_source' element found.");
            return false;
        }

        // There's likely only 1 property, however there could be multiple.
        // the user needs to select which one they want
        Property alarmSource = displayedFieldEditor.getStartingPropertyForCommonFields("Select an 'alarm_source' object", properties, commonFieldsInteraction);
        // A null starting property means the user cancelled the selection (or made none);
        // returning false leaves the tab untouched because no rows have been built yet.
        if (alarmSource == null) {
            return false;
        }
        // the alarm properties are peers of the alarm source, so work from its parent
        Property parent = (Property)alarmSource.getParent();

        // Rows are collected first and attached in one call at the end, so the order of addRow
        // calls below is the on-screen order, and an early return never leaves a half-built
        // section.
        List<EditorDefinitionPiece> rows = new ArrayList<EditorDefinitionPiece>();

        // potential alarm source
        addRow(editor, rows, parent, "alarm_source", "alarm_source", "value", EditorType.BOOL,
                "alarm_source", "Potential Alarm Source");

        // critical?
        addRow(editor, rows, parent, "critical", "critical", "value", EditorType.BOOL,
                "critical", "Critical");

        // category
        addRow(editor, rows, parent, "category", "category", "value", EditorType.ENUM,
                "category", "Category");

        // template
        addRow(editor, rows, parent, "template", "template", "value", EditorType.ENUM,
                "Template", "template");

        // this just adds a blank row for spacing
        rows.add(new VerticalSpacerEditorPiece());

        // add the sub panel title for this section (low limit, high limit, alarm text etc)
        rows.add(new RowPiece(null, new StaticTextEditorPiece("alarm", true, true, null)));
        
        // low limit enable
        boolean addedLowLimit = addRow2LevelsDeep(editor, rows, parent, "low_limit_enable", "limit_enable", "low_limit_enabled",
                "value", EditorType.BIT, "low_limit_enable", "Low Limit Enable");

        // low limit
        addRow(editor, rows, parent, "low_limit", "low_limit", "value", EditorType.REAL,
                "low_limit", "Low Limit");
        
        // high limit enable
        addRow2LevelsDeep(editor, rows, parent, "high_limit_enable", "limit_enable", "high_limit_enabled",
                "value", EditorType.BIT, "high_limit_enable", "High Limit Enable");

        // high limit
        addRow(editor, rows, parent, "high_limit", "high_limit", "value", EditorType.REAL,
                "limit", "High Limit");
        
        // Alarm Enable and Alarm State are only added when there is no low limit (binary alarms)
        if (!addedLowLimit) {
            // this must be a binary object.
            // For binary alarm it would just have alarm enabled and alarm state
            addRow2LevelsDeep(editor, rows, parent, "alarm_enabled", "event_enable", "to_offnormal",
                    "value", EditorType.BIT, "alarm_enabled", "Alarm Enabled");
            // This branch runs only when addRow2LevelsDeep found no
            // low_limit_enable/low_limit_enabled pair, which is taken to mean a binary alarm; an
            // analog block gets a spacer here instead so the sections keep lining up.
            addRow(editor, rows, parent, "alarm_state", "alarm_value", "value", EditorType.ENUM,
                    "alarm_state", "Alarm State");
        } else {
            // just adds a blank row for spacing
            rows.add(new VerticalSpacerEditorPiece());
        }
        
        // dead band
        addRow(editor, rows, parent, "deadband", "deadband", "value", EditorType.REAL,
                "deadband", "Dead Band");
        
        // delay seconds
        addRow(editor, rows, parent, "Delay_Seconds", "time_delay", "value", EditorType.UNSIGNED_LONG,
                "Delay_Seconds", "Delay Seconds");
        
        // alarm text
        addRow(editor, rows, parent, "alarm_text", "alarm_text", "value", EditorType.CHRSTR,
                "alarm_text", "alarm-text");
        
        // alarm requires acknowledge
        addRow(editor, rows, parent, "alarm_acked", "alarm_acked", "value", EditorType.BOOL,
                "alarm_acked", "Alarm Requires Acknowledge");
        
        // adds a blank row for spacing between sections
        rows.add(new VerticalSpacerEditorPiece());
        
        // add the sub panel title for this section (return)
        rows.add(new RowPiece(null, new StaticTextEditorPiece("return", true, true, null)));
        
        // return enable
        addRow2LevelsDeep(editor, rows, parent, "return_enabled", "event_enable", "to_normal", "value",
                EditorType.BIT, "return_enabled_setting_label", "Return Enabled");
        
        // return text
        addRow(editor, rows, parent, "return_text", "return_text", "value", EditorType.CHRSTR,
                "return_text", "alarm-text");
        
        // return requires acknowledge
        addRow(editor, rows, parent, "return_acked", "return_acked", "value", EditorType.BOOL,
                "return_acked", "Return Requires Acknowledge");
        
        // blank row for spacing between sections
        rows.add(new VerticalSpacerEditorPiece());
        
        // add the sub panel title for this section (Fault)
        rows.add(new RowPiece(null, new StaticTextEditorPiece("Fault", true, true, null)));

        // fault enable
        addRow2LevelsDeep(editor, rows, parent, "fault_enabled", "event_enable", "to_fault", "value",
                EditorType.BIT, "fault_enabled", "Fault Enabled");
        
        // at this point we've got all the fields we need. Let's attach everything
        // to the current tab or panel. 
        displayedFieldEditor.addEditorDisplayedFields(tabOrPanelPiece, rows);

        // True is returned even if some individual rows were skipped because their properties were
        // absent; only a missing alarm_source or a cancelled selection yields false.
        return true;
    }

    /**
     * This method add a row that is 1 level deep.
     *
     * @param editor  the editor to use
     * @param rows  the rows to add to
     * @param parent  the starting parent property
     * @param displayNameKey  the display name key
     * @param referenceName  the reference name of the property to use
     * @param attribute  the attribute of the property to use
     * @param editorType  the editor type to use
     * @param helpID  the help ID
     * @param propertyName  the property name
     * @return  true if the property was found, false if it was not
     */
    private boolean addRow(MicroblockDefinitionEditor editor, List<EditorDefinitionPiece> rows, Property parent,
                           String displayNameKey, String referenceName, String attribute,
                           EditorType editorType, String helpID, String propertyName) {
        // Delegates with a null hint, so no hint object is converted for these rows.
        return addRow(editor, rows, parent, displayNameKey, referenceName, attribute, editorType, helpID, null, propertyName);
    }


    /**
     * This method add a row that is 1 level deep.
     *
     * @param editor  the editor to use
     * @param rows  the rows to add to
     * @param parent  the starting parent property
     * @param displayNameKey  the display name key
     * @param referenceName  the reference name of the property to use
     * @param attribute  the attribute of the property to use
     * @param editorType  the editor type to use
     * @param helpID  the help ID
     * @param editorHint  the editor hint, or null if none
     * @param propertyName  the property name
     * @return  true if the property was found, false if it was not
     */
    private boolean addRow(MicroblockDefinitionEditor editor, List<EditorDefinitionPiece> rows, Property parent,
                           String displayNameKey, String referenceName, String attribute,
                           EditorType editorType, String helpID, String editorHint, String propertyName) {
        // Only direct children of parent are searched; a property nested deeper is not found and
        // the row is silently skipped.
        Property childProperty = TrendDisplayedFieldsToAdd.getChild(parent, referenceName);
        if (childProperty != null) {
            // we've got the property, so let's add a row.
            Object hintObject = null;
            if (editorHint != null) {
                // The hint string is interpreted by the editor type, so the same string can mean
                // different things for, say, an ENUM editor and a REAL editor.
                hintObject = editorType.convertHintStringToObject(editorHint);
            }
            // The xpath points at the given attribute (here always "value") of the child, and the
            // same path decides the default read-only-markable flag.
            Path xPath = editor.getXPath(childProperty, attribute);
            PropertyDisplayedFieldPiece propertyDisplayedFieldPiece =  new PropertyDisplayedFieldPiece(xPath, editorType, hintObject,
                    helpID, false, true,
                    editor.shouldBeReadOnlyMarkableByDefault(xPath), null, null, null, propertyName);
            rows.add(new RowPiece(displayNameKey, propertyDisplayedFieldPiece));
            return true;
        }
        // A missing property is not an error: the caller just gets false and no row is added,
        // which the low-limit check relies on.
        return false;
    }

    /**
     * This method add a row that is 2 levels deep.
     *
     * @param editor  the editor to use
     * @param rows  the rows to add to
     * @param parent  the starting parent property
     * @param displayNameKey  the display name key
     * @param referenceName  the reference name of the property to use
     * @param subReferenceName  the reference name of the sub property to use
     * @param attribute  the attribute of the property to use
     * @param editorType  the editor type to use
     * @param helpID  the help ID
     * @param propertyName  the property name
     * @return  true if the property was found, false if it was not
     */
    private boolean addRow2LevelsDeep(MicroblockDefinitionEditor editor, List<EditorDefinitionPiece> rows, Property parent,
                           String displayNameKey, String referenceName, String subReferenceName, String attribute,
                           EditorType editorType, String helpID, String propertyName) {
        // Both levels must exist, e.g. parent → event_enable → to_offnormal; if either is missing
        // no row is added and false is returned.
        Property childProperty = TrendDisplayedFieldsToAdd.getChild(parent, referenceName);
        if (childProperty != null) {
            // we've got the property so now try to get the sub-property through.
            Property subChildProperty = TrendDisplayedFieldsToAdd.getChild(childProperty, subReferenceName);
            if (subChildProperty != null) {
                // we've got the subProperty, so add a row
                Path xPath = editor.getXPath(subChildProperty, attribute);
                PropertyDisplayedFieldPiece propertyDisplayedFieldPiece = new PropertyDisplayedFieldPiece(xPath, editorType, null,
                        helpID, false, true,
                        editor.shouldBeReadOnlyMarkableByDefault(xPath), null, null, null, propertyName);
                rows.add(new RowPiece(displayNameKey, propertyDisplayedFieldPiece));
                return true;
            }
        }
        return false;
    }
}
