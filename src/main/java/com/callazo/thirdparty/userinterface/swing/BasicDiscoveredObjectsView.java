/*
 * Shows the objects that the editor returns for this view's filter in a sortable, read-only Swing
 * table, and keeps the user's selection across every reload. initialize wires the parts in a fixed
 * order: it creates the filter, builds the panel and table, fills the table, sizes the columns,
 * and only then registers observers, so later visibility, filter and object changes on the editor
 * each lead to populateTable. Rows are kept in model order inside the table model, and the
 * TableSorter maps between that order and the on-screen order, so selection, navigation and
 * rendering each convert view rows to model rows or back. Double-click, Enter and the dialog's
 * next/previous callbacks all go through editSelectedObject, while subclasses may supply a popup
 * menu and a filter type.
 */
package com.callazo.thirdparty.userinterface.swing;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.swing.properties.BasicSwingPropertiesEditorDialog;
import com.callazo.green.toolscommon.properties.swing.properties.PropertiesUtility;
import com.callazo.green.toolscommon.utility.swing.table.TableSorter;
import com.callazo.green.toolscommon.utility.swing.table.TableUtility;
import com.callazo.thirdparty.foundation.DiscoveredDevice;
import com.callazo.thirdparty.foundation.DiscoveredObject;
import com.callazo.thirdparty.foundation.DiscoveredObjectsEditor;
import com.callazo.thirdparty.foundation.DiscoveredObjectsLord;
import com.callazo.thirdparty.foundation.EditorDocument;
import com.callazo.thirdparty.foundation.filters.BasicFilter;
import com.callazo.thirdparty.foundation.filters.FilterModifiedObserver;
import com.callazo.thirdparty.foundation.filters.editor.BasicFilterEditor;
import com.callazo.thirdparty.foundation.properties.ExtendedObjectPropertiesEditor;
import com.callazo.thirdparty.userinterface.swing.columns.Column;
import com.callazo.thirdparty.userinterface.swing.columns.DeviceIDColumn;
import com.callazo.thirdparty.userinterface.swing.columns.DeviceLocationColumn;
import com.callazo.thirdparty.userinterface.swing.columns.DeviceModelColumn;
import com.callazo.thirdparty.userinterface.swing.columns.DeviceNameColumn;
import com.callazo.thirdparty.userinterface.swing.columns.DeviceVendorIdColumn;
import com.callazo.thirdparty.userinterface.swing.columns.DeviceVendorNameColumn;
import com.callazo.thirdparty.userinterface.swing.columns.ObjectDescriptionColumn;
import com.callazo.thirdparty.userinterface.swing.columns.ObjectDiscoveryDateTimeColumn;
import com.callazo.thirdparty.userinterface.swing.columns.ObjectInstanceColumn;
import com.callazo.thirdparty.userinterface.swing.columns.ObjectNameColumn;
import com.callazo.thirdparty.userinterface.swing.columns.ObjectTypeColumn;
import com.callazo.thirdparty.userinterface.swing.properties.BasicFilterSwingEditor;
import com.callazo.thirdparty.userinterface.swing.properties.ExtendedObjectPropertiesSwingEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Subclasses that use a filter subtype override createFilter to build it, since the base version
 * constructs a plain BasicFilter.
 */
public class BasicDiscoveredObjectsView<E extends DiscoveredObjectsEditor, F extends BasicFilter>
{
	public interface SelectionListener
	{
		void selectionChanged();
	}

	public interface ContentsChangedObserver
	{
		void contentsChanged();
	}

	protected EditorDocument<E> editorDocument;
	protected LanguageInfo applicationLanguageInfo;
	protected F filter;

	private JPanel mainPanel;
	private MyTableModel tableModel;
	protected JTable table;
	/**
	 * Every column the view can show, built in createTablePanel before the model exists, because
	 * the model's constructor takes this array as its active columns.
	 */
	private Column[] allColumns;
	private JScrollPane scrollPane;
	protected ActionLord actionLord;
	private JPopupMenu popupMenu;
	/**
	 * Sits between tableModel and table; any row index read from the table is a view row and must
	 * go through modelIndex before it can index tableModel's list.
	 */
	private TableSorter tableSorter;

	/**
	 * Notified at the end of every populateTable, so observers hear about each reload, including
	 * the first one during initialize.
	 */
	private ObserverLord<ContentsChangedObserver> contentsChangedObserverLord = new ObserverLord<ContentsChangedObserver>();

