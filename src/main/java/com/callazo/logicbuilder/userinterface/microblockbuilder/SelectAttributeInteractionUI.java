/*
 * Asks the user to pick one attribute name for a property from a sorted combo box placed inside an
 * OK/Cancel option dialog, and returns the chosen name, or null if the user does not press OK. The
 * panel, label and model are built once in the constructor and refilled on each selectAttribute
 * call.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.SelectAttributeInteraction;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SelectAttributeInteractionUI implements SelectAttributeInteraction
{
    protected Component parent;
    private JPanel panel = new JPanel();
    private JLabel label = new JLabel();
    /**
     * Shared with the combo box and emptied and refilled on every call.
     */
    private DefaultComboBoxModel model;
    private JComboBox attributeComboBox;

    public SelectAttributeInteractionUI(Component parent)
    {
        this.parent = parent;

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        model = new DefaultComboBoxModel();
        attributeComboBox = new JComboBox(model);

        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        attributeComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);

        panel.add(label);
        panel.add(attributeComboBox);
    }

    public String selectAttribute(String defaultAttribute, List attributes, ImmutableProperty property)
    {
        model.removeAllElements();

        // Sorts a copy, so the caller's list keeps its order; the elements must be Strings that
        // can be compared, as the cast below also needs.
        attributes = new ArrayList(attributes);
        Collections.sort(attributes);
        for (Iterator iterator = attributes.iterator(); iterator.hasNext();)
        {
            String attribute = (String) iterator.next();
            model.addElement(attribute);
        }

        // The label shows the property's "reference-name" attribute, falling back to its name when
        // that attribute is absent.
        String text = property.getAttribute("reference-name");
        if (text == null)
        {
            text = property.getName();
        }
        label.setText(text);
        attributeComboBox.setSelectedItem(defaultAttribute);

        // Give the combo box focus later rather than right after setting
        // the selected item.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                attributeComboBox.requestFocus();
            }
        });

        // -1 is JOptionPane.PLAIN_MESSAGE, so no icon appears, and null options give the standard
        // OK and Cancel buttons.
        int option = JOptionPane.showOptionDialog(
                parent,
                panel,
                "Select an attribute",
                JOptionPane.OK_CANCEL_OPTION,
                -1, null, null, null);
        // Cancel and closing the dialog window both produce null.
        if (option != JOptionPane.OK_OPTION) return null;

        return attributeComboBox.getSelectedItem().toString();
    }
}
