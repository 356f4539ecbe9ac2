/*
 * Shows a dialog of tables that compare property values across microblocks of the current logic
 * block, one tab per ComparedProperties from the editor, with actions to export, import and paste
 * table data. The constructor snapshots the canvas selection and then clears it, and close()
 * reselects that snapshot through the SelectionService. refresh() starts a SwingWorker whose
 * doInBackground blocks the parent window and delays background validation while buildContent
 * fills each builder and adds its tab. done() then swaps the progress panel for the tabbed pane.
 * Tab i shows tableList entry i, because buildContent clears both and fills them in one loop.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.compare;

import com.callazo.green.builderutils.foundation.serialize.table.ImportFailureException;
import com.callazo.green.builderutils.foundation.serialize.table.TableData;
import com.callazo.green.builderutils.foundation.serialize.table.TableSerializer;
import com.callazo.green.common.foundation.ClipboardAssistant;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingGlassPane;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.GlobalKeyManager;
import com.callazo.green.common.ui.IndeterminateProgressBar;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedCheckBox;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.green.common.ui.languages.swing.InternationalizedRadioButton;
import com.callazo.green.toolscommon.utility.swing.table.TableUtility;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.compare.ComparedProperties;
import com.callazo.logicbuilder.foundation.properties.compare.MicroblockComparablePropertiesEditor;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.LogicBuilderBackgroundValidationEditor;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DecoratorComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableModel;

/**
 * Not a Swing component itself: it owns a JDialog and exposes show(), close() and
 * getEditorBounds() to callers.
 */
public class MicroblockComparablePropertiesSwingEditor {
    private ControlProgramUI controlProgramUI;
    private LanguageInfo languageInfo;
    private Foundation foundation;
    private JDialog dialog;
    private JPanel tabParentPanel;
    private GlobalKeyManager globalKeyManager = GlobalKeyManager.getInstance();

    /**
     * Builders wrapped around the editor's ComparedProperties, in the editor's order. This order
     * fixes the tab order, and the close worker also iterates the list on a background thread.
     */
    private List<ComparedPropertiesBuilder> comparedPropertiesList;
    private JTabbedPane tabbedPane;
    /**
     * Microblock UI last chosen through a table row while canvas selection is on. buildContent
     * looks it up again by its microblock after each rebuild.
     */
    private ComparedMicroblockUI selectedMicroblockUI;

    private FrameParentHTMLViewer frameParentHTMLViewer;
    /**
     * True compares only the microblocks in copyOfSelected, false compares every microblock in the
     * logic list. The radio buttons flip it, and each flip triggers refresh().
     */
    private boolean onlyShowSelected;

    /**
     * Replaced by getProgressComponent on every refresh(), so the worker created in that same
     * refresh starts and stops the bar that is on screen.
     */
    private IndeterminateProgressBar progressBar;

    /**
     * Static, so the tab chosen in one dialog carries over to the next one opened. refresh()
     * stores the current tab here and done() reselects it.
     */
    private static int selectedTabIndex = 0;

    /**
     * Preference key under which the dialog's settings are restored in the constructor and saved
     * in close().
     */
    private static final String id = "ComparePropertiesDialog";

    /**
     * One serializer is shared by file import (comma delimiter) and paste (tab delimiter), so each
     * reader sets the delimiter right before reading.
     */
    private TableSerializer tableSerializer;
    /**
     * Parallel to the tabs of tabbedPane: entry i is the table shown in tab i, and the menu and
     * paste actions index it by the selected tab.
     */
    private List<ComparablePropertiesTable> tableList;
    /**
     * Shared by import and export, so both file choosers restore and save the same remembered
     * state.
     */
    private static String CHOOSER_ID = "compared-properties-chooser-id";

    /**
     * The application window, blocked while the content worker runs.
     */
    private BlockingParent blockingParent;

    /**
     * When true, choosing a table row selects that row's microblock on the canvas; see
     * SelectionListener.
     */
    private Boolean selectMicroblockOnCanvas = false;

