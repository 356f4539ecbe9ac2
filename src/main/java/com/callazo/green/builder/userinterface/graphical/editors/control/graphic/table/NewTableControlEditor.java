/*
 * Lets the user choose the layout of a new table control in a modal dialog: either one of twelve
 * preset configurations shown as drawn previews in a list, or a custom grid sized by row and
 * column spinners. edit builds the dialog on first use, shows it, and after it is hidden turns the
 * choice into a CreationResponse, keeping the chosen or newly built table in editedTable.
 * applyEdits later reads the same widgets to set up a given control with that choice. Every way of
 * leaving the dialog goes through close, which hides it and records whether the choice was
 * confirmed.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.table;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.control.TableControlActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NewTableControlEditor implements CreationEditor
{
    private JScrollPane scroll;
    private JList list;
    private JRadioButton predefinedRadioButton;
    private JRadioButton customRadionButton;
    private JDialog dialog;
    /**
     * True only when the dialog was last left by OK, Enter or a double click in the list. edit
     * reads it after the modal dialog returns.
     */
    private boolean result = false;
    private JButton okButton = null;
    private TableControl editedTable;
    /**
     * Used as the list's selection background, which the renderer then paints as the fill of the
     * selected preview.
     */
    private static final Color CHOICE_SELECTED_COLOR = new Color(204, 204, 255);
    private JLabel rowLabel;
    private JLabel columnLabel;
    private JSpinner rowField;
    private JSpinner columnField;		
    private Component parent;
    private LanguageInfo lookup;
    private TableControlActuator tableControlActuator;
    private ViewDirector viewDirector;

    public NewTableControlEditor(Component parent, LanguageInfo lookup, TableControlActuator tableControlActuator,
                                 ViewDirector viewDirector)
    {
        this.parent = parent;
        this.lookup = lookup;
        this.tableControlActuator = tableControlActuator;
        this.viewDirector = viewDirector;

    }

    /**
     * Blocks in setVisible until close hides the dialog. A predefined choice with no list
     * selection returns CANCELED, just as a cancelled dialog does.
     */
    public CreationResponse edit()
    {
        setupUIForNewControl();

        dialog.setVisible(true);

        if (!result)
            return CreationResponse.CANCELED;

        if (customRadionButton.isSelected()) {
            // Builds a fresh table from the spinner values rather than using a list entry.
            editedTable = createCustomTable();
            return CreationResponse.CUSTOM_CHOSEN;
        } else {
            TableControl selectedTable = (TableControl)list.getSelectedValue();
            if (selectedTable == null)
                return CreationResponse.CANCELED;
            else {
                editedTable = selectedTable;
                return CreationResponse.DEFAULT_CHOSEN;
            }
        }
    }

    /**
     * Uses the widget state left by edit; setupUIForNewControl builds the dialog only if edit has
     * not already done so. The custom branch takes its counts from editedTable, which edit sets
     * only when it returns CUSTOM_CHOSEN. The list index equals the configuration number because
     * getAllChoices adds configurations 0 to 11 in order, so the third preview gives
     * setConfiguration(2).
     */
    public CreationResponse applyEdits(Control control) {
        setupUIForNewControl();
        if (customRadionButton.isSelected()) {
            ((TableControl)control).createTable(editedTable.getTable().getRowCount(), editedTable.getTable().getColumnCount());
            return CreationResponse.CUSTOM_CHOSEN;
        }
        else {
            int configurationSelection = list.getSelectedIndex();
            ((TableControl)control).setConfiguration(configurationSelection);
            return CreationResponse.DEFAULT_CHOSEN;
        }
    }

    private TableControl createCustomTable()
    {
        // The spinner models hold Integer values kept between 1 and 99.
        int rowCount = ((Integer)rowField.getValue()).intValue();
        int columnCount = ((Integer)columnField.getValue()).intValue();

        TableControl tableControl = new TableControl();
        tableControl.createTable(rowCount, columnCount);
        return tableControl;
    }

    private void setupUIForNewControl()
    {
        // The dialog and its widgets are built once; later calls reuse them along with the last
        // radio and spinner state.
        if (dialog != null)
            return;

        // parent must be a JFrame for this cast; true makes the dialog modal.
        dialog = new JDialog((JFrame)parent, true);
        dialog.setSize(300, 500);
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setTitle(lookup.getText("table-editor-table-selection-title"));

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        dialog.getContentPane().add(mainPanel);
        mainPanel.add(panel, BorderLayout.CENTER);
        mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);

        customRadionButton = new JRadioButton(lookup.getText("table-editor-custom"));
        predefinedRadioButton = new JRadioButton(lookup.getText("table-editor-pre-defined"));
        ButtonGroup group = new ButtonGroup();
        group.add(predefinedRadioButton);
        group.add(customRadionButton);
        // Starting on predefined leaves the list enabled and the spinners disabled.
        predefinedRadioButton.setSelected(true);

        // The list panel must be built before the custom panel, because getCustomPanel calls
        // enableThingsAppropriately, which uses list and scroll.
        panel.add(getListPanel());
        panel.add(Box.createVerticalStrut(10));
        panel.add(new JSeparator());
        panel.add(Box.createVerticalStrut(10));
        panel.add(getCustomPanel());

        panel.setSize(300, 500);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // One listener serves both radio buttons, so the enabled widgets follow whichever button
        // is selected.
        ChangeListener changes = new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                enableThingsAppropriately();
            }
        };
        customRadionButton.addChangeListener(changes);
        predefinedRadioButton.addChangeListener(changes);

        // setupListeners makes okButton the default button, so getButtonPanel must have created it
        // above.
        setupListeners();
    }

    private JPanel getButtonPanel()
    {
        okButton = new JButton(new AbstractAction(lookup.getText("general.ok"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // handle save
                close(true);
            }
        });

        JButton cancelButton = new JButton(new AbstractAction(lookup.getText("general.cancel"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // handle cancel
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

    private JPanel getCustomPanel()
    {
        // Each spinner starts at 2 and steps by 1 between 1 and 99.
        rowField = new JSpinner(new SpinnerNumberModel(2, 1, 99, 1));
        columnField = new JSpinner(new SpinnerNumberModel(2, 1, 99, 1));
        rowLabel = new JLabel(lookup.getText("table-editor-initial-rows"));
        columnLabel = new JLabel(lookup.getText("table-editor-initial-columns"));

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(customRadionButton, BorderLayout.NORTH);

        panel.add(Box.createHorizontalStrut(20), BorderLayout.WEST);

        // An unbounded width with a 22-pixel height lets BoxLayout stretch the spinners across the
        // panel without making them taller.
        Dimension dim = new Dimension(Integer.MAX_VALUE, 22);
        rowField.setMaximumSize(dim);
        columnField.setMaximumSize(dim);
        JPanel rowAndColumnPanel = new JPanel();
        rowAndColumnPanel.setLayout(new BoxLayout(rowAndColumnPanel, BoxLayout.Y_AXIS));
        panel.add(rowAndColumnPanel, BorderLayout.CENTER);
        rowAndColumnPanel.add(rowLabel);
        rowAndColumnPanel.add(rowField);
        rowAndColumnPanel.add(Box.createVerticalStrut(5));
        rowAndColumnPanel.add(columnLabel);
        rowAndColumnPanel.add(columnField);

        // Sets the starting enabled state for the predefined selection.
        enableThingsAppropriately();
        customRadionButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        rowField.setAlignmentX(Component.LEFT_ALIGNMENT);
        columnField.setAlignmentX(Component.LEFT_ALIGNMENT);
        rowLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        columnLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        rowAndColumnPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        return panel;
    }

    private JPanel getListPanel()
    {
        Vector choices = getAllChoices();

        JPanel panel = new JPanel(new BorderLayout());
        JPanel listPanel = new JPanel(new BorderLayout());
        panel.add(predefinedRadioButton, BorderLayout.NORTH);
        panel.add(Box.createHorizontalStrut(20), BorderLayout.WEST);
        panel.add(listPanel);
        // The list holds TableControl objects, which Renderer draws as pictures instead of text.
        list = new JList(choices);
        scroll = new JScrollPane(list);
        listPanel.add(scroll);

        Dimension size = new Dimension(200, 200);
        listPanel.setPreferredSize(size);
        listPanel.setSize(size);

        list.setCellRenderer(new Renderer());
        list.setBackground(Color.black);
        list.setSelectionBackground(CHOICE_SELECTED_COLOR);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        list.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        listPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        predefinedRadioButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The third preset, configuration 2, is selected when the dialog opens.
        list.setSelectedIndex(2);
        return panel;
    }

    private Vector getAllChoices()
    {
        Vector choices = new Vector();
        // Twelve presets, configurations 0 to 11, each stored at the vector position matching its
        // number.
        for (int index = 0; index < 12; index++)
            addTableChoice(choices, index);
        return choices;
    }

    private void addTableChoice(List choices, int number)
    {
        TableControl table = new TableControl();
        table.setConfiguration(number);
        table.suppressSmallIcon(true);
        choices.add(table);
    }

    /**
     * One label is reused for every row. getListCellRendererComponent stores that row's table and
     * picks a foreground color, and paint then uses that color to fill the whole cell rather than
     * to draw text.
     */
    private class Renderer extends JLabel implements ListCellRenderer
    {
        private TableControl currentTable = null;
        private Dimension size = new Dimension();

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus)
        {
            currentTable = (TableControl)value;
            if (currentTable != null) {
                Rectangle rect = currentTable.getBounds();
                // Each row is as tall as its table plus 10, leaving 5 pixels above and below,
                // since paint shifts down by 5; a table 60 high gives a 70-pixel row.
                size.setSize(list.getWidth(), rect.height + 10);
                setPreferredSize(size);
            }

            if (list.isEnabled()) {
                // The foreground becomes the cell fill: CHOICE_SELECTED_COLOR when selected, black
                // otherwise, and dark gray for every row while the list is disabled.
                if (isSelected)
                    setForeground(list.getSelectionBackground());
                else
                    setForeground(Color.black);
            } else
                setForeground(Color.DARK_GRAY);
            return this;
        }

        public void paint(Graphics g)
        {
            g.setColor(getForeground());
            Dimension size = getSize();

            // get rid of old stuff
            g.fillRect(0, 0, size.width, size.height);
            g.setColor(Color.white);
            g.drawRect(0, 0, size.width, size.height);

            if (currentTable != null) {
                // Moving the table to the origin lets the translate below place it alone.
                currentTable.setLocation(0, 0);

                // Centers the table horizontally: in a cell 200 wide, a table 120 wide gives x =
                // 100 - 60 = 40.
                int x = size.width / 2 - currentTable.getBounds().width / 2;

                g.translate(x, 5);
                currentTable.paint((Graphics2D)g);
                // Undoes the translate so later painting with the same Graphics keeps its origin.
                g.translate(-x, -5);
            }
        }
    }

    /**
     * The two modes exclude each other: custom disables the list and enables the spinners and
     * labels, and predefined does the reverse.
     */
    private void enableThingsAppropriately()
    {
        boolean isCustom = false;
        if (customRadionButton.isSelected())
            isCustom = true;

        list.setEnabled(!isCustom);
        scroll.setEnabled(!isCustom);
        rowLabel.setEnabled(isCustom);
        columnLabel.setEnabled(isCustom);
        rowField.setEnabled(isCustom);
        columnField.setEnabled(isCustom);
    }

    private void close(boolean save)
    {
        // Hiding ends the modal setVisible in edit, which then reads result.
        dialog.setVisible(false);
        result = save;
    }

    private void setupListeners()
    {
        // Closing from the title bar is routed to the windowClosing handler, so it counts as
        // Cancel.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                close(false);
            }
        });

        list.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A double click confirms the clicked preset just as OK would.
                if (e.getClickCount() == 2)
                    close(true);
            }
        });

        // Escape cancels while any component in the dialog has focus.
        dialog.getRootPane().registerKeyboardAction(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                close(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Enter presses OK.
        dialog.getRootPane().setDefaultButton(okButton);
    }

}
