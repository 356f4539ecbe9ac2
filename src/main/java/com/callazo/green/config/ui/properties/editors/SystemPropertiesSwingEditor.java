/*
 * Builds the Swing form for a system's properties. Each value held by a SystemPropertiesEditor is
 * wrapped in a Swing field, and the fields are laid out across General, Advanced and Notes tabs.
 * The constructor creates the one field that needs the current application language, passes every
 * field to the inherited add, and attaches the system help link. addTabs builds the panels and the
 * two titled borders, and populateFields then binds each Swing field to the matching editor field
 * and shows or hides the hierarchical, CMnet and object-name sections by what the editor supports.
 * populateFields and setFont both use objects that addTabs creates, so addTabs must run before
 * either.
 */
package com.callazo.green.config.ui.properties.editors;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.SystemPropertiesEditor;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.GraphicsFieldSwing;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.config.ui.properties.fields.hierarchical.HierarchicalServerNamesSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.PasswordTextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.ShowHideSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Parameterised on SystemPropertiesEditor, so populateFields receives that editor type directly.
 */
public class SystemPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<SystemPropertiesEditor> {
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();
    /**
     * Built in the constructor rather than here because it needs the language info from the
     * InternationalizationLord.
     */
    private GraphicsFieldSwing graphicsField;

    /**
     * These four BACnet numbering fields are laid out in the 2x2 grid on the General tab.
     */
    private TextSwingEditorField bacnetDeviceInstanceSwingField = new TextSwingEditorField("Base BACnet Device Instance");
    private TextSwingEditorField baseNetworkNumberSwingField = new TextSwingEditorField("Base Network Number");
    private TextSwingEditorField serverBACnetDeviceInstanceSwingField = new TextSwingEditorField("Server BACnet Device Instance");
    private TextSwingEditorField bacnetAlarmRecipientInstanceSwingField = new TextSwingEditorField("BACnet Alarm Recipient Instance");
    private BooleanSwingEditorField enableNATSwingField = new BooleanSwingEditorField("Enable Network Address Translation (NAT)");

    /**
     * Bound only when the editor supports hierarchical servers, or CMnet for the alarm template
     * switch; otherwise their panels are hidden.
     */
    private BooleanSwingEditorField includesHierarchicalServersSwingField = new BooleanSwingEditorField("This system includes Hierarchical Systems");
    private HierarchicalServerNamesSwingEditorField hierarchicalServerNamesSwingEditorField = new HierarchicalServerNamesSwingEditorField();
    private PasswordTextSwingEditorField hierarchicalServerPasswordField = new PasswordTextSwingEditorField("Password for all systems", true);
    private BooleanSwingEditorField singleAlarmTemplateForCMnetAlarmsSwingField = new BooleanSwingEditorField("Use a single alarm template for CMnet alarms");
    /**
     * The boolean field is wrapped in a ShowHideSwingEditorField, and populateFields casts the
     * wrapped field back to BooleanSwingEditorField, so the wrapped type must stay boolean.
     */
    private ShowHideSwingEditorField omitUnderscoreOneSwingField = new ShowHideSwingEditorField(new BooleanSwingEditorField("Omit \"_1\" at end of object names for single equipment devices"));

    /**
     * Shown indented under the NAT switch inside the "NAT Alarm Recipient Address" box, network
     * number first.
     */
    private TextSwingEditorField natAlarmRecipientAddressIPAddressSwingField = new TextSwingEditorField("IP Address");
    private TextSwingEditorField natAlarmRecipientNetworkNumberSwingField = new TextSwingEditorField("Network Number");

    /**
     * Created by addTabs and shown or hidden in populateFields; both are null until addTabs runs.
     */
    private JPanel hierarchicalServerPanel;
    private JPanel cmNetPanel;

    private Tab generalTab;
    private Tab sourceRulesTab;
    /**
     * Kept in fields so setFont can apply a new font to the box titles.
     */
    private TitledBorder hierarchicalServerTitledBorder;
    private TitledBorder natAlarmRecipientAddressTitledBorder;

    public SystemPropertiesSwingEditor(SystemPropertiesEditor systemEditor, InternationalizationLord internationalizationLord) {
        super(systemEditor, "System");
        graphicsField = new GraphicsFieldSwing(internationalizationLord.getCurrentApplicationLanguageInfo());
        add(displayNameField);
        add(referenceNameField);
        add(notationsField);
        add(graphicsField);
        add(bacnetDeviceInstanceSwingField);
        add(baseNetworkNumberSwingField);
        add(serverBACnetDeviceInstanceSwingField);
        add(bacnetAlarmRecipientInstanceSwingField);
        add(enableNATSwingField);
        add(includesHierarchicalServersSwingField);
        add(hierarchicalServerNamesSwingEditorField);
        add(hierarchicalServerPasswordField);
        add(singleAlarmTemplateForCMnetAlarmsSwingField);
        // Starts hidden; populateFields shows it only when the editor reports
        // showUnitaryObjectNames.
        omitUnderscoreOneSwingField.setVisible(false);
        add(omitUnderscoreOneSwingField);
        add(natAlarmRecipientAddressIPAddressSwingField);
        add(natAlarmRecipientNetworkNumberSwingField);
        HelpLinks.setHelpHandler(this, HelpLinks.HELP_LINK_SYSTEM_PROPERTIES);
    }

