/*
 * Builds the address section of a BACnet device properties editor and an optional local-connection
 * panel beneath it. Callers use three steps in order: addAddressFieldsToSwingEditor registers the
 * swing fields and creates the non-IP address field, bindFieldsToEditor connects them to the
 * device editor's model fields, and createComponent lays out one of three forms (an IPv6 notice,
 * IPv4 fields with NAT entries and a dynamic-address toggle, or a single non-IP address field).
 * createAPTConnectionPanel separately builds a panel whose buttons run an address download on a
 * background worker or open a module status dialog. The same field objects serve every layout,
 * while ipv6Label and aptConnectionPanelInfo are set only when their parts are built, which
 * setFont relies on.
 */
package com.callazo.green.config.ui.properties.editors.bacnet;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.properties.editors.bacnet.BaseDeviceBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceRouterBACnetPropertiesEditor;
import com.callazo.green.config.foundation.services.communications.APTInfo;
import com.callazo.green.config.foundation.services.communications.DownloadAddressService;
import com.callazo.green.config.ui.ModuleStatusDialog;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.SwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;
import com.callazo.green.toolscommon.properties.swing.properties.PropertiesUtility;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

// Build a section of the device properties panel relating to the address of the device.
// This ever-morphing section contains a bunch of address related fields and then adds an APT connection panel at the bottom if appropriate.
public class DeviceAddressPanel {

    // All layouts of the form are represented by the following set of fields.
    private BooleanSwingEditorField autoConfigureBBMDField = new BooleanSwingEditorField("Automatically Configure My BBMDs");
    private BooleanSwingEditorField useDynamicIpAddressField = new BooleanSwingEditorField("Address Controller using Device Instance");
    private TextSwingEditorField defaultGatewayIPAddressField = new TextSwingEditorField("Default Gateway Address");
    private TextSwingEditorField deviceIPAddressField = new TextSwingEditorField("IP Address");
    private TextSwingEditorField subnetMaskIPAddressField = new TextSwingEditorField("Subnet Mask");
    private TextSwingEditorField natAddressField = new TextSwingEditorField("NAT Address");
    private TextSwingEditorField natAddressCcnPortField = new TextSwingEditorField("NAT CCN Port");
    /**
     * Stays null until addAddressFieldsToSwingEditor runs, because its label depends on the
     * network type; bindFieldsToEditor and the non-IP layout both dereference it, so that call
     * must come first.
     */
    private TextSwingEditorField deviceAddressField;  // non-ip address

    // If the form includes the ipv6 label it will be stored here.
    private JLabel ipv6Label;

    // If the form includes an APT panel it will be stored here.
    private APTConnectionPanelInfo aptConnectionPanelInfo;

    // This method does not generate any UI, just creates the various swing fields and adds them to the swing editor.
    public void addAddressFieldsToSwingEditor(Consumer<SwingEditorField> adder, BaseDeviceBACnetPropertiesEditor deviceEditor) {
        // All seven fixed fields are handed to the adder whatever the network type, so the editor
        // knows about them even when the layout later shows only some of them.
        adder.accept(useDynamicIpAddressField);
        adder.accept(deviceIPAddressField);
        adder.accept(defaultGatewayIPAddressField);
        adder.accept(subnetMaskIPAddressField);
        adder.accept(autoConfigureBBMDField);
        adder.accept(natAddressField);
        adder.accept(natAddressCcnPortField);
        // Ethernet devices get a field labelled "Mac Address", every other network an "Address"
        // field; it is added last, after the fixed fields.
        if (deviceEditor.isOnAnEthernetNetwork())
            deviceAddressField = new TextSwingEditorField("Mac Address");
        else
            deviceAddressField = new TextSwingEditorField("Address");

        adder.accept(deviceAddressField);
    }

