/*
 * Opens a modal dialog that lists each status color of the image map's palette with the number
 * mapped to it. The user can edit those numbers or restore the defaults. Each trigger builds a
 * fresh dialog through setupUI, which creates a Model from the palette and a JList over it. Edits
 * change only the SwingStatusColor copies held by the model. Only close, reached from the Close
 * button or the window's close box, checks the numbers for duplicates and, if they all differ,
 * copies each back to the palette with save. Reset defaults instead writes to the palette at once
 * and reloads the model.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.StatusColor;
import com.callazo.green.builder.foundation.association.StatusColorPaletteMap;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.ColorBlock;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

public class MapVariableColorPaletteAction extends AbstractBuilderAction
{
    private NodeImageAssociationUI ui;
    private JDialog parent;
    private LanguageInfo lookup;

    /**
     * The dialog, list and model are replaced together on every trigger by setupUI and are then
     * read by the button and mouse handlers.
     */
    private JDialog dialog;
    private JList list;
    private Model model;

    public MapVariableColorPaletteAction(NodeImageAssociationUI ui, JDialog parent, LanguageInfo lookup)
    {
        super("image-association-configure.map-variable-color-palette", lookup);

        this.ui = ui;
        this.parent = parent;
        this.lookup = lookup;
    }

    public String getResourceKey()
    {
        return super.getResourceKey();
    }

    public void actionPerformed(ActionEvent e)
    {
        displayIgnoredColorsDialog();
    }

    /**
     * Blocks until the dialog is disposed, because setupUI makes the dialog modal.
     */
    private void displayIgnoredColorsDialog()
    {
        setupUI();
        dialog.setVisible(true);
    }

    private void setupUI()
    {
        dialog = new JDialog(parent, true);
        dialog.setSize(500, 500);
        dialog.setTitle(lookup.getText("image-association.variable-color-palette.title"));

        // The title-bar close does nothing by itself; the listener routes it to close(), so the
        // window stays open while any two values are equal.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                close();
            }
        });

        dialog.getContentPane().add(getMainPanel());

        // The dialog is centered while it is still 500 by 500; pack then resizes it to the
        // preferred size of its contents, which overrides the earlier setSize.
        dialog.setLocationRelativeTo(parent);
        dialog.pack();
    }

    private JPanel getMainPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(getListPanel(), BorderLayout.CENTER);
        panel.add(getButtonPanel(), BorderLayout.EAST);

        return panel;
    }

    private Container getListPanel()
    {
        setupList();
        JScrollPane scroll = new JScrollPane(list);
        // This preferred size is what pack uses for the list area.
        scroll.setPreferredSize(new Dimension(200, 200));
        return scroll;
    }

    private void setupList()
    {
        // The model holds copies of the palette's current values, so edits stay local until save
        // runs.
        model = new Model(ui.getOverlord().getImageMap().getStatusColorPaletteMap(), lookup);

        list = new JList(model);
        // This gives Change a target without a click first; on an empty palette the index is out
        // of range and nothing is selected.
        list.setSelectedIndex(0);
        // The Renderer constructor reads this list's colors, so the list must be assigned before
        // the renderer is created.
        list.setCellRenderer(new Renderer());
        list.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A double click opens the same edit prompt as the Change button.
                if (e.getClickCount() == 2)
                    changeValue();
            }
        });
    }

    /**
     * An editable copy of one palette entry: the StatusColor, its translated name and the number
     * mapped to it.
     */
    private class SwingStatusColor
    {
        private String text;
        private StatusColor color;
        private int value;

        public SwingStatusColor(StatusColor color, String text, int value)
        {
            this.text = text;
            this.color = color;
            this.value = value;
        }

        public String toString()
        {
            // For example, value 3 with text "Red" gives "3:   Red".
            return value + ":   " + text;
        }
    }

    /**
     * Holds SwingStatusColor copies in the palette's iteration order. It fires no list-data
     * events, so callers repaint the list after they change it.
     */
    private class Model extends AbstractListModel
    {
        private List objects = new Vector();

        public Model(StatusColorPaletteMap palette, LanguageInfo lookup)
        {
            populate(palette, lookup);
        }

        public void populate(StatusColorPaletteMap palette, LanguageInfo lookup)
        {
            // Clearing first makes a reset replace the entries rather than append to them.
            objects.clear();
            Iterator iterator = palette.getColors().iterator();
            while (iterator.hasNext())
            {
                StatusColor statusColor = (StatusColor) iterator.next();

                SwingStatusColor swingColor = new SwingStatusColor(statusColor,
                                                                   lookup.getText(statusColor.getResourceKey()),
                                                                   palette.getMappedValue(statusColor));
                objects.add(swingColor);
            }
        }

        public int getSize()
        {
            return objects.size();
        }

        public Object getElementAt(int index)
        {
            return objects.get(index);
        }
    }

    /**
     * Reuses one panel, label and color block for every cell and refills them on each call.
     */
    public class Renderer implements ListCellRenderer
    {
        private JPanel panel = new JPanel();
        private JLabel label = new JLabel();
        private ColorBlock block = new ColorBlock();

        private Border focusedBorder;
        private Border notFocusedBorder;

        public Renderer()
        {
            // The borders are built once from the outer list's colors, so they use the colors the
            // list had when the renderer was created.
            focusedBorder = BorderFactory.createLineBorder(list.getSelectionBackground(), 1);
            notFocusedBorder = BorderFactory.createLineBorder(list.getBackground(), 1);

            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(block);
            panel.add(Box.createHorizontalStrut(5));
            panel.add(label);
            panel.add(Box.createHorizontalGlue());
        }

        /**
         * The list parameter shadows the outer field and supplies the background colors for this
         * call.
         */
        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus)
        {
            SwingStatusColor statusColor = (SwingStatusColor) value;
            Color color = statusColor.color.getColor();

            block.setColor(color);
            label.setText(statusColor.toString());

            if (isSelected)
                panel.setBackground(list.getSelectionBackground());
            else
                panel.setBackground(list.getBackground());

            if (cellHasFocus)
                panel.setBorder(focusedBorder);
            else
                panel.setBorder(notFocusedBorder);

            return panel;
        }
    }

    /**
     * Stacks the buttons vertically, with a wider gap that sets Reset apart from Close and Change.
     */
    private JPanel getButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        JButton closeButton = new JButton(lookup.getText("general.close"));
        JButton changeButton = new JButton(lookup.getText("image-association.variable-color-palette.change"));
        JButton resetDefaultsButton = new JButton(lookup.getText("image-association.variable-color-palette." + "reset-defaults"));

        panel.add(closeButton);
        panel.add(Box.createVerticalStrut(5));
        panel.add(changeButton);
        panel.add(Box.createVerticalStrut(25));
        panel.add(resetDefaultsButton);

        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                close();
            }
        });

        changeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                changeValue();
            }
        });

        resetDefaultsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                resetDefaults();
            }
        });

        return panel;
    }

    /**
     * Edits the selected entry only. The prompt is prefilled with the current number. Cancel
     * returns null and changes nothing, and text that is not an integer, such as "abc", is dropped
     * so the old value remains.
     */
    private void changeValue()
    {
        SwingStatusColor color = (SwingStatusColor) list.getSelectedValue();
        if (color == null)
            return;

        String value = JOptionPane.showInputDialog(dialog, "Enter a number to represent the color '" +
                                                           color.text + "':", color.value);
        if (value == null)
            return;

        try
        {
            // Any int is accepted, including negative values such as "-2"; uniqueness is checked
            // only on close.
            color.value = Integer.parseInt(value);
            list.repaint();
        }
        catch (NumberFormatException e)
        {
            // ignore this problem.
        }
    }

    /**
     * The confirmation is parented on the outer dialog. Defaults are written to the palette at
     * once, and the model is then rebuilt from it, which discards unsaved edits. A repaint is
     * needed because the model fires no events.
     */
    private void resetDefaults()
    {
        if (JOptionPane.showConfirmDialog(parent,
                                          "Are you sure you want to reset all values to their defaults?",
                                          "Confirm Reset Defaults",
                                          JOptionPane.YES_NO_OPTION,
                                          JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
            return;

        ui.getOverlord().getImageMap().getStatusColorPaletteMap().setDefaults();
        model.populate(ui.getOverlord().getImageMap().getStatusColorPaletteMap(), lookup);
        list.repaint();
    }

    /**
     * Saves and disposes only when every value differs. Otherwise it shows an error and leaves the
     * dialog open for correction.
     */
    private void close()
    {
        if (areValuesUnique())
        {
            save();
            dialog.dispose();
        }
        else
            JOptionPane.showMessageDialog(dialog,
                                          "There are duplicate values. The values must be unique.",
                                          "Cannot Save",
                                          JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Compares each entry with every earlier one and stops at the first match. For values 1, 2, 1:
     * at outer index 2, inner index 0 matches, so the result is false. An empty or single-entry
     * model returns true.
     */
    private boolean areValuesUnique()
    {
        boolean foundADuplicate = false;
        for (int outterIndex = 0; outterIndex < model.getSize() && !foundADuplicate; outterIndex++)
        {
            SwingStatusColor outterSwingColor = (SwingStatusColor) model.getElementAt(outterIndex);

            for (int innerIndex = 0; innerIndex < outterIndex && !foundADuplicate; innerIndex++)
            {
                SwingStatusColor innerSwingColor = (SwingStatusColor) model.getElementAt(innerIndex);
                if (innerSwingColor != outterSwingColor)
                    if (outterSwingColor.value == innerSwingColor.value)
                        foundADuplicate = true;
            }
        }

        return !foundADuplicate;
    }

    /**
     * Writes each copy's number back to the palette, keyed by its StatusColor.
     */
    private void save()
    {
        for (int index = 0; index < model.getSize(); index++)
        {
            SwingStatusColor swingColor = (SwingStatusColor) model.getElementAt(index);

            ui.getOverlord().getImageMap().getStatusColorPaletteMap().setMappedValue(swingColor.color,
                                                                                     swingColor.value);
        }
    }
}
