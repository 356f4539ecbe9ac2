/*
 * Edits a list of colours held in a DefaultListModel and shown in a JList, with each row drawn as
 * a colour block. Add opens a colour chooser that starts at white and appends the chosen colour,
 * unless the user cancels or that colour is already listed. Remove deletes every selected colour.
 * setColors replaces the contents of the model and getColors copies them back out in display
 * order.
 */
package com.callazo.green.common.ui.color;

import com.callazo.green.common.foundation.color.ColorList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.ColorBlock;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * A panel listing colours, with buttons to add a colour picked in a colour chooser and to remove
 * the selected ones.
 */
public class ColorListPickerPanel extends JPanel
{
    private final DefaultListModel<Color> model = new DefaultListModel<Color>();
    private final JList<Color> list = new JList<Color>(model);

    public ColorListPickerPanel(LanguageInfo languageInfo)
    {
        super(new BorderLayout());
        list.setCellRenderer(new ListCellRenderer<Color>()
        {
            public Component getListCellRendererComponent(JList<? extends Color> l, Color value, int index, boolean selected, boolean focus)
            {
                // Each call builds a new cell, and its background follows the selection so that
                // the chosen rows show as selected behind the block.
                JPanel cell = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
                cell.add(new ColorBlock(value, new Dimension(40, 14)));
                cell.setBackground(selected ? l.getSelectionBackground() : l.getBackground());
                return cell;
            }
        });
        JButton addButton = new JButton(text(languageInfo, "add", "Add..."));
        addButton.addActionListener(e -> {
            Color color = JColorChooser.showDialog(this, text(languageInfo, "select-color", "Select Color"), Color.white);
            // showDialog returns null on cancel, and contains compares with equals, so a colour
            // with the same components as a listed one is not added a second time.
            if (color != null && !model.contains(color))
                model.addElement(color);
        });
        JButton removeButton = new JButton(text(languageInfo, "remove", "Remove"));
        removeButton.addActionListener(e -> {
            // The selection is read once before anything is removed, and removeElement takes out
            // the first colour equal to each selected value.
            for (Color color : list.getSelectedValuesList())
                model.removeElement(color);
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(addButton);
        buttons.add(removeButton);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    private static String text(LanguageInfo languageInfo, String key, String fallback)
    {
        String text = languageInfo == null ? null : languageInfo.getText(key);
        // The default text is used when no language info is given, or when the text is missing,
        // empty or the key itself; getText("add") returning "add" gives "Add...".
        return text == null || text.isEmpty() || text.equals(key) ? fallback : text;
    }

    public void setColors(ColorList colors)
    {
        model.clear();
        // A null list leaves the panel empty.
        if (colors != null)
            for (Color color : colors)
                model.addElement(color);
    }

    /**
     * @return a new list of the colours shown, in order
     */
    public ColorList getColors()
    {
        ColorList colors = new ColorList();
        for (int i = 0; i < model.size(); i++)
            colors.add(model.get(i));
        return colors;
    }
}
