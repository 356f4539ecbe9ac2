package com.callazo.green.config.ui.utility;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;
import java.awt.Component;

/**
 * Combo box (or list) renderer that shows each entry's text with the icon its holder gives for
 * it.
 */
public class ImageComboBoxCellRenderer extends DefaultListCellRenderer
{
    /**
     * Gives the icon of an entry, or null for none.
     */
    public interface ImageHavingThing
    {
        ImageIcon getImage(Object value);
    }

    private final ImageHavingThing imageHolder;

    public ImageComboBoxCellRenderer(ImageHavingThing imageHolder)
    {
        this.imageHolder = imageHolder;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // The default renderer sets text, colours and border; the icon is set afterwards so it
        // replaces any the default chose.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // A null entry, such as an empty combo box selection, gets no icon and is never passed to
        // the holder.
        setIcon(value == null ? null : imageHolder.getImage(value));
        return this;
    }
}
