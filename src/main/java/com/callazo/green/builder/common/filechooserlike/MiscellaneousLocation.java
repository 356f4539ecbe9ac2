/*
 * Pairs a chooser item with the icon and tooltip shown on a button. setButton binds a button and
 * copies both onto it, while setItem later swaps the item and tooltip.
 */
package com.callazo.green.builder.common.filechooserlike;

import javax.swing.Icon;
import javax.swing.JButton;

public class MiscellaneousLocation
{
    private FileChooserLikeItem item;
    private Icon icon;
    private String tooltip;

    private JButton button;

    public MiscellaneousLocation(FileChooserLikeItem item, Icon icon, String tooltip)
    {
        this.item = item;
        this.icon = icon;
        this.tooltip = tooltip;
    }

    public FileChooserLikeItem getItem()
    {
        return item;
    }

    void setButton(JButton button)
    {
        this.button = button;
        button.setToolTipText(tooltip);
        button.setIcon(icon);
    }

    public void setItem(FileChooserLikeItem item, String toolTip)
    {
        this.item = item;
        this.tooltip = toolTip;
        // With no button bound, the new tooltip is only stored until setButton applies it. The
        // icon stays unchanged.
        if(button != null)
            button.setToolTipText(tooltip);
    }
}
