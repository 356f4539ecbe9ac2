/*
 * Tabbed Swing form for a navigation link, with General and Notes tabs bound to a
 * NavigationLinkPropertiesEditor. Besides name, reference name and system selection, two grouped
 * radio buttons share one IsHierarchicalServerChildField to choose between a child system link and
 * a navigation-only link. A bold red label under the system selector shows that field's error
 * message and is refreshed whenever the field reports a state change. populateFields uses
 * invalidLabel, which createGeneralTab assigns while addTabs runs, so the tabs must be built
 * before the fields are populated.
 */
package com.callazo.green.config.ui.properties.editors.hierarchical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.hierarchical.NavigationLinkPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.hierarchical.IsHierarchicalServerChildField;
import com.callazo.green.config.foundation.services.HierarchicalServerNamesEditor;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.config.ui.properties.fields.hierarchical.HierarchicalServerNamesDialog;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.radiobutton.BooleanRadioButtonSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.radiobutton.RadioButtonEditorFieldGroup;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * swing editing panel for navigation link properties
 */
public class NavigationLinkPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<NavigationLinkPropertiesEditor>
{
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();
    private EnumerationSwingEditorField hierarchicalServerField = new EnumerationSwingEditorField("System", false);
    /**
     * Both radio buttons are later bound to the same child field; they are built with opposite
     * flags, true here and false for the navigation button.
     */
    private BooleanRadioButtonSwingEditorField serverRadioButton = new BooleanRadioButtonSwingEditorField("Child system link. Downloads schedules and operators to this link.", true);
    private BooleanRadioButtonSwingEditorField navigateRadioButton = new BooleanRadioButtonSwingEditorField("Navigation link only.", false);
    /**
     * Created in createGeneralTab; hidden while the child field is valid and showing the field's
     * error text otherwise.
     */
    private JLabel invalidLabel;

    public NavigationLinkPropertiesSwingEditor(NavigationLinkPropertiesEditor editor, InternationalizationLord internationalizationLord)
    {
        this(editor, "Navigation Link", internationalizationLord);
    }

    /**
     * Lets subclasses supply their own tab title, as HierarchicalServerPropertiesSwingEditor does;
     * all six Swing fields are registered here whichever title is used.
     */
    protected NavigationLinkPropertiesSwingEditor(NavigationLinkPropertiesEditor editor, String title, InternationalizationLord internationalizationLord)
    {
        super(editor, title);
        add(displayNameField);
        add(referenceNameField);
        add(notationsField);
        add(hierarchicalServerField);
        add(serverRadioButton);
        add(navigateRadioButton);
    }

    @Override
    protected void addTabs()
    {
        addTab("General", createGeneralTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    private Tab createGeneralTab()
    {
        Tab panel = new Tab();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(displayNameField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(referenceNameField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(hierarchicalServerField);
        panel.add(Box.createVerticalStrut(2));
        panel.add(createEditServersButtonPanel());
        invalidLabel = new JLabel();
        // Copying the selector's X alignment keeps the error label lined up with the selector in
        // the vertical box layout.
        invalidLabel.setAlignmentX(hierarchicalServerField.getComponent().getAlignmentX());
        invalidLabel.setFont(invalidLabel.getFont().deriveFont(Font.BOLD));
        invalidLabel.setForeground(Color.RED);
        panel.add(invalidLabel);

        // The group links the two buttons that edit the shared child field.
        RadioButtonEditorFieldGroup serverOrNavGroup = new RadioButtonEditorFieldGroup();
        serverOrNavGroup.add(serverRadioButton);
        serverOrNavGroup.add(navigateRadioButton);
        panel.add(Box.createVerticalStrut(2));
        panel.add(serverRadioButton);
        panel.add(Box.createVerticalStrut(2));
        panel.add(navigateRadioButton);
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    private Component createEditServersButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        JButton editButton = new JButton(new AbstractAction("Edit Systems...")
        {
            public void actionPerformed(ActionEvent e)
            {
                editServers();
            }
        });
        // The glue pushes the Edit Systems button to the right edge of the row.
        panel.add(Box.createHorizontalGlue());
        panel.add(editButton);
        return panel;
    }

    @Override
    protected void populateFields(final NavigationLinkPropertiesEditor editor)
    {
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        notationsField.setNotationsField(editor.getNotationsField());
        hierarchicalServerField.setEnumerationEditorField(editor.getHierarchicalServerFieldField());
        final IsHierarchicalServerChildField hsChildField = editor.getIsHierarchicalServerChildField();
        serverRadioButton.setBooleanEditorField(hsChildField);
        navigateRadioButton.setBooleanEditorField(hsChildField);

        // Each call registers a listener that, on any state change of the child field, refreshes
        // the error label and then tells the editor that its error status changed, so whatever
        // watches the editor sees the new validity.
        hsChildField.addEditorFieldUI(new EditorField.EditorFieldUI()
        {
            public void updateState()
            {
                updateErrorMessage(editor);
                // notify back that error status changed for underlying editor
                editor.errorStatusChanged();
            }
        });
        // Runs once now so the label already reflects the field's current validity before any
        // change fires the listener.
        updateErrorMessage(editor);
    }

    /**
     * When the field is valid the label is hidden but keeps its last text, which is replaced the
     * next time the field turns invalid.
     */
    private void updateErrorMessage(final NavigationLinkPropertiesEditor editor)
    {
        final IsHierarchicalServerChildField hsChildField = editor.getIsHierarchicalServerChildField();
        invalidLabel.setVisible(!hsChildField.isValid());
        if (!hsChildField.isValid())
            invalidLabel.setText("<html>" + hsChildField.getError().getMessage() + "</html>");
    }

    /**
     * Gets a names editor from the foundation editor and shows it in a dialog owned by the window
     * around this editor's tabs, the same flow as the root editor's editServers.
     */
    private void editServers()
    {
        HierarchicalServerNamesEditor hierarchicalServerNamesEditor = getEditor().editHierarchicalServerNames();
        Window parent = SwingUtilities.getWindowAncestor(getTabComponent());
        HierarchicalServerNamesDialog dialog = new HierarchicalServerNamesDialog(parent);
        dialog.show(hierarchicalServerNamesEditor);
    }

}
