/*
 * Shows the alarms of the active touch view in an editable three-column table (id, description,
 * horn), with buttons to add, delete and import alarms. Every change goes through the actuator,
 * which changes the view; the panel then calls load, which copies the view's alarms into the table
 * model and enables delete only when rows exist. Add, delete and import act on currentTouchView,
 * which load sets, while cell edits act on the view director's active view. Observer callbacks for
 * view, language and property changes all lead into load.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.alarms;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewChangeObserver;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.tools.PropertyPanel;
import com.callazo.green.builder.userinterface.graphical.tools.Tool;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAssistant;
import com.callazo.green.builder.userinterface.graphical.tools.ToolChangeObserver;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanelAbstract;
import com.callazo.green.common.FileNameUtils;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.ActiveLanguageChangeObserver;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewAlarmsActuator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TouchViewAlarmsToolPanel extends ToolPropertiesPanelAbstract implements TextAreaCellListener,
                                                                                     PropertyPanel, ViewObserver, ToolChangeObserver,
                                                                                     ActiveLanguageChangeObserver, ViewChangeObserver {
    private JPanel alarmPanel;
    /**
     * Replaced in createButtonPanel by the button actually placed on the panel;
     * activateDeleteButton enables or disables whatever instance is stored here at the time.
     */
    private JButton deleteButton = new JButton();
    private String title;
    private TouchViewAlarmTable alarmTable;
    /**
     * Null until load receives a TouchViewAdapter, and set back to null when load receives any
     * other view type.
     */
    private TouchViewAdapter currentTouchView = null;
    private ToolAssistant toolAssistant;
    private TouchViewAlarmsActuator actuator;
    private ViewDirector viewDirector;
    private ImportAlarmsFileChooser importAlarmsFileChooser;
    /**
     * Replaced with a fresh reporter before each import, so each import reports its errors through
     * its own instance.
     */
    private ImportAlarmsErrorReporter importAlarmsErrorReporter;
    private LanguageInfo languageInfo;

    public TouchViewAlarmsToolPanel(ViewDirector viewDirector, ToolAssistant toolAssistant,
                                    TouchViewAlarmsActuator actuator, LanguageInfo languageInfo,
                                    ModificationObservable modificationObservable) {
        this.viewDirector = viewDirector;
        this.toolAssistant = toolAssistant;
        this.actuator = actuator;
        this.languageInfo = languageInfo;
        this.title = this.languageInfo.getText("tools.bacview-alarms-title");
        this.importAlarmsFileChooser = new ImportAlarmsFileChooser(languageInfo);
        this.importAlarmsErrorReporter = new ImportAlarmsErrorReporter();

        // Setup language and view change observers
        modificationObservable.addActiveLanguageObserver(this, true);
        modificationObservable.addViewFlagObserver(this, true);


        // Must run after viewDirector is assigned, because buildAlarmColumnModel reads the
        // viewDirector field rather than a parameter when it builds the description column.
        createPanel(viewDirector, languageInfo);
    }

    /**
     * A null view or a TouchViewAdapter is stored as is; any other view type clears
     * currentTouchView. The table model is refilled only when a touch view is present, so in the
     * other cases the table keeps its previous rows and the delete button follows that old row
     * count.
     */
    public void load(View view) {
        if (view == null || (view instanceof TouchViewAdapter)) {
            this.currentTouchView = (TouchViewAdapter) view;
        } else {
            this.currentTouchView = null;
        }
        if (currentTouchView != null) {
            TouchViewAlarmTableModel alarmTableModel = (TouchViewAlarmTableModel) this.alarmTable.getModel();
            alarmTableModel.setAlarmValues(this.currentTouchView.getAlarms());
        }
        // Delete is enabled only when the model holds at least one row, so an empty alarm list
        // leaves it disabled.
        activateDeleteButton((alarmTable.getModel().getRowCount() > 0));
    }


    private void activateDeleteButton(boolean activate) {
        this.deleteButton.setEnabled(activate);
    }

    private void createPanel(ViewDirector viewDirector, LanguageInfo languageInfo) {
        alarmPanel = new JPanel();
        alarmPanel.setLayout(new BoxLayout(alarmPanel, BoxLayout.Y_AXIS));

        alarmPanel.add(createAlarmsDisplay(viewDirector, languageInfo));

        // The vertical glue takes up the remaining height, keeping the alarm display at the top of
        // the panel.
        alarmPanel.add(Box.createVerticalGlue());  //occupy all available space in top
    }

    private Component createAlarmsDisplay(final ViewDirector viewDirector, LanguageInfo languageInfo) {
        // build Main panel and add border
        JPanel alarmsMainPanel = new JPanel();
        alarmsMainPanel.setLayout(new BoxLayout(alarmsMainPanel, BoxLayout.Y_AXIS));
        alarmsMainPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("tools.bacview-alarm-title")));


        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        // Empty border of 0 top, 10 left, 5 bottom and 10 right pixels around the buttons and
        // table.
        innerPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));
        innerPanel.add(createButtonPanel(languageInfo));
        innerPanel.add(Box.createRigidArea(new Dimension(0, 1)));

        // create table
        // set up the event listeners
        EditorFocusLostListener focusListener = new EditorFocusLostListener();

        // The column model is built before the table exists, so the shared focus listener is
        // handed the table only afterwards, on the next line.
        this.alarmTable = new TouchViewAlarmTable(new TouchViewAlarmTableModel(viewDirector),
                                                  buildAlarmColumnModel(languageInfo, focusListener),
                                                  languageInfo.getFont());

        focusListener.setTable(this.alarmTable);

        JScrollPane scrollPane = new JScrollPane(this.alarmTable);
        // A white viewport makes the empty area below the last row match the table background.
        scrollPane.getViewport().setBackground(Color.white);

        innerPanel.add(scrollPane);
        innerPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        alarmsMainPanel.add(innerPanel);
        return alarmsMainPanel;
    }

    private TableColumnModel buildAlarmColumnModel(LanguageInfo languageInfo, EditorFocusLostListener focusListener) {
        TableColumnModel columnModel = new DefaultTableColumnModel();

        // The model indexes 0, 1 and 2 must match the order in which the columns are added below.
        // The id and description columns also receive this panel as their text-area listener, so
        // their editors call textAreaCellEventOccurred; the horn column does not.
        TableColumn alarmColumn = TouchViewAlarmTableColumn.createAlarmIdColumn(0, languageInfo.getText("tools.bacview-alarm-column-heading-1"),
                                                                                new AlarmIdCellEditorListener(),
                                                                                focusListener,
                                                                                this,
                                                                                languageInfo.getFont());

        TableColumn descriptionColumn = TouchViewAlarmTableColumn.createAlarmDescriptionColumn(1, languageInfo.getText("tools.bacview-alarm-column-heading-2"),
                                                                                               new AlarmDescriptionCellEditorListener(),
                                                                                               focusListener,
                                                                                               this,
                                                                                               languageInfo.getFont(),
                                                                                               viewDirector);

        TableColumn useHornColumn = TouchViewAlarmTableColumn.createUseHornColumn(2, languageInfo.getText("tools.bacview-alarm-column-heading-3"),
                                                                                  new AlarmHornCellEditorListener(),
                                                                                  focusListener);

        columnModel.addColumn(alarmColumn);
        columnModel.addColumn(descriptionColumn);
        columnModel.addColumn(useHornColumn);

        return columnModel;
    }


    private JPanel createButtonPanel(LanguageInfo languageInfo) {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        // The add button is not kept, because its state never changes. The delete button is stored
        // so load can enable or disable it.
        addButton(buttonPanel, VbImage.IMAGE_ADD.getIcon(), VbImage.IMAGE_ADD_PRESSED.getIcon(),
                  languageInfo.getText("tools.bacview-add-button-label"),
                  new AddButtonListener());

        this.deleteButton = addButton(buttonPanel, VbImage.IMAGE_REMOVE.getIcon(), VbImage.IMAGE_REMOVE_PRESSED.getIcon(),
                                      languageInfo.getText("tools.bacview-delete-button-label"),
                                      new DeleteButtonListener());

        buttonPanel.add(Box.createHorizontalGlue());

        // The import button uses the same icon for its normal and pressed states.
        addButton(buttonPanel, VbImage.IMAGE_OPEN.getIcon(), VbImage.IMAGE_OPEN.getIcon(),
                languageInfo.getText("touchview.import-alarms-label"),
                new ImportButtonListener());


        // size panel appropriately
        int maxButtonHeight = VbImage.IMAGE_MOVE_DOWN_PRESSED.getImage().getHeight();
        // Height is fixed to the image height of IMAGE_MOVE_DOWN_PRESSED. Preferred width is 240,
        // maximum width is unbounded and minimum width is 1, so BoxLayout stretches the row
        // horizontally and never vertically.
        buttonPanel.setPreferredSize(new Dimension(240, maxButtonHeight));
        buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxButtonHeight));
        buttonPanel.setMinimumSize(new Dimension(1, maxButtonHeight));
        // The strut comes after the import button, leaving a 5-pixel gap at the right edge.
        buttonPanel.add(Box.createHorizontalStrut(5));  // 5 pixel wide strut

        return buttonPanel;
    }

    public JPanel getPanel() {

        return alarmPanel;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Grows the edited row to the editor component's preferred height and tells the column's
     * renderer that height through addSize. For example, if a wrapped text editor now prefers 48
     * pixels, the row becomes 48 pixels tall. This assumes the event source is a DefaultCellEditor
     * and the cell renderer is a TextAreaCellRenderer; any other type causes a ClassCastException.
     */
    public void textAreaCellEventOccurred(TextAreaCellEditorEvent tace) {
        int row = alarmTable.getEditingRow();
        int col = alarmTable.getEditingColumn();  // get currently edited column

        alarmTable.setRowHeight(row, ((DefaultCellEditor) tace.getSource()).getComponent().getPreferredSize().height);
        ((TextAreaCellRenderer) alarmTable.getCellRenderer(row, col)).addSize(alarmTable, row, col,
                                                                              ((DefaultCellEditor) tace.getSource()).getComponent().getPreferredSize().height);
    }

    /**
     * Adds an alarm through the actuator, repaints the view, reloads the table and fires an insert
     * event. It then selects the last row and scrolls it into view.
     */
    private class AddButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            actuator.addAlarm(currentTouchView, this);

            toolAssistant.repaint();
            load(currentTouchView);
            alarmTable.tableChanged(new TableModelEvent(alarmTable.getModel(), alarmTable.getSelectedRow(), alarmTable.getSelectedRow(), alarmTable.getSelectedColumn(), TableModelEvent.INSERT));
            alarmTable.getSelectionModel().setSelectionInterval(alarmTable.getRowCount() - 1, alarmTable.getRowCount() - 1);

            setScrollAreaToVisibleRow();
        }
    }

    private class DeleteButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The selected index is taken before the reload because load and the delete event can
            // change the selection. An alarm is removed only when a row is selected (index 0 or
            // more).
            int selectedIndex = alarmTable.getSelectedRow();
            if (selectedIndex >= 0) {
                actuator.removeAlarm(currentTouchView, alarmTable.getSelectedRow(), this);
            }

            toolAssistant.repaint();
            load(currentTouchView);
            alarmTable.tableChanged(new TableModelEvent(alarmTable.getModel(), alarmTable.getSelectedRow(), alarmTable.getSelectedRow(), alarmTable.getSelectedColumn(), TableModelEvent.DELETE));
            if (alarmTable.getRowCount() > 0) {
                // if deleting last row, setSelection to the row above
                if (alarmTable.getRowCount() <= selectedIndex) {
                    selectedIndex--;
                }
                alarmTable.getSelectionModel().setSelectionInterval(selectedIndex, selectedIndex);
            }
        }
    }

    private class ImportButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The dialog is modal and centred on the alarm panel. Cancelling, or closing it with
            // an error, leaves the view unchanged.
            int returnVal = importAlarmsFileChooser.showOpenDialog(alarmPanel);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = importAlarmsFileChooser.getSelectedFile();
                importAlarmsErrorReporter = new ImportAlarmsErrorReporter();
                // Any errors the actuator finds while importing go to the reporter, which shows
                // each one in a dialog. The table is reloaded afterwards either way, and the last
                // row is selected.
                actuator.importAlarms(file, currentTouchView, this, importAlarmsErrorReporter);
                toolAssistant.repaint();
                load(currentTouchView);
                alarmTable.tableChanged(new TableModelEvent(alarmTable.getModel(), alarmTable.getSelectedRow(), alarmTable.getSelectedRow(), alarmTable.getSelectedColumn(), TableModelEvent.INSERT));
                alarmTable.getSelectionModel().setSelectionInterval(alarmTable.getRowCount() - 1, alarmTable.getRowCount() - 1);

                setScrollAreaToVisibleRow();
            }
        }
    }

    /**
     * Scrolls to the selected cell. It is used after add and import, once the last row has been
     * selected.
     */
    private void setScrollAreaToVisibleRow() {
        alarmTable.scrollRectToVisible(alarmTable.getCellRect(alarmTable.getSelectedRow(), alarmTable.getSelectedColumn(), true));
    }

    /**
     * Writes the edited id to the row selected in the table, in the view director's active view
     * rather than currentTouchView. The row is selected again after the actuator call, so the
     * edited row stays highlighted.
     */
    private class AlarmIdCellEditorListener implements CellEditorListener {
        public void editingStopped(ChangeEvent e) {
            int row = alarmTable.getSelectedRow();
            String editedAlarmId = ((CellEditor) e.getSource()).getCellEditorValue().toString();
            actuator.setAlarmId((TouchViewAdapter) viewDirector.getActiveView(), row, editedAlarmId, this);
            // restore the selection to the edited row

            alarmTable.getSelectionModel().setSelectionInterval(row, row);
        }

        public void editingCanceled(ChangeEvent e) {
            // do nothing
        }
    }

    /**
     * Same flow as the id listener, for the description text of the selected row.
     */
    private class AlarmDescriptionCellEditorListener implements CellEditorListener {
        public void editingStopped(ChangeEvent e) {
            int row = alarmTable.getSelectedRow();
            String editedDescription = ((CellEditor) e.getSource()).getCellEditorValue().toString();
            actuator.setAlarmDescription((TouchViewAdapter) viewDirector.getActiveView(), row, editedDescription, this);
            // restore the selection to the edited row

            alarmTable.getSelectionModel().setSelectionInterval(row, row);
        }

        public void editingCanceled(ChangeEvent e) {
            // do nothing
        }
    }

    private class AlarmHornCellEditorListener implements CellEditorListener {
        public void editingStopped(ChangeEvent e) {
            int row = alarmTable.getSelectedRow();
            // Boolean.parseBoolean returns true only for the text "true", in any letter case, so
            // any other editor value stores false.
            boolean editedUseHorn = Boolean.parseBoolean(((CellEditor) e.getSource()).getCellEditorValue().toString());
            actuator.setAlarmUseHorn((TouchViewAdapter) viewDirector.getActiveView(), row, editedUseHorn, this);
            // restore the selection to the edited row

            alarmTable.getSelectionModel().setSelectionInterval(row, row);
        }

        public void editingCanceled(ChangeEvent e) {
            // do nothing
        }
    }

    /**
     * Tool changes do not affect the alarm list.
     */
    public void toolChange(Tool newTool) {
        // do nothing
    }

    /**
     * A change to view properties is handled like a change of active view, by reloading the table
     * from that view.
     */
    public void viewPropertiesModified(View view) {
        activeViewChanged(view);
    }

    public void activeViewChanged(View newView) {
        this.load(newView);
    }

    /**
     * A change of active language also reloads the table from the given view.
     */
    public void activeLanguageChanged(View newView) {
        this.load(newView);
    }

    public void viewOpened(View newView) {
        // do nothing
    }

    public void viewClosed(View closedView) {
        // do nothing
    }

    public void viewSaved(View savedView) {
        // do nothing
    }

    /**
     * Any change to a view's content reloads the table from the changed view.
     */
    public void viewChange(View changedView) {
        this.load(changedView);
    }

    /**
     * JFileChooser keeps its default accept-all filter, and addChoosableFileFilter makes this
     * added filter the current one when the dialog opens.
     */
    private class ImportAlarmsFileChooser extends JFileChooser {

        public ImportAlarmsFileChooser(final LanguageInfo languageInfo) {
            setDialogTitle(languageInfo.getText("touchview.import-alarms-window-title"));
            addChoosableFileFilter(new FileFilter() {
                public boolean accept(File f) {
                    // Directories are accepted so the user can browse into them. A file matches
                    // only when FileNameUtils.getExtension returns exactly ".equipment".
                    return f.isDirectory() || ".equipment".equals(FileNameUtils.getExtension(f));
                }

                public String getDescription() {
                    return languageInfo.getText("touchview.import-alarms-file-description");
                }
            });
        }

    }

    /**
     * Each reported message opens a modal error dialog over the alarm panel, with the message
     * inserted into the localized import-error text.
     */
    public class ImportAlarmsErrorReporter implements ImportAlarmInteraction {
        public void reportError(String message) {
            JOptionPane.showMessageDialog(alarmPanel,
                                          languageInfo.getText("touchview.import-alarms-error", new Object[]{message}),
                                          languageInfo.getText("preferences.error-title"),
                                          JOptionPane.ERROR_MESSAGE);
        }
    }
}