	/**
	 * Must run before any other instance method, since table, tableModel and filter stay null
	 * until here. Observers are registered last so no reload arrives while the table is still
	 * being built.
	 */
	public void initialize(EditorDocument<E> editorDocument, ActionLord actionLord, LanguageInfo applicationLanguageInfo)
	{
		this.editorDocument = editorDocument;
		this.actionLord = actionLord;
		this.applicationLanguageInfo = applicationLanguageInfo;

		filter = createFilter();
		setupUI(applicationLanguageInfo);
		populateTable();
		autosizeColumns();

		setupObservers();
	}

	protected F createFilter()
	{
		return (F)new BasicFilter();
	}

	public F getFilter()
	{
		return filter;
	}

	/**
	 * Widths follow the values loaded by the first populateTable; after that the description
	 * column alone is capped at 200 pixels.
	 */
	private void autosizeColumns()
	{
		TableUtility.sizeTableColumnsToFitLargestValues(table);

		setMaximumColumnWidth(ObjectDescriptionColumn.class, 200);
	}

	private void setMaximumColumnWidth(Class columnClass, int maximum)
	{
		// Compares classes exactly, so a subclass of columnClass does not match; -1 means no
		// active column has that class and nothing is changed.
		int columnIndex = ListUtil.indexOf(tableModel.activeColumns, new ListUtil.Criteria<Column>()
		{
			public boolean matches(Column column)
			{
				return column.getClass() == columnClass;
			}
		});
		if (columnIndex != -1)
		{
			TableColumn column = table.getColumnModel().getColumn(columnIndex);
			if (column.getPreferredWidth() > maximum) // Only reset it if it's actually too wide
				column.setPreferredWidth(maximum);
		}
	}

	public JComponent getComponent()
	{
		return mainPanel;
	}

	/**
	 * The header label sits at the top and the scrolled table fills the remaining space.
	 */
	private void setupUI(LanguageInfo applicationLanguageInfo)
	{
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(createHeader(), BorderLayout.NORTH);
		scrollPane = new JScrollPane(createTablePanel());
		mainPanel.add(scrollPane, BorderLayout.CENTER);
	}

	private JComponent createHeader()
	{
		JLabel label = new JLabel("Discovered BACnet Objects");
		Font font = label.getFont();
		label.setFont(font.deriveFont(Font.BOLD, font.getSize() + 2));
		label.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		return PropertiesUtility.createCenteredHorizontallyComponent(label);
	}

	/**
	 * buildAllColumns has to run first because MyTableModel copies allColumns in its constructor.
	 * The sorter wraps the model and is given the header so header clicks sort the rows;
	 * AUTO_RESIZE_OFF keeps the widths set by autosizeColumns and lets the scroll pane scroll
	 * sideways.
	 */
	private Component createTablePanel()
	{
		buildAllColumns(applicationLanguageInfo);
		tableModel = new MyTableModel();
		tableSorter = new TableSorter(tableModel);
		table = new MyTable(tableSorter);
		tableSorter.setTableHeader(table.getTableHeader());
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setRowSelectionAllowed(true);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		return table;
	}

	/**
	 * Returns one shared Renderer for every cell, so JTable's per-class default renderers, chosen
	 * from getColumnClass, are not used.
	 */
	private class MyTable extends JTable
	{
		private Renderer renderer;

		private MyTable(TableModel dm)
		{
			super(dm);
			renderer = new Renderer();
		}

		@Override
		public TableCellRenderer getCellRenderer(int row, int column)
		{
			return renderer;
		}
	}

	/**
	 * Keeps its own list of rows in model order; the sorter's modelIndex results index this list
	 * directly.
	 */
	private class MyTableModel extends AbstractTableModel
	{
		private List<DiscoveredObject> discoveredObjects = new ArrayList<DiscoveredObject>();
		private Column[] activeColumns;

		private MyTableModel()
		{
			activeColumns = allColumns;
		}

		/**
		 * Copies the given list into the model's own list, so later changes to the caller's list
		 * reach the table only through another setData.
		 */
		public void setData(List<DiscoveredObject> discoveredObjects)
		{
			this.discoveredObjects.clear();
			this.discoveredObjects.addAll(discoveredObjects);
			fireTableDataChanged();
		}

		public int getRowCount()
		{
			return discoveredObjects.size();
		}

		public int getColumnCount()
		{
			return activeColumns.length;
		}