    /**
     * Snapshot of the canvas selection taken before setupUI clears it. It feeds the selected-only
     * view and is restored on close.
     */
    private LogicList copyOfSelected;

    private SelectionLord selectionLord;


    /**
     * The current content worker. refresh() replaces it, and an older worker's done() compares
     * itself against this field to learn that it was superseded.
     */
    protected SwingWorker worker;
    protected LogicBuilderBackgroundValidationEditor backgroundValidationEditor;

    /**
     * Glass pane over this dialog, blocked by SelectionListener while a row selection is pushed to
     * the canvas.
     */
    protected BlockingGlassPane dialogGlassPane;


    /**
     * Wires up the dialog but builds no tables; content is built when show() or a radio button
     * calls refresh().
     */
    public MicroblockComparablePropertiesSwingEditor(Application application,
                                                     ControlProgramUI controlProgramUI,
                                                     LanguageInfo languageInfo,
                                                     Foundation foundation,
                                                     MicroblockComparablePropertiesEditor editor,
                                                     FrameParentHTMLViewer frameParentHTMLViewer,
                                                     boolean onlyShowSelected) {
        this.blockingParent = application;
        this.controlProgramUI = controlProgramUI;
        this.languageInfo = languageInfo;
        this.foundation = foundation;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.onlyShowSelected = onlyShowSelected;
        this.comparedPropertiesList = generateComparePropertiesBuilderList(editor.getComparedPropertiesList(),
                frameParentHTMLViewer);

        backgroundValidationEditor = application.getBackgroundValidationEditor();
        this.copyOfSelected = new LogicListInstance();
        this.selectionLord = controlProgramUI.getControlProgramViewInfoLord().getCurrentLogicBlock().getSelectionLord();

        // Must come before setupUI, which clears this same selection lord; close() later reselects
        // this copy.
        selectionLord.copyTo(copyOfSelected);

        this.tableSerializer = new TableSerializer();
        this.tableList = new ArrayList<ComparablePropertiesTable>();

        setupUI(application.getWindow(), languageInfo);
        PreferencesAssistant.restoreSettings(dialog, id, dialog.getClass());
    }

    /**
     * Wraps each ComparedProperties in a builder sharing this editor's UI, language and
     * foundation. CopyOnWriteArrayList iteration works on a snapshot, so the close worker can walk
     * it on a background thread without a ConcurrentModificationException.
     */
    private List<ComparedPropertiesBuilder> generateComparePropertiesBuilderList(List<ComparedProperties> comparedPropertiesList,
                                                                                 FrameParentHTMLViewer frameParentHTMLViewer) {
        List<ComparedPropertiesBuilder> comparedPropertiesBuilderList = new CopyOnWriteArrayList<ComparedPropertiesBuilder>();
        for (ComparedProperties comparedProperties : comparedPropertiesList) {
            comparedPropertiesBuilderList.add(new ComparedPropertiesBuilder(comparedProperties, controlProgramUI, languageInfo, foundation, frameParentHTMLViewer));
        }
        return comparedPropertiesBuilderList;
    }