    // This method does not generate any UI, just binds the fields to the editor.
    public void bindFieldsToEditor(BaseDeviceBACnetPropertiesEditor deviceEditor) {
        // An IPv6 device shows only an explanatory label, so none of the fields are bound and they
        // keep whatever editor fields they had.
        if (deviceEditor.isOnIPv6Network()) {
            return; // no fields to bind
        }

        if(deviceEditor.isOnIPNetwork()) {
            useDynamicIpAddressField.setBooleanEditorField(deviceEditor.getUseDynamicIPAddressField());
            deviceIPAddressField.setTextEditorField(deviceEditor.getDeviceIPAddressFullySpecifiedField());
            defaultGatewayIPAddressField.setTextEditorField(deviceEditor.getDefaultGatewayIPAddressField());
            subnetMaskIPAddressField.setTextEditorField(deviceEditor.getSubnetMaskIPAddressField());
            autoConfigureBBMDField.setBooleanEditorField(deviceEditor.getAutoConfigureBBMDField());
            // NAT fields are bound only when the device reports a NAT address, and the CCN port
            // only when the editor is a router editor that also reports one; addIpv4AddressPanel
            // uses the same checks, so it lays out exactly the fields bound here.
            if(deviceEditor.hasNATAddress()) {
                natAddressField.setTextEditorField(deviceEditor.getNatAddressField());
                if (deviceEditor instanceof DeviceRouterBACnetPropertiesEditor) {
                    final DeviceRouterBACnetPropertiesEditor casted = (DeviceRouterBACnetPropertiesEditor) deviceEditor;
                    if(casted.hasNATCcnPortAddress()){
                        natAddressCcnPortField.setTextEditorField(casted.getNatAddressCcnPortField());
                    }
                }
            }
        }
        else {
            // On a non-IP network the address field takes the MAC address field for Ethernet and
            // BACnet/SC devices and the non-IP address field for the rest.
            useDynamicIpAddressField.setBooleanEditorField(deviceEditor.getUseDynamicIPAddressField());
            if (deviceEditor.isOnAnEthernetNetwork() || deviceEditor.isOnBacnetSCNetwork())
                deviceAddressField.setTextEditorField(deviceEditor.getDeviceMACAddressField());
            else
                deviceAddressField.setTextEditorField(deviceEditor.getDeviceNonIPAddressField());
        }
        // This check sits outside the branches above, so for a BACnet/SC device the helper is set
        // up after the address field has been bound, and it receives the device instance and MAC
        // address fields alongside it.
        if(deviceEditor.isOnBacnetSCNetwork()){
            new SCMacAddressHelper(deviceAddressField, deviceEditor.getDeviceInstanceField(), deviceEditor.getDeviceMACAddressField()).setup();
        }

    }

    // This method does all the work of generating UI, but does not directly add any fields to the swing editor.
    public Component createComponent(AbstractTabbedPropertiesSwingEditor.Tab tab, BaseDeviceBACnetPropertiesEditor deviceEditor) {
        // Put everything in a main panel.
        final JPanel mainPanel = new JPanel();
        // Sections are stacked vertically with no border, so the address section sits flush inside
        // whatever container the caller places it in.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

        // IPv6 is tested before IP, so if a device reports both, the IPv6 layout wins.
        if (deviceEditor.isOnIPv6Network()) {
            addIpv6AddressPanel(mainPanel);
        }
        else if(deviceEditor.isOnIPNetwork()) {
            addIpv4AddressPanel(tab, deviceEditor, mainPanel);
        }
        else {
            addNonIpAddressPanel(tab, deviceEditor, mainPanel);
        }
        return mainPanel;
    }

    private void addIpv6AddressPanel(JPanel mainPanel) {
        // The label is kept in a field so that setFont can restyle it later; its non-null value
        // also marks that the IPv6 layout was built.
        ipv6Label = new JLabel("Obtains an IPv6 address automatically by using the Device Instance.");

        // Use the main panel's font for the label.
        ipv6Label.setFont(mainPanel.getFont());

        final JComponent ipv6Panel = PropertiesUtility.createLeftJustifiedComponent(ipv6Label);
        mainPanel.add(ipv6Panel);
    }

    private void addIpv4AddressPanel(AbstractTabbedPropertiesSwingEditor.Tab tab, BaseDeviceBACnetPropertiesEditor deviceEditor, JPanel mainPanel) {
        final JPanel ipv4AddressPanel = new JPanel();
        ipv4AddressPanel.setLayout(new BoxLayout(ipv4AddressPanel, BoxLayout.Y_AXIS));
        ipv4AddressPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

        // Computed once while building, so a later change in whether the device has NAT does not
        // add or remove these rows.
        boolean hasNatAddress = deviceEditor.hasNATAddress();

        boolean hasNatCcnPortAddress = false;
        // The CCN port row is only considered for router editors that already have a NAT address.
        if(hasNatAddress && deviceEditor instanceof DeviceRouterBACnetPropertiesEditor)
            hasNatCcnPortAddress = ((DeviceRouterBACnetPropertiesEditor)deviceEditor).hasNATCcnPortAddress();

        // Use Dynamic Address checkbox is always at the top.
        mainPanel.add(useDynamicIpAddressField.getComponent());
        // The checkbox goes straight into mainPanel rather than the inner panel, so it stays on
        // screen when the observer below hides the specific-address fields; every field laid out
        // here is also given to the tab through addForErrorTrackingOnly.
        tab.addForErrorTrackingOnly(useDynamicIpAddressField);

        // Now add the general IP address panel
        final Component ipAddressPanel = createUseSpecificAddressPanel(tab);
        ipv4AddressPanel.add(ipAddressPanel);

        // Some devices report a NAT address; routers may also report a NAT CCN port.
        if(hasNatAddress){
            // Rows are separated by 10-pixel vertical struts, matching the spacing in
            // createUseSpecificAddressPanel.
            ipv4AddressPanel.add(Box.createVerticalStrut(10));
            ipv4AddressPanel.add(natAddressField.getComponent());
            tab.addForErrorTrackingOnly(natAddressField);
            if(hasNatCcnPortAddress) {
                ipv4AddressPanel.add(Box.createVerticalStrut(10));
                ipv4AddressPanel.add(natAddressCcnPortField.getComponent());
                tab.addForErrorTrackingOnly(natAddressCcnPortField);
            }
        }

        // Update the IP address portion of this panel when ever the Use Dynamic Address field is updated.
        EditorField.EditorFieldValueChangeObserver useDynamicObserver = () -> {
            // The checkbox is shown only if the device supports dynamic addressing; independently,
            // the whole inner panel (IP, subnet, gateway, BBMD and any NAT rows) is hidden while
            // the dynamic value is true, e.g. true hides it and false shows it.
            boolean dynamicVisible = deviceEditor.supportsDynamicAddressing();
            useDynamicIpAddressField.setVisible(dynamicVisible);

            boolean visible = !deviceEditor.getUseDynamicIPAddressField().getValue();
            ipv4AddressPanel.setVisible(visible);
        };
        deviceEditor.getUseDynamicIPAddressField().addEditorFieldValueChangeObserver(useDynamicObserver);
        // Running the observer once right after registering it makes the initial visibility match
        // the current values before any change is fired.
        useDynamicObserver.valueChanged();

        mainPanel.add(ipv4AddressPanel);
    }