		@Override
		public String getColumnName(int column)
		{
			if (column < 0 || column >= activeColumns.length)
				return null;
			return activeColumns[column].getName();
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			DiscoveredObject discoveredObject = discoveredObjects.get(rowIndex);
			return activeColumns[columnIndex].getValue(discoveredObject);
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return false;
		}

		/**
		 * List.remove drops only the first equal element for each entry, and one change event then
		 * covers the whole batch.
		 */
		public void removeItems(List<DiscoveredObject> objects)
		{
			Iterator<DiscoveredObject> iterator = objects.iterator();
			while (iterator.hasNext())
			{
				DiscoveredObject discoveredObject = iterator.next();
				discoveredObjects.remove(discoveredObject);
			}
			fireTableDataChanged();
		}

		int indexOf(DiscoveredObject object)
		{
			return discoveredObjects.indexOf(object);
		}

		/**
		 * Gives null for any index outside 0 to size - 1 instead of throwing.
		 */
		DiscoveredObject get(int index)
		{
			if (index < 0 || index > discoveredObjects.size() - 1)
				return null;
			return discoveredObjects.get(index);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			return allColumns[columnIndex].getColumnClass();
		}
	}

	/**
	 * The same component paints every cell, so each property set for one cell must be set again
	 * for the next; defaultTextColor is the foreground captured at construction and restores
	 * normal text after a grey row.
	 */
	private class Renderer extends DefaultTableCellRenderer
	{
		private Color defaultTextColor;
		private Color backgroundColorA;
		private Color backgroundColorB;

		private Renderer()
		{
			defaultTextColor = getForeground();
			backgroundColorA = Color.white;
			backgroundColorB = Color.lightGray.brighter();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// Passes false for hasFocus, so the focused cell gets no focus border.
			Component component = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);

