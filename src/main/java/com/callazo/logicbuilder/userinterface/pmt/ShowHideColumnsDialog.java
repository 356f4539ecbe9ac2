/*
 * Shows a modal dialog that lists columns as check boxes, one per column, each showing whether its
 * column is displayed. The dialog is built once in the constructor; each showDialog call reloads
 * the list from the interaction's column map, centers the dialog on the owner and makes it
 * visible, which blocks the caller until it closes because the dialog is application-modal.
 * Clicking a row flips that ShowHideColumn's state through showColumn, so changes apply as they
 * are made, with no separate apply step. Closing by the button or by the window's close control
 * hides and disposes the dialog.
 */
package com.callazo.logicbuilder.userinterface.pmt;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.ShowHideColumn;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.ViewEditorShowHideColumnInteraction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * Displays the Configure Show/Hide Columns dialog.
 */
public class ShowHideColumnsDialog {
    /**
     * Built once and reused by every showDialog call.
     */
    private JDialog configDialog;
    private JPanel mainPanel;
    private Window owner;
    private LanguageInfo languageInfo;
    private JList showHideColumnsList;

    /**
     * Creates the configuration dialog. Call showDialog() to display the dialog to the end user.
     *
     * @param owner        The frame to which this dialog is relative to.
     * @param languageInfo Language information.
     */
    public ShowHideColumnsDialog(Window owner, LanguageInfo languageInfo) {
        this.owner = owner;
        this.languageInfo = languageInfo;

        initialize();
    }

    /**
     * Initialize the Show/Hide Columns configuration dialog
     */
    private void initialize() {
        // APPLICATION_MODAL blocks input to the application's other windows while the dialog is
        // open, and setVisible(true) does not return until it closes.
        configDialog = new JDialog(owner,
                languageInfo.getText("show_hide_label"),
                Dialog.ModalityType.APPLICATION_MODAL);
        configDialog.setAlwaysOnTop(true);

        // The cast relies on the JDialog's default content pane being a JPanel.
        mainPanel = (JPanel) configDialog.getContentPane();
        mainPanel.setLayout(new BorderLayout());

        // Both builders add into mainPanel, so they must run after it is set.
        buildShowHideScrollPane();
        buildClosePanel();

        // Packed once here, before any column data is loaded; showDialog does not pack again.
        configDialog.pack();

        // The window's close control goes through the same handler as the Close button.
        configDialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dialogClosing();
            }

        });

    }

    /**
     * Build the panel with the close button
     */
    private void buildClosePanel() {
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));

        JButton closeButton = new JButton(languageInfo.getText("Close"));
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                dialogClosing();
            }
        });

        bottomPanel.add(Box.createHorizontalGlue());
        bottomPanel.add(closeButton);
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 4));

        mainPanel.add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Handles when the dialog is being closed
     */
    private void dialogClosing() {
        configDialog.setVisible(false);
        // A disposed JDialog can still be shown again with setVisible(true), which showDialog does
        // on its next call.
        configDialog.dispose();
    }

    /**
     * Build the scroll pane with the checkboxes and their descriptions for the Show/Hide
     * configuration dialog.
     */
    private void buildShowHideScrollPane() {
        showHideColumnsList = new JList();
        showHideColumnsList.setCellRenderer(new CheckBoxRenderer());
        showHideColumnsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        showHideColumnsList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int index = showHideColumnsList.locationToIndex(e.getPoint());
                // locationToIndex returns the nearest row, so a click below the last row maps to
                // it; the bounds check ignores clicks that fall outside the actual cell.
                if (index == -1 || !showHideColumnsList.getCellBounds(index, index).contains(e.getPoint()))
                    return;
                ShowHideColumn item = (ShowHideColumn) showHideColumnsList.getModel().getElementAt(index);
                // A shown column becomes hidden and a hidden one becomes shown.
                item.showColumn(!item.isShown());

                // Repaint the toggled cell
                Rectangle rect = showHideColumnsList.getCellBounds(index, index);
                // Only the clicked cell is repainted, since the renderer reads isShown afresh for
                // each paint.
                showHideColumnsList.repaint(rect);
            }
        });

        // The scroll pane sits in a vertical box inside a border-layout panel with a 3-pixel empty
        // border on all sides.
        JScrollPane scrollPane = new JScrollPane(showHideColumnsList);
        JPanel checkboxPanel = new JPanel();
        checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.Y_AXIS));
        checkboxPanel.add(scrollPane);

        JPanel outterPanel = new JPanel(new BorderLayout());
        outterPanel.add(checkboxPanel, BorderLayout.CENTER);
        outterPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        mainPanel.add(outterPanel, BorderLayout.CENTER);
    }

    /**
     * Displays the Configure Show/Hide columns dialog
     */
    public void showDialog(ViewEditorShowHideColumnInteraction interaction) {
        buildShowHideColumnsPanel(interaction);
        configDialog.setLocationRelativeTo(owner);
        configDialog.setVisible(true);
    }

    /**
     * Build the list of show/hide components
     */
    private void buildShowHideColumnsPanel(ViewEditorShowHideColumnInteraction interaction) {
        showHideColumnsList.removeAll();

        // Populate the list with the show/hide columns of the interaction
        Map<Enum, ShowHideColumn> showHideColumns = interaction.getShowHideColumns();

        // setListData replaces the list's items with the map's values in the map's iteration
        // order; the Enum keys are not displayed.
        showHideColumnsList.setListData(showHideColumns.values().toArray());
    }

    private class CheckBoxRenderer
            implements ListCellRenderer {
        /**
         * Creates a new JCheckBox for each cell, labelled by the localized text whose key is the
         * column's toString and checked when the column is shown; the isSelected and cellHasFocus
         * flags are not used.
         */
        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            final JCheckBox checkBox = new JCheckBox();
            final ShowHideColumn showHideColumn = (ShowHideColumn) value;

            checkBox.setText(languageInfo.getText(showHideColumn.toString()));
            checkBox.setSelected(showHideColumn.isShown());

            checkBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showHideColumn.showColumn(checkBox.isSelected());
                }
            });

            return checkBox;
        }
    }

}
