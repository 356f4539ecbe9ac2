/*
 * Represents one imported device as a leaf in a Swing tree. Its label and icon are worked out once
 * in the constructor from the wrapped import info, while hasError asks that info for validity on
 * every call. It also carries two fields that callers set, the network the device is assigned to
 * and the area node it first sat under, which this class only stores. Child operations throw, so
 * the node always stays a leaf.
 */
package com.callazo.green.config.ui.addressing.common.added;

import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.nodes.AddedDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.mobile.importing.DeviceType;
import com.callazo.green.config.foundation.addressing.mobile.importing.DriverInfo;
import com.callazo.green.core.data.CoreNode;

import java.net.URL;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.ImageIcon;

@SuppressWarnings("ClassEscapesDefinedScope")
class AddedDeviceTreeNode extends BaseTreeNode
{
    /**
     * Both icons are loaded once per class; loadIcon yields null when the image resource is not on
     * the classpath, and nodes then show no icon.
     */
    private static final ImageIcon deviceIcon = loadIcon("/resources/tree/ng_module.png");
    private static final ImageIcon routerIcon = loadIcon("/resources/tree/ng_router.png");

    private final ImportedDeviceInfo<AddedDeviceAddressingNode> device;
    private final String text;
    private final ImageIcon icon;
    private CoreNode parentNetwork;
    private AreaTreeNode originalParent;

    public AddedDeviceTreeNode(ImportedDeviceInfo<AddedDeviceAddressingNode> device)
    {
        this.device = device;
        this.text = determineText(device);
        this.icon = determineIcon(device);
    }

    /**
     * Valid devices show only their display name; otherwise the error messages follow ' - ' joined
     * by commas, so 'AHU-1' with errors 'No address' and 'Duplicate' becomes 'AHU-1 - No
     * address,Duplicate'.
     */
    private String determineText(ImportedDeviceInfo<AddedDeviceAddressingNode> device)
    {
        String displayName = device.getAddressingNode().getDisplayName();

        if(device.isValid())
            return displayName;

        return displayName + " - " + String.join(",", device.getErrorMessages());
    }

    private static ImageIcon loadIcon(String imagePath)
    {
        URL imageURL = AddedDeviceTreeNode.class.getResource(imagePath);
        if (imageURL == null)
            return null;
        return new ImageIcon(imageURL);
    }

    /**
     * Without driver info there is no icon; a DeviceType.Device driver gets the module icon and
     * every other device type gets the router icon.
     */
    private ImageIcon determineIcon(ImportedDeviceInfo<AddedDeviceAddressingNode> device)
    {
        Optional<DriverInfo> optional = device.getDriverInfo();

        if(optional.isEmpty())
            return null;

        if(optional.get().getDeviceType() == DeviceType.Device)
            return deviceIcon;
        else
            return routerIcon;
    }

    public ImportedDeviceInfo<AddedDeviceAddressingNode> getDeviceInfo()
    {
        return device;
    }

    public AddedDeviceAddressingNode getDevice()
    {
        return device.getAddressingNode();
    }

    public CoreNode getParentNetwork()
    {
        return parentNetwork;
    }

    public void setParentNetwork(CoreNode parentNetwork)
    {
        this.parentNetwork = parentNetwork;
    }

    public AreaTreeNode getOriginalParent()
    {
        return originalParent;
    }

    public void setOriginalParent(AreaTreeNode originalParent)
    {
        this.originalParent = originalParent;
    }

    @Override
    public boolean isNew()
    {
        return true;
    }

    @Override
    public String getText()
    {
        return text;
    }

    @Override
    public Icon getIcon()
    {
        return icon;
    }

    @Override
    public short getNodeType()
    {
        return 204;
    }

    @Override
    public boolean hasError()
    {
        return !device.isValid();
    }

    /**
     * Device nodes cannot hold children, so both inherited child operations throw instead of
     * adding or removing.
     */
    @Override
    public int addDevice(AddedDeviceTreeNode addedDeviceNode)
    {
        throw new RuntimeException("Not Supported");
    }

    @Override
    public int removeDevice(AddedDeviceTreeNode addedDeviceNode)
    {
        throw new RuntimeException("Not Supported");
    }

    @Override
    public String toString()
    {
        return getText();
    }
}
