package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.table;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableDeal;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.HTMLViewer;
import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.common.HelpLink;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A dialog for controlling the minimum size of the selected row or column.  It can change the size type and value.
 */
public class TableSizeDialog {

    private static Dimension DIALOG_SIZE = new Dimension(260, 150);
    private static int TEXT_FIELD_HEIGHT = 22;
    public static int SET_COLUMN_WIDTH_TYPE = 0;
    public static int SET_ROW_HEIGHT_TYPE = 1;
    private TableDeal table;
    private ViewDirector viewDirector;
    private LanguageInfo lookup;
    private JDialog theDialog;
    private JDialog owner;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private int sizeType = SET_COLUMN_WIDTH_TYPE;
    private List applyToCells = null;
    private TableCellSizeListener repaintListener = null;
    private JRadioButton defaultMinimumSizeButton;
    private JRadioButton customMinimumSizeButton;
    private JTextField customMinimumSizeField;
    private Dimension dialogDimensions = null;
    private Point dialogLocation = null;
    private HelpLink activeHelpLink = HelpLinks.HELP_LINK_25;

    /**
     * Listener for use by objects that need to update when the size values change.
     */
    public interface TableCellSizeListener {
        /**
         * Tells the listener to repaint itself at this time.
         */
        public void repaint();
    }

    /**
     * Creates a dialog window for the table editor.
     * @param owner The dialog that owns this dialog.
     * @param viewDirector A way to access the current view resources.
     * @param lookup A way to find text for the GUI.
     */
    public TableSizeDialog(JDialog owner, ViewDirector viewDirector, LanguageInfo lookup) {
        // The owner is stored before setupUI runs because the inner dialog is created with it as
        // its parent.
        this.owner = owner;
        this.viewDirector = viewDirector;
        this.lookup = lookup;

        // Builds every control once; later calls to showSizeDialog and refresh reuse the same
        // dialog and components.
        setupUI();
    }

    /**
     * Displays this dialog.
     * @param table The table being edited.
     * @param titleResourceKey The key to the text to use for the title.
     * @param type The type of sizing method.  Use SET_ROW_HEIGHT_TYPE or SET_COLUMN_WIDTH_TYPE.
     * @param applyToCells a list containing the cells for which the settings should be applied.  Each element contains
     * a java.awt.Point with the locations of the cells in the table to update.
     * @param repaintListener Notified to repaint after the edits are applied, may be null.
     */
    public void showSizeDialog(TableDeal table, String titleResourceKey, int type, List applyToCells, TableCellSizeListener repaintListener) {
        this.table = table;
        this.repaintListener = repaintListener;
        // The title is looked up on every show because one dialog instance serves both row and
        // column sizing.
        theDialog.setTitle(lookup.getText(titleResourceKey));
        sizeType = type;
        this.applyToCells = applyToCells;
        // The first show uses the fixed 260 by 150 size; after any close, the size the user left
        // it at is reused.
        if (dialogDimensions == null) {
            theDialog.setSize(DIALOG_SIZE);
        } else {
            theDialog.setSize(dialogDimensions);
        }

        // The dialog is centred on its parent only until it has been closed once; after that it
        // reopens where it was left.
        if (dialogLocation == null) {
            theDialog.setLocationRelativeTo(theDialog.getParent());
        } else {
            theDialog.setLocation(dialogLocation);
        }

        // The dialog is modal, so this call blocks until close disposes it, and the edits have
        // been applied or dropped by then.
        theDialog.setVisible(true);
    }

    /**
     * Refresh to the specified table object, type and location.  Basically this provides a warm start for the dialog
     * when working with a new table.
     * @param table The table being edited.
     * @param refreshType The type of sizing method.  Use SET_ROW_HEIGHT_TYPE or SET_COLUMN_WIDTH_TYPE.
     * @param applyToCells a list containing the cells for which the settings should be applied.  Each element contains
     * a java.awt.Point with the locations of the cells in the table to update.
     */
    public void refresh(TableDeal table, int refreshType, List applyToCells) {
        // With no active view nothing is updated, so the labels and values from the previous
        // refresh remain.
        if (viewDirector.getActiveView() == null) {
            return;
        }

        // Update the texts and help link that might be different between row and column type.
        if (refreshType == SET_COLUMN_WIDTH_TYPE) {
            customMinimumSizeButton.setText(lookup.getText("table-editor-use-custom-minimum-width"));
            setActiveHelpLink(HelpLinks.HELP_LINK_25);
        } else {
            customMinimumSizeButton.setText(lookup.getText("table-editor-use-custom-minimum-height"));
            setActiveHelpLink(HelpLinks.HELP_LINK_26);
        }

        // Find the sizing for the first cell specified, it may be a row or column depending on the row type.
        if (applyToCells != null && applyToCells.size() > 0) {
            // Only the first cell decides the displayed value, even when the list holds cells from
            // several rows or columns.
            Point cellLocation = (Point)applyToCells.get(0);
            // Point x is the column and y is the row, so getCell receives them as row then column.
            FlowControl cell = table.getCell(cellLocation.y, cellLocation.x);
            // An empty cell leaves the size controls as they were, not reset to default.
            if (cell != null) {

                // Set the values for the Minimum Size section.
                if (refreshType == SET_COLUMN_WIDTH_TYPE) {
                    changeMinimumSize(table.getUserMinimumColumnWidth(cellLocation.x));                    
                } else {
                    changeMinimumSize(table.getUserMinimumRowHeight(cellLocation.y));
                }
            }
        }
    }

