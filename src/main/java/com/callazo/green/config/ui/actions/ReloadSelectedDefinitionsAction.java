/*
 * Shows a dialog that lists every equipment definition counted in the database, with its type and
 * number of instances, and lets the user tick the ones to reload. actionPerformed uses a
 * SwingWorker to build ReloadDefinitionsDialog in construct and shows it in finished. The dialog's
 * ReloadDefinitionsTableModel reads the instance counts once and wraps each entry in a
 * ReloadableDefinition, which holds that row's selection flag. A TableSorter sits between the
 * model and the JTable. On OK, a second worker reloads each selected definition in its own data
 * session and refreshes the matching tree nodes. Any failures it collects are shown before the
 * dialog is disposed.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.common.ui.WaitCursorAssistant;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.ConfigUserSession;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.foundation.services.ControlProgramService;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.ui.utility.TableSorter;
import com.callazo.green.config.utility.HTMLViewer;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreStatistics;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.utility.ConvertResources;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * The name passed to super becomes the action's label. The owner window and controller are kept so
 * that each invocation can build a new dialog.
 */
public class ReloadSelectedDefinitionsAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
    private static final CJTrace trace = new CJTrace(ReloadSelectedDefinitionsAction.class);
    /**
     * Supplies the status bar, user session, foundation session and tree view used throughout the
     * dialog and the reload worker.
     */
    private SiteBuilderController siteBuilderController ;
    /**
     * Used as the dialog's owner, as the window it is centred over, and as the owner of the help
     * viewer.
     */
    private Window parent;


    public ReloadSelectedDefinitionsAction(Window parent, SiteBuilderController siteBuilderController)
    {
    	super("Reload Selected");
    	this.parent = parent;
        this.siteBuilderController = siteBuilderController;
    }

    public void actionPerformed(ActionEvent event)
	{
		// The cursor started here is ended in finished, after the dialog has been built, so it
		// covers the database query that runs during construction.
		siteBuilderController.getStatusBar().beginWaitCursor();
        SwingWorker worker = new SwingWorker(this)
        {
            private JDialog dialog = null;

            public Object construct()
            {
                // Building the dialog opens a data session, counts instances and checks the disk
                // for each definition, so it runs inside construct rather than directly in the
                // listener.
                dialog = new ReloadDefinitionsDialog(parent, siteBuilderController);
                return null;
            }

            public void finished()
            {
				siteBuilderController.getStatusBar().endWaitCursor();
                // dialog stays null if construct never reached the assignment; in that case the
                // wait cursor is still ended but nothing is shown.
                if (dialog != null)
                    dialog.setVisible(true);
            }
        };
        worker.start();
	}


    /**
     * A document-modal dialog. Selections live in the table model, and OK launches the reload
     * worker.
     */
    private static class ReloadDefinitionsDialog extends JDialog
    {
        private JTable table = new JTable();
        private JButton okButton = new JButton("OK");
        private JButton cancelButton = new JButton("Cancel");
        private JButton selectAllButton = new JButton("Select All");
        private JButton selectNoneButton = new JButton("Select None");
        private JButton helpButton = new JButton("Help");
        private JScrollPane scrollPane = new JScrollPane();
        private JLabel directionsLabel = new MultilineLabel("Select all items that you want to reload.");
        private JLabel occurrencesLabel = new MultilineLabel("Total Occurrences:   ");
        /**
         * Created in setupUI and wrapped by sorter. The table sees only the sorter, so view row
         * indices go through sorter, while selection queries go straight to this model.
         */
        private ReloadDefinitionsTableModel tableModel = null;
        /**
         * Covers the dialog's glass pane during a reload and is released in the reload worker's
         * finished.
         */
        private WaitCursorAssistant waitCursorAssistant = null;
        private TableSorter sorter = new TableSorter();
        private Window parent;
        private SiteBuilderController siteBuilderController;

        private ReloadDefinitionsDialog(Window parent, SiteBuilderController siteBuilderController)
        {
            // DOCUMENT_MODAL blocks input to the owner's window hierarchy while this dialog is
            // open.
            super(parent, "Reload Selected", Dialog.ModalityType.DOCUMENT_MODAL);
            this.parent = parent;
            this.siteBuilderController = siteBuilderController;
            waitCursorAssistant = new WaitCursorAssistant(getGlassPane(), this);
            setupUI();
            setLocationRelativeTo(parent);


        }
        private void setupUI()
        {
            setResizable(true);
            setSize(new Dimension(500, 400));
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

            table.getTableHeader().setReorderingAllowed(false);
            table.setGridColor(table.getBackground());
            scrollPane.getViewport().setBackground(table.getBackground());
            tableModel = new ReloadDefinitionsTableModel(siteBuilderController.getUserSession());
            sorter.setModel(tableModel);
            table.setModel(sorter);
            // The total is computed once here, from all rows regardless of selection, and is not
            // updated later.
            occurrencesLabel.setText("Total Occurrences:   " + tableModel.getTotalOccurences());
            sorter.addMouseListenerToHeaderInTable(table);
            // Gives the rows an initial order on the name column, whose cells hold the
            // ReloadableDefinition objects themselves.
            sorter.sortByColumn(0);
            TableColumnModel columnModel = table.getColumnModel();
            // Column 0 is the only editable column. Its editor and renderer turn each
            // ReloadableDefinition into a check box labelled with the definition name.
            columnModel.getColumn(0).setCellEditor(new CheckBoxTableCellEditor());
            columnModel.getColumn(0).setCellRenderer(new CheckBoxTableCellRenderer());
            // Column 2 holds the occurrence counts.
            columnModel.getColumn(2).setCellRenderer(new LeftAlignCellRenderer());

            JPanel mainPanel = new JPanel();
            mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
            mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            getContentPane().add(mainPanel);
            JPanel directionsPanel = new JPanel();
            directionsPanel.setLayout(new BoxLayout(directionsPanel, BoxLayout.X_AXIS));
            directionsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            directionsLabel.setAlignmentY(Component.TOP_ALIGNMENT);
            directionsPanel.add(Box.createHorizontalStrut(15));
            directionsPanel.add(directionsLabel);
            directionsPanel.add(Box.createHorizontalGlue());
            directionsPanel.add(Box.createHorizontalStrut(15));
            // A strut of this width after the right-aligned total keeps the total clear of the
            // space taken by the table's vertical scroll bar, so it lines up with the occurrences
            // column.
            int scrollBarWidth = scrollPane.getVerticalScrollBar().getMaximumSize().width;
            JPanel totalPanel = new JPanel();
            totalPanel.setLayout(new BoxLayout(totalPanel, BoxLayout.X_AXIS));
            totalPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            totalPanel.add(Box.createHorizontalStrut(15));
            occurrencesLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            occurrencesLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            totalPanel.add(occurrencesLabel);
            totalPanel.add(Box.createHorizontalStrut(scrollBarWidth));
            JPanel tablePanel = new JPanel();
            tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.Y_AXIS));
            tablePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            scrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
            scrollPane.getViewport().add(table);
            tablePanel.add(scrollPane);
            tablePanel.add(totalPanel);
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
            buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            okButton.setAlignmentY(Component.TOP_ALIGNMENT);
            // An unbounded maximum width lets each button stretch to the width of the Y-axis
            // button column, so all five buttons come out the same width.
            okButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, okButton.getMaximumSize().height));
            cancelButton.setAlignmentY(Component.TOP_ALIGNMENT);
            cancelButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, cancelButton.getMaximumSize().height));
            selectAllButton.setAlignmentY(Component.TOP_ALIGNMENT);
            selectAllButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, selectAllButton.getMaximumSize().height));
            selectNoneButton.setAlignmentY(Component.TOP_ALIGNMENT);
            selectNoneButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, selectNoneButton.getMaximumSize().height));
            helpButton.setAlignmentY(Component.TOP_ALIGNMENT);
            helpButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, helpButton.getMaximumSize().height));
            buttonPanel.add(okButton);
            buttonPanel.add(Box.createVerticalStrut(3));
            buttonPanel.add(cancelButton);
            buttonPanel.add(Box.createVerticalStrut(3));
            buttonPanel.add(selectAllButton);
            buttonPanel.add(Box.createVerticalStrut(3));
            buttonPanel.add(selectNoneButton);
            buttonPanel.add(Box.createVerticalStrut(3));
            buttonPanel.add(helpButton);
            buttonPanel.add(Box.createVerticalGlue());
            JPanel acrossPanel = new JPanel();
            acrossPanel.setLayout(new BoxLayout(acrossPanel, BoxLayout.X_AXIS));
            acrossPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            acrossPanel.add(tablePanel);
            acrossPanel.add(Box.createHorizontalStrut(10));
            acrossPanel.add(buttonPanel);
            mainPanel.add(directionsPanel);
            mainPanel.add(Box.createVerticalStrut(5));
            mainPanel.add(acrossPanel);
            // OK Button
            okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Names are collected in model order, not in the sorted view order. With
                    // nothing ticked, OK just closes the dialog and starts no worker.
                    List<String> selectedDefinitions = tableModel.getSelectedDefinitions();
                    if(selectedDefinitions.isEmpty())
                    {
                        dispose();
                        return;
                    }
                    waitCursorAssistant.beginWaitCursor();
                    SwingWorker worker = new SwingWorker(this)
                    {
                        // Filled by construct with "name: message" strings and read by finished to
                        // build the failure list.
                        private Vector failures = new Vector();

                        public Object construct()
                        {
                            // The start time is recorded only when detail tracing is on. The
                            // elapsed-time log in the finally block checks the same flag.
                            long startTime = 0l;
                            if (trace.detail)
                            {
                                trace.info("Equipment reload is being timed.");
                                startTime = System.currentTimeMillis();
                            }

                            try {
                                // A resource conversion failure is only logged; the reload of the
                                // selected definitions still goes ahead.
                                ConvertResources.convertResourcesInDirectory("resources", true);
                            } catch (CJException e1) {
                                CJProduct.logFault("Encountered exception when converting resources:", e1);
                            }
                            try
                            {
                                ConfigUserSession tempUserSession = siteBuilderController.getUserSession();
                                // Used in the status text. For example, with three selected
                                // definitions the first one shows "Reloading X (1 of 3)", because
                                // doneCount is incremented before formatting.
                                int todoCount = selectedDefinitions.size();
                                int doneCount = 0;
                                for(String defName : selectedDefinitions)
                                {
                                    CoreDataSession session = null;
                                    try
                                    {
                                        // Each definition gets its own session and commit. A
                                        // failure on one therefore leaves earlier reloads
                                        // committed and does not stop later ones.
                                        session = DatabaseLord.open(tempUserSession, 5);
                                        String formattedMessage = MessageFormat.format("Reloading {0} ({1} of {2})", defName, String.valueOf(++doneCount), String.valueOf(todoCount));
                                        siteBuilderController.getStatusBar().setStatusText(formattedMessage);
                                        // Any exception here is caught below, including a lookup
                                        // that finds no definition. The definition's name and the
                                        // exception message are recorded as a failure, and the
                                        // session is closed in the finally block.
                                        EquipmentDefinitionBuilder.findEquipmentDefinition(defName, session).reloadDefinition(null);
                                        session.commit();
                                    }
                                    catch(Exception exc)
                                    {
                                        if (trace.general)
                                            trace.error(exc.toString(), exc);
                                        failures.add(defName + ": " + exc.getMessage());
                                    }
                                    finally
                                    {
                                        if (session != null)
                                        {
                                            session.close();
                                        }
                                    }
                                    // refresh the tree so the reloaded definition's changes show up
                                    List<CoreNode> nodes = ControlProgramService.getAllNodesAndLinksWithDefinition(siteBuilderController.getFoundation().getDatabaseLord().getSession(), defName);
                                    // This refresh sits outside the per-definition try, so it runs
                                    // for failed definitions too. It queries through the
                                    // foundation's own session, because the per-definition session
                                    // has already been closed.
                                    siteBuilderController.getTreeViewLord().updateNodes(nodes);
                                }
                            }
                            finally
                            {
                                // Milliseconds are converted to minutes. For example, 90000 ms
                                // gives 1.5, which is logged as "1.5 (min)".
                                if (trace.detail)
                                {
                                    long endTime = System.currentTimeMillis();
                                    long elapsedTimeMillis = endTime - startTime;
                                    float minutes = elapsedTimeMillis / (60000f);
                                    trace.info("Equipment reload took " + new DecimalFormat("0.##").format(minutes) + " (min).");
                                }
                            }
                            // Reached only if nothing escapes the loop. An exception thrown by the
                            // tree refresh would skip this status update.
                            siteBuilderController.getStatusBar().setStatusText("Finished");
                            return null;
                        }

                        public void finished()
                        {
                            // Failures are shown in a modal message owned by this dialog before it
                            // is disposed, so the user sees them before the dialog closes.
                            waitCursorAssistant.endWaitCursor();
                            displayFailures(ReloadDefinitionsDialog.this, failures);
                            dispose();
                        }
                    };
                    worker.start();
                }
            });
            // Cancel button
            cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    dispose();
                }
            });
            // Select All button
            selectAllButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The row count is read from the model, but values are written through the
                    // sorter so that view rows map to model rows. The two counts match because the
                    // sorter wraps this model.
                    int rows = tableModel.getRowCount();
                    for (int index = 0; index < rows; ++index)
                        sorter.setValueAt(Boolean.TRUE, index, 0);
                    // Forces the table to repaint every check box after the bulk change.
                    table.tableChanged(new TableModelEvent(sorter));
                }
            });
            // select None button
            selectNoneButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    int rows = tableModel.getRowCount();
                    for (int index = 0; index < rows; ++index)
                        sorter.setValueAt(Boolean.FALSE, index, 0);
                    table.tableChanged(new TableModelEvent(sorter));
                }
            });
            // Help button
            helpButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    String helpTopic = getUIHelpID();
                    HTMLViewer.runViewer(helpTopic, parent);
                }
            });
            // Close listener
            addCloseListener();
        }

        public String getUIHelpID()
        {
            return HelpLinks.HELP_LINK_6.toString();
        }



        /**
         * A borderless text field used to draw the occurrence counts. Its text is set to the
         * right, and its colours follow the table's selection state.
         */
        private static class LeftAlignCellRenderer extends JTextField implements TableCellRenderer
        {
            private LeftAlignCellRenderer()
            {
                setHorizontalAlignment(JTextField.RIGHT);
                setBorder(BorderFactory.createEmptyBorder());
            }
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                           int row, int column)
            {
                if (isSelected)
                {
                    setForeground(table.getSelectionForeground());
                    super.setBackground(table.getSelectionBackground());
                }
                else
                {
                    setForeground(table.getForeground());
                    setBackground(table.getBackground());
                }
                if(value != null)
                   setText(value.toString());
                return this;
            }
        }

        /**
         * Receives the ReloadableDefinition that column 0 returns. A definition whose file is
         * missing is drawn disabled and unticked, with " (Missing File)" added to its name.
         */
        private static class CheckBoxTableCellRenderer extends JCheckBox implements TableCellRenderer
        {
            private CheckBoxTableCellRenderer()
            {
                setHorizontalAlignment(SwingConstants.LEFT);
                setVerticalAlignment(SwingConstants.CENTER);
            }


            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column)
            {
                if (isSelected)
                {
                    setForeground(table.getSelectionForeground());
                    super.setBackground(table.getSelectionBackground());
                }
                else
                {
                    setForeground(table.getForeground());
                    setBackground(table.getBackground());
                }
                // The cast relies on column 0 holding the definition object itself; it would fail
                // if this renderer were set on another column.
                ReloadableDefinition definition = (ReloadableDefinition)value;
                setEnabled(definition.isOnDisk());
                if (!definition.isOnDisk())
                {
                    setSelected(false);
                    setText(definition.toString() + " (Missing File)");
                }
                else
                {
                    setSelected(definition.isSelected());
                    setText(definition.toString());
                }

                return this;
            }
        }

        /**
         * Uses DefaultCellEditor's check box delegate. On commit that delegate yields a Boolean,
         * which setValueAt passes through setValue(0, ...) and turns into the string "true" or
         * "false" for setSelected.
         */
        private static class CheckBoxTableCellEditor extends DefaultCellEditor
        {
            private CheckBoxTableCellEditor()
            {
                super(new JCheckBox());
                JCheckBox checkBox = (JCheckBox)getComponent();
                checkBox.setHorizontalAlignment(SwingConstants.LEFT);
                checkBox.setVerticalAlignment(SwingConstants.CENTER);
            }

           public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
           {
               JCheckBox checkBox = (JCheckBox)getComponent();
               ReloadableDefinition definition = (ReloadableDefinition)value;
               // A missing-file row starts editing unticked. Even if the user ticks it,
               // setSelected refuses the selection because isOnDisk is false.
               if (!definition.isOnDisk())
               {
                   checkBox.setSelected(false);
                   checkBox.setText(definition.toString() + " (Missing File)");
               }
               else
               {
                   checkBox.setSelected(definition.isSelected());
                   checkBox.setText(definition.toString());
               }
               return checkBox;
           }


        }

        private void addCloseListener()
        {
            this.addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent event)
                {
                    dispose();
                }
            });
        }

        /**
         * With no failures nothing is shown. Otherwise each "name: message" entry becomes one line
         * of a scrollable list inside an error message dialog.
         */
        private void displayFailures(JDialog parent, Vector failures)
        {
            if (failures.size() == 0)
                return;
            JList list = new JList(failures);
            JPanel panel = new JPanel();
            JScrollPane scroll = new JScrollPane(list);
            panel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.add(new JLabel("The following items failed to reload."));
            panel.add(Box.createVerticalStrut(5));
            panel.add(scroll);
            panel.setPreferredSize(new Dimension(600, 200));
            JOptionPane.showMessageDialog(parent, panel, "Reload Failures",
                    JOptionPane.ERROR_MESSAGE);
        }
        //  Table model class
        private static class ReloadDefinitionsTableModel extends AbstractTableModel
        {
            /**
             * The order here matches ReloadableDefinition's DEFINITION_NAME, DEFINITION_TYPE and
             * DEFINITION_OCCURRENCES indices, 0 to 2.
             */
            private final static String[] COLUMN_NAMES = {
                    "Name",
                    "Type",
                    "Occurrences"
            };
            /**
             * One entry per equipment node counted, in the map's iteration order; the sorter
             * supplies the display order.
             */
            private ReloadableDefinition[] definitions;

            private ReloadDefinitionsTableModel(ConfigUserSession userSession)
            {
                CoreDataSession session = null;
                try
                {
                    session = DatabaseLord.open(userSession);
                    final Map<CoreEquipmentNode, Integer> numInstancesMap
                            = CoreStatistics.countEquipmentAndDeviceInstances(session);
                    // When no instances are counted, the array is given length zero, so the table
                    // shows no rows and the total is 0.
                    if (numInstancesMap.isEmpty())
                        definitions = new ReloadableDefinition[0];
                    else
                    {
                        definitions = new ReloadableDefinition[numInstancesMap.size()];
                        int idx = 0;
                        for(Map.Entry<CoreEquipmentNode, Integer> entry : numInstancesMap.entrySet())
                        {
                            // Each node becomes one row. For example, a node counted four times
                            // shows 4 under Occurrences.
                            definitions[idx++] = new ReloadableDefinition(entry.getKey(), entry.getValue());
                        }
                    }
                }
                catch (CoreDatabaseException e)
                {
                    CJProduct.logFault("Unexpected Exception: ", e);
                }
                finally
                {
                    if (session != null)
                        session.close();
                }
            }
            public int getColumnCount()
            {
                return COLUMN_NAMES.length;
            }
            public int getRowCount()
            {
                return definitions.length;
            }
            public String getColumnName(int index)
            {
                if (index < COLUMN_NAMES.length)
                    return COLUMN_NAMES[index];
                return null;
            }
            public Object getValueAt(int row, int column)
            {
                // Rows past the end give null instead of throwing.
                if (row < definitions.length)
                    return definitions[row].getValue(column);
                return null;
            }
            public boolean isCellEditable(int row, int column)
            {
                // Only the check box column can be edited; type and occurrences are read-only in
                // the table.
                return (column == 0);
            }
            public void setValueAt(Object newValue, int row, int column)
            {
                if (row < definitions.length)
                    definitions[row].setValue(column, newValue);
            }
            /**
             * Column 0 reports Object, so JTable's default Boolean check box is not used; the
             * custom renderer and editor set in setupUI handle that column.
             */
            public Class getColumnClass(int column)
            {
                if (column == 1)
                    return String.class;
                else if (column == 2)
                    return Integer.class;
                return Object.class;
            }
            /**
             * Sums every row, ticked or not. For example, rows with 2, 5 and 1 occurrences give 8.
             */
            public int getTotalOccurences()
            {
                int totalOccurrences = 0;
                for (int row = 0; row < getRowCount(); row++)
                {
                    totalOccurrences = totalOccurrences + definitions[row].getOccurrences();
                }
                return totalOccurrences;
            }
            public List<String> getSelectedDefinitions()
            {
                List<String> selectedDefNames = new ArrayList<String>();
                for (int index = 0; index < definitions.length; index++)
                {
                    if (definitions[index].isSelected())
                        selectedDefNames.add(definitions[index].getDefName());
                }
                return selectedDefNames;
            }
        }

        /**
         * Holds one table row: the definition's name, type label, instance count, whether its file
         * is on disk, and whether the user has ticked it.
         */
        private static class ReloadableDefinition
        {
            public static final int DEFINITION_NAME = 0;
            public static final int DEFINITION_TYPE = 1;
            public static final int DEFINITION_OCCURRENCES = 2;
            private String definitionName;
            /**
             * The selection flag. It starts false, so no row is ticked when the dialog opens.
             */
            private boolean definitionBoolean;
            private String definitionType;
            private Number definitionOccurences;
            private boolean isOnDisk;


            private ReloadableDefinition(CoreEquipmentNode coreEquipmentNode, Integer occurences)
            {
                definitionName = coreEquipmentNode.getReferenceName();
                // 8192: control program category, 1048576: driver category
                if(coreEquipmentNode.isInCategory(8192))
                    definitionType = "Control Program";
                else if(coreEquipmentNode.isInCategory(1048576))
                    definitionType = "Driver";
                else
                    definitionType = "UNKNOWN";

                definitionOccurences = occurences;

                // The disk check happens once, when the row is created. A file added or removed
                // while the dialog is open is not noticed.
                isOnDisk = initializeDefinitionOnDisk(coreEquipmentNode);
            }

            /**
             * Nodes in the driver category are checked with isDriverOnDisk. Every other node,
             * including ones typed "UNKNOWN", is checked with isDefinitionOnDisk.
             */
            private boolean initializeDefinitionOnDisk(CoreEquipmentNode coreEquipmentNode)
            {
                if (coreEquipmentNode.isInCategory(1048576))
                    return EquipmentDefinitionBuilder.isDriverOnDisk(coreEquipmentNode.getReferenceName());
                return EquipmentDefinitionBuilder.isDefinitionOnDisk(coreEquipmentNode.getReferenceName());
            }


            public String toString()
            {
                return definitionName;
            }

            public String getDefName(){return definitionName;
            }

            public boolean isSelected()
            {
                return definitionBoolean;
            }

            public int getOccurrences()
            {
                return definitionOccurences.intValue();
            }

            public boolean isOnDisk()
            {
                return isOnDisk;
            }

            /**
             * Only a case-insensitive "true" selects the row, and only when the file is on disk.
             * For example, "TRUE" selects an on-disk row, while any other string clears it.
             */
            public void setSelected(String value)
            {
                definitionBoolean = isOnDisk() && value.equalsIgnoreCase("true");
            }

            /**
             * Column 0 returns the object itself rather than its name, so the renderer and editor
             * can read the selection and disk state.
             */
            public Object getValue(int column)
            {
                if (column == DEFINITION_NAME)
                    return this;
                if (column == DEFINITION_TYPE)
                    return definitionType;
                if (column == DEFINITION_OCCURRENCES)
                    return definitionOccurences;
                return null;
            }

            /**
             * Writing to column 0 changes the selection, not the name. Column 2 is parsed with
             * Integer.valueOf, so a non-numeric value would throw. Columns 1 and 2 are only
             * reached through direct setValueAt calls, since the table does not allow them to be
             * edited.
             */
            public void setValue(int column, Object newValue)
            {
                if (column == DEFINITION_NAME)
                    setSelected(newValue.toString());
                else if (column == DEFINITION_TYPE)
                    definitionType = newValue.toString();
                else if (column == DEFINITION_OCCURRENCES)
                    definitionOccurences = Integer.valueOf(newValue.toString());
            }
        }
    }
}
