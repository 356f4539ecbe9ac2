/*
 * Shows a modal list of view types, each with a localized title and icon, and returns the class
 * the user picks, or null. selectNewView builds the dialog once through setupUI, which assembles
 * the list, instruction and button panels and then wires the listeners. Showing the modal dialog
 * blocks until close hides it. The OK button and a double click record a save, while Cancel and
 * the close box record none; the caller reads that flag and the list selection once the block
 * ends. The librarian supplies one view instance per class and the default type, which starts
 * selected.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.WindowConstants;

public class SelectNewViewDialog {
    private Component parent;
    private LanguageInfo lookup;
    private ViewLibrarian viewLibrarian;

    private JList list;
    private JDialog dialog;
    /**
     * Set by close just before the dialog hides; true means the list selection should be returned.
     */
    private boolean saveValues;

    public SelectNewViewDialog(Component parent, ViewLibrarian viewLibrarian, LanguageInfo lookup) {
        this.parent = parent;
        this.lookup = lookup;
        this.viewLibrarian = viewLibrarian;
    }

    /**
     * Returns the chosen view class, or null when the user cancelled or confirmed with nothing
     * selected.
     */
    public Class selectNewView(List<Class> views) {
        setupUI(views);
        dialog.setLocationRelativeTo(parent);
        // setVisible(true) on a modal dialog does not return until close hides it, so the checks
        // below see the user's final choice.
        dialog.setVisible(true);

        if(!saveValues) {
            return null;
        }

        ViewDisplay viewDisplay = (ViewDisplay) list.getSelectedValue();
        if(viewDisplay == null) {
            return null;
        }
        return viewDisplay.viewTypeClass;
    }

    /**
     * List entry that pairs a view class with the text and icon the renderer shows; the class is
     * what selectNewView returns.
     */
    private class ViewDisplay {
        private Class viewTypeClass;
        private String name;
        private ImageIcon imageIcon;

        public ViewDisplay(Class viewTypeClass, String name, ImageIcon imageIcon) {
            this.viewTypeClass = viewTypeClass;
            this.name = name;
            this.imageIcon = imageIcon;
        }

        public Icon getIcon() {
            return imageIcon;
        }

        public String getText() {
            return name;
        }
    }

    private void setupUI(List<Class> views) {
        // The components are built only once, so later calls keep the list and dialog from the
        // first call.
        if (dialog != null) {
            return;
        }
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(getListPanel(views), BorderLayout.CENTER);
        mainPanel.add(getInstructionPanel(), BorderLayout.NORTH);
        mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);

        // The dialog is owned by a frame or another dialog so it can be modal over it; any other
        // parent fails here, after the panels have already been built.
        if (parent instanceof JFrame) {
            dialog = new JDialog((JFrame) parent, true);
        } else if (parent instanceof JDialog) {
            dialog = new JDialog((JDialog) parent, true);
        } else {
            throw new RuntimeException("SelectNewViewDialog.setupUI( View[] views ): invalid parent component passed into method!");
        }
        dialog.setTitle(lookup.getText("new-file-title"));
        dialog.setSize(350, 250);
        dialog.getContentPane().add(mainPanel);
        // The listeners need both the list and the dialog, so this runs last.
        setupListeners();
    }

    private JPanel getInstructionPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        String instructions = lookup.getText("select-file-type-instructions");

        panel.add(new JLabel(instructions));
        panel.add(Box.createVerticalStrut(5));

        return panel;
    }

    private JComponent getListPanel(List<Class> viewClasses) {
        ViewDisplay selectedView = null;
        List<ViewDisplay> viewDisplays = new ArrayList<ViewDisplay>();

        for(Class viewClass : viewClasses) {
            View view = viewLibrarian.getViewInstance(viewClass);

            // When there is no translation, the raw resource key is used as the label.
            String text = lookup.getText(view.getTitleResourceKey());
            if(text == null) {
                text = view.getTitleResourceKey();
            }

            ViewDisplay viewDisplay = new ViewDisplay(viewClass, text, new ImageIcon(view.getImage()));
            viewDisplays.add(viewDisplay);

            // Compares by identity against the librarian's default type; if several entries match
            // the last one wins, and if none does selectedView stays null.
            if (viewLibrarian.getDefaultViewType() == viewClass) {
                selectedView = viewDisplay;
            }
        }

        list = new JList(viewDisplays.toArray());
        list.setCellRenderer(new MyJListCellRenderer());

        JScrollPane scroll = new JScrollPane(list);

        // A null value clears the selection, so with no default nothing is preselected and OK
        // returns null until an entry is clicked; true scrolls the chosen entry into view.
        list.setSelectedValue(selectedView, true);

        return scroll;
    }

    private JPanel getButtonPanel() {
        JButton okButton = new JButton(new AbstractAction(lookup.getText("general.ok")) {
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        });

        JButton cancelButton = new JButton(new AbstractAction(lookup.getText("general.cancel")) {
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        });

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        return panel;
    }

    /**
     * Records the outcome before hiding, because hiding releases the blocked setVisible call in
     * selectNewView, which then reads saveValues.
     */
    private void close(boolean save) {
        saveValues = save;
        dialog.setVisible(false);
    }

    private void setupListeners() {
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click acts as OK on the entry that the first click selected.
                if(e.getClickCount() == 2) {
                    close(true);
                }
            }
        });
        // Otherwise the close box would just hide the dialog and leave saveValues as it was from a
        // prior use; routing it through close(false) makes it a cancel.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(
                new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        close(false);
                    }
                });
    }

    /**
     * One label serves every cell, with text, icon, colours, font and enabled state reset on each
     * call so nothing from the previous cell carries over.
     */
    private class MyJListCellRenderer extends JLabel implements ListCellRenderer {
        public Component getListCellRendererComponent(JList list,
                                                      Object value, // value to display
                                                      int index, // cell index
                                                      boolean isSelected, // is the cell selected
                                                      boolean cellHasFocus) // the list and the cell have the focus
        {
            ViewDisplay viewListValue = (ViewDisplay) value;
            String s = viewListValue.getText();
            setText(s);
            setIcon(viewListValue.getIcon());
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            setEnabled(list.isEnabled());
            setFont(list.getFont());
            // JLabel is transparent by default, so without this the selection background would not
            // paint.
            setOpaque(true);
            return this;
        }

    }

}
