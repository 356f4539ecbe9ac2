/*
 * Builds the Swing properties panel for a BACnet network and keeps some of its fields in step with
 * each other. The constructor registers the fields with the base editor, adding the port field
 * only when the driver supports multiple ports, and createGeneralTab uses the same check to lay it
 * out. populateFields binds every Swing field to the NetworkBACnetPropertiesEditor model, then
 * registers observers on model fields: a media type change rebuilds the router port list and
 * reselects the port field, a network number change clears port label errors, and the auto-assign
 * checkbox follows the model's help text and visibility.
 */
package com.callazo.green.config.ui.properties.editors.bacnet;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.config.foundation.properties.editors.bacnet.NetworkBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.BACnetRouterNetworkPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.BACnetRouterNetworks;
import com.callazo.green.config.foundation.properties.editors.bacnet.multiport.PortLabelField;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.device.AutoAssignNetworkNumberField;
import com.callazo.green.config.foundation.properties.fields.network.MediaTypeField;
import com.callazo.green.config.foundation.properties.fields.network.NetworkNumberField;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.foundation.fields.common.ActiveFieldStateChangeObserverLord;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.SwingUtilities;

public class NetworkBACnetPropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<NetworkBACnetPropertiesEditor>
{
    private TextSwingEditorField<DisplayNameCoreNodeField> displayNameField = new TextSwingEditorField<>("Name");
    private TextSwingEditorField<ReferenceNameCoreNodeField> referenceNameField = new TextSwingEditorField<>("Reference Name");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();
    private TextSwingEditorField<NetworkNumberField> networkNumberEditorField = new TextSwingEditorField<>("Network Number");
    /**
     * Its label text is replaced by editor.getAutoAssignHelpText in populateFields and again after
     * each media type change.
     */
    private BooleanSwingEditorField autoAssignNetworkNumberField = new BooleanSwingEditorField("???");
    private EnumerationSwingEditorField<MediaTypeField> mediaTypeEditorField = new EnumerationSwingEditorField<>("Media Type", false);
    private EnumerationSwingEditorField<PortLabelField> portLabelEditorField = new EnumerationSwingEditorField<>("Port", false);
    private BooleanSwingEditorField allowSctoIpProxyField = new BooleanSwingEditorField("Allow IP devices that use the IP<->BACnet/SC modem");

    private final LanguageInfo languageInfo;
    private static final Image image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

    public NetworkBACnetPropertiesSwingEditor(NetworkBACnetPropertiesEditor editor, InternationalizationLord internationalizationLord)
    {
        super(editor, "BACnet Network");
        languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();

        add(displayNameField);
        add(referenceNameField);
        add(notationsField);
        add(networkNumberEditorField);
        add(autoAssignNetworkNumberField);
        add(mediaTypeEditorField);
        // The port field is added only for multi-port drivers; the same check guards its layout
        // row and its binding, so changing one check without the others would register, lay out or
        // bind the field inconsistently.
        if (editor.doesDriverSupportMultiplePorts())
        {
            add(portLabelEditorField);
        }
        add(allowSctoIpProxyField);

        HelpLinks.setHelpHandler(this, HelpLinks.HELP_LINK_NETWORK_PROPERTIES);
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
        panel.add(networkNumberEditorField);
        // A 5 pixel gap, half the usual 10, places the auto-assign checkbox directly under the
        // network number row.
        panel.add(Box.createVerticalStrut(5));
        panel.add(autoAssignNetworkNumberField);
        panel.add(Box.createVerticalStrut(10));
        panel.add(mediaTypeEditorField);
        // The port row brings its own leading strut, so no extra gap is left when it is omitted.
        if (editor.doesDriverSupportMultiplePorts())
        {
            panel.add(Box.createVerticalStrut(10));
            panel.add(portLabelEditorField);
        }
        panel.add(Box.createVerticalStrut(10));
        panel.add(allowSctoIpProxyField);
        panel.add(Box.createVerticalGlue());

        return panel;
    }