    /**
     * Binds each Swing field to the editor field with the same role. The hierarchical and CMnet
     * fields are bound only when the editor supports them, and the matching panels are hidden
     * otherwise, so those fields are not on screen while unbound. Dereferences
     * hierarchicalServerPanel and cmNetPanel, which exist only after addTabs.
     */
    @Override
    protected void populateFields(SystemPropertiesEditor systemEditor) {
        displayNameField.setTextEditorField(systemEditor.getDisplayNameField());
        referenceNameField.setTextEditorField(systemEditor.getReferenceNameField());
        notationsField.setNotationsField(systemEditor.getNotationsField());
        graphicsField.setGraphicsField(systemEditor.getGraphicsField());
        bacnetDeviceInstanceSwingField.setTextEditorField(systemEditor.getDeviceInstanceField());
        baseNetworkNumberSwingField.setTextEditorField(systemEditor.getBaseNetworkNumberField());
        serverBACnetDeviceInstanceSwingField.setTextEditorField(systemEditor.getServerBACnetDeviceInstanceField());
        bacnetAlarmRecipientInstanceSwingField.setTextEditorField(systemEditor.getBacnetAlarmRecipientInstanceField());
        enableNATSwingField.setBooleanEditorField(systemEditor.getEnableNATField());

        // Visibility and binding use the same flag, so when the option is hidden the wrapped field
        // gets no new binding.
        omitUnderscoreOneSwingField.setVisible(systemEditor.showUnitaryObjectNames());
        if(systemEditor.showUnitaryObjectNames())
            ((BooleanSwingEditorField)omitUnderscoreOneSwingField.getSwingEditorField()).setBooleanEditorField(systemEditor.getOmitUnderscoreOneField());

        natAlarmRecipientAddressIPAddressSwingField.setTextEditorField(systemEditor.getNatAlarmRecipientAddressIPAddressField());
        natAlarmRecipientNetworkNumberSwingField.setTextEditorField(systemEditor.getNatAlarmRecipientNetworkNumberField());

        if (systemEditor.supportsHierarchicalServers()) {
            includesHierarchicalServersSwingField.setBooleanEditorField(systemEditor.getIncludesHierarchicalServersField());
            hierarchicalServerNamesSwingEditorField.setHierarchicalServerNamesField(systemEditor.getHierarchicalServerNamesField());
            hierarchicalServerPasswordField.setTextEditorField(systemEditor.getHierarchicalServerPasswordField());
        }
        if (systemEditor.supportsCMnetProtocol()) {
            singleAlarmTemplateForCMnetAlarmsSwingField.setBooleanEditorField(systemEditor.getSingleAlarmTemplateForCMnetAlarmsField());
        }
        hierarchicalServerPanel.setVisible(systemEditor.supportsHierarchicalServers());
        cmNetPanel.setVisible(systemEditor.supportsCMnetProtocol());
    }