    /**
     * Creates the dialog window object and sets up its contents.
     */
    private void setupUI() {

        // Modal with an empty title; showSizeDialog sets the title before each display.
        theDialog = new JDialog(owner, "", true);
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(getMainPanel());
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        mainPanel.add(getButtonPanel());
        theDialog.getContentPane().add(mainPanel);
        // Enter activates OK, so okButton must already exist, which getButtonPanel guarantees by
        // running first.
        theDialog.getRootPane().setDefaultButton(okButton);
        // Listeners are attached only after both panels have created the buttons and the field
        // they refer to.
        setupListeners();
        equateEscapeWithClose();
    }

    /**
     * Gets the panel window that will be in the upper part of the dialog.  It contains all of the settings controls.
     */
    private JPanel getMainPanel() {
        JPanel panel = new JPanel();

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));

        defaultMinimumSizeButton = new JRadioButton(lookup.getText("table-editor-use-default-minimum-size"), true);
        // Starts with the width text; refresh changes it to the height text for row sizing.
        customMinimumSizeButton = new JRadioButton(lookup.getText("table-editor-use-custom-minimum-width"));
        ButtonGroup group = new ButtonGroup();
        group.add(defaultMinimumSizeButton);
        group.add(customMinimumSizeButton);

        JPanel customSizePanel = new JPanel();
        customSizePanel.setLayout(new BoxLayout(customSizePanel, BoxLayout.X_AXIS));

        // Minimum custom size controls.
        customMinimumSizeField = new ViewBuilderTextField();
        // The document admits digits only, which keeps the text parseable except when it is empty.
        customMinimumSizeField.setDocument(new NumberOnlyDocument());
        // Not editable at first, matching the default radio button being selected.
        customMinimumSizeField.setEditable(false);
        customMinimumSizeField.setPreferredSize(new Dimension(65, TEXT_FIELD_HEIGHT));
        customMinimumSizeField.setMinimumSize(new Dimension(20, TEXT_FIELD_HEIGHT));
        customMinimumSizeField.setMaximumSize(new Dimension(65, TEXT_FIELD_HEIGHT));
        customSizePanel.add(customMinimumSizeButton);
        customSizePanel.add(Box.createRigidArea(new Dimension(5, 0)));
        customSizePanel.add(customMinimumSizeField);
        customSizePanel.add(Box.createHorizontalGlue());

        // Alignment 0 lines both rows up on the left edge in the vertical BoxLayout.
        defaultMinimumSizeButton.setAlignmentX(0f);
        innerPanel.add(defaultMinimumSizeButton);
        customSizePanel.setAlignmentX(0f);
        innerPanel.add(customSizePanel);
        innerPanel.add(Box.createVerticalGlue());
        
        panel.add(innerPanel);

        return panel;
    }

    /**
     * Gets the panels for the control buttons in the lower part of the dialog window.
     */
    private JPanel getButtonPanel() {
        okButton = new JButton(lookup.getText("general.ok"));
        cancelButton = new JButton(lookup.getText("general.cancel"));
        helpButton = new JButton(lookup.getText("general.help"));

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createRigidArea(new Dimension(5, 0)));
        panel.add(cancelButton);
        panel.add(Box.createRigidArea(new Dimension(5, 0)));        
        panel.add(helpButton);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    /**
     * Sets up all of the objects that will listen to various controls on the window.
     */
    private void setupListeners() {
        defaultMinimumSizeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                customMinimumSizeField.setEditable(false);
            }
        });

        customMinimumSizeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                customMinimumSizeField.setEditable(true);
                // Focus is requested after the current event so it lands after the radio button
                // has finished its own focus handling.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        customMinimumSizeField.requestFocus();
                    }
                });
            }
        });        

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                close(true);
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                close(false);
            }
        });

        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                getHelp();
            }
        });
    }

    /**
     * To make escape the equivalent of the cancel button.
     */
    private void equateEscapeWithClose() {
        // Guards against a call before the dialog has been created; setupUI always creates it
        // first.
        if (theDialog == null) return;

        JRootPane rootPane = theDialog.getRootPane();
        rootPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Closes the dialog box and applies the values based on the operation.
     * @param apply Set to true if the values should be saved.  If it is false then the values should be cancelled.
     */
    private void close(boolean apply) {
        if (apply) {
            try {
                applyEdits();
            } catch (NumberFormatException e) {
                // The custom size is empty or out of range; keep the dialog open for correction.
                customMinimumSizeField.requestFocus();
                return;
            }
        }

        // Save the size properties.
        gatherDialogProperites();

        // Dispose hides the dialog; it can be shown again because setVisible recreates the native
        // window.
        theDialog.dispose();
    }

    /**
     * Changes the settings of the minimum size button switching the type of selection and the text of the box for a custom size.
     * @param newSize The new size to assign to the minimums or -1 if it should be changed to default.  Otherwise it sets the
     * second button to be on and displays the size.
     */
    private void changeMinimumSize(int newSize) {
        // -1 marks the default minimum, shown as an empty, non-editable field.
        if (newSize == -1) {
            defaultMinimumSizeButton.setSelected(true);
            customMinimumSizeField.setEditable(false);
            customMinimumSizeField.setText("");
        } else {
            customMinimumSizeButton.setSelected(true);
            customMinimumSizeField.setEditable(true);
            customMinimumSizeField.setText(String.valueOf(newSize));
        }
    }

    /**
     * Applies changes made in the window to the cells.
     */
    private void applyEdits() {

        if (applyToCells != null) {
            Iterator cellIterator = applyToCells.iterator();
            while (cellIterator.hasNext()) {
                Point cellLocation = (Point) cellIterator.next();

                // A null size tells the table to use the default minimum.
                Integer newSize = null;
                // The new size is computed again for every cell, but it is the same value each
                // time.
                if (customMinimumSizeButton.isSelected()) {
                    // An empty custom field makes the Integer constructor throw
                    // NumberFormatException, which stops the remaining cells and the close.
                    newSize = new Integer(customMinimumSizeField.getText());
                }

                // Set the minimum width of the column or the minimum height of the row.
                if (sizeType == SET_COLUMN_WIDTH_TYPE) {
                    table.setCellMinimumWidth(cellLocation.x, newSize);
                } else {
                    table.setCellMinimumHeight(cellLocation.y, newSize);
                }
            }
        }

        // Called once after all cells are updated, and also when the list is null.
        if (repaintListener != null) {
            repaintListener.repaint();
        }
    }

    /**
     * Saves the size location and other values about the dialog window when it is closed.
     */
    private void gatherDialogProperites() {
        // Read before dispose so the values reflect what the user last saw.
        dialogDimensions = theDialog.getSize();
        dialogLocation = theDialog.getLocation();
    }

    /**
     * Sets the active help link.  The link retrieved when help is asked for.
     */
    private void setActiveHelpLink(HelpLink helpLink) {
        activeHelpLink = helpLink;
    }

    /**
     * Launches the viewer with the active help link.
     */
    private void getHelp() {
        HTMLViewer.runViewer(activeHelpLink.toString(), theDialog);
    }

    /**
     * An extension to PlainDocument that only allows numeric digits to be placed into the document.
     */
    private class NumberOnlyDocument extends PlainDocument {
        public void insertString(int i, String s, AttributeSet attributeSet) throws BadLocationException {

            // See if the string to be inserted is only digits.
            boolean onlyDigits = true;
            int characterCount = 0;
            // The loop stops at the first character that is not a digit; an empty string counts as
            // all digits and is passed through.
            while (characterCount < s.length() && onlyDigits) {
                char currentChar = s.charAt(characterCount);
                // Character.isDigit also accepts non-ASCII Unicode digits, which Integer parsing
                // also accepts.
                onlyDigits = Character.isDigit(currentChar);
                characterCount++;
            }

            // Only pass it on for insertion if it is all digits.
            if (onlyDigits) {
                // A mixed string, such as a paste of "12a", is rejected as a whole, not filtered.
                super.insertString(i, s, attributeSet);
            }
        }
    }

}
