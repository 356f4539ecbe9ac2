/*
 * Builds the Swing property dialog for a BACnet device router and binds its Swing fields to the
 * editor fields of a DeviceRouterBACnetPropertiesEditor. The constructor registers the fields.
 * addTabs lays them out in a General tab, optional CCN, Networks and Download Address tabs, and a
 * Notes tab. populateFields attaches the underlying editor fields and change observers. The
 * Networks tab has one row per unique network port; edits to a row's network number or port
 * identifier are copied to every port sharing that port's unique key. Duplicate network numbers
 * are flagged as field errors, and editingComplete writes numbers and port identifiers to the
 * network nodes before saving.
 */
package com.callazo.green.config.ui.properties.editors.bacnet;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.TableLayout;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.properties.editors.bacnet.BaseDeviceBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceRouterBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.BACnetRouterNetworkPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.BACnetRouterNetworks;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.DeviceNonIPAddressField;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.UDPPortNumberField;
import com.callazo.green.config.foundation.properties.fields.device.AutoAssignDeviceIdField;
import com.callazo.green.config.foundation.properties.fields.network.NetworkNumberField;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.DeviceTypeSwingEditorField;
import com.callazo.green.config.ui.properties.fields.NetworkPropertiesSwingInteraction;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Generic over DeviceRouterBACnetPropertiesEditor, so getEditor() and the inherited editor are
 * used as the router editor directly; they are cast to BaseDeviceBACnetPropertiesEditor only where
 * the address panel takes that type.
 */