    /**
     * Tabs appear in the order General, Advanced, Notes. Only the General tab is stored in a
     * field.
     */
    protected void addTabs() {
        generalTab = createGeneralTab();
        addTab("General", generalTab);
        addTab("Advanced", createAdvancedTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    /**
     * Stacks name, reference name, the BACnet grid and graphics vertically, with 10 px struts
     * between them, inside a 10 px empty margin.
     */
    private Tab createGeneralTab() {
        Tab tabPanel = new Tab();
        tabPanel.setLayout(new javax.swing.BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        tabPanel.add(displayNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(referenceNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(createCenterTable(tabPanel));
        tabPanel.add(Box.createVerticalStrut(10));

        tabPanel.add(graphicsField);

        return tabPanel;
    }

    /**
     * GridLayout fills row by row, so the first row holds base network number and device instance
     * and the second holds server device instance and alarm recipient instance, with 10 px gaps.
     * Only the raw components go into the grid, so each field is also passed to
     * addForErrorTrackingOnly on the tab.
     */
    private JComponent createCenterTable(Tab tabPanel) {
        JPanel panel = new JPanel(new GridLayout(2, 2, 10, 10));
        panel.add(baseNetworkNumberSwingField.getComponent());
        panel.add(bacnetDeviceInstanceSwingField.getComponent());
        panel.add(serverBACnetDeviceInstanceSwingField.getComponent());
        panel.add(bacnetAlarmRecipientInstanceSwingField.getComponent());
        tabPanel.addForErrorTrackingOnly(bacnetDeviceInstanceSwingField);
        tabPanel.addForErrorTrackingOnly(baseNetworkNumberSwingField);
        tabPanel.addForErrorTrackingOnly(serverBACnetDeviceInstanceSwingField);
        tabPanel.addForErrorTrackingOnly(bacnetAlarmRecipientInstanceSwingField);
        return panel;
    }


    /**
     * Stacks the NAT, hierarchical and CMnet sections, then the object-name option after a 10 px
     * strut. BoxLayout gives invisible components no space, so sections that populateFields hides
     * leave no gap.
     */
    private Tab createAdvancedTab() {
        Tab tabPanel = new Tab();
        tabPanel.setLayout(new javax.swing.BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        tabPanel.add(createNATPanel(tabPanel));
        tabPanel.add(createHierarchicalServerPanel(tabPanel));
        tabPanel.add(createCMNetPanel(tabPanel));

        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(omitUnderscoreOneSwingField);

        return tabPanel;
    }


    /**
     * The NAT switch sits above an inner panel that holds network number, then IP address. The
     * inner panel's border is nested: a 20 px left indent outside, then the titled box, then 10 px
     * padding on the left, right and bottom inside the box.
     */
    private Component createNATPanel(Tab tabPanel) {
        JPanel outterPanel = new JPanel();
        JPanel innerPanel = new JPanel();
        outterPanel.setLayout(new BoxLayout(outterPanel, BoxLayout.Y_AXIS));
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        outterPanel.add(enableNATSwingField.getComponent());
        outterPanel.add(Box.createVerticalStrut(10));
        outterPanel.add(innerPanel);
        innerPanel.add(natAlarmRecipientNetworkNumberSwingField.getComponent());
        innerPanel.add(Box.createVerticalStrut(10));
        innerPanel.add(natAlarmRecipientAddressIPAddressSwingField.getComponent());

        natAlarmRecipientAddressTitledBorder = BorderFactory.createTitledBorder("NAT Alarm Recipient Address");
        Border innerBorder = BorderFactory.createCompoundBorder(natAlarmRecipientAddressTitledBorder, BorderFactory.createEmptyBorder(0, 10, 10, 10));
        innerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0), innerBorder));

        // These components live in nested panels rather than directly on the tab, so the tab
        // learns of them through addForErrorTrackingOnly.
        tabPanel.addForErrorTrackingOnly(enableNATSwingField);
        tabPanel.addForErrorTrackingOnly(natAlarmRecipientAddressIPAddressSwingField);
        tabPanel.addForErrorTrackingOnly(natAlarmRecipientNetworkNumberSwingField);

        return outterPanel;
    }

    private JComponent createHierarchicalServerPanel(Tab tabPanel) {
        // Assigned to the field so populateFields can show or hide the whole section.
        hierarchicalServerPanel = new JPanel();
        hierarchicalServerPanel.setLayout(new BoxLayout(hierarchicalServerPanel, BoxLayout.Y_AXIS));
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));

        hierarchicalServerPanel.add(Box.createVerticalStrut(10));
        hierarchicalServerPanel.add(includesHierarchicalServersSwingField.getComponent());
        hierarchicalServerPanel.add(innerPanel);
        innerPanel.add(hierarchicalServerNamesSwingEditorField.getComponent());
        innerPanel.add(Box.createVerticalStrut(10));
        innerPanel.add(hierarchicalServerPasswordField.getComponent());

        // Uses the same nesting as the NAT box: a 20 px indent, the titled box, then 10 px inner
        // padding.
        hierarchicalServerTitledBorder = BorderFactory.createTitledBorder("Hierarchical System Configuration");
        Border innerBorder = BorderFactory.createCompoundBorder(hierarchicalServerTitledBorder, BorderFactory.createEmptyBorder(0, 10, 10, 10));
        Border border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0), innerBorder);

        innerPanel.setBorder(border);

        tabPanel.addForErrorTrackingOnly(hierarchicalServerNamesSwingEditorField);
        tabPanel.addForErrorTrackingOnly(hierarchicalServerPasswordField);
        return hierarchicalServerPanel;
    }

    private JComponent createCMNetPanel(Tab tabPanel) {
        // Held in a field for the same reason as hierarchicalServerPanel, so populateFields can
        // toggle it.
        cmNetPanel = new JPanel();
        cmNetPanel.setLayout(new BoxLayout(cmNetPanel, BoxLayout.Y_AXIS));
        cmNetPanel.add(Box.createVerticalStrut(10));
        cmNetPanel.add(singleAlarmTemplateForCMnetAlarmsSwingField.getComponent());
        tabPanel.addForErrorTrackingOnly(singleAlarmTemplateForCMnetAlarmsSwingField);
        return cmNetPanel;
    }

    /**
     * Also sets the font of both box titles. Both borders stay null until addTabs has built the
     * Advanced tab, so this call depends on that having happened.
     */
    @Override
    public void setFont(Font font) {
        super.setFont(font);
        hierarchicalServerTitledBorder.setTitleFont(font);
        natAlarmRecipientAddressTitledBorder.setTitleFont(font);
    }
}