    private void addNonIpAddressPanel(AbstractTabbedPropertiesSwingEditor.Tab tab, BaseDeviceBACnetPropertiesEditor deviceEditor, JPanel mainPanel) {
        // For non-ip addressing all we need is the address field.
        final JComponent addressPanel = PropertiesUtility.createLeftJustifiedComponent(deviceAddressField.getComponent());
        addressPanel.add(deviceAddressField.getComponent());
        // The address field is registered with the tab after being laid out, like the fields of
        // the other layouts.
        tab.addForErrorTrackingOnly(deviceAddressField);
        mainPanel.add(addressPanel);
    }

    private Component createUseSpecificAddressPanel(AbstractTabbedPropertiesSwingEditor.Tab tab) {
        // Fields appear top to bottom as IP address, subnet mask, default gateway and BBMD
        // auto-configure, each 10 pixels apart, and all four are registered with the tab after
        // layout.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        panel.add(deviceIPAddressField.getComponent());
        panel.add(Box.createVerticalStrut(10));
        panel.add(subnetMaskIPAddressField.getComponent());
        panel.add(Box.createVerticalStrut(10));
        panel.add(defaultGatewayIPAddressField.getComponent());
        panel.add(Box.createVerticalStrut(10));
        panel.add(autoConfigureBBMDField.getComponent());
        tab.addForErrorTrackingOnly(deviceIPAddressField);
        tab.addForErrorTrackingOnly(subnetMaskIPAddressField);
        tab.addForErrorTrackingOnly(defaultGatewayIPAddressField);
        tab.addForErrorTrackingOnly(autoConfigureBBMDField);
        return panel;
    }

