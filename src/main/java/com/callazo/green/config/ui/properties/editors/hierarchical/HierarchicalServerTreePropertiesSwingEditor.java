/*
 * Tabbed Swing form for the root of a hierarchical system, binding ten Swing fields to the
 * matching fields of a HierarchicalServerTreePropertiesEditor. The constructor registers every
 * Swing field, addTabs builds the General, Advanced and Notes tabs, and populateFields connects
 * each Swing field to its foundation editor field. populateFields reads cmNetPanel, which only
 * createCMNetPanel assigns while addTabs runs, so the tabs must be built before the fields are
 * populated. Fields nested inside plain panels are registered with their tab through
 * addForErrorTrackingOnly rather than added to it directly. The Edit Servers button opens a dialog
 * over a names editor obtained from the foundation editor.
 */
package com.callazo.green.config.ui.properties.editors.hierarchical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.hierarchical.HierarchicalServerTreePropertiesEditor;
import com.callazo.green.config.foundation.services.HierarchicalServerNamesEditor;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.config.ui.properties.fields.hierarchical.HierarchicalServerNamesDialog;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Swing editor for the properties of a hierarchical system root
 */
public class HierarchicalServerTreePropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<HierarchicalServerTreePropertiesEditor>
{
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();
    private EnumerationSwingEditorField hierarchicalServerField = new EnumerationSwingEditorField("Server", false);
    private BooleanSwingEditorField enableNATSwingField = new BooleanSwingEditorField("Enable Network Address Translation (NAT)");
    private BooleanSwingEditorField includesHierarchicalServersSwingField = new BooleanSwingEditorField("This system includes Hierarchical Systems");
    private BooleanSwingEditorField singleAlarmTemplateForCMnetAlarmsSwingField = new BooleanSwingEditorField("Use a single alarm template for CMnet alarms");
    private BooleanSwingEditorField omitUnderscoreOneSwingField = new BooleanSwingEditorField(
            "Omit \"_1\" at end of object names for single equipment devices");

    /**
     * NAT alarm recipient IP address and network number, shown indented under the NAT checkbox on
     * the Advanced tab.
     */
    private TextSwingEditorField natAlarmRecipientAddressIPAddressSwingField = new TextSwingEditorField("IP Address");
    private TextSwingEditorField natAlarmRecipientNetworkNumberSwingField = new TextSwingEditorField("Network Number");

    private JPanel hierarchicalServerPanel;
    /**
     * Assigned only by createCMNetPanel while the Advanced tab is built, so it is null before
     * that; populateFields shows or hides it according to CMnet support.
     */
    private JPanel cmNetPanel;

    /**
     * Passes the fixed title "Hierarchical System Root" to the base editor and registers all ten
     * Swing fields with it, independently of where addTabs later places them on the tabs.
     */
    public HierarchicalServerTreePropertiesSwingEditor(HierarchicalServerTreePropertiesEditor editor,
                                                       InternationalizationLord internationalizationLord)
    {
        super(editor, "Hierarchical System Root");
        add(displayNameField);
        add(referenceNameField);
        add(hierarchicalServerField);
        add(notationsField);
        add(enableNATSwingField);
        add(includesHierarchicalServersSwingField);
        add(singleAlarmTemplateForCMnetAlarmsSwingField);
        add(omitUnderscoreOneSwingField);
        add(natAlarmRecipientAddressIPAddressSwingField);
        add(natAlarmRecipientNetworkNumberSwingField);
    }

    @Override
    protected void populateFields(HierarchicalServerTreePropertiesEditor editor)
    {
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        hierarchicalServerField.setEnumerationEditorField(editor.getHierarchicalServerFieldField());
        notationsField.setNotationsField(editor.getNotationsField());
        enableNATSwingField.setBooleanEditorField(editor.getEnableNATField());
        omitUnderscoreOneSwingField.setBooleanEditorField(editor.getOmitUnderscoreOneField());
        natAlarmRecipientAddressIPAddressSwingField.setTextEditorField(editor.getNatAlarmRecipientAddressIPAddressField());
        natAlarmRecipientNetworkNumberSwingField.setTextEditorField(editor.getNatAlarmRecipientNetworkNumberField());
        includesHierarchicalServersSwingField.setBooleanEditorField(editor.getIncludesHierarchicalServersField());
        // The CMnet checkbox is bound only when the editor supports the CMnet protocol; otherwise
        // it stays unbound and the next line hides its whole panel, so the bound state and the
        // visible state always match.
        if (editor.supportsCMnetProtocol())
            singleAlarmTemplateForCMnetAlarmsSwingField.setBooleanEditorField(editor.getSingleAlarmTemplateForCMnetAlarmsField());
        // Throws NullPointerException if addTabs has not yet run, because cmNetPanel is only
        // assigned there.
        cmNetPanel.setVisible(editor.supportsCMnetProtocol());
    }