			// A row can only be hidden when hidden objects are shown, so only then is the text
			// colour switched; row is a view row and is mapped to its model row before the
			// visibility check.
			if (filter.isShowHidden())
			{
				if (!editorDocument.getEditor().isVisible(tableModel.discoveredObjects.get(tableSorter.modelIndex(row))))
					setForeground(Color.GRAY);
				else
					setForeground(defaultTextColor);
			}
			// Selected rows keep the selection background set by the superclass; the rest
			// alternate by view row, so rows 0, 2, 4 are white and rows 1, 3, 5 light grey
			// whatever the sort order.
			if (!isSelected)
			{
				if (row % 2 == 0)
					setBackground(backgroundColorA);
				else
					setBackground(backgroundColorB);
			}
			return component;
		}
	}

	/**
	 * The order here is the initial column order on screen.
	 */
	private void buildAllColumns(LanguageInfo applicationLanguageInfo)
	{
		allColumns = new Column[]{new DeviceIDColumn(), new ObjectTypeColumn(applicationLanguageInfo), new ObjectNameColumn(), new ObjectDescriptionColumn(), new ObjectInstanceColumn(), new DeviceNameColumn(), new DeviceModelColumn(), new DeviceVendorIdColumn(), new DeviceVendorNameColumn(), new DeviceLocationColumn(), new ObjectDiscoveryDateTimeColumn()};
	}

	/**
	 * Each call wraps the listener in a new ListSelectionListener; events flagged as still
	 * adjusting, such as during a drag, are skipped so the listener hears only the settled
	 * selection.
	 */
	public void addSelectionListener(final SelectionListener selectionListener)
	{
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (!e.getValueIsAdjusting())
					selectionListener.selectionChanged();
			}
		});
	}

	/**
	 * Null both when nothing is selected and when more than one row is.
	 */
	public DiscoveredObject getSingleSelectedObject()
	{
		List<DiscoveredObject> objects = getSelectedObjects();
		if (objects.size() != 1)
			return null;
		return objects.get(0);
	}

	/**
	 * getSelectedRows lists view rows in ascending order, so the result follows on-screen order
	 * from top to bottom.
	 */
	public List<DiscoveredObject> getSelectedObjects()
	{
		List<DiscoveredObject> selectedObjects = new ArrayList<DiscoveredObject>();
		int[] selection = table.getSelectedRows();
		if (selection != null)
		{
			for (int index = 0; index < selection.length; index++)
			{
				int selectedRowIndex = selection[index];
				int modelRow = tableSorter.modelIndex(selectedRowIndex);
				selectedObjects.add(tableModel.discoveredObjects.get(modelRow));
			}
		}
		return selectedObjects;
	}

	/**
	 * Old objects are found with indexOf, so one survives a reload only if an equal object is in
	 * the new data. If none survive, firstSelectedRow is used: with firstSelectedRow 3 and 10 rows
	 * left, index 3 goes through viewIndex and is selected; with 2 rows left, view row 0 is
	 * selected; an empty table ends with nothing selected.
	 */
	private void resetSelectedObjects(List<DiscoveredObject> previouslySelectedObjects, int firstSelectedRow)
	{
		boolean selectedAnItem = false;
		table.clearSelection();
		Iterator<DiscoveredObject> iterator = previouslySelectedObjects.iterator();
		while (iterator.hasNext())
		{
			DiscoveredObject discoveredObject = iterator.next();
			int row = tableModel.discoveredObjects.indexOf(discoveredObject);
			if (row != -1)
			{
				int viewRow = tableSorter.viewIndex(row);
				table.getSelectionModel().addSelectionInterval(viewRow, viewRow);
				selectedAnItem = true;
			}
		}
		if (!selectedAnItem) // None of the previous selection remains, so select something close to it
		{
			if (firstSelectedRow != -1 && firstSelectedRow < tableModel.getRowCount()) // Keep the selection on the same row
			{
				int viewRow = tableSorter.viewIndex(firstSelectedRow);
				table.getSelectionModel().addSelectionInterval(viewRow, viewRow);
			}
			else if (tableModel.getRowCount() > 0)
				table.getSelectionModel().addSelectionInterval(0, 0);
		}
	}

	/**
	 * The old selection is read before setData, because fireTableDataChanged clears the table's
	 * selection; it is restored afterwards and observers are told last.
	 */
	protected void populateTable()
	{
		int firstSelectedRow = table.getSelectedRow();
		List<DiscoveredObject> previousSelection = getSelectedObjects();
		List<DiscoveredObject> discoveredObjects = editorDocument.getEditor().getObjects(filter, filter);
		tableModel.setData(discoveredObjects);
		resetSelectedObjects(previousSelection, firstSelectedRow);
		notifyContentsChanged();
	}

	/**
	 * Every editor callback reloads the whole table rather than applying just the listed objects
	 * or devices.
	 */
	private void setupObservers()
	{
		editorDocument.getEditor().addVisibilityObserver(new DiscoveredObjectsEditor.VisibilityObserver()
		{
			@Override
			public void objectVisibleChanged(List<DiscoveredObject> objects, boolean isVisible)
			{
				populateTable();
			}

			@Override
			public void deviceVisibleChanged(List<DiscoveredDevice> devices, boolean isVisible)
			{
				populateTable();
			}
		}, false);
		editorDocument.getEditor().addFilterModifiedObserver(new FilterModifiedObserver()
		{
			@Override
			public void filterModified(BasicFilter basicFilter)
			{
				populateTable();
			}
		}, true);
		editorDocument.getEditor().getDiscoveredObjectsLord().addObjectObserver(new DiscoveredObjectsLord.ObjectObserver()
		{
			@Override
			public void objectsRemoved(List<DiscoveredObject> removedObjects)
			{
				populateTable();
			}

			@Override
			public void devicesRemoved(List<DiscoveredDevice> removedDevices)
			{
				populateTable();
			}

			@Override
			public void objectsAdded(List<DiscoveredObject> addedObjects)
			{
				populateTable();
			}

			@Override
			public void devicesAdded(List<DiscoveredDevice> addedObjects)
			{
				populateTable();
			}
		}, true);
		// The popup opens on release of the right button. Any click first requests focus for the
		// table, and a double-click opens the editor only when exactly one row is selected.
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (e.getButton() == MouseEvent.BUTTON3)
					showPopup(e.getPoint());
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				table.requestFocus();
				if (e.getClickCount() == 2 && table.getSelectedRowCount() == 1)
					editSelectedObject();
			}
		});
		// JTable's UI keeps its own Enter binding in this input map, so replacing it here makes
		// Enter open the editor instead of moving the selection down a row.
		table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit_object");
		table.getActionMap().put("edit_object", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				editSelectedObject();
			}
		});

	}

	/**
	 * Opens a properties dialog on a filter editor that the document's editor builds for this
	 * view's filter; nothing here reloads the table.
	 */
	public void editFilter()
	{
		BasicFilterEditor basicFilterEditor = editorDocument.getEditor().editFilter(filter);
		BasicFilterSwingEditor filterSwingEditor = new BasicFilterSwingEditor(basicFilterEditor, applicationLanguageInfo);
		BasicSwingPropertiesEditorDialog dialog = new BasicSwingPropertiesEditorDialog(getWindow());
		dialog.show(filterSwingEditor);
	}

	/**
	 * Null while mainPanel is not inside a window.
	 */
	protected Window getWindow()
	{
		return SwingUtilities.getWindowAncestor(mainPanel);
	}

	/**
	 * The menu is built on first use and kept; when createPopup returns null, as the base version
	 * does, no menu appears. It shows only over an already-selected row, so a right-click never
	 * changes the selection and the menu acts on what is selected.
	 */
	private void showPopup(Point location)
	{
		if (popupMenu == null)
			popupMenu = createPopup();
		if (popupMenu == null)
			return;
		int viewRow = table.rowAtPoint(location.getLocation());
		if (viewRow == -1 || !table.isRowSelected(viewRow))
			return;
		aboutToShowPopup();
		popupMenu.show(table, location.x, location.y);
	}

	protected JPopupMenu createPopup()
	{
		return null;
	}

	/**
	 * Empty hook, called before each showing of the popup and only after the row check has passed.
	 */
	protected void aboutToShowPopup()
	{
	}

	/**
	 * The two overloads differ only in the container type; both build the item through
	 * createMenuItem.
	 */
	public static JMenuItem addMenuItem(JPopupMenu menu, Action action, KeyStroke keyStroke, Character mnemonic)
	{
		JMenuItem item = createMenuItem(action, keyStroke, mnemonic);
		menu.add(item);
		return item;
	}

	public static JMenuItem addMenuItem(JMenu menu, Action action, KeyStroke keyStroke, Character mnemonic)
	{
		JMenuItem item = createMenuItem(action, keyStroke, mnemonic);
		menu.add(item);
		return item;
	}

	/**
	 * A null keyStroke or mnemonic leaves that part of the item unset.
	 */
	private static JMenuItem createMenuItem(Action action, KeyStroke keyStroke, Character mnemonic)
	{
		JMenuItem item = new JMenuItem(action);
		if (keyStroke != null)
			item.setAccelerator(keyStroke);
		if (mnemonic != null)
			item.setMnemonic(mnemonic);
		return item;
	}

	/**
	 * Applies the change to every selected object at once; the editor is not asked about the
	 * current filter here.
	 */
	public void setVisibility(boolean isVisible)
	{
		editorDocument.getEditor().setObjectVisibility(getSelectedObjects(), isVisible);
	}

	/**
	 * Does nothing unless exactly one row is selected. The next/previous callbacks step through
	 * rows in on-screen sort order and also move the table's selection, so the table follows the
	 * object shown in the dialog.
	 */
	public void editSelectedObject()
	{
		List<DiscoveredObject> selectedObject = getSelectedObjects();
		if (selectedObject.size() != 1)
			return;
		ExtendedObjectPropertiesEditor propertiesEditor = editorDocument.getEditor().createDiscoveredObjectEditor(selectedObject.get(0), applicationLanguageInfo);
		BasicSwingPropertiesEditorDialog dialog = new BasicSwingPropertiesEditorDialog(getWindow());
		ExtendedObjectPropertiesSwingEditor swingEditor = new ExtendedObjectPropertiesSwingEditor(propertiesEditor, new ExtendedObjectPropertiesSwingEditor.NextPreviousInteraction()
		{
			public boolean hasNext(DiscoveredObject object)
			{
				return getNextObject(object) != null;
			}

			public boolean hasPrevious(DiscoveredObject object)
			{
				return getPreviousObject(object) != null;
			}

			public ExtendedObjectPropertiesEditor editNext(DiscoveredObject object)
			{
				DiscoveredObject nextObject = getNextObject(object);
				if (nextObject != null)
				{
					selectObject(nextObject);
					return editorDocument.getEditor().createDiscoveredObjectEditor(nextObject, applicationLanguageInfo);
				}
				return null;
			}

			public ExtendedObjectPropertiesEditor editPrevious(DiscoveredObject object)
			{
				DiscoveredObject previousObject = getPreviousObject(object);
				if (previousObject != null)
				{
					selectObject(previousObject);
					return editorDocument.getEditor().createDiscoveredObjectEditor(previousObject, applicationLanguageInfo);
				}
				return null;
			}
		});
		dialog.show(swingEditor);
	}

	private DiscoveredObject getNextObject(DiscoveredObject object)
	{
		return getNextOrPreviousObject(object, true);
	}

	private DiscoveredObject getPreviousObject(DiscoveredObject object)
	{
		return getNextOrPreviousObject(object, false);
	}

	/**
	 * Steps one view row from the object's position and maps back to the model. For example, an
	 * object at model row 5 shown at view row 2 gives view row 3 for next, then that row's model
	 * index. Null when the object is not in the table or the step leaves 0 to rowCount - 1.
	 */
	private DiscoveredObject getNextOrPreviousObject(DiscoveredObject object, boolean next)
	{
		int index = tableModel.indexOf(object);
		if (index == -1)
			return null;
		int sortedIndex = tableSorter.viewIndex(index);
		if (next)
			sortedIndex++;
		else
			sortedIndex--;
		if (sortedIndex < 0 || sortedIndex >= tableModel.getRowCount())
			return null;
		int nextModelIndex = tableSorter.modelIndex(sortedIndex);
		return tableModel.get(nextModelIndex);
	}

	/**
	 * Replaces the selection with the object's row and scrolls only vertically: the target
	 * rectangle keeps the viewport's current x and width, so the horizontal scroll position stays
	 * put.
	 */
	private void selectObject(DiscoveredObject object)
	{
		int modelRow = tableModel.indexOf(object);
		if(modelRow != -1)
		{
			int viewRow = tableSorter.viewIndex(modelRow);
			table.getSelectionModel().setSelectionInterval(viewRow,viewRow);
			Rectangle cellBounds = table.getCellRect(viewRow, 0, true);
			int scrolledX = scrollPane.getViewport().getViewPosition().x;
			int width = scrollPane.getViewport().getSize().width;
			Rectangle destinationBounds = new Rectangle(scrolledX,cellBounds.y, width, cellBounds.height);
			table.scrollRectToVisible(destinationBounds);
		}
	}

	/**
	 * Built anew on each call from the current selection; its fields are not updated afterwards.
	 */
	public SelectionInfo getSelectionInfo()
	{
		SelectionInfo selectionInfo = new SelectionInfo();
		List<DiscoveredObject> objects = getSelectedObjects();
		selectionInfo.hasSelection = !objects.isEmpty();
		determineHiddenSelectionState(objects, selectionInfo);
		return selectionInfo;
	}

	public class SelectionInfo
	{
		public boolean hasHiddenSelected;
		public boolean hasShownSelected;
		public boolean hasSelection;
	}

	/**
	 * With hidden objects filtered out, every selected object counts as shown. Otherwise the loop
	 * stops once both flags are true; a shown object followed by a hidden one ends the scan after
	 * two items.
	 */
	private void determineHiddenSelectionState(List<DiscoveredObject> objects, SelectionInfo selectionInfo)
	{
		if (!filter.isShowHidden())
		{
			selectionInfo.hasHiddenSelected = false;
			selectionInfo.hasShownSelected = !objects.isEmpty();
			return;
		}
		Iterator<DiscoveredObject> iterator = objects.iterator();
		while (iterator.hasNext() && (!selectionInfo.hasHiddenSelected || !selectionInfo.hasShownSelected))
		{
			DiscoveredObject discoveredObject = iterator.next();
			if (editorDocument.getEditor().isVisible(discoveredObject))
				selectionInfo.hasShownSelected = true;
			else
				selectionInfo.hasHiddenSelected = true;
		}
	}

	/**
	 * inEventQueue is passed straight to the ObserverLord for this observer.
	 */
	public void addContentsChangedObserver(ContentsChangedObserver observer, boolean inEventQueue)
	{
		contentsChangedObserverLord.addObserver(observer, inEventQueue);
	}

	public void removeContentsChangedObserver(ContentsChangedObserver observer)
	{
		contentsChangedObserverLord.removeObserver(observer);
	}

	private void notifyContentsChanged()
	{
		contentsChangedObserverLord.notifyObservers(new ObserverLord.ObserverNotification<ContentsChangedObserver>()
		{
			public void notify(ContentsChangedObserver observer)
			{
				observer.contentsChanged();
			}
		});
	}

	/**
	 * Counts rows in the table, meaning objects that passed the filter at the last reload, not
	 * every discovered object.
	 */
	public int getDiscoveredObjectCount()
	{
		return tableModel.getRowCount();
	}
}
