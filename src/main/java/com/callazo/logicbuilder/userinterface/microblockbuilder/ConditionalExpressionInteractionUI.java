/*
 * Edits the show condition of displayed fields through a chain of modal dialogs. The first asks
 * for the kind of condition, preselected from the type of the current one. A second prompt for
 * that kind then starts from the current condition's values when it is of the same kind. Each
 * choice builds a new condition through ConditionallyShownInfoFactory, and cancelling any dialog
 * returns null.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfo;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfoFactory;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.EquipmentClassificationCondition;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.LicenseCondition;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.PropertyValueCondition;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;

import java.awt.GridLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Lets the user choose when the selected displayed fields are shown: always, when a property has
 * a given value, when the licence supports a feature, or in one equipment classification.
 */
public class ConditionalExpressionInteractionUI implements MicroblockDefinitionDisplayedFieldEditor.ConditionalExpressionInteraction
{
    /**
     * These texts are both the choices shown to the user and the keys compared with equals in
     * editConditionalExpression, so changing one text changes both.
     */
    private static final String ALWAYS = "Always shown";
    private static final String PROPERTY_VALUE = "Property value";
    private static final String LICENSE = "Licensed feature";
    private static final String CLASSIFICATION = "Equipment classification";

    private JFrame parent;
    private LanguageInfo languageInfo;
    private ConditionallyShownInfoFactory factory = new ConditionallyShownInfoFactory();

    public ConditionalExpressionInteractionUI(JFrame parent, LanguageInfo languageInfo)
    {
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    /**
     * @return the new condition, or null when the user cancels or leaves a required field empty
     */
    public ConditionallyShownInfo editConditionalExpression(ConditionallyShownInfo conditionallyShownInfo)
    {
        String[] kinds = {ALWAYS, PROPERTY_VALUE, LICENSE, CLASSIFICATION};
        // The ALWAYS preselection also covers a null condition and any condition type not tested
        // below.
        String current = ALWAYS;
        if (conditionallyShownInfo instanceof PropertyValueCondition)
            current = PROPERTY_VALUE;
        else if (conditionallyShownInfo instanceof LicenseCondition)
            current = LICENSE;
        else if (conditionallyShownInfo instanceof EquipmentClassificationCondition)
            current = CLASSIFICATION;

        // Given an array of choices, showInputDialog shows a selection list and returns the chosen
        // element, or null when the dialog is cancelled or closed.
        String kind = (String) JOptionPane.showInputDialog(parent, "Show the fields:", "Conditional Expression",
                                                           JOptionPane.QUESTION_MESSAGE, null, kinds, current);
        if (kind == null)
            return null;
        if (kind.equals(ALWAYS))
            return factory.createAlwaysShownCondition();
        // The current condition is passed on only when it is already a property value condition;
        // otherwise the prompt starts blank.
        if (kind.equals(PROPERTY_VALUE))
            return promptForPropertyValueCondition(conditionallyShownInfo instanceof PropertyValueCondition ? (PropertyValueCondition) conditionallyShownInfo : null);
        if (kind.equals(LICENSE))
        {
            // Preselects the current required feature only when the existing condition is a
            // licence condition; otherwise nothing is preselected.
            Feature feature = (Feature) JOptionPane.showInputDialog(parent, "Required feature:", "Conditional Expression", JOptionPane.QUESTION_MESSAGE,
                    null, Feature.values(), conditionallyShownInfo instanceof LicenseCondition ? ((LicenseCondition) conditionallyShownInfo).getRequiredSupportedFeature() : null);
            return feature == null ? null : factory.createLicenseCondition(feature);
        }
        // Only the classification kind reaches this point, because the other three kinds have
        // already returned.
        EquipmentClassification classification = (EquipmentClassification) JOptionPane.showInputDialog(parent, "Equipment classification:",
                "Conditional Expression", JOptionPane.QUESTION_MESSAGE, null, EquipmentClassification.getAll().toArray(),
                conditionallyShownInfo instanceof EquipmentClassificationCondition ? ((EquipmentClassificationCondition) conditionallyShownInfo).getRequiredEquipmentClassification() : null);
        return classification == null ? null : factory.createEquipmentClassificationCondition(classification);
    }

    private ConditionallyShownInfo promptForPropertyValueCondition(PropertyValueCondition existing)
    {
        JTextField pathField = new JTextField(40);
        JTextField attributeField = new JTextField(10);
        JTextField valueField = new JTextField(10);
        // Prefills only when there is an existing condition with a non-null expression, so a
        // condition without an expression opens blank.
        if (existing != null && existing.getConditionalExpression() != null)
        {
            pathField.setText(existing.getConditionalExpression().getPath());
            attributeField.setText(existing.getConditionalExpression().getAttribute());
            valueField.setText(existing.getConditionalValue());
        }
        // Two columns pair each label with its field, giving three rows.
        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        panel.add(new JLabel("Property path:"));
        panel.add(pathField);
        panel.add(new JLabel("Attribute:"));
        panel.add(attributeField);
        panel.add(new JLabel("Value:"));
        panel.add(valueField);
        int result = JOptionPane.showConfirmDialog(parent, panel, "Property Value Condition", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Path and attribute must be non-blank after trimming; the value may be empty. For
        // example, an OK with path "a.b", attribute "x" and an empty value still builds a
        // condition, but a blank attribute returns null.
        if (result != JOptionPane.OK_OPTION || pathField.getText().trim().isEmpty() || attributeField.getText().trim().isEmpty())
            return null;
        // Path and attribute are trimmed, for example "  a.b " becomes "a.b", but the value is
        // passed exactly as typed, spaces included.
        return factory.createPropertyValueCondition(new PathInstance(pathField.getText().trim(), attributeField.getText().trim()), valueField.getText());
    }
}