    /**
     * Creates the dialog modeless; show() switches it to application-modal just before making it
     * visible. The content area is tabParentPanel, which refresh() and the worker fill.
     */
    private void setupUI(Window parent, LanguageInfo languageInfo) {
        dialog = new JDialog(parent, languageInfo.getText("microblock-common-properties-editor"), Dialog.ModalityType.MODELESS);
        dialog.setSize(800, 400);
        dialog.addKeyListener(new MyKeyListener());

        this.tabParentPanel = new JPanel(new BorderLayout());
        JPanel mainPanel = (JPanel)dialog.getContentPane();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(tabParentPanel, BorderLayout.CENTER);
        mainPanel.add(createToolBar(), BorderLayout.SOUTH);


        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });

        dialogGlassPane = new BlockingGlassPane(false);
        dialog.setGlassPane(dialogGlassPane);
        // The tabbed pane is not added to the dialog here; done() puts it into tabParentPanel once
        // the worker has filled it.
        tabbedPane = new JTabbedPane();
        buildMenu();

        // Clears the canvas selection while the dialog is open. The copy taken in the constructor
        // is reselected by close().
        selectionLord.clear();
        controlProgramUI.getLogicBlockCanvas().repaint();

    }

    /**
     * Creates, but does not start, a new worker and stores it in worker; refresh() calls
     * execute().
     */
    private void initWorker()
    {
        worker = new SwingWorker(){
            @Override
            protected Object doInBackground() throws Exception {
                // The parent window stays blocked until done() runs, which SwingWorker also calls
                // after a cancel.
                blockingParent.block(true);
                progressBar.start();

                // Validation is delayed only if it is not already delayed; done() or close()
                // resumes it.
                if(!backgroundValidationEditor.isDelayed()) {
                    backgroundValidationEditor.delayValidation();
                }

                // Any failure while building is printed and swallowed, so done() still runs and
                // swaps in whatever tabs were built.
                try {
                    buildContent();
                }
                catch (Throwable e)
                {
                  e.printStackTrace();
                }
                return null;
            }

            protected void done()
            {
                blockingParent.block(false);
                // A worker replaced by refresh() releases only its own block; the rest belongs to
                // the new worker's done().
                if (worker != this) {
                    return;
                }
                progressBar.stop();

                if(backgroundValidationEditor.isDelayed()) {
                    backgroundValidationEditor.resumeValidation();
                }


                // Replaces the loading panel that refresh() added with the filled tabbed pane;
                // validate and repaint are needed because children changed after layout.
                tabParentPanel.removeAll();
                tabParentPanel.add(tabbedPane);
                tabParentPanel.invalidate();
                tabParentPanel.validate();
                tabParentPanel.repaint();
                // getSelectedIndex() returns -1 when the pane had no tabs at refresh time, so the
                // index is clamped to the first tab.
                if(selectedTabIndex < 0)
                {
                       selectedTabIndex = 0;
                }
                tabbedPane.setSelectedIndex(selectedTabIndex);

            }
        };
    }

    /**
     * Runs on the worker thread. It clears the tabs and tables, then for each builder in order
     * fills its data from the chosen microblocks and adds one tab. It stops early on cancel or
     * interrupt, and with no current control program it leaves the pane empty.
     */
    private void buildContent()
    {

        this.tabbedPane.removeAll();
        this.tableList.clear();
        ControlProgramViewInfoLord controlProgramViewInfoLord = controlProgramUI.getControlProgramViewInfoLord();
        ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();

        if (currentControlProgram == null)
            return;

        LogicList logicList = controlProgramViewInfoLord.getCurrentLogicBlock().getLogicList();
        // One editor-info object, with design time enabled, is shared by every builder in this
        // pass.
        DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo(controlProgramUI, currentControlProgram, currentControlProgram, new BasicDesignTimeEnabled(true),
                controlProgramViewInfoLord.getCurrentControlProgramPropertyValidation());

        for (ComparedPropertiesBuilder comparedProperties : this.comparedPropertiesList) {
            // refresh() cancels with interruption and close() without, so both flags are checked.
            // A cancelled build keeps the tabs added so far.
            if(worker.isCancelled() || Thread.currentThread().isInterrupted())
            {
                break;
            }

            List<Microblock> microblockList;

            if(onlyShowSelected){
                // The snapshot taken at construction, not the live selection, which setupUI
                // cleared.
                microblockList = this.copyOfSelected.getMicroblocks();
            }
            else
            {
                microblockList = logicList.getMicroblocks();
            }

            comparedProperties.buildCommonPropertiesData(microblockList,
            					 logicList,
                                 controlProgramViewInfoLord.getCurrentValueSetIdentifier(),
                                 displayedFieldEditorInfo);

            JPanel tabPanel = createComparedPropertiesTab(comparedProperties, this.selectedMicroblockUI);
            tabbedPane.add(comparedProperties.getComparedProperties().getViewNameKey(), tabPanel);
        }
        // After the rebuild, the old UI object is replaced by the one found for the same
        // microblock, or by null if none matches.
        if(this.selectedMicroblockUI != null)
            this.selectedMicroblockUI = findMicroblockUI(selectedMicroblockUI.getMicroblock());
    }

    /**
     * Order matters here. It cancels the build, restores the saved selection, runs finished() on
     * every builder in the background, saves settings and disposes the dialog, then resumes
     * validation and repaints. cancel(false) lets a running buildContent finish its current
     * builder and stop at the next check.
     */
    public void close()
    {
        if(!worker.isDone())
        {
            worker.cancel(false);
        }

        SwingWorker closeWorker = new SwingWorker(){
            @Override
            protected Object doInBackground() throws Exception {
                for (ComparedPropertiesBuilder comparedProperties : comparedPropertiesList) {
                    comparedProperties.finished();
                }
                return null;
            }
        };

        // Skipped when the snapshot is empty, which leaves the canvas with nothing selected, as
        // setupUI left it.
        if(this.copyOfSelected != null && !this.copyOfSelected.isEmpty())
        {
            SelectionService selectionService = foundation.getServiceDirector().getService(SelectionService.class);
            selectionService.selectLogicList(copyOfSelected,
            								selectionLord,
            							   controlProgramUI,
            							   this);
        }


        closeWorker.execute();

        PreferencesAssistant.saveSettings(dialog, id, dialog.getClass());
        dialog.setVisible(false);
        dialog.dispose();

        // Resumed here as well as in done(), each time only while still delayed, so validation is
        // resumed whichever of the two runs first.
        if(backgroundValidationEditor.isDelayed()) {
            backgroundValidationEditor.resumeValidation();
        }

        controlProgramUI.getLogicBlockCanvas().repaint();

    }

    /**
     * Builds one tab. The model is sized by the builder's column names and row count, with one
     * header label per column. The table is registered in tableList before it is filled, then gets
     * sorting, single selection and paste handling.
     */
    private JPanel createComparedPropertiesTab(ComparedPropertiesBuilder comparedProperties,
                                               ComparedMicroblockUI selectedMicroblockUI) {
        String[] columnNames = comparedProperties.getColumnNames();
        int columns = columnNames.length;
        int rows    = comparedProperties.getNumberOfRows();
        ComparablePropertiesTableModel tableModel = new ComparablePropertiesTableModel(languageInfo, columns, rows);
        for (String columnName : columnNames) {
            tableModel.addHeaderLabel(new HeaderLabel(languageInfo, columnName));
        }

        ComparablePropertiesTable commonPropertiesTable = new ComparablePropertiesTable(dialog, languageInfo, tableModel);
        // Added in the same order in which buildContent adds tabs, which keeps each tableList
        // index equal to its tab index.
        tableList.add(commonPropertiesTable);

        populateTableData(commonPropertiesTable.getTable(), tableModel, comparedProperties, selectedMicroblockUI);

        commonPropertiesTable.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        commonPropertiesTable.getTable().addKeyListener(new MyKeyListener());
        // Sorting can change the view row order, which is why SelectionListener converts the
        // selected row to a model row.
        commonPropertiesTable.getTable().setAutoCreateRowSorter(true);
        // Column reordering is off so view column y stays container y, which
        // addComponentToTablePanel relies on when it sets renderers through getColumn(y).
        commonPropertiesTable.getTable().getTableHeader().setReorderingAllowed(false);

        // When there are rows, columns are sized to their widest values and auto-resize is turned
        // off so those widths hold and the scroll pane scrolls sideways instead.
        if(commonPropertiesTable.getTable().getModel().getRowCount() >0) {
           TableUtility.sizeTableColumnsToFitLargestValues(commonPropertiesTable.getTable());
           commonPropertiesTable.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        }

        return assembleTabPanel(commonPropertiesTable.getTable());
    }

    private JPanel assembleTabPanel(JTable table)
    {
        JScrollPane scrollPane = new JScrollPane(table);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(scrollPane, BorderLayout.CENTER);
       return panel;

    }

    /**
     * Rows are laid out microblock by microblock: each container of a microblock is a column, and
     * each of its properties is a row. The offset advances by the property count of the
     * microblock's last container. Example: two microblock UIs, each with three containers of four
     * properties, fill rows 0 to 3 and 4 to 7 in columns 0 to 2.
     */
    private void populateTableData(JTable table, ComparablePropertiesTableModel tableModel, ComparedPropertiesBuilder comparedProperties, ComparedMicroblockUI selectedMicroblockUI) {
        int startingRowNumber = 0;
        List<ComparedMicroblockUI> comparedMicroblockUIs = comparedProperties.getComparedMicroblockUIList();
        for (ComparedMicroblockUI comparedMicroblockUI : comparedMicroblockUIs) {
            int rowsAdded = 0;
            for(int y = 0; y < comparedMicroblockUI.getContainers().size(); y++) {
                rowsAdded = addContainerToTablePanel(table, tableModel, startingRowNumber, comparedMicroblockUI, y);
            }
            startingRowNumber += rowsAdded;
        }

        // One listener per table, added after all cells are placed.
        table.getSelectionModel().addListSelectionListener(new SelectionListener(table));
    }

    /**
     * Places container y of the microblock in column y, its property x in row startingRowNumber +
     * x, and returns how many properties it placed.
     */
    private int addContainerToTablePanel(JTable table, ComparablePropertiesTableModel tableModel, int startingRowNumber, ComparedMicroblockUI comparedMicroblockUI, int y) {
          ComparedPropertyUIContainer container = comparedMicroblockUI.getContainers().get(y);
          List<ComparedPropertyUI> comparedPropertyUIs = container.getComparedProperties();
          for(int x = 0; x < comparedPropertyUIs.size(); x++) {
              addComponentToTablePanel(table, tableModel, startingRowNumber, comparedMicroblockUI, comparedPropertyUIs, x, y);
          }

          return comparedPropertyUIs.size();
    }
    /**
     * Each call sets the column's renderer and editor to this property's, so a column ends up with
     * those of the last property placed in it.
     */
    private void addComponentToTablePanel(JTable table,
                                          ComparablePropertiesTableModel tableModel,
                                          int rowOffset,
                                          ComparedMicroblockUI comparedMicroblockUI,
                                          List<ComparedPropertyUI> comparedPropertyUIs,
                                          int x,
                                          int y) {
        ComparedPropertyUI comparedPropertyUI = comparedPropertyUIs.get(x);
        setRowNameIfNeeded(comparedMicroblockUI, x);
        tableModel.setComparedPropertyUIAt(comparedPropertyUI, rowOffset+x, y);
        table.getColumnModel().getColumn(y).setCellRenderer(comparedPropertyUI.getTableCellRenderer());
        table.getColumnModel().getColumn(y).setCellEditor(comparedPropertyUI.getTableCellEditor());
    }

    /**
     * Names the column-0 decorator of row x after the microblock and the first real property in
     * that row. Containers are scanned in column order, skipping decorators and names that are
     * null, blank or "null". The first usable name is written only if column 0 holds a decorator,
     * and the scan stops there. Otherwise every container is tried and nothing changes. Example:
     * reference name MB1 and display name Value give "MB1 [Value]". It runs once per column for
     * the same row and writes the same text each time.
     */
    private void setRowNameIfNeeded(ComparedMicroblockUI comparedMicroblockUI, int x){
        if(x < 0)
            return;

        String parentName = comparedMicroblockUI.getReferenceName();

        List<ComparedPropertyUIContainer> containers = comparedMicroblockUI.getContainers();
        for(ComparedPropertyUIContainer container : containers){
            ComparedPropertyUI comparedPropertyUI = container.getComparedProperties().get(x);

            if(comparedPropertyUI.getUiComponent() instanceof DecoratorComponent){
                continue;
            }
            String displayName = comparedPropertyUI.getDisplayName();

            if(displayName == null || "".equals(displayName.trim()) || "null".equalsIgnoreCase(displayName))
            {
                continue;
            }

            ComparedPropertyUI columnOneUI = containers.get(0).getComparedProperties().get(x);
            if(columnOneUI.getUiComponent() instanceof DecoratorComponent)
            {
                DecoratorComponent uiComponent = (DecoratorComponent)columnOneUI.getUiComponent();
                uiComponent.setDisplayName(parentName + " [" + displayName +"]");
                break;
            }
        }
    }

    /**
     * Searches every builder in order and returns the first compared microblock UI whose equals
     * accepts the given microblock, or null if none does.
     */
    private ComparedMicroblockUI findMicroblockUI(Microblock microblock) {
        for (ComparedPropertiesBuilder propertiesGenerator : this.comparedPropertiesList) {
            for (ComparedMicroblockUI comparedMicroblockUI : propertiesGenerator.getComparedMicroblockUIList()) {
                if (comparedMicroblockUI.equals(microblock)) {
                    return comparedMicroblockUI;
                }
            }
        }

        return null;
    }

    /**
     * Stacks the radio-button row above a row of Close and Help buttons, which the glue on both
     * sides centers.
     */
    private Component createToolBar()
    {
        JPanel outterPanel = new JPanel();
        outterPanel.setLayout(new BoxLayout(outterPanel, BoxLayout.Y_AXIS));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        // button panel
        InternationalizedButton closeButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "close") {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        }, languageInfo, 1);

        InternationalizedButton helpButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "Help") {
            public void actionPerformed(ActionEvent actionEvent) {
                showHelp();
            }
        }, languageInfo, 1);

        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(closeButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(helpButton);
        buttonPanel.add(Box.createHorizontalGlue());

        outterPanel.add(createRadioButtonPanel());
        outterPanel.add(buttonPanel);

        return outterPanel;
    }

    /**
     * File menu with import, export, a separator, then close. Import and export act on the table
     * of the selected tab.
     */
    private void buildMenu() {
        InternationalizedMenu menu = new InternationalizedMenu(languageInfo, "file-menu", "file-menu-mnemonic");
        InternationalizedMenuItem exportItem = new InternationalizedMenuItem(new InternationalizedAbstractAction(languageInfo, "export", "export2.png", null, null, null) {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(Foundation.WORKING_DIRECTORY);
                chooser.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        return f.getName().toLowerCase().endsWith(".csv") || f.isDirectory();
                    }

                    public String getDescription() {
                        return languageInfo.getText("csv-description");
                    }
                });

                // The chooser reopens with the state saved under CHOOSER_ID, and that state is
                // saved again below whether or not a file was chosen.
                PreferencesAssistant.restoreSettings(chooser, CHOOSER_ID, JFileChooser.class);
                int answer = chooser.showSaveDialog(dialog);
                if (answer == JFileChooser.APPROVE_OPTION) {
                    int result = JOptionPane.YES_OPTION;

                    File file = chooser.getSelectedFile();
                    // A name without the .csv ending gets it appended, so "report" is saved as
                    // "report.csv" in the same folder.
                    if (!file.getName().toLowerCase().endsWith(".csv")) {
                        file = new File(file.getParent(), file.getName() + ".csv");
                    }
                    if (file.exists()) {
                        // The dialog offers OK and Cancel. OK_OPTION has the same value as
                        // YES_OPTION, so OK lets the write go ahead and Cancel skips it.
                        result = JOptionPane.showConfirmDialog(dialog, languageInfo.getText("The_file_0_already_exists_Over", new Object[] {file.getName()}),
                                languageInfo.getText("Overwrite_File"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                    }
                    if (result == JOptionPane.YES_OPTION) {
                        // The selected tab's index picks its table from tableList.
                        tableSerializer.write(file, tableList.get(tabbedPane.getSelectedIndex()));
                    }
                }
                PreferencesAssistant.saveSettings(chooser, CHOOSER_ID, JFileChooser.class, true);
            }
        }, languageInfo, 3);

        InternationalizedMenuItem importItem = new InternationalizedMenuItem(new InternationalizedAbstractAction(languageInfo, "import", "import2.png", "import-mnemonic", null, null) {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser(Foundation.WORKING_DIRECTORY);
                chooser.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        return f.getName().toLowerCase().endsWith(".csv") || f.isDirectory();
                    }

                    public String getDescription() {
                        return languageInfo.getText("csv-description");
                    }
                });

                PreferencesAssistant.restoreSettings(chooser, CHOOSER_ID, JFileChooser.class);

                int answer = chooser.showOpenDialog(dialog);
                if (answer == JFileChooser.APPROVE_OPTION) {
                    try {
                        // The serializer is shared with paste, which sets a tab delimiter, so the
                        // comma is set again before each import.
                        tableSerializer.setDelimiter(',');
                        TableData tableData = tableList.get(tabbedPane.getSelectedIndex());
                        tableSerializer.read(chooser.getSelectedFile(), tableData);
                    } catch (IOException e1) {
                        // Read errors get a generic message; an ImportFailureException shows its
                        // own message to the user.
                        JOptionPane.showMessageDialog(dialog, languageInfo.getText("error-reading-file"),
                                languageInfo.getText("error-title"), JOptionPane.ERROR_MESSAGE);
                    } catch (ImportFailureException e1) {
                        JOptionPane.showMessageDialog(dialog, e1.getMessage(),
                                languageInfo.getText("error-title"), JOptionPane.ERROR_MESSAGE);
                    }
                }

                PreferencesAssistant.saveSettings(chooser, CHOOSER_ID, JFileChooser.class, true);
            }
        }, languageInfo, 3);

        InternationalizedMenuItem exitItem = new InternationalizedMenuItem(new InternationalizedAbstractAction(languageInfo, "close", "empty.gif", "close-mnemonic", null, null) {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        }, languageInfo, 3);

        menu.add(importItem);
        menu.add(exportItem);
        menu.addSeparator();
        menu.add(exitItem);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        dialog.setJMenuBar(menuBar);
    }

    /**
     * Builds the filter row: the canvas-selection check box on the left, then the Show label with
     * the Selected and All radio buttons.
     */
    private Component createRadioButtonPanel()
    {
        JPanel panel = new JPanel();
        LayoutManager layout = new BoxLayout(panel, BoxLayout.X_AXIS );
        panel.setLayout(layout);

        InternationalizedRadioButton selected = new InternationalizedRadioButton("selected-button", languageInfo);
        InternationalizedRadioButton all = new InternationalizedRadioButton("all-button", languageInfo);
        InternationalizedCheckBox selectMicroblockCheckBox =  new InternationalizedCheckBox("select-microblock-on-canvas", languageInfo);

        ButtonGroup group = new ButtonGroup();
        group.add((selected));
        group.add((all));


        selected.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each radio button records the choice and rebuilds all tabs through refresh().
                onlyShowSelected = true;
                refresh();
            }
        });

        all.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onlyShowSelected = false;
                refresh();
            }
        });

        selectMicroblockCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBox checkBox = (JCheckBox)(e.getSource());
                // Only the flag changes. It takes effect on the next table selection, with no
                // rebuild.
                selectMicroblockOnCanvas = checkBox.isSelected();
            }
        });

        // setSelected does not fire action listeners, so setting the initial states here starts no
        // refresh.
        selected.setSelected(this.onlyShowSelected);
        all.setSelected(!this.onlyShowSelected);
        selectMicroblockCheckBox.setSelected(this.selectMicroblockOnCanvas);


        panel.add(Box.createHorizontalStrut(10));
        panel.add(selectMicroblockCheckBox);
        panel.add(Box.createHorizontalGlue());


        panel.add(new JLabel(languageInfo.getText("show-label")));
        panel.add(Box.createHorizontalStrut(5));
        panel.add(selected);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(all);
        panel.add(Box.createHorizontalStrut(5));

        return panel;
    }

    /**
     * Cancels a running build with interruption, creates the next worker, remembers the selected
     * tab, and shows a "generating" panel with a fresh progress bar before starting the worker.
     * The field is replaced before the old worker's done() can run, so that done() sees it was
     * superseded.
     */
    private void refresh()
    {
        if(worker != null && !worker.isDone())
        {
            worker.cancel(true);
        }
        initWorker();

        // Read before the pane's contents change, since buildContent empties the pane later.
        selectedTabIndex = tabbedPane.getSelectedIndex();
        tabParentPanel.removeAll();
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS ));
        innerPanel.setBorder(BorderFactory.createEmptyBorder(30, 50, 10, 50));
        innerPanel.add(getDescriptionComponent());
        innerPanel.add(getProgressComponent());
        innerPanel.add(Box.createVerticalGlue());
        tabParentPanel.add(innerPanel, BorderLayout.CENTER);

        tabParentPanel.invalidate();
        tabParentPanel.validate();


        worker.execute();
    }

    /**
     * Starts building content first, then shows the dialog application-modal. setVisible blocks
     * this caller until the dialog is hidden, for example by close().
     */
    public void show()
    {
        refresh();
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setVisible(true);
    }

    /**
     * Message line shown above the progress bar while content is being built.
     */
    private Component getDescriptionComponent()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS ));
        panel.add(new JLabel(languageInfo.getText("generating-content")));
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

        return panel;
    }
    /**
     * Creates a new progress bar and stores it in progressBar. The returned component is the bar's
     * own, which refresh() puts in the loading panel.
     */
    private Component getProgressComponent()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS ));
        progressBar = new IndeterminateProgressBar(languageInfo);
        panel.add(progressBar.getComponent());
        return progressBar.getComponent();
    }

    /**
     * Passed to updateSelection when a row is chosen.
     */
    public Rectangle getEditorBounds() {
        return dialog.getBounds();
    }


    /**
     * Attached to each table's selection model. When enabled, it moves the canvas selection to the
     * microblock of the selected row.
     */
    public class SelectionListener implements ListSelectionListener {
        JTable table;
        SelectionListener(JTable table) {
            this.table = table;
        }
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Acts only when canvas selection is enabled and the table has a selected row. That
            // selected row is taken as the chosen row.
            if (selectMicroblockOnCanvas && table.getSelectedRow() >= 0) {
                // The row sorter can reorder rows, so the view row is converted before the model
                // is read.
                int modelRow = table.convertRowIndexToModel(table.getSelectedRow());

                // The dialog's glass pane is blocked while the previous microblock is cleared and
                // the new one is selected.
                dialogGlassPane.block(true);

                if (selectedMicroblockUI != null) {
                    selectedMicroblockUI.clearCurrentSelection();
                }
                TableModel model = table.getModel();
                // Column 0 of the row is read as a property UI, and its parent is taken as the
                // microblock UI for that row.
                ComparedPropertyUI comparedPropertyUI = (ComparedPropertyUI)model.getValueAt(modelRow, 0);
                selectedMicroblockUI = comparedPropertyUI.getParent();
                selectedMicroblockUI.updateSelection(getEditorBounds());

                dialogGlassPane.block(false);
            }
        }
    }

    /**
     * Handles Ctrl+V on the dialog and on each table by reading clipboard text into the selected
     * tab's table. The Control state comes from GlobalKeyManager rather than from the event's
     * modifiers.
     */
    private class MyKeyListener extends KeyAdapter {
        public void keyPressed(KeyEvent event) {
            super.keyPressed(event);
            if (globalKeyManager.isControlKeyPressed()) {
                if (event.getKeyCode() == KeyEvent.VK_V) {
                    try {
                        String info = ClipboardAssistant.getStringFromClipboard();
                        // Clipboard rows are split on the tab character (9), unlike the comma used
                        // for file import. Any failure is printed and the paste is dropped.
                        tableSerializer.setDelimiter((char)9);
                        int index = tabbedPane.getSelectedIndex();
                        ComparablePropertiesTable tableData = tableList.get(index);
                        tableSerializer.read(info, tableData);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Opens the common properties help page in the shared HTML viewer, with this dialog as its
     * parent.
     */
    private void showHelp()
    {
        this.frameParentHTMLViewer.getHtmlViewer().displayPageUnderPrefixAddress("common_properties_editor", this.dialog);
    }


}
