package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 *
 * ListPanel is a plain panel containing a JTable that contains the list entries
 * and a pair of buttons by which entries may be added or deleted. The
 * constructor is meant to be called from a swing thread.
 *
 * An interface can be provided to be notified when the list changes.
 *
 */
public class EditableListPanel extends JPanel implements InternationalizationObserver
{
  /**
   * A constructor
   *
   * @param languageInfo
   *          Source of localized strings
   */
  public EditableListPanel(LanguageInfo languageInfo)
  {
    // The field must be set before init and initResources run, since initResources reads it to
    // load icons and tooltips.
    this.languageInfo = languageInfo;

    // init must come first: initResources sets icons on addButton and deleteButton, which init
    // creates.
    init();
    initResources();
  }

  /**
   * A method for initializing this panel. The object are instantiated and a
   * few properties set.
   */
  private void init()
  {
    //
    // Lay this panel out along the y-axis. Initialize it and all its
    // subcomponents.
    //
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    //
    // Create the JPanel that will hold the JTable and a pair of buttons. It
    // with have a titled border.
    //
    titleBorderPanel = new JPanel();
    titleBorderPanel.setLayout(new BoxLayout(titleBorderPanel, BoxLayout.X_AXIS));

    JPanel borderPanel = new JPanel();
    borderPanel.setLayout(new BoxLayout(borderPanel, BoxLayout.X_AXIS));
    borderPanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 5, 5));

    //
    // Create the table. Tell it to use a custom table model.
    //
    editableList = new JTable(new ListTableModel());

    //
    // The list will never allow multiple selections - it only allow single
    // selections.
    //
    editableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Removing the header leaves a bare one-column list with no column title above it.
    editableList.setTableHeader(null);
    editableList.setShowGrid(false);

    //
    // Create a cell editor and cell renderer for the list entries. Add a
    // custom cell editor listener for the editors
    //
    EntryNameCellEditor entryNameCellEditor = new EntryNameCellEditor();
    // This listener copies the edited text back through setValue, so observers are notified of
    // in-place edits as well as adds and deletes.
    entryNameCellEditor.addCellEditorListener(listCellEditorListener);
    // Leaving the text field ends the edit, so an entry is committed even when the user clicks
    // elsewhere without pressing Enter.
    entryNameCellEditor.getComponent().addFocusListener(new EditorFocusLostListener());
    editableList.setDefaultEditor(Object.class, entryNameCellEditor);

    EntryNameCellRenderer entryNameCellRenderer = new EntryNameCellRenderer();
    editableList.setDefaultRenderer(Object.class, entryNameCellRenderer);

    //
    // Set the background color of the table to white.
    //
    editableList.setBackground(Color.WHITE);
    
    //
    // Set the preferred size of the list. Put the list into a scroll pane,
    // give the scroll pane's view port a white background color,
    //
    editableList.setPreferredScrollableViewportSize(new Dimension(200, 80));

    scroller = new JScrollPane(editableList);
    scroller.getViewport().setBackground(Color.WHITE);

    //
    // Create a panel that will hold the add and delete buttons.
    // Set its layout to have the components organized along the y-axis.
    // Create the buttons. Set them to be transparent.
    //
    JPanel addSubtractPanel = new JPanel();
    addSubtractPanel.setLayout(new BoxLayout(addSubtractPanel, BoxLayout.Y_AXIS));
    addButton = new JButton();
    addButton.addActionListener(addRowButtonListener);
    // With no fill and no border, only the icons set in initResources show, so a missing icon
    // leaves an invisible button.
    addButton.setContentAreaFilled(false);
    addButton.setBorder(null);
    
    deleteButton = new JButton();
    deleteButton.addActionListener(removeRowButtonListener);
    deleteButton.setContentAreaFilled(false);
    deleteButton.setBorder(null);
    
    //
    // Add components to the panel that holds the two buttons. These include
    // the buttons, some glue to cause the button group to be aligned with the
    // top of the list that contains the entries
    //
    addSubtractPanel.add(Box.createRigidArea(new Dimension(0,7)));
    addSubtractPanel.add(addButton);
    addSubtractPanel.add(Box.createRigidArea(new Dimension(0,7)));
    addSubtractPanel.add(deleteButton);
    addSubtractPanel.add(Box.createVerticalGlue());

    //
    // Add the scroller and the button panel to the border panel. Add the
    // border panel to the titled border panel with a small amount of spacing
    // to get some spacing between the border and the components. Then add
    // the titled border panel to this panel.
    //
    borderPanel.add(scroller);
    borderPanel.add(Box.createRigidArea(new Dimension(7,0)));
    borderPanel.add(addSubtractPanel);
    titleBorderPanel.add(borderPanel);

    add(titleBorderPanel);
  }

  /**
   * A method for initializing properties of objects using resource bundles.
   * This method will be called each time resources are set.
   */
  private void initResources()
  {
    // Runs again on every language change, so icons and tooltips are replaced rather than added.
    addButton.setIcon(languageInfo.getImageIcon("add-green.png"));
    addButton.setDisabledIcon(languageInfo.getImageIcon("add-green-disabled.png"));
    addButton.setPressedIcon(languageInfo.getImageIcon("add-green-pressed.png"));
    addButton.setToolTipText(languageInfo.getText("button.add.tooltip"));

    deleteButton.setIcon(languageInfo.getImageIcon("remove-red.png"));
    deleteButton.setDisabledIcon(languageInfo.getImageIcon("remove-red-disabled.png"));
    deleteButton.setPressedIcon(languageInfo.getImageIcon("remove-red-pressed.png"));
    deleteButton.setToolTipText(languageInfo.getText("button.delete.tooltip"));
  }

  /**
   * Set the title of this panel. The title will appear as a titled border.
   */
  public void setTitle(String title)
  {
    // Replaces the whole border; calling this again swaps the title rather than stacking borders.
    titleBorderPanel.setBorder(BorderFactory.createTitledBorder(title));
  }

  /**
   * Stores the new language info and reloads the localized resources.
   */
  public void languageInfoChanged(LanguageInfo languageInfo)
  {
    this.languageInfo = languageInfo;
    initResources();
  }

  /**
   * Returns the values stored in the table.
   *
   * @return A list to hold the values in the table.
   */
  public List getValues()
  {
    // The model returns a copy, so changing the returned list does not change the table.
    return ((ListTableModel) editableList.getModel()).getValues();
  }

  /**
   * Sets the values displayed by the JTable.
   *
   * @param values
   *          A list containing the values that will be displayed.
   */
  public void setValues(List values)
  {
    ((ListTableModel) editableList.getModel()).setValues(values);
    // Observers are notified even when the model ignored nothing; each call fires exactly one
    // notification.
    notifyChanged();
  }

  /**
   * Sets the value to display in a row.
   *
   * @param value
   *          The value to set.
   * @param row
   *          The row that contains the value to be changed.
   */
  public void setValue( Object value, int row )
  {
    ( (ListTableModel) editableList.getModel() ).setValueAt( value, row );
    // Observers are notified even if row was out of range and the model left the entries
    // unchanged.
    notifyChanged();
  }

  /**
   * Adds a row to the table.
   *
   * @param value
   *          The value to insert.
   * @param row
   *          The row after which the insertion will occur.
   */
  public void addRow(Object value, int row)
  {
    // The model inserts after row, so with row 2 of 5 entries the new value lands at index 3; with
    // row -1 or the last row it is appended.
    int addedRow = ((ListTableModel) editableList.getModel()).addRow(value, row);

    // Selecting the new row makes a further add insert directly after it, keeping repeated adds in
    // order.
    editableList.getSelectionModel().setSelectionInterval( addedRow, addedRow );
    scroller.getViewport().scrollRectToVisible(editableList.getCellRect( addedRow, 0, false) );
    
    notifyChanged();
  }

  /**
   * Deletes a row from the table. The row selected after the row is deleted
   * will be the row found after the one was deleted. If only one row is left,
   * then it will selected. If there are no more rows left, then after the
   * deletion, a row will not be selected.
   *
   * @param row
   *          The row to remove.
   * @return True if the row was deleted.
   */
  public boolean deleteRow(int row)
  {
    // An out-of-range row, such as -1 when nothing is selected, is refused and no notification is
    // sent.
    if (((ListTableModel) editableList.getModel()).deleteRow(row))
    {
      int nextSelectableRow = -1;

      if (editableList.getRowCount() > 0)
      {
        // Deleting the last row, e.g. row 4 of 5, leaves 4 rows, so selection moves to the new
        // last row, 3; otherwise the row that slid up into the deleted index is selected.
        if (row >= editableList.getRowCount())
          nextSelectableRow = editableList.getRowCount() - 1;
        else
          if (row < editableList.getRowCount())
            nextSelectableRow = row;
      }

      // With no rows left nothing is selected and nothing is scrolled.
      if (nextSelectableRow > -1)
      {
        editableList.getSelectionModel().setSelectionInterval( nextSelectableRow,
                                                               nextSelectableRow );
        scroller.getViewport().scrollRectToVisible(
                                                    editableList.getCellRect( nextSelectableRow,
                                                                              0, true ) );
      }

      notifyChanged();

      return true;
    }

    return false;
  }

  /**
   * This class implements a table model for displaying list entries.
   */
  private class ListTableModel extends AbstractTableModel
  {
    /**
     * A list containing the entries being displayed.
     */
    private List entries = new ArrayList();

    /**
     * Method setValues sets the values displayed by the JTable.
     */
    public void setValues(List entries)
    {
      // A defensive copy keeps later changes to the caller's list out of the table; null clears
      // it.
      if (entries != null)
        this.entries = new ArrayList(entries);
      else
        this.entries = new ArrayList();

      fireTableDataChanged();
    }

    /**
     * Method getValues gives a copy of the values stored by the JTable.
     */

    public List getValues()
    {
      return new ArrayList(this.entries);
    }

    /**
     * Method setValueAt sets the specified value at the specified row. The
     * column value is ignored as this is any table with only one column.
     *
     * @param value
     *          The value to set.
     * @param row
     *          The row for which the value is to be set.
     */

    public void setValueAt(Object value, int row)
    {
      // Out-of-range rows are ignored silently and fire no table event.
      if (row > -1 && row < entries.size() )
      {
        entries.set(row,value);
        fireTableDataChanged();
      }
    }

    /**
     * Returns the number of columns used by this table model.
     */
    public int getColumnCount()
    {
      return 1;
    }

    /**
     * Returns the number of rows in the table.
     */
    public int getRowCount()
    {
      return entries.size();
    }

    /**
     * Gets the name identified by the specified column and row.
     */
    public Object getValueAt(int row, int column)
    {
      return entries.get(row);
    }

    /**
     * Gets the name identified by the specified row.
     */
    public Object getValueAt(int row)
    {
      return entries.get(row);
    }

    /**
     * Returns true. All cells in this implementation of a model are editable.
     */
    public boolean isCellEditable(int row, int column)
    {
      return true;
    }

    /**
     * Returns the row in which the specified object (compared by identity)
     * was found, or -1 if it is not in the list.
     */
    public int indexOf(Object entry)
    {
      for (int index = 0; index < entries.size(); index++)
      {
        // Compares by identity, not equals, so two equal strings in different rows are told apart.
        if (entry == entries.get(index))
        {
          return index;
        }
      }

      return -1;
    }

    /**
     * Inserts a value immediately after the given row. If row is -1, or if
     * there is no row after it, the value is appended to the end of the
     * table.
     *
     * @return The row at which the value was added.
     */
    public int addRow(Object entry, int row)
    {
      int addedRow = -1;

      //
      // Insert one past the given row.
      //
      if (row > -1)
        row++;
      
      // When row equals size, i.e. the old last row was given, the else branch appends, which is
      // the same position.
      if ( row > -1 && row < entries.size() )
      {
        entries.add(row, entry);
        addedRow = row;
      }
      else
      {
        entries.add(entry);
        addedRow = entries.size() - 1;
      }

      // A full data change event is fired rather than a row insert, so the table redraws all rows.
      fireTableDataChanged();
      
      return addedRow;
    }

    /**
     * Removes a row from the model.
     */
    public boolean deleteRow(int row)
    {
      if (row > -1 && row < entries.size())
      {
        entries.remove(row);
        fireTableDataChanged();
        return true;
      }

      return false;
    }
  }

  /**
   * This class is a cell editor for the list entries. It can show a
   * validation tip below the edited cell.
   */
  private class EntryNameCellEditor extends DefaultCellEditor
  {
    /**
     * Stuff used to display editor validation messages.
     */
    protected Popup validationPopup = null;

    protected JToolTip validationTip = null;

    protected Timer timer = null;

    protected final Color VALIDATION_TIP_FOREGROUND_COLOR = new Color(244, 52, 0);

    /**
     * A constructor
     */
    public EntryNameCellEditor()
    {
      super(new JTextField());
      // The validation tip hides itself 4000 ms after it is shown; one-shot so it does not fire
      // again.
      timer = new Timer(4000, new TimerAction());
      timer.setRepeats(false);
    }

    /**
     * Cancels the cell editing and lets the table handle field entries.
     */
    public void cancelCellEditing()
    {
      hideValidationTip();
      super.cancelCellEditing();
    }

    /**
     * Stops cell editing. Every entry is currently accepted as valid.
     */
    public boolean stopCellEditing()
    {
      // Always true, so stopCellEditing never rejects an entry and the tip branch does not run.
      boolean isValid = true;
      
      if (!isValid)
      {
        //
        // Display the error message and return false indicating that the
        // validation of this cell editor is not valid.
        //
        popupValidationTip(languageInfo.getText("tools.bacview-tool.screens.popup-validation-tip"));
        return false;
      }
      else
      {
        hideValidationTip();
      }

      //
      // Let DefaultCellEditor handle anything else
      //
      return super.stopCellEditing();
    }

    /**
     * Pops up a validation message below the editor component.
     */
    protected void popupValidationTip(String validationTipText)
    {
      // Hides any earlier tip first so at most one popup exists at a time.
      hideValidationTip();

      // getLocationOnScreen throws if the component is not showing, so the tip is only shown for a
      // visible editor with non-empty text.
      if (editorComponent.isShowing() && validationTipText != null && validationTipText.length() > 0)
      {
        validationTip = editorComponent.createToolTip();
        validationTip.setTipText(validationTipText);
        validationTip.setForeground(VALIDATION_TIP_FOREGROUND_COLOR);

        Point componentLocation = editorComponent.getLocationOnScreen();

        // Places the tip 10 pixels right of the editor's left edge and 10 pixels below its bottom
        // edge, in screen coordinates.
        Point offsetFromComponent = new Point(componentLocation.x + 10, editorComponent.getHeight()
            + componentLocation.y + 10);

        PopupFactory popupFactory = PopupFactory.getSharedInstance();

        validationPopup = popupFactory.getPopup(editorComponent, validationTip, offsetFromComponent.x, offsetFromComponent.y);

        validationPopup.show();
        // Starting after show makes the 4000 ms count from when the tip appears.
        timer.start();
      }
    }

    /**
     * Removes a displayed error message.
     */
    protected void hideValidationTip()
    {
      if (validationPopup != null)
      {
        validationPopup.hide();
        validationPopup = null;

        if (validationTip != null)
          validationTip.getUI().uninstallUI(validationTip);
      }

      // Stopping the timer keeps a pending expiry from hiding a later tip early.
      if (timer.isRunning())
        timer.stop();
    }

    /**
     * A listener to hide the tooltip after a preset interval.
     */
    protected class TimerAction implements ActionListener
    {
      public void actionPerformed(ActionEvent e)
      {
        hideValidationTip();
      }
    }
  }

  /**
   * This cell renderer paints entries with the table's selection and focus
   * colors.
   */
  private class EntryNameCellRenderer extends DefaultTableCellRenderer
  {
    /**
     * The default table font of the look and feel.
     */
    private Font tablesFont;

    /**
     * EntryNameCellRenderer's consturctor
     */
    public EntryNameCellRenderer()
    {
      tablesFont = UIManager.getFont("Table.font");
    }

    /**
     * The method return this table cell component. It will display the value
     * passed in as an argument.
     */
    public java.awt.Component getTableCellRendererComponent(
                                                             JTable table,
                                                             Object value,
                                                             boolean isSelected,
                                                             boolean hasFocus,
                                                             int row,
                                                             int column )
    {
      if ( isSelected )
      {
        super.setForeground( table.getSelectionForeground() );
        super.setBackground( table.getSelectionBackground() );
      }
      else
      {
        super.setForeground( table.getForeground() );
        super.setBackground( table.getBackground() );
      }

      if ( hasFocus )
      {
        // Uses the look and feel's focus border so the focused cell matches ordinary tables.
        setBorder( UIManager.getBorder( "Table.focusCellHighlightBorder" ) );
        if ( ! isSelected && table.isCellEditable( row, column ) )
        {
          Color col;

          col = UIManager.getColor( "Table.focusCellForeground" );
          
          // Look and feels may not define these colors, so null keeps the selection or table
          // colors set above.
          if ( col != null )
            super.setForeground( col );
          
          col = UIManager.getColor( "Table.focusCellBackground" );
      
          if ( col != null )
            super.setBackground( col );
        }
      }
      else
      {
        setBorder( noFocusBorder );
      }

      // setValue sets the label text from value, which draws the entry's toString form.
      setValue(value);

      return this;
    }
  }
  
  /**
   * Override SetEnabled so that if this list is set not enabled, then
   * no elements in the list can be selected.
   */
  public void setEnabled(boolean enable)
  {
    super.setEnabled(enable);
    
    addButton.setEnabled(enable);
    deleteButton.setEnabled(enable);
    editableList.setEnabled(enable);
    // Making the viewport non-opaque when disabled lets the parent background show through,
    // marking the list as inactive.
    scroller.getViewport().setOpaque(enable);
  }
  
  /**
   * This ActionListener will add a new entry to the list.
   */
  private class AddRowButtonListener implements ActionListener
  {
    /**
     * Perform actions in response to the button click
     */
    public void actionPerformed(ActionEvent event)
    {
      int selectedRow = editableList.getSelectedRow();
      // selectedRow is -1 when nothing is selected, which appends the placeholder at the end.
      addRow(new String("?????"), selectedRow);
    }
  }

  /**
   * Listens for the add button to be clicked
   */
  private ActionListener addRowButtonListener = new AddRowButtonListener();
  
  /**
   * This ActionListener will remove an entry from this list
   */
  private class RemoveRowButtonListener implements ActionListener
  {
    /**
     * Perform actions in response to button click
     */
    public void actionPerformed(ActionEvent event)
    {
      int selectedRow = editableList.getSelectedRow();
      // With nothing selected this passes -1, which deleteRow refuses, so the button does nothing.
      deleteRow(selectedRow);
    }
  }

  /**
   * Listens for the remove button to be clicked
   */
  private ActionListener removeRowButtonListener = new RemoveRowButtonListener();
  
  /**
   * This focus listener will validate the data entered into the table when 
   * You click away from the entry
   */
  private class EditorFocusLostListener implements FocusListener
  {
    public void focusGained(FocusEvent e)
    {
    }

    public void focusLost(FocusEvent e)
    {
      // Guards against focus leaving after editing already ended, when getCellEditor would be
      // null.
      if (editableList.isEditing())
        editableList.getCellEditor().stopCellEditing();
    }
  }
  
  /**
   * A cell editor listener to let you know when a cell is done editing
   */
  private class ListCellEditorListener implements CellEditorListener
  {
    /**
     * Listens for editing stopped on a cell
     */
    public void editingStopped(ChangeEvent event)
    {
      // Assumes the edited row is the selected row, which single selection mode makes likely; with
      // no selection the lead row, where typing starts an edit, is used instead.
      int row = editableList.getSelectedRow();
      if (row < 0)
        row = editableList.getSelectionModel().getLeadSelectionIndex();
      Object entry = ((ListTableModel)editableList.getModel()).getValueAt(row);
      String editedEntryName = ((CellEditor)event.getSource()).getCellEditorValue().toString();
      
      // Only a changed name is written back, so ending an edit without changes does not notify
      // observers.
      if (!entry.toString().equals(editedEntryName))
      {
        setValue(editedEntryName, row);
      }
    }

    /**
     * If the cell editing gets cancelled
     */
    public void editingCanceled(ChangeEvent event)
    {
      //Do nothing if editing cancelled
    }
  }

  /**
   * An interface that will be notified when a list changes. Pass the list
   * object to the listener.
   */
  public interface ListChangedListener
  {
    public void listChanged(List list);
  }

  /**
   * A listeners that will respond to cell editing actions
   */
  private ListCellEditorListener listCellEditorListener = new ListCellEditorListener();
    
  /**
   * This thing handles adding and removing listeners to this object.
   */
  protected ObservableOverlord observableOverlord = new ObservableOverlord();

  /**
   * Source of localized text and images
   */
  private LanguageInfo languageInfo;
  
  //***********************************************************************
  // Swing gui variables
  //***********************************************************************

  private JPanel titleBorderPanel;
  private JButton addButton;
  private JButton deleteButton;
  private JTable editableList;
  private JScrollPane scroller;

  
  /**
   * Add an observer that will be called if any of the values in the
   * list changes.
   */
  public void addListChangeListener(ListChangedListener observer, boolean inSwingThread)
  {
    // inSwingThread is passed on to say whether this observer should be called on the Swing
    // thread.
    observableOverlord.addObserver(observer, inSwingThread);
  }

  /**
   * Remove a previously added listener from the group of listeners
   */
  public void removeListChangeListener(ListChangedListener observer)
  {
    observableOverlord.removeObserver(observer);
  }

  /**
   * Notify the observers that the list has changed
   */
  protected void notifyChanged()
  {
    // Each observer receives a fresh copy of the values, so one observer's changes do not reach
    // another.
    observableOverlord.notifyObservers(new ObserverNotification()
    {
      public void notify(Object observer)
      {
        ((ListChangedListener) observer).listChanged(((ListTableModel)editableList.getModel()).getValues());
      }
    });
  }
}