public class DeviceRouterBACnetPropertiesSwingEditor
        extends AbstractTabbedPropertiesSwingEditor<DeviceRouterBACnetPropertiesEditor> {
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();

    private DeviceTypeSwingEditorField deviceTypeField = new DeviceTypeSwingEditorField("Controller", false);
    private EnumerationSwingEditorField screenFileField = new EnumerationSwingEditorField("Screen File", true);
    private BooleanSwingEditorField downloadOptionsField = new BooleanSwingEditorField("Download Source Files");

    private TextSwingEditorField deviceInstanceField = new TextSwingEditorField("Device Instance");
    /**
     * Created with an empty label; populateFields and updateAutoAssignDeviceIdCheckboxState set
     * the label to the scheme name of the bound AutoAssignDeviceIdField.
     */
    private BooleanSwingEditorField autoAssignDeviceIdField = new BooleanSwingEditorField("");

    /**
     * The address panel contributes its own fields: it registers them through
     * addAddressFieldsToSwingEditor, shows them on the General tab via createComponent, and builds
     * the Download Address content via createAPTConnectionPanel.
     */
    private DeviceAddressPanel addressPanel = new DeviceAddressPanel();

    /**
     * Stays null unless addTabs found APT access possible, which is why setRnetLocalAccessVisible
     * tests it for null.
     */
    private Tab downloadAddressTab;

    private TextSwingEditorField ccnGatewayIPAddressField = new TextSwingEditorField("CCN Gateway IP Address");
    private TextSwingEditorField ccnElementNumberField = new TextSwingEditorField("Element Number");
    private BooleanSwingEditorField isCCNGatewayField = new BooleanSwingEditorField("This device is a CCN Gateway");
    private EnumerationSwingEditorField ccnBaudRateField = new EnumerationSwingEditorField("Baud Rate", false);

    private SiteBuilderController controller;
    private InternationalizationLord internationalizationLord;
    /**
     * Keys are the network-number fields built for each Networks-tab row, and values are the
     * unique port that row shows. editingComplete and updateNetworksBeforeSave walk this map, and
     * focusLost clears errors on every key.
     */
    private Map<NetworkNumberField, BACnetRouterNetworkPropertiesEditor> networkNumberFieldMap = new HashMap<>();
    /**
     * The key is a unique port's network node reference name. The value is every port from
     * getNetworkPortInfoList whose generateUniqueKey matches that port's key, ignoring case.
     * Number and port-identifier edits fan out across this list.
     */
    private Map<String, List<BACnetRouterNetworkPropertiesEditor>> networkPortInfoMapping = new HashMap<>();

    public DeviceRouterBACnetPropertiesSwingEditor(DeviceRouterBACnetPropertiesEditor editor,
                                                   SiteBuilderController controller,
                                                   InternationalizationLord internationalizationLord) {
        super(editor, "BACnet Device Router");
        this.controller = controller;
        this.internationalizationLord = internationalizationLord;

        add(displayNameField);
        add(referenceNameField);
        add(notationsField);
        add(deviceTypeField);
        add(screenFileField);
        add(deviceInstanceField);
        add(autoAssignDeviceIdField);

        // Only routers that download source files get this option. Otherwise the field is set to
        // null, and createGeneralTab and populateFields guard on the same condition before
        // touching it.
        if (editor.doesSourceFileDownload()) {
            add(downloadOptionsField);
        } else {
            downloadOptionsField = null;
        }
        // Passing this::add registers the panel's address fields the same way as the fields above.
        addressPanel.addAddressFieldsToSwingEditor(this::add, editor);
        add(ccnGatewayIPAddressField);
        add(ccnElementNumberField);
        add(isCCNGatewayField);
        add(ccnBaudRateField);
        HelpLinks.setHelpHandler(this, HelpLinks.HELP_LINK_DEVICE_PROPERTIES);
    }

    @Override
    protected void addTabs() {
        // General and Notes are always added; CCN, Networks and Download Address depend on the
        // editor. Tabs appear in this order.
        addTab("General", createGeneralTab());
        if (getEditor().hasCCNFields()) {
            addTab("CCN", createCCNTab());
        }
        if (getEditor().hasNetworks()) {
            addTab("Networks", createNetworksTab());
        }
        if (editor.isAPTAccessPossible()) {
            // Kept in a field so setRnetLocalAccessVisible can toggle its visibility later.
            downloadAddressTab = createLocalAccessTab();
            addTab("Download Address", downloadAddressTab);
        }
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    private Tab createGeneralTab() {
        Tab panel = new Tab();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(displayNameField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(referenceNameField);
        panel.add(Box.createVerticalStrut(10));
        // The device type row and its spacer appear only when the editor asks for them, although
        // the field is always registered in the constructor.
        if (getEditor().shouldShowDeviceType()) {
            panel.add(deviceTypeField);
            panel.add(Box.createVerticalStrut(10));
        }
        panel.add(deviceInstanceField);
        panel.add(Box.createVerticalStrut(5));
        panel.add(autoAssignDeviceIdField);
        // The address panel's component sits directly under the auto-assign checkbox, with no
        // spacer between them.
        panel.add(addressPanel.createComponent(panel, (BaseDeviceBACnetPropertiesEditor) editor));
        panel.add(Box.createVerticalStrut(10));
        panel.add(screenFileField);

        // Non-null only when the constructor found that the editor downloads source files.
        if (downloadOptionsField != null) {
            panel.add(Box.createVerticalStrut(10));
            panel.add(downloadOptionsField);
        }
        // Glue pushes all rows to the top of the tab.
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    private Tab createLocalAccessTab() {
        Tab tab = new Tab();
        tab.setLayout(new BoxLayout(tab, BoxLayout.Y_AXIS));
        tab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tab.add(Box.createVerticalStrut(10));
        // The panel receives the window parent, the editor cast to the base BACnet device editor
        // type, and the controller.
        Component aptConnectionPanel = addressPanel.createAPTConnectionPanel(getWindowParent(),
                (BaseDeviceBACnetPropertiesEditor) getEditor(), controller);
        // Keeps the address panel's font matched to this editor's font; setFont does the same on
        // later font changes.
        addressPanel.setFont(getFont());
        tab.add(aptConnectionPanel);
        tab.add(new JPanel(new BorderLayout()));
        return tab;
    }

    private Tab createCCNTab() {
        Tab tabPanel = new Tab();
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tabPanel.add(isCCNGatewayField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(ccnGatewayIPAddressField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(ccnElementNumberField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(ccnBaudRateField);
        tabPanel.add(Box.createVerticalGlue());
        return tabPanel;
    }

    private Tab createNetworksTab() {
        Tab tabPanel = new Tab();
        JPanel innerPanel = new JPanel();
        innerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        innerPanel.setLayout(new BorderLayout());
        JPanel gridBorder = new JPanel();
        JPanel gridPanel = new JPanel();
        gridPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        BACnetRouterNetworks baCnetRouterNetworks = editor.getBaCnetRouterNetworks();
        JLabel networkLabel = new JLabel("Network");
        Font labelFont = networkLabel.getFont() ;
        Font font = labelFont.deriveFont(Font.BOLD);
        JLabel numberLabel = new JLabel("Number");
        JLabel mediaLabel = new JLabel("Media Type");
        JLabel portIdLabel = new JLabel("Port Identifier");
        JLabel addressLabel = new JLabel("Address");
        JLabel udpLabel = new JLabel("UDP Port     ");

        networkLabel.setFont(font);
        numberLabel.setFont(font);
        mediaLabel.setFont(font);
        portIdLabel.setFont(font);
        addressLabel.setFont(font);
        udpLabel.setFont(font);

        List<BACnetRouterNetworkPropertiesEditor> uniqueNetworkPorts = editor.getBaCnetRouterNetworks().getUniqueNetworkPortInfoList();
        // One extra row holds the header labels. For example, three unique ports give rows 0 to 3,
        // with headers in row 0 and ports in rows 1 to 3.
        int numberOfRows = uniqueNetworkPorts.size() + 1;
        // Header labels go into columns 1 to 3. adAddressField and addUDPPortField place their
        // fields in columns 4 and 5.
        final int numberOfColumns = 6;
        TableLayout tableLayout = new TableLayout(
                numberOfRows,
                numberOfColumns,
                10, 20, 0);

        gridPanel.setLayout(tableLayout);

        // add labels
        gridPanel.add(numberLabel, new TableLayout.Constraints(0, 1));
        gridPanel.add(mediaLabel, new TableLayout.Constraints(0, 2));
        gridPanel.add(portIdLabel, new TableLayout.Constraints(0, 3));
        int row = 1;
        // In read-only run mode no network number is editable.
        boolean isReadOnly = controller.getFoundation().getRunMode().isReadOnly();
        for (BACnetRouterNetworkPropertiesEditor networkPortInfo : uniqueNetworkPorts) {
            // Each unique port's group collects every port whose unique key equals its own,
            // ignoring case. The group is stored under the unique port's network node reference
            // name, which the listeners and save logic later use to look it up.
            networkPortInfoMapping.put(networkPortInfo.getNetworkNode().getReferenceName(),
                    baCnetRouterNetworks.getNetworkPortInfoList().stream()
                            .filter(p -> p.generateUniqueKey().equalsIgnoreCase(networkPortInfo.generateUniqueKey()))
                            .collect(Collectors.toList()));
            // Only rows from the second on are editable, so the first unique port's network number
            // stays read-only. With rows 1, 2 and 3 outside read-only mode, the flags are false,
            // true and true.
            addFieldsForSingleNetwork(tabPanel, gridPanel, row, networkPortInfo, !isReadOnly && row > 1);
            row += 1;
        }

        gridBorder.add(gridPanel);
        innerPanel.add(gridBorder, BorderLayout.NORTH);
        tabPanel.add(innerPanel);
        return tabPanel;
    }

    /**
     * Builds one grid row for a unique port: the network number field in column 1, the upper-cased
     * media type in column 2 and the port identifier choice in column 3. The number and identifier
     * are wired so edits spread to the port's whole group.
     */
    private void addFieldsForSingleNetwork(Tab tabPanel,
                                           JPanel gridPanel, int row,
                                           BACnetRouterNetworkPropertiesEditor networkPortInfo, boolean editableFields) {
        {
            // Each row gets its own NetworkNumberField, seeded with the port's current number and
            // the port itself, and wrapped by this Swing field.
            TextSwingEditorField<NetworkNumberField> swingNetworkField = new TextSwingEditorField("");
            NetworkPropertiesSwingInteraction interaction = new NetworkPropertiesSwingInteraction(getWindowParent());
            NetworkNumberField networkNumberEditorField = new NetworkNumberField(interaction, editableFields);
            networkNumberEditorField.initialize(networkPortInfo.getNetworkNumber(), networkPortInfo);
            swingNetworkField.setTextEditorField(networkNumberEditorField);
            // Errors are not shown inline. addForErrorTrackingOnly makes the tab track the field's
            // error state, while the component itself is placed in gridPanel.
            swingNetworkField.setShowErrorMessage(false);
            tabPanel.addForErrorTrackingOnly(swingNetworkField);
            // Flags the starting number immediately if another unique port already uses it.
            checkDuplicateNetworkNumbers(networkNumberEditorField);
            swingNetworkField.addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {

                }

                @Override
                public void focusLost(FocusEvent e) {
                    // A change can resolve a duplicate on another row, so every row's error is
                    // cleared first. The check at the end of this method then reflags only this
                    // row.
                    if (networkNumberEditorField.hasMadeChanges()) {
                        networkNumberFieldMap.keySet().forEach(NetworkNumberField::clearErrorOnUI);
                    }
                    // The new number is written to every port in this row's group, not just the
                    // unique port shown in the grid. valueChanged then notifies the networks
                    // collection.
                    int newNetworkNumber = networkNumberEditorField.getNumericValue();
                    for (BACnetRouterNetworkPropertiesEditor editor : DeviceRouterBACnetPropertiesSwingEditor.this.editor
                            .getBaCnetRouterNetworks().getNetworkPortInfoList()) {
                        List<BACnetRouterNetworkPropertiesEditor> baCnetRouterNetworkPropertiesEditors =
                                networkPortInfoMapping.get(networkPortInfo.getNetworkNode().getReferenceName());
                        if (baCnetRouterNetworkPropertiesEditors.contains(editor)) {
                            editor.setNetworkNumber(newNetworkNumber);
                        }
                    }
                    DeviceRouterBACnetPropertiesSwingEditor.this.editor
                            .getBaCnetRouterNetworks().valueChanged();
                    // Only this field is rechecked. Rows cleared above get their flag back only
                    // when they are checked again, on their own focus loss or in editingComplete.
                    checkDuplicateNetworkNumbers(networkNumberEditorField);
                }
            });
            // editingComplete and updateNetworksBeforeSave reach each row's number field and
            // unique port through this map.
            networkNumberFieldMap.put(networkNumberEditorField, networkPortInfo);
            gridPanel.add(swingNetworkField.getComponent(), new TableLayout.Constraints(row, 1));
        }
        {
            // Media type
            String mediaName = networkPortInfo.getMediaType().toString();
            // The media type is read-only text, upper-cased from the value's toString.
            JLabel mediaField = new JLabel(mediaName.toUpperCase());
            gridPanel.add(mediaField, new TableLayout.Constraints(row, 2));
            // add port identifier field
            EnumerationSwingEditorField portIdentifierSwingField = new EnumerationSwingEditorField(
                    "",
                    false);
            portIdentifierSwingField.setShowErrorMessage(false);
            // Binds directly to the port's own label field, so the choice lands in that field.
            portIdentifierSwingField.setEnumerationEditorField(
                    networkPortInfo.getPortLabelField());
            gridPanel.add(portIdentifierSwingField.getComponent(), new TableLayout.Constraints(row, 3));
            tabPanel.addForErrorTrackingOnly(portIdentifierSwingField);
            // When this port's identifier changes, the chosen value is copied to every other port
            // in the group. Network nodes are compared by identity, so the port that fired is not
            // set again.
            networkPortInfo.getPortLabelField().addEditorFieldValueChangeObserver(() -> {
                for (BACnetRouterNetworkPropertiesEditor network :
                        networkPortInfoMapping.get(networkPortInfo.getNetworkNode().getReferenceName())) {
                    if (network.getNetworkNode() != networkPortInfo.getNetworkNode()) {
                        network.getPortLabelField()
                                .setValue(networkPortInfo.getPortLabelField().getValueOfCurrentChoice());
                    }
                }
            });
        }
    }

    /**
     * Adds the port's address text field to column 4 of the given row, but only when that field is
     * enabled. Its errors are tracked by the tab but not shown inline.
     */
    private void adAddressField(Tab tabPanel,
                                JPanel gridPanel, int row,
                                BACnetRouterNetworkPropertiesEditor networkPortInfo) {
        // add address field
        DeviceNonIPAddressField macAddressField =
                networkPortInfo.getAddressField();
        if (macAddressField.isEnabled()) {
            TextSwingEditorField macAddressSwingField =
                    new TextSwingEditorField("");
            macAddressSwingField.setShowErrorMessage(false);

            macAddressSwingField.setTextEditorField(macAddressField);
            gridPanel.add(macAddressSwingField.getComponent(), new TableLayout.Constraints(row, 4));
            tabPanel.addForErrorTrackingOnly(macAddressSwingField);
        }
    }

    /**
     * Same pattern as adAddressField, for the port's UDP port field in column 5, again only when
     * the field is enabled.
     */
    private void addUDPPortField(Tab tabPanel,
                                 JPanel gridPanel, int row,
                                 BACnetRouterNetworkPropertiesEditor networkPortInfo) {
        // add udp port field
        UDPPortNumberField udpPortField =
                networkPortInfo.getUdpPortField();
        if (udpPortField.isEnabled()) {
            TextSwingEditorField udpPortSwingField = new TextSwingEditorField("");
            udpPortSwingField.setShowErrorMessage(false);
            udpPortSwingField.setTextEditorField(udpPortField);
            gridPanel.add(udpPortSwingField.getComponent(), new TableLayout.Constraints(row, 5));
            tabPanel.addForErrorTrackingOnly(udpPortSwingField);
        }
    }

    @Override
    protected void populateFields(DeviceRouterBACnetPropertiesEditor editor) {
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        notationsField.setNotationsField(editor.getNotationsField());
        deviceTypeField.setEnumerationEditorField(editor.getDeviceTypeField());
        screenFileField.setEnumerationEditorField(editor.getScreenFileField());
        deviceInstanceField.setTextEditorField(editor.getDeviceInstanceField());
        autoAssignDeviceIdField.setBooleanEditorField(editor.getAutoAssignDeviceIdField());
        // Visibility and label come from the AutoAssignDeviceIdField. The observer below reapplies
        // both when its active state changes, using invokeLater so the Swing update runs on the
        // event dispatch thread.
        autoAssignDeviceIdField.setVisible(((AutoAssignDeviceIdField) autoAssignDeviceIdField.getEditorField()).isVisible());
        autoAssignDeviceIdField.setLabelText(((AutoAssignDeviceIdField) autoAssignDeviceIdField.getEditorField()).getSchemeName());
        ((AutoAssignDeviceIdField) autoAssignDeviceIdField.getEditorField()).addActiveStateChangeObserver(() -> SwingUtilities.invokeLater(this::updateAutoAssignDeviceIdCheckboxState));
        // Same condition as in the constructor, the only case in which downloadOptionsField is
        // non-null.
        if (editor.doesSourceFileDownload()) {
            downloadOptionsField.setBooleanEditorField(editor.getDownloadOptionsField());
        }
        addressPanel.bindFieldsToEditor(editor);
        // CCN fields are bound only when the editor has them, matching the conditional CCN tab.
        if (editor.hasCCNFields()) {
            ccnGatewayIPAddressField.setTextEditorField(editor.getCCNGatewayIPAddressField());
            ccnElementNumberField.setTextEditorField(editor.getCCNElementNumberField());
            isCCNGatewayField.setBooleanEditorField(editor.getIsCCNGatewayField());
            ccnBaudRateField.setEnumerationEditorField(editor.getCCNBaudRateField());
        }
        // Applies the Download Address visibility once now, then again whenever the device type or
        // the dynamic-IP setting changes. Updates are queued with invokeLater.
        if (editor.isAPTAccessPossible()) {
            setRnetLocalAccessVisible();
            EditorField.EditorFieldValueChangeObserver updateRnetLocalAccessVisibility = () -> SwingUtilities.invokeLater(this::setRnetLocalAccessVisible);
            deviceTypeField.getEditorField().addEditorFieldValueChangeObserver(updateRnetLocalAccessVisibility);
            editor.getUseDynamicIPAddressField().addEditorFieldValueChangeObserver(updateRnetLocalAccessVisibility);
        }
    }

    /**
     * Shows the Download Address tab only when the editor supports Rnet local access and dynamic
     * IP addressing is off. For example, support true with dynamic IP on hides the tab. The method
     * does nothing while downloadAddressTab is null.
     */
    private void setRnetLocalAccessVisible() {
        if (downloadAddressTab != null) {
            boolean visible = getEditor().supportsRnetLocalAccess() && !getEditor().getUseDynamicIPAddressField().getValue();
            downloadAddressTab.setVisibleTab(visible);
        }
    }


    /**
     * Repeats the two steps from populateFields; the active-state observer runs it on the event
     * dispatch thread.
     */
    private void updateAutoAssignDeviceIdCheckboxState() {
        autoAssignDeviceIdField.setVisible(((AutoAssignDeviceIdField) autoAssignDeviceIdField.getEditorField()).isVisible());
        autoAssignDeviceIdField.setLabelText(((AutoAssignDeviceIdField) autoAssignDeviceIdField.getEditorField()).getSchemeName());
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // The address panel is given the font separately so its components match the rest of the
        // editor.
        addressPanel.setFont(font);
    }

    @Override
    public boolean editingComplete(boolean saveChanges) {
        if (saveChanges && (editor).getBaCnetRouterNetworks() != null) {
            updateNetworksBeforeSave();
            for (Map.Entry<NetworkNumberField, BACnetRouterNetworkPropertiesEditor> entry :
                    networkNumberFieldMap.entrySet()) {
                NetworkNumberField networkNumberField = entry.getKey();
                if (networkNumberField.hasMadeChanges()) {
                    // The number is saved against the network node of the first port in the row's
                    // group, found through the unique port's reference name.
                    BACnetRouterNetworkPropertiesEditor
                            network = networkPortInfoMapping.
                            get(networkNumberFieldMap.get(networkNumberField).getNetworkNode()
                                    .getReferenceName()).get(0);
                    // A non-null result from save means the save failed.
                    boolean saveError = networkNumberField.save(network.getNetworkNode()) != null;
                    if (saveError) {
                        return false;
                    }
                } else {
                    checkDuplicateNetworkNumbers(networkNumberField);
                }
            }
            (editor).getBaCnetRouterNetworks().valueChanged();
        }
        return super.editingComplete(saveChanges);
    }

    /**
     * Counts unique ports per stored network number. For example, numbers 5, 5 and 7 give {5=2,
     * 7=1}, so a field holding 5 gets a DuplicateNetworkNumberError. The method only sets errors;
     * the focus listener clears them. The counts use each port's stored number, which is why
     * focusLost writes the new number back before calling it.
     */
    private void checkDuplicateNetworkNumbers(NetworkNumberField networkNumberField) {
        List<BACnetRouterNetworkPropertiesEditor> uniqueNetworkPorts = editor.getBaCnetRouterNetworks()
                .getUniqueNetworkPortInfoList();
        Map<Integer, Long> portsGroupedByNetworkNumber = uniqueNetworkPorts.stream()
                .collect(Collectors.groupingBy(BACnetRouterNetworkPropertiesEditor::getNetworkNumber,
                        Collectors.counting()));
        if (portsGroupedByNetworkNumber.get(networkNumberField.getNumericValue()) > 1) {
            networkNumberField.setError(new NetworkNumberField.DuplicateNetworkNumberError());
        }
    }

    /**
     * For every row, and for every port in that row's group except top-level networks, it does
     * three things: sets the node's number from the field, passes the port's current identifier to
     * the field, and saves the port label onto the node. Because setPortIdentifier runs once per
     * port, the field keeps the identifier of the last qualifying port.
     */
    private void updateNetworksBeforeSave() {
        networkNumberFieldMap.forEach((networkNumberField, value) -> {
            for (BACnetRouterNetworkPropertiesEditor
                                  network : networkPortInfoMapping.
                    get(value.getNetworkNode().getReferenceName())) {
                if (!network.getNetworkNode().isTopLevelNetwork()) {
                    network.getNetworkNode().setNetworkNumber(networkNumberField.getNumericValue());
                    networkNumberField.setPortIdentifier(network.getPortLabelField().getCurrentPortIdentifier());
                    network.getPortLabelField().save(network.getNetworkNode());
                }
            }
        });
    }
}