    @Override
    protected void populateFields(NetworkBACnetPropertiesEditor editor)
    {
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        notationsField.setNotationsField(editor.getNotationsField());
        networkNumberEditorField.setTextEditorField(editor.getNetworkNumberEditorField());
        mediaTypeEditorField.setEnumerationEditorField(editor.getMediaTypeEditorField());
        if (editor.doesDriverSupportMultiplePorts())
        {
            // The model's media type is set from the combo's current choice and the port list is
            // rebuilt before setPortField runs, so setPortField searches a list rebuilt after the
            // media type was set.
            editor.setNetworkNodeMediaType(MediaType.fromString(editor.getMediaTypeEditorField().getValueOfCurrentChoice()));
            editor.rebuildNetworkPortInfoList();
            BACnetRouterNetworks baCnetRouterNetworks = editor.getBaCnetRouterNetworks();

            setPortField(baCnetRouterNetworks);

            // On every later media type change the same three steps run again, and then
            // errorStatusChanged is called on the editor so its error state is re-evaluated with
            // the new port selection.
            editor.getMediaTypeEditorField().addEditorFieldValueChangeObserver(() ->
            {
                editor.setNetworkNodeMediaType(MediaType.fromString(editor.getMediaTypeEditorField().getValueOfCurrentChoice()));
                editor.rebuildNetworkPortInfoList();
                setPortField(baCnetRouterNetworks);
                editor.errorStatusChanged();
            });
        }
        // Registered whether or not the driver supports multiple ports; when
        // getBaCnetRouterNetworks returns null nothing happens, otherwise the error on each router
        // network's port label is cleared, so an error recorded there does not persist after the
        // network number is edited.
        editor.getNetworkNumberEditorField().addEditorFieldValueChangeObserver(() ->
        {
            BACnetRouterNetworks baCnetRouterNetworks = editor.getBaCnetRouterNetworks();
            if (baCnetRouterNetworks != null)
            {
                baCnetRouterNetworks.getNetworkPortInfoList().forEach((routerNetworkEditor) ->
                {
                    if (routerNetworkEditor.getPortLabelField().getError() != null)
                    {
                        routerNetworkEditor.getPortLabelField().removeError();
                    }
                });
            }
        });

        // Sets the label once now and then again on each media type change, because the help text
        // is read from the editor on each call.
        setAutoAssignLabel();

        editor.getMediaTypeEditorField().addEditorFieldValueChangeObserver(this::setAutoAssignLabel);

        // The checkbox is bound before its visibility is read, because the visibility comes from
        // getEditorField, which gives the field bound here.
        autoAssignNetworkNumberField.setBooleanEditorField(editor.getAutoAssignNetworkNumberField());

        // vis state
        autoAssignNetworkNumberField.setVisible(((AutoAssignNetworkNumberField) autoAssignNetworkNumberField.getEditorField()).isVisible());
        ((AutoAssignNetworkNumberField) autoAssignNetworkNumberField.getEditorField()).addActiveStateChangeObserver(new ActiveFieldStateChangeObserverLord.ActiveStateChangeObserver()
        {
            @Override
            public void activeStateChanged()
            {
                // The visibility change is posted with invokeLater so the Swing component is
                // updated on the event dispatch thread, whichever thread reports the active state
                // change.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        autoAssignNetworkNumberField.setVisible(((AutoAssignNetworkNumberField) autoAssignNetworkNumberField.getEditorField()).isVisible());
                    }
                });
            }
        });
        allowSctoIpProxyField.setBooleanEditorField(editor.getAllowScToIpProxyDevicesField());
    }

    /**
     * Picks the router network whose network number, media type and node path all match this node
     * and binds the port field to its port label field. Media type and path are compared ignoring
     * case, so a media type of ip matches IP. If several entries match, the last one in the list
     * wins; if none match, the port field keeps whatever binding it had.
     */
    private void setPortField(BACnetRouterNetworks baCnetRouterNetworks)
    {
        for (BACnetRouterNetworkPropertiesEditor networkPortInfo :
                baCnetRouterNetworks.getNetworkPortInfoList())
        {
            int networkNumber =
                    networkNumberEditorField.getEditorField().getNumericValue();
            String mediaType =
                    mediaTypeEditorField.getEditorField().
                    getCurrentChoice().getValue();

            if (networkNumber == networkPortInfo.getNetworkNumber()
                    && networkPortInfo.getMediaType().toString().equalsIgnoreCase(mediaType)
                    && networkPortInfo.getNetworkNodePath().equalsIgnoreCase(editor.getEditedNodePath()))
            {
                portLabelEditorField.setEnumerationEditorField(networkPortInfo.getPortLabelField());
            }
        }
    }

    /**
     * The help text is fetched from the editor on each call, so it reflects the media type chosen
     * at that time.
     */
    private void setAutoAssignLabel()
    {
        String newLabel = editor.getAutoAssignHelpText();
        autoAssignNetworkNumberField.setLabelText(newLabel);
    }
}
