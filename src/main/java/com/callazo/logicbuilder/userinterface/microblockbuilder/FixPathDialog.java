/*
 * Edits one path through a FixPathEditor. editPath builds a fresh modal dialog, fills a property
 * tree from the editor's root property and shows the original and proposed paths. It blocks until
 * the dialog closes. Selecting a tree node sends its property to the editor, and choosing an
 * attribute sends the attribute name. The interaction callbacks then refresh the combo box and the
 * new-path field. OK saves through the editor before closing, and Cancel closes without saving.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.FixPathEditor;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.List;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.TreeNode;

/**
 * Modal dialog for repairing a path that no longer resolves in the definition: it shows the
 * original path, lets the user pick the new property in the property tree and its attribute,
 * and saves the new path through the FixPathEditor on OK.
 */
public class FixPathDialog implements FixPathEditor.Interaction
{
    private JFrame parent;
    private LanguageInfo languageInfo;
    private JDialog dialog;
    private FixPathEditor fixPathEditor;
    private PropertyTreePanel propertyTreePanel;
    private JComboBox attributeCombo = new JComboBox();
    private JTextField newPathField = new JTextField();
    private JTextField originalPathField = new JTextField();
    /**
     * Guards the attribute listener while the combo model is replaced, so loading a new list and
     * its default is not sent to the editor as a user choice.
     */
    private boolean updatingAttributes = false;

    public FixPathDialog(JFrame parent, LanguageInfo languageInfo)
    {
        this.parent = parent;
        this.languageInfo = languageInfo;
    }

    public void editPath(FixPathEditor fixPathEditor)
    {
        // The listeners built in setupUI read this field, so it must be set before setupUI and
        // before any selection can occur.
        this.fixPathEditor = fixPathEditor;
        setupUI();
        // Filled after setupUI because setupUI creates the tree panel; setVisible on the modal
        // dialog then blocks until OK or Cancel disposes it.
        propertyTreePanel.populate(fixPathEditor.getRootProperty());
        propertyTreePanel.expandAll();
        originalPathField.setText(fixPathEditor.getOriginalPathAsString());
        newPathField.setText(fixPathEditor.getNewPathAsString());
        dialog.setVisible(true);
    }

    public void availableAttributesHaveChanged(List names, String defaultElement)
    {
        updatingAttributes = true;
        attributeCombo.setModel(new DefaultComboBoxModel(names.toArray()));
        attributeCombo.setSelectedItem(defaultElement);
        updatingAttributes = false;
        // The new path is re-read after the default attribute is selected so the field matches the
        // editor's current state.
        if (fixPathEditor != null)
            newPathField.setText(fixPathEditor.getNewPathAsString());
    }

    public void newPathHasChanged(String newPath)
    {
        newPathField.setText(newPath);
    }

    private void setupUI()
    {
        dialog = new JDialog(parent, "Fix Path", true);
        propertyTreePanel = new PropertyTreePanel(languageInfo, true, false);
        propertyTreePanel.getTree().addTreeSelectionListener(e -> {
            TreeNode node = propertyTreePanel.getFirstSelectedValue();
            // Only ImmutablePropertyTreeNode selections carry a property; other nodes and an empty
            // selection are ignored.
            if (node instanceof ImmutablePropertyTreeNode)
                fixPathEditor.setNewProperty(((ImmutablePropertyTreeNode) node).getProperty());
        });
        attributeCombo.addActionListener(e -> {
            // A null selection is ignored, as are changes made while the model is being replaced.
            if (!updatingAttributes && attributeCombo.getSelectedItem() != null)
                fixPathEditor.setNewAttribute((String) attributeCombo.getSelectedItem());
        });
        // Both paths are display-only; the new path changes only through the tree and attribute
        // choices.
        originalPathField.setEditable(false);
        newPathField.setEditable(false);

        JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
        fields.add(new JLabel("Original path:"));
        fields.add(originalPathField);
        fields.add(new JLabel("Attribute:"));
        fields.add(attributeCombo);
        fields.add(new JLabel("New path:"));
        fields.add(newPathField);

        JPanel buttons = new JPanel();
        buttons.add(new JButton(new AbstractAction("OK")
        {
            public void actionPerformed(ActionEvent e)
            {
                // save runs before dispose, so the path is written by the time the blocked
                // editPath call returns.
                fixPathEditor.save();
                dialog.dispose();
            }
        }));
        buttons.add(new JButton(new AbstractAction("Cancel")
        {
            public void actionPerformed(ActionEvent e)
            {
                dialog.dispose();
            }
        }));

        JPanel main = new JPanel(new BorderLayout(5, 5));
        main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        main.add(fields, BorderLayout.NORTH);
        main.add(propertyTreePanel.getComponent(), BorderLayout.CENTER);
        main.add(buttons, BorderLayout.SOUTH);
        dialog.getContentPane().add(main);
        dialog.setSize(600, 500);
        dialog.setLocationRelativeTo(parent);
    }
}
