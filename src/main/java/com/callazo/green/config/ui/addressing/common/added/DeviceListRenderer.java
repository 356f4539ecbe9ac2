package com.callazo.green.config.ui.addressing.common.added;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List renderer for the devices to add: the device's icon and text, drawn in red when the device
 * has an error (as the tree view of the same devices does).
 */
public class DeviceListRenderer extends DefaultListCellRenderer
{
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // The superclass sets colors, text and font first; the icon and text set next replace its
        // toString text.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        if (value instanceof AddedDeviceTreeNode)
        {
            AddedDeviceTreeNode device = (AddedDeviceTreeNode) value;
            setIcon(device.getIcon());
            setText(device.getText());
            if (device.hasError())
            {
                // This replaces the selection foreground too, so a selected device with an error
                // still shows red.
                setForeground(Color.red);
            }
        }
        return this;
    }
}
