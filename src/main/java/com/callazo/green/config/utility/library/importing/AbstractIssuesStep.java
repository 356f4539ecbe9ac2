/*
 * Shows a wizard step that lists import conflicts in a read-only table filtered by severity, with
 * a button to save the listed messages to a text file and, when not in pre-import mode, an edit
 * button for the node of the selected row. The constructor builds the model, the UI and the
 * listeners in that order. displayed() skips the step through stepManager.goNext when the library
 * reports an error or the subclass's getConflicts has nothing. Otherwise it loads the model,
 * selects the smallest severity code present, sizes the columns and refilters. The radio buttons
 * feed getSeverityLevel into the model's filter, and table, save and edit all read the filtered
 * rows by the same row index.
 */
package com.callazo.green.config.utility.library.importing;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.config.controller.tasks.EditNodePropertiesTask;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.EditNodeSwingInteraction;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.ui.utility.FocusBorderlessTopAlignedTextCellRenderer;
import com.callazo.green.config.ui.utility.MultiLineTableCellRenderer;
import com.callazo.green.config.utility.ConfigUtility;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.controller.proxy.ImportConflict;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.ProxyConflictConstant;
import com.callazo.green.toolscommon.utility.swing.table.TableUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public abstract class AbstractIssuesStep implements StepInterface
{
	// gui bits
	private JButton editButton = new JButton("Edit...");
	private JButton saveButton = new JButton("Save Messages...");
	private ButtonGroup severityButtonGroup = new ButtonGroup();
	private JRadioButton criticalReportingLevelRadioButton = new JRadioButton("Critical Errors");
	private JRadioButton errorReportingLevelRadioButton = new JRadioButton("Non-Critical Errors");
	private JRadioButton warningReportingLevelRadioButton = new JRadioButton("Warnings");
	private JRadioButton allReportingLevelRadioButton = new JRadioButton("All");

	protected ConfigMainFrame configMainFrame;
	protected StepManager stepManager;
	protected LibraryInfo libraryContainer;

	private JTable table;
	private IssuesTableModel model;
	private JPanel mainPanel;
	private boolean isPreImport = false;
	/**
	 * Created in setupRenderers during construction and kept for the step's life, since
	 * severityLevelChanged uses it each time the step is displayed.
	 */
	private MultiLineTableCellRenderer multiLineRenderer = null;

	protected AbstractIssuesStep(ConfigMainFrame configMainFrame, StepManager stepManager,
	                             LibraryInfo libraryContainer)
	{
		this.configMainFrame = configMainFrame;
		this.stepManager = stepManager;
		this.libraryContainer = libraryContainer;

		model = new IssuesTableModel();
		table = new JTable(model);

		setupUI();
		setupListeners();
	}

	/**
	 * Supplies the ImportConflict elements to list; null or an empty list makes displayed() skip
	 * straight to the next step.
	 */
	protected abstract List getConflicts();

	public boolean displayed()
	{
		// An import error skips this step entirely, without listing any conflicts.
		if (libraryContainer.hasErrorOccurred())
		{
			stepManager.goNext();
			return true;
		}
		List conflicts = getConflicts();
		if (conflicts == null || conflicts.isEmpty())
		{
			stepManager.goNext();
		}
		else
		{
			// The model is first loaded with whatever level is currently selected; the level
			// chosen just below replaces it when severityLevelChanged refilters.
			model.setItems(conflicts, getSeverityLevel());
			int[] severityLevels = model.getSeverityLevelsPresent();
			// Levels come back sorted ascending, so index 0 is the smallest code present; for
			// example, codes {2, 0} give [0, 2] and select level 0. Since conflicts is non-empty
			// here, at least one level is always present.
			if (severityLevels.length > 0)
				setSeverityLevel(severityLevels[0]);
			// setSeverityLevel only calls setSelected, which does not fire the radio buttons'
			// action listeners, so the refilter has to be triggered explicitly.
			autosizeColumns();
			severityLevelChanged();
			// Row 0 exists here because the chosen level is one that at least one conflict has.
			table.changeSelection(0, 0, false, false);    // select the first row, whatever it is
		}
		return true;
	}

	public boolean start()
	{
		return true;
	}

	public boolean finish()
	{
		return true;
	}

	public SwingWorker getWorker()
	{
		return null;
	}

	public boolean isCancelable()
	{
		return false;
	}

	public boolean cancel()
	{
		return true;
	}

	public String getHelpID()
	{
		return HelpLinks.HELP_LINK_5.toString();
	}

	public JPanel getPanel()
	{
		return mainPanel;
	}

	private void setupListeners()
	{
		editButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				edit();
			}
		});

		saveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				save();
			}
		});

		table.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent event)
			{
				// Refreshes the edit button's state before a double click acts on the newly
				// selected row.
				updateButtons();
				if (event.getClickCount() == 2)
				{
					edit();
				}
			}
		});

		table.addKeyListener(new KeyAdapter()    // enable the edit button on keyboard changes, too.
		{
			public void keyReleased(KeyEvent event)
			{
				updateButtons();
			}
		});
	}

	private void setupUI()
	{
		mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

		mainPanel.add(getHeaderPanel());
		mainPanel.add(getTablePanel());

		// Must run after getTablePanel, because that call creates multiLineRenderer and
		// severityLevelChanged dereferences it; the model is still empty at this point, so the
		// table starts with no rows.
		severityLevelChanged();
	}

	private JPanel getTablePanel()
	{
		// put table in a scroll pane, stuff scroll pane in a simple panel to maintain look and feel
		JPanel panel = new JPanel(new BorderLayout());
		JScrollPane tableScrollPane = new JScrollPane(table);
		panel.add(tableScrollPane, BorderLayout.CENTER);
		setupTable();
		// Matches the viewport to the table so the area below the last row has the same colour as
		// the rows.
		tableScrollPane.getViewport().setBackground(table.getBackground());
		return panel;
	}

	private JPanel getHeaderPanel()
	{
		// This local panel shadows the field of the same name; setupUI adds the returned panel
		// into the field's panel.
		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
		MultilineLabel multiline;
		if (isPreImport)
		{
			multiline = new MultilineLabel("The following issues will occur if this library is imported.");
		}
		else
		{
			multiline = new MultilineLabel("The following issues occurred during the import of this library.");
		}
		multiline.setAlignmentX(Component.LEFT_ALIGNMENT);
		labelPanel.add(Box.createVerticalStrut(5));
		labelPanel.add(multiline);
		labelPanel.add(Box.createVerticalGlue());

		// add severity radio buttons to the button group
		severityButtonGroup.add(criticalReportingLevelRadioButton);
		severityButtonGroup.add(errorReportingLevelRadioButton);
		severityButtonGroup.add(warningReportingLevelRadioButton);
		severityButtonGroup.add(allReportingLevelRadioButton);

		class SeverityLevelChangeActionListener implements ActionListener
		{
			public void actionPerformed(ActionEvent event)
			{
				severityLevelChanged();
			}
		}

		// listen for changes to the severity levels...
		ActionListener severityLevelChangeActionListener = new SeverityLevelChangeActionListener();
		criticalReportingLevelRadioButton.addActionListener(severityLevelChangeActionListener);
		errorReportingLevelRadioButton.addActionListener(severityLevelChangeActionListener);
		warningReportingLevelRadioButton.addActionListener(severityLevelChangeActionListener);
		allReportingLevelRadioButton.addActionListener(severityLevelChangeActionListener);

		severityButtonGroup.setSelected(criticalReportingLevelRadioButton.getModel(), true);        // initial severity selected.

		// put severity radio buttons in a panel
		JPanel reportingLevelPanel = new JPanel();
		reportingLevelPanel.setLayout(new BoxLayout(reportingLevelPanel, BoxLayout.X_AXIS));
		JLabel label = new JLabel("Severity Level:");
		reportingLevelPanel.add(label);
		reportingLevelPanel.add(Box.createHorizontalStrut(5));
		reportingLevelPanel.add(criticalReportingLevelRadioButton);
		reportingLevelPanel.add(Box.createHorizontalStrut(3));
		reportingLevelPanel.add(errorReportingLevelRadioButton);
		reportingLevelPanel.add(Box.createHorizontalStrut(3));
		reportingLevelPanel.add(warningReportingLevelRadioButton);
		reportingLevelPanel.add(Box.createHorizontalStrut(3));
		reportingLevelPanel.add(allReportingLevelRadioButton);
		reportingLevelPanel.add(Box.createHorizontalGlue());
		reportingLevelPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		labelPanel.add(reportingLevelPanel);

		// add buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
		if (!isPreImport)
		{
			buttonPanel.add(Box.createVerticalStrut(5));
			buttonPanel.add(editButton);
		}
		buttonPanel.add(Box.createVerticalStrut(5));
		buttonPanel.add(saveButton);

		// put it all together
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

		mainPanel.add(labelPanel);
		mainPanel.add(Box.createHorizontalGlue());
		mainPanel.add(buttonPanel);

		return mainPanel;
	}

	/**
	 * Walks the group's buttons until it finds the selected one; if none is selected, the loop
	 * ends on the last button added, which is "All", so the result falls through to -1. For
	 * example, with "Warnings" selected the method returns IMPORT_WARNING.
	 */
	private int getSeverityLevel()
	{
		boolean found = false;
		JRadioButton button = null;
		Enumeration buttons = severityButtonGroup.getElements();

		while (buttons.hasMoreElements() && !found)
		{
			button = (JRadioButton)buttons.nextElement();
			if (severityButtonGroup.isSelected(button.getModel()))
			{
				found = true;
			}
		}

		if (button == criticalReportingLevelRadioButton)
		{
			return ProxyConflictConstant.IMPORT_CRITICAL_ERROR;
		}
		else if (button == errorReportingLevelRadioButton)
		{
			return ProxyConflictConstant.IMPORT_NON_CRITICAL_ERROR;
		}
		else if (button == warningReportingLevelRadioButton)
		{
			return ProxyConflictConstant.IMPORT_WARNING;
		}
		else
		{
			/* allReportingLevelRadioButton should get captured here, by default. */
			return -1;
		}
	}

	/**
	 * Any code other than the three named constants, including -1, selects "All".
	 */
	private void setSeverityLevel(int severityLevel)
	{
		if (severityLevel == ProxyConflictConstant.IMPORT_CRITICAL_ERROR)
			criticalReportingLevelRadioButton.setSelected(true);
		else if (severityLevel == ProxyConflictConstant.IMPORT_NON_CRITICAL_ERROR)
			errorReportingLevelRadioButton.setSelected(true);
		else if (severityLevel == ProxyConflictConstant.IMPORT_WARNING)
			warningReportingLevelRadioButton.setSelected(true);
		else
			allReportingLevelRadioButton.setSelected(true);
	}

	/**
	 * Refilters the model for the selected level, notifies the table, recomputes wrapped row
	 * heights for the new rows and selects the first row if any remain.
	 */
	private void severityLevelChanged()
	{
		int severity = getSeverityLevel();
		model.setSeverityLevel(severity);
		model.fireTableDataChanged();
		// Row heights depend on the text now in each row, so they must be recomputed after the
		// data change, not before it.
		multiLineRenderer.updateAllRowHeights();
		if (table.getRowCount() > 0)
			table.setRowSelectionInterval(0, 0);
	}

	private void setupTable()
	{
		// Auto-resize is off so that the widths set in autosizeColumns hold; wide content then
		// scrolls horizontally instead of being squeezed.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		setupRenderers();
	}

	private void setupRenderers()
	{
		TableColumn issuesColumn = table.getColumnModel().getColumn(model.issueColumn);
		TableColumn detailsColumn = table.getColumnModel().getColumn(model.detailsColumn);
		TableColumn nodeColumn = table.getColumnModel().getColumn(model.nodeColumn);
		FocusBorderlessTopAlignedTextCellRenderer textRenderer = new FocusBorderlessTopAlignedTextCellRenderer();
		nodeColumn.setCellRenderer(textRenderer);
		// Issue and details cells wrap across several lines, while the node column stays a single
		// top-aligned line so that it lines up with the first line of the wrapped cells.
		multiLineRenderer = new MultiLineTableCellRenderer(table, new TableColumn[]{ issuesColumn, detailsColumn },
		                                                   false);
	}

	private void save()
	{
		// Writes one line for each filtered row, so only the conflicts visible under the current
		// severity level are saved.
		ConfigUtility.writeTextFile(mainPanel, new ConfigUtility.LineIterator()
		{
			int index = 0;

			public boolean hasNext()
			{
				return index < model.getRowCount();
			}

			public String next()
			{
				ImportConflict info = model.getConflictAt(index);
				String nodePath =
					info.getCoreNode() == null ? "[none]" : info.getCoreNode().getPath();
				String returnValue =
					MessageFormat.format("Issue ''{0}''. Node path: ''{1}''. Details: ''{2}''.",
					                     info.getUserMessage(), nodePath, info.getDetails());
				index++;
				return returnValue;
			}
		});
	}

	/**
	 * Does nothing when no row is selected or the selected conflict has no node.
	 */
	private void edit()
	{
		CoreNode node = getSelectedInfosCoreNode();
		if (node == null)
		{
			return;
		}

		EditNodePropertiesTask editNodeProperties =
			configMainFrame.getSiteBuilderController().getTaskLord().getTask(
				EditNodePropertiesTask.class);
		Window window = SwingUtilities.getWindowAncestor(mainPanel);
		editNodeProperties
			.editNodeProperties(node, new EditNodeSwingInteraction(window, configMainFrame),
			                    configMainFrame.getCreatePropertyEditorSwingUIInteraction(),
			                    null
			);
	}

	/**
	 * Returns null when no row is selected, when the row holds a null conflict or when the
	 * conflict has no node; both edit and updateButtons depend on this.
	 */
	private CoreNode getSelectedInfosCoreNode()
	{
		int index = table.getSelectedRow();
		if (index == -1)
		{
			return null;
		}
		ImportConflict info = model.getConflictAt(index);
		if (info == null)
		{
			return null;
		}
		return info.getCoreNode();
	}

	/**
	 * All columns are first fitted to their largest values, then the two wrapping columns are
	 * pinned to fixed widths, so only the node column keeps its fitted width.
	 */
	private void autosizeColumns()
	{
		TableColumn issuesColumn = table.getColumnModel().getColumn(model.issueColumn);
		TableColumn detailsColumn = table.getColumnModel().getColumn(model.detailsColumn);
		TableUtility.sizeTableColumnsToFitLargestValues(table);
		issuesColumn.setPreferredWidth(250);
		issuesColumn.setWidth(250);
		detailsColumn.setPreferredWidth(275);
		detailsColumn.setWidth(275);

	}

	/**
	 * The edit button is enabled only when the selected row's conflict has a node.
	 */
	private void updateButtons()
	{
		CoreNode node = getSelectedInfosCoreNode();
		boolean enable = true;
		if (node == null)
		{
			enable = false;
		}
		editButton.setEnabled(enable);
	}

	/**
	 * Keeps the list passed to setItems as unfiltered and rebuilds severityFiltered on every level
	 * change; row indexes always refer to severityFiltered.
	 */
	private static class IssuesTableModel extends AbstractTableModel
	{
		/**
		 * These column indexes are compile-time constants, which lets them serve as case labels in
		 * the switch statements below.
		 */
		private final int issueColumn = 0;
		private final int nodeColumn = 1;
		private final int detailsColumn = 2;

		private List unfiltered = new Vector();
		private List severityFiltered = new Vector();
		private int severityLevel = -1;        // -1 is "All".

		public void setItems(List conflicts, int severityLevel)
		{
			// Stores the caller's list reference as it is; filtering always builds a new Vector,
			// so severityFiltered is never the same list as this one.
			unfiltered = conflicts;
			setSeverityLevel(severityLevel);
		}

		public void setSeverityLevel(int severityLevel)
		{
			this.severityLevel = severityLevel;
			filterBySeverity();
		}

		private void filterBySeverity()
		{
			// A non-negative level keeps only conflicts whose code maps to that level; for
			// example, conflicts mapping to [A, B, A] with level A give two rows, and -1 keeps all
			// three.
			if (severityLevel > -1)
			{
				severityFiltered = new Vector();
				for (int index = 0; index < unfiltered.size(); index++)
				{
					ImportConflict conflict = (ImportConflict)unfiltered.get(index);
					if (ProxyConflictConstant.getImportSeverityLevel(conflict.getCode()) == severityLevel)
					{
						severityFiltered.add(conflict);
					}
				}
			}
			else
			{
				severityFiltered = new Vector(unfiltered);
			}
		}

		/**
		 * Returns each distinct mapped level once, in ascending order; for example, levels 2, 0, 2
		 * give [0, 2], and an empty list gives an empty array.
		 */
		public int[] getSeverityLevelsPresent()
		{
			List severityLevelsVector = new Vector();
			ImportConflict conflict;
			int severityLevel = -1;
			for (int index = 0; index < unfiltered.size(); index++)
			{
				conflict = (ImportConflict)unfiltered.get(index);
				severityLevel =
					ProxyConflictConstant.getImportSeverityLevel(conflict.getCode());
				if (!itContainsSeverityLevel(severityLevelsVector, severityLevel))
				{
					severityLevelsVector.add(Integer.valueOf(severityLevel));
				}
			}

			int[] severityLevels = new int[severityLevelsVector.size()];
			for (int index = 0; index < severityLevelsVector.size(); index++)
				severityLevels[index] = (Integer)severityLevelsVector.get(index);

			Arrays.sort(severityLevels);
			return severityLevels;
		}

		private boolean itContainsSeverityLevel(List severityLevelsVector, int severityLevel)
		{
			for (int index = 0; index < severityLevelsVector.size(); index++)
				if (((Integer)severityLevelsVector.get(index)).intValue() == severityLevel)
					return true;
			return false;
		}

		public int getRowCount()
		{
			return severityFiltered.size();
		}

		public int getColumnCount()
		{
			return 3;
		}

		public String getColumnName(int column)
		{
			switch (column)
			{
				case issueColumn:
					return "Issue";
				case nodeColumn:
					return "Imported Node";
				case detailsColumn:
					return "Details";
				default:
					return "";
			}
		}

		public Object getValueAt(int row, int column)
		{
			// The row must lie within the filtered list, otherwise get throws.
			ImportConflict info = (ImportConflict)severityFiltered.get(row);
			if (info == null)
			{
				return null;
			}
			switch (column)
			{
				case issueColumn:
					return info.getUserMessage();
				case nodeColumn:
					if (info.getCoreNode() == null)
					{
						return "";
					}
					return info.getCoreNode().getDisplayName();    // just the display name, not the path.
				case detailsColumn:
					return info.getDetails();
				default:
					return null;
			}
		}

		public ImportConflict getConflictAt(int row)
		{
			return (ImportConflict)severityFiltered.get(row);
		}

		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return false;  // Table is read only.
		}
	}
}