    // This method builds and saves the APT panel for later use.
    public Component createAPTConnectionPanel(Window windowParent, BaseDeviceBACnetPropertiesEditor deviceEditor, SiteBuilderController controller) {
        // Built in a local variable and only stored in the field at the end, so setFont never sees
        // an instance whose components are still null.
        APTConnectionPanelInfo aptConnectionPanelInfo = new APTConnectionPanelInfo();

        // Setup the button actions
        // ================
        aptConnectionPanelInfo.downloadAddressButton = new JButton(new AbstractAction("Download Address") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each button action only forwards to a private method, passing along the window,
                // editor and controller captured when the panel was built.
                performAddressDownload(windowParent,deviceEditor,controller);
            }
        });

        aptConnectionPanelInfo.moduleStatusButton = new JButton(new AbstractAction("Module Status...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                performModuleStatus(windowParent,deviceEditor,controller);
            }
        });

        // Now layout the panel containing the buttons and other explanatory stuff
        // ================
        final JPanel outterPanel = new JPanel();
        outterPanel.setLayout(new BoxLayout(outterPanel, BoxLayout.Y_AXIS));

        // The titled border is kept in the info object so that setFont can change its title font
        // later.
        aptConnectionPanelInfo.localAccessConnectionTitledBorder = BorderFactory.createTitledBorder("Local Access Connection - (ExecB only)");
        // The compound border adds 10 pixels of inner padding on the left and bottom, inside the
        // title.
        outterPanel.setBorder(BorderFactory.createCompoundBorder(aptConnectionPanelInfo.localAccessConnectionTitledBorder, BorderFactory.createEmptyBorder(0,10,10,0)));

        aptConnectionPanelInfo.informationLabel = new MultilineLabel("These actions are available for local connections only. They will not function over a network.");
        final JPanel leftJustifiedPanel = new JPanel();
        leftJustifiedPanel.setLayout(new BoxLayout(leftJustifiedPanel, BoxLayout.X_AXIS));
        leftJustifiedPanel.add(aptConnectionPanelInfo.informationLabel);
        // Trailing horizontal glue pushes the information label to the left edge.
        leftJustifiedPanel.add(Box.createHorizontalGlue());

        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        // Glue on both sides centres the two buttons, which sit 10 pixels apart.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(aptConnectionPanelInfo.downloadAddressButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(aptConnectionPanelInfo.moduleStatusButton);
        buttonPanel.add(Box.createHorizontalGlue());

        outterPanel.add(leftJustifiedPanel);
        outterPanel.add(Box.createVerticalStrut(20));
        outterPanel.add(buttonPanel);

        // record some roots of the component tree that we will later need
        aptConnectionPanelInfo.mainComponent = outterPanel;

        // Replaces any previously built panel's info, so only the most recently created APT panel
        // follows later font changes.
        this.aptConnectionPanelInfo = aptConnectionPanelInfo;
        return outterPanel;
    }

    private void performAddressDownload(Window windowParent, BaseDeviceBACnetPropertiesEditor deviceEditor, SiteBuilderController controller) {
        // The download runs on a SwingWorker so the event thread stays responsive; the interaction
        // callbacks fire from the background thread and therefore post their dialogs with
        // invokeLater.
        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                // A new APTInfo is built from the controller's preferences on each download, so
                // preference changes apply to the next click.
                APTInfo aptInfo = new APTInfo(controller.getPreferences());
                boolean result = deviceEditor.downloadAddress(aptInfo, new DownloadAddressService.DownloadInteraction() {
                    @Override
                    public void reportValidationFailed(EditorFieldError error) {
                        // The dialog reports the validation error's message, prefixed with a
                        // request to correct errors before downloading.
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(windowParent,"Errors Exist. Correct errors before downloading: " + error.getMessage(), "Validation Errors", JOptionPane.ERROR_MESSAGE));
                    }

                    @Override
                    public void reportError(String errorMessage) {
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(windowParent,"Failed to download: " + errorMessage, "Download Failure", JOptionPane.ERROR_MESSAGE));
                    }
                });

                return result;
            }

            @Override
            protected void done() {
                try {
                    // done runs on the event thread; get returns the background result or throws
                    // if doInBackground threw, and a false result adds no message here beyond what
                    // the callbacks already showed.
                    Boolean result = get();
                    if (result) {
                        JOptionPane.showMessageDialog(windowParent, "Download successful");
                    }
                } catch (Exception e) {
                    // Any failure to obtain the result, including an exception thrown during the
                    // download, prints the stack trace and shows a generic message instead of a
                    // success dialog.
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(windowParent, "Could not determine download result.");
                }
            }
        };
        worker.execute();
    }

    private void performModuleStatus(Window window, BaseDeviceBACnetPropertiesEditor deviceEditor, SiteBuilderController controller) {
        // Unlike the download, this runs on the event thread: it builds APTInfo from preferences
        // and shows the dialog for the node read from the database session.
        APTInfo aptInfo = new APTInfo(controller.getPreferences());
        ModuleStatusDialog dialog = new ModuleStatusDialog(window, controller);
        dialog.show(deviceEditor.getEditedNode(controller.getFoundation().getDatabaseLord().getSession()), aptInfo);
    }

    /**
     * Holds the parts of the APT panel whose fonts must change later, plus the panel itself.
     */
    private static class APTConnectionPanelInfo {
        public Component mainComponent;
        public TitledBorder localAccessConnectionTitledBorder;
        public MultilineLabel informationLabel;
        public JButton downloadAddressButton;
        public JButton moduleStatusButton;

        /**
         * Assumes all four components are set, which createAPTConnectionPanel guarantees before
         * storing the instance.
         */
        public void setFont(Font font) {
            localAccessConnectionTitledBorder.setTitleFont(font);
            informationLabel.setFont(font);
            downloadAddressButton.setFont(font);
            moduleStatusButton.setFont(font);
        }

    }

    // Update our UI fonts in response to a change in font.
    public void setFont(Font font) {
        // Each part exists only if its builder ran, so the null checks let this be called before
        // or without either the IPv6 layout or the APT panel.
        if(aptConnectionPanelInfo != null) {
            aptConnectionPanelInfo.setFont(font);
        }
        if(ipv6Label != null) {
            ipv6Label.setFont(font);
        }
    }
}
