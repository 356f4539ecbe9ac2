/*
 * Swing view for replicating devices on an IP network: it binds its text fields to the replication
 * property editor, lays them out on the general tab, and adds device instance and address rows to
 * the preview. The editor's dynamic IP address flag is read in populateFields,
 * addAdditionalFieldsToGeneralTab and addExtraRowsToPreview. It decides whether the address
 * template, starting number and address previews are bound and shown at all. In dynamic mode a
 * plain label takes the place of the address inputs. The address wording comes from
 * getAddressTitle, which switches to a NAT title when the selected node's site has devices behind
 * NAT.
 */
package com.callazo.green.config.ui.replication.editors;

import com.callazo.green.config.foundation.services.replication.editors.DeviceOnIPNetworkReplicationPropertyEditor;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Swing replication properties editor for devices on an IP network.
 */
public class DeviceOnIPNetworkReplicationSwingPropertyEditor extends PlainNodeReplicationSwingPropertyEditor<DeviceOnIPNetworkReplicationPropertyEditor>
{
    private TextSwingEditorField deviceInstanceStartingNumber = new TextSwingEditorField("Starting Device Instance");
    private TextSwingEditorField ipAddressStartingNumberField = new TextSwingEditorField("Starting Number");
    private TextSwingEditorField ipAddressFullySpecifiedField = new TextSwingEditorField("Address Template");

    /**
     * Preview fields carry no label of their own; addExtraRowsToPreview puts a JLabel before each
     * first and last pair instead.
     */
    private TextSwingEditorField firstDeviceInstancePreviewField = new TextSwingEditorField(null);
    private TextSwingEditorField lastDeviceInstancePreviewField = new TextSwingEditorField(null);

    private TextSwingEditorField firstIPAddressPreviewField = new TextSwingEditorField(null);
    private TextSwingEditorField lastIPAddressPreviewField = new TextSwingEditorField(null);

    public DeviceOnIPNetworkReplicationSwingPropertyEditor(DeviceOnIPNetworkReplicationPropertyEditor editor)
    {
        super(editor);
    }

    @Override
    protected void populateFields(DeviceOnIPNetworkReplicationPropertyEditor editor)
    {
        // The superclass binds its shared fields first, then this class binds the device instance
        // and address fields.
        super.populateFields(editor);
        deviceInstanceStartingNumber.setTextEditorField(editor.getDeviceInstanceEditorField());

        firstDeviceInstancePreviewField.setTextEditorField(editor.getFirstDeviceInstancePreviewField());
        lastDeviceInstancePreviewField.setTextEditorField(editor.getLastDeviceInstancePreviewField());

        // Address fields stay unbound in dynamic mode; layout and preview test the same flag, so
        // unbound fields are never placed on screen.
        if (!editor.isUsingDynamicIpAddress()) {
            ipAddressFullySpecifiedField.setTextEditorField(editor.getIpAddressFullySpecifiedField());
            ipAddressStartingNumberField.setTextEditorField(editor.getIpAddressStartingNumberField());

            firstIPAddressPreviewField.setTextEditorField(editor.getFirstIpAddressFieldPreviewField());
            lastIPAddressPreviewField.setTextEditorField(editor.getLastIpAddressFieldPreviewField());
        }
    }

    @Override
    protected void addAdditionalFieldsToGeneralTab(AbstractTabbedPropertiesSwingEditor.Tab tabPanel)
    {
        // This inner vertical panel holds only the address section, so it can carry its own titled
        // border apart from the tab's other fields.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(deviceInstanceStartingNumber);

        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(panel);

        if (editor.isUsingDynamicIpAddress()) {
            JLabel dynamicIplabel = new JLabel("Locate Controller by Device Instance enabled");
            JComponent dynamicIpPanel = PropertiesUtility.createLeftJustifiedComponent(dynamicIplabel);
            panel.add(dynamicIpPanel);
        } else {
            // Template and starting number share one row through createSideBySidePanel rather than
            // tabPanel.add, which is why they are registered for error tracking on their own
            // below.
            panel.add(createSideBySidePanel(tabPanel, ipAddressFullySpecifiedField, ipAddressStartingNumberField));

            // Registers these 2 fields, which are displayed together, for error tracking only
            tabPanel.addForErrorTrackingOnly(ipAddressFullySpecifiedField);
            tabPanel.addForErrorTrackingOnly(ipAddressStartingNumberField);
        }

        String addressTitle = getAddressTitle();
        // The titled border shows the IP or NAT wording, and the empty inner border pads 10 pixels
        // on the left, right and bottom with none at the top.
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(addressTitle), BorderFactory.createEmptyBorder(0, 10, 10, 10)));
    }

    @Override
    protected void addExtraRowsToPreview(AbstractTabbedPropertiesSwingEditor.Tab tabPanel, JPanel panel)
    {
        // Registers these 2 fields, which are displayed together, for error tracking only
        tabPanel.addForErrorTrackingOnly(firstDeviceInstancePreviewField);
        tabPanel.addForErrorTrackingOnly(lastDeviceInstancePreviewField);

        // Each preview row is three components in order: label, first value, last value.
        panel.add(new JLabel("Device Instance"));
        panel.add(firstDeviceInstancePreviewField.getComponent());
        panel.add(lastDeviceInstancePreviewField.getComponent());

        // The address row appears only with static addressing and uses the same title as the
        // general tab's address section.
        if (!editor.isUsingDynamicIpAddress()) {
            // Registers these 2 fields, which are displayed together, for error tracking only
            tabPanel.addForErrorTrackingOnly(firstIPAddressPreviewField);
            tabPanel.addForErrorTrackingOnly(lastIPAddressPreviewField);

            String addressTitle = getAddressTitle();
            panel.add(new JLabel(addressTitle));
            panel.add(firstIPAddressPreviewField.getComponent());
            panel.add(lastIPAddressPreviewField.getComponent());
        }
    }

    @Override
    protected int getNumberOfExtraRowsInPreview()
    {
        // Counts the device instance row and the address row that addExtraRowsToPreview lays out
        // for static addressing.
        return 2;
    }

    /**
     * Starts from IP Address and changes to NAT Address only when a node is selected and its site
     * reports devices behind NAT. With no selection, or when the site lookup throws
     * CoreNotFoundException, the stack trace is printed and the default is returned.
     */
    protected String getAddressTitle()
    {
        String addressTitle = "IP Address";
        CoreNode selectedNode = getSelectedNode();
        if (selectedNode != null) {
            try {
                // The cast expects findMySite to return a CoreSiteNode; a result of any other type
                // would throw ClassCastException.
                CoreSiteNode siteNode = (CoreSiteNode) selectedNode.findMySite();
                boolean isNatEnabled = siteNode.areDevicesBehindNat();
                if (isNatEnabled) {
                    addressTitle = "NAT Address";
                }
            }
            catch (CoreNotFoundException e) {
                e.printStackTrace();
            }
        }

        return addressTitle;
    }
}