    /**
     * Tab order is General, Advanced, Notes; the Notes tab is built by the shared
     * PropertiesUtility helper around this editor's notations field.
     */
    protected void addTabs()
    {
        addTab("General", createGeneralTab());
        addTab("Advanced", createAdvancedTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    /**
     * Stacks name, reference name and the hierarchical server block vertically with 10 px gaps
     * inside a 10 px empty margin; the trailing vertical glue takes up any extra height so the
     * fields stay at the top.
     */
    private Tab createGeneralTab()
    {
        Tab tabPanel = new Tab();
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tabPanel.add(displayNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(referenceNameField);
        // The server block is built from raw components, so its enumeration field is registered
        // with this tab for error tracking inside createHierarchicalServerPanel.
        tabPanel.add(createHierarchicalServerPanel(tabPanel));
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(Box.createVerticalGlue());
        return tabPanel;
    }

    /**
     * Holds the NAT block, the CMnet block and the underscore option; the CMnet block may be
     * hidden later by populateFields, leaving only the NAT block and the underscore option
     * visible.
     */
    private Tab createAdvancedTab()
    {
        Tab tabPanel = new Tab();
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tabPanel.add(createNATPanel(tabPanel));
        tabPanel.add(createCMNetPanel(tabPanel));
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(omitUnderscoreOneSwingField);
        return tabPanel;
    }

    /**
     * Builds the NAT checkbox above an inner panel holding the IP address and network number
     * fields; the inner panel's 20 px left border indents those two fields under the checkbox.
     */
    private Component createNATPanel(Tab tabPanel)
    {
        JPanel outterPanel, innerPanel;
        outterPanel = new JPanel();
        innerPanel = new JPanel();
        outterPanel.setLayout(new BoxLayout(outterPanel, BoxLayout.Y_AXIS));
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));

        outterPanel.add(enableNATSwingField.getComponent());
        outterPanel.add(Box.createVerticalStrut(10));
        outterPanel.add(innerPanel);

        innerPanel.add(natAlarmRecipientAddressIPAddressSwingField.getComponent());
        innerPanel.add(Box.createVerticalStrut(10));
        innerPanel.add(natAlarmRecipientNetworkNumberSwingField.getComponent());
        innerPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        // These three fields are placed into plain panels as raw components instead of being added
        // to the tab, so they are registered with the tab only for error tracking.
        tabPanel.addForErrorTrackingOnly(enableNATSwingField);
        tabPanel.addForErrorTrackingOnly(natAlarmRecipientAddressIPAddressSwingField);
        tabPanel.addForErrorTrackingOnly(natAlarmRecipientNetworkNumberSwingField);
        return outterPanel;
    }

    /**
     * Stores the outer panel in hierarchicalServerPanel and returns it; the checkbox sits above a
     * titled inner box holding the server selector and the Edit Servers button.
     */
    private JComponent createHierarchicalServerPanel(Tab tabPanel)
    {
        hierarchicalServerPanel = new JPanel();
        hierarchicalServerPanel.setLayout(new BoxLayout(hierarchicalServerPanel, BoxLayout.Y_AXIS));
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));

        hierarchicalServerPanel.add(Box.createVerticalStrut(10));
        hierarchicalServerPanel.add(includesHierarchicalServersSwingField.getComponent());
        hierarchicalServerPanel.add(innerPanel);
        innerPanel.add(hierarchicalServerField.getComponent());
        innerPanel.add(Box.createVerticalStrut(2));
        innerPanel.add(createEditServersButtonPanel());
        // Titled border on the outside, then padding inside it of 0 on top and 10 px on the left,
        // bottom and right.
        Border border = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Hierarchical System Configuration"), BorderFactory.createEmptyBorder(0, 10, 10, 10));
        innerPanel.setBorder(border);
        tabPanel.addForErrorTrackingOnly(hierarchicalServerField);
        return hierarchicalServerPanel;
    }

    /**
     * Wraps the CMnet checkbox and its leading gap in one panel, so that populateFields can hide
     * the whole block, gap included, when CMnet is unsupported.
     */
    private JComponent createCMNetPanel(Tab tabPanel)
    {
        cmNetPanel = new JPanel();
        cmNetPanel.setLayout(new BoxLayout(cmNetPanel, BoxLayout.Y_AXIS));
        cmNetPanel.add(Box.createVerticalStrut(10));
        cmNetPanel.add(singleAlarmTemplateForCMnetAlarmsSwingField.getComponent());
        tabPanel.addForErrorTrackingOnly(singleAlarmTemplateForCMnetAlarmsSwingField);
        return cmNetPanel;
    }

    /**
     * The horizontal glue placed before the button pushes the button to the right edge of the row.
     */
    private Component createEditServersButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        JButton editButton = new JButton(new AbstractAction("Edit Servers...")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                editServers();
            }
        });
        panel.add(Box.createHorizontalGlue());
        panel.add(editButton);
        return panel;
    }

    /**
     * Asks the foundation editor for a names editor, then shows it in a dialog owned by the window
     * that contains this editor's tabs, found by walking up from the tab component.
     */
    public void editServers()
    {
        HierarchicalServerNamesEditor hierarchicalServerNamesEditor = getEditor().editHierarchicalServerNames();
        Window parent = SwingUtilities.getWindowAncestor(getTabComponent());
        HierarchicalServerNamesDialog dialog = new HierarchicalServerNamesDialog(parent);
        dialog.show(hierarchicalServerNamesEditor);
    }
}
