/*
 * Builds and runs a window for mapping a control program's microblocks onto four protocols:
 * BACnet, N2, Modbus and Lonworks. Each protocol has a ViewEditor shown in its own tab, and
 * protocolEditors is kept in the same index order as the tabs, so the selected tab index picks the
 * active editor. All four editors share one PMTUndoLord, the same mappable-microblock list and the
 * component factory. A toolbar runs import, export, undo/redo, rebuild, clear and print against
 * whichever editor is current, and a find bar searches its table. The tool acts as a
 * BlockingParent for its editors and as a validation observer that refreshes the current editor
 * when the error list changes.
 */
package com.callazo.logicbuilder.userinterface.pmt;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.SwingUtility;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingGlassPane;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedLabel;
import com.callazo.green.toolscommon.utility.swing.AlwaysOnTopFileChooser;
import com.callazo.green.toolscommon.utility.swing.AlwaysOnTopOptionPane;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.UnknownPropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.pmt.BACnetTableSerializer;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.PMTTableSerializer;
import com.callazo.logicbuilder.foundation.pmt.PMTUtility;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaMicroblockContainer;
import com.callazo.logicbuilder.foundation.validation.ValidationObservable;
import com.callazo.logicbuilder.foundation.validation.ValidationResultsObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.UnknownPropertyDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.DelegatingLonworksViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.nv.LonworksNetworkVariableViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.modbus.ModbusViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.n2.N2ViewEditor;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProtocolMappingTool implements BlockingParent, ValidationResultsObserver {
    /**
     * Created in initFrame before any editor is built, because the BACnet and Lonworks editors
     * receive it as their owner frame.
     */
    private JFrame pmtFrame;
    private SwingDisplayedFieldUIComponentFactory factory;
    private FrameParentHTMLViewer frameParentHTMLViewer;
    private LanguageInfo languageInfo;
    private Foundation foundation;
    private JTabbedPane tabbedPane;
    private JToolBar toolBar;
    private JToolBar verticalToolBar;
    private BlockingParent blockingParent;
    private ControlProgramUI controlProgramUI;
    /**
     * Computed once when the tool opens and handed to every editor, so all tabs map the same
     * snapshot of microblocks.
     */
    private List<MicroblockWithLogicList> mappableMicroblocks;
    /**
     * Preference key shared by the import and export choosers, so both reopen in the folder last
     * used by either one.
     */
    public static String CHOOSER_ID = "protocol-user-properties-chooser-id";
    /**
     * Preference key under which close() stores the frame's window settings.
     */
    public static String PMT_ID = "protocol-mapping-tool";
    /**
     * Index i holds the editor shown in tab i: 0 BACnet, 1 N2, 2 Modbus, 3 Lonworks.
     * getCurrentPropertiesEditor depends on this match.
     */
    private List<ViewEditor> protocolEditors = new ArrayList<>();
    private JPanel topPanel;
    private JPanel bottomPanel;
    private JTextField findTextField;
    private PMTUndoRedoButton.UndoButton undoButton;
    private PMTUndoRedoButton.RedoButton redoButton;
    protected BACnetViewEditor baCnetViewEditor;
    private BlockingGlassPane blockingGlassPane;
    private InternationalizationLord internationalizationLord;
    private ValidationObservable validationObservable;
    /**
     * Last error list that caused a refresh. errorsChanged compares each new result against it.
     */
    private ErrorList previousErrorList;
    /**
     * Rows the current editor reported as not imported after the last CSV import. A non-empty list
     * opens the conflict dialog.
     */
    protected List<List<String>> failedToImport;
    /**
     * Editor that was active before the latest tab change. It is told it is closing when the user
     * leaves it or closes the tool.
     */
    private ViewEditor currentEditor;
    private PMTTableSerializer pmtTableSerializer;
    /**
     * Single undo history passed to every editor and the import action, so undo covers edits made
     * in any tab.
     */
    protected PMTUndoLord undoLord;

    /**
     * All setup happens in initialize. blockingParent must already be able to supply its window
     * and icon image, because both are read during construction.
     */
    public ProtocolMappingTool(BlockingParent blockingParent, ControlProgramUI controlProgramUI,
                               LanguageInfo languageInfo, Foundation foundation, FrameParentHTMLViewer frameParentHTMLViewer) {
        this.blockingParent = blockingParent;
        this.controlProgramUI = controlProgramUI;
        this.languageInfo = languageInfo;
        this.foundation = foundation;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        initialize();
    }

    /**
     * Order matters here. The glass pane must exist before initFrame installs it, and the frame
     * must exist before the BACnet editor is given it. The BACnet editor must be created before
     * the Lonworks view, which reads from it. The toolbars, which create the undo and redo
     * buttons, must exist before the first tabWasSelected call uses them.
     */
    private void initialize() {
        internationalizationLord = controlProgramUI.getInternationalizationLord();
        blockingGlassPane = new BlockingGlassPane(false);
        factory = new SwingDisplayedFieldUIComponentFactory(foundation.getChoicesFilterLord(), frameParentHTMLViewer,
                new UnknownPropertyDisplayedFieldUIComponent.CorrectionInteraction() {
                    public void correct(UnknownPropertyDisplayedField unknownPropertyDisplayedField) {
                    }
                }
        );
        // Get the mapable microblocks
        ControlProgram currentControlProgram = controlProgramUI.getControlProgramViewInfoLord().getCurrentControlProgram();
        // Mappable microblocks are chosen from the flattened microblock list of the current
        // program's logic block.
        LogicList logicList = currentControlProgram.getLogicBlock().getLogicList();
        List<Microblock> allMicroblocks = logicList.getMicroblocksAsFlatList();
        mappableMicroblocks = PMTUtility.getMappableMicroblocks(logicList, allMicroblocks);
        tabbedPane = new JTabbedPane();
        initFrame();
        undoLord = new PMTUndoLord(languageInfo);
        createBACnetView(undoLord, currentControlProgram);
//        N2 -------------------------------------------------------------------------------
        pmtTableSerializer = new PMTTableSerializer(currentControlProgram, languageInfo);
        createN2View(undoLord);
//    MODBUS -------------------------------------------------------------------------------
        createModbusView(undoLord);

//    LONWORKS/BACNET ----------------------------------------------------------------------
        createLonworksBACnetView(undoLord);
        // Registered only after all four tabs are inserted. Inserting the first tab changes the
        // selection, so an earlier listener would call tabWasSelected before the undo/redo buttons
        // exist.
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                tabWasSelected();
            }
        });
        initToolBars();
        // buildToolBars adds the toolbar to the content pane, and createTopPanel then adds it to
        // the top panel. A Swing component has one parent, so the toolbar ends up in the top
        // panel.
        buildToolBars();
        topPanel = createTopPanel();
        bottomPanel = createBottomPanel();
        pmtFrame.getContentPane().add(topPanel, java.awt.BorderLayout.NORTH);
        pmtFrame.getContentPane().add(tabbedPane, java.awt.BorderLayout.CENTER);
        pmtFrame.getContentPane().add(verticalToolBar, java.awt.BorderLayout.EAST);
        pmtFrame.getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);
        JPanel contentPane = (JPanel) pmtFrame.getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // Closing through the window's title bar is routed to close(), which lets editors refuse
        // to close.
        pmtFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        pmtFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        pmtFrame.setIconImage(blockingParent.getIconImage());
        ControlProgramViewInfo controlProgramViewInfo = controlProgramUI.getControlProgramViewInfoLord().getCurrentControlProgramViewInfo();
        validationObservable = controlProgramViewInfo.getValidationObservable();
        validationObservable.addValidationObserver(this, true);
        // Runs once directly so the initially selected tab, BACnet at index 0, is populated and
        // wired to undo/redo. No change event has fired for it.
        tabWasSelected();
        previousErrorList = new ErrorList();
    }

    /**
     * Switching editors follows a fixed sequence. The previous editor is told it is closing. The
     * new one is loaded with the properties currently assigned in the BACnet editor, then filtered
     * and updated. Finally, the undo and redo buttons are pointed at the new editor and its undo
     * lord. On the first call currentEditor is null, so only the new editor is touched.
     */
    private void tabWasSelected() {
        if (currentEditor != null) {
            currentEditor.closing();
        }
        ViewEditor newEditor = getCurrentPropertiesEditor();
        newEditor.populatePropertyList(baCnetViewEditor.getAssignedBACnetMappableProperties());
        newEditor.filterVisible();
        newEditor.update();
        currentEditor = newEditor;

        undoButton.undoLordChanged(newEditor, newEditor.getUndoLord());
        redoButton.undoLordChanged(newEditor, newEditor.getUndoLord());
    }

    /**
     * Both toolbars are fixed in place, so they cannot be dragged out of the frame.
     */
    private void initToolBars() {
        toolBar = new JToolBar();
        verticalToolBar = new JToolBar(SwingConstants.VERTICAL);
        toolBar.setFloatable(false);
        verticalToolBar.setFloatable(false);
    }

    /**
     * The frame is sized at 925 by 500 and placed relative to the parent window. It stays above
     * other windows, which is also why the file choosers and option panes used here are the
     * always-on-top variants.
     */
    private void initFrame() {
        pmtFrame = new JFrame();
        pmtFrame.setLayout(new BorderLayout());
        pmtFrame.setTitle(languageInfo.getText("third-party-editor-title"));
        pmtFrame.setSize(925, 500);
        pmtFrame.setGlassPane(blockingGlassPane);
        pmtFrame.setLocationRelativeTo(blockingParent.getWindow());
        pmtFrame.setAlwaysOnTop(true);
    }

    /**
     * Lays the toolbar and the find controls in one horizontal row. It assigns the topPanel field
     * before createFindControl runs, because that method adds its widgets to this field directly.
     */
    private JPanel createTopPanel() {
        JPanel.class.toString();
        topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        topPanel.add(toolBar);
        topPanel.add(Box.createHorizontalStrut(10));

        createFindControl();
        return topPanel;
    }

    /**
     * The maximum width is unbounded and the height is pinned to the preferred height. In the
     * horizontal BoxLayout, the field therefore takes up spare width without growing taller, and
     * it never shrinks below 100 pixels.
     */
    private void createFindControl() {
        findTextField = new JTextField();
        findTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, findTextField.getPreferredSize().height));
        findTextField.setMinimumSize(new Dimension(100, findTextField.getPreferredSize().height));
        findTextField.setPreferredSize(new Dimension(200, findTextField.getPreferredSize().height));
        findTextField.setSize(new Dimension(200, findTextField.getPreferredSize().height));
        topPanel.add(Box.createHorizontalStrut(20));
        topPanel.add(new InternationalizedLabel("Find", languageInfo));
        topPanel.add(Box.createHorizontalStrut(3));
        topPanel.add(findTextField);
        topPanel.add(Box.createHorizontalStrut(3));
        InternationalizedButton findNext = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "Next") {
            @Override
            public void actionPerformed(ActionEvent e) {
                highlightNextOccurrence(false);
            }
        }, languageInfo);
        InternationalizedButton findPrevious = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "Prev") {
            @Override
            public void actionPerformed(ActionEvent e) {
                highlightPreviousOccurrence();
            }
        }, languageInfo);
        // The same key and focus handlers go on the field and on both buttons, so Enter, the arrow
        // keys and Escape keep working while a button has focus.
        findTextField.addKeyListener(new ProtocolMappingTool.FindKeyListener());
        findNext.addKeyListener(new ProtocolMappingTool.FindKeyListener());
        findPrevious.addKeyListener(new ProtocolMappingTool.FindKeyListener());
        findTextField.addFocusListener(new ProtocolMappingTool.FocusGainedListener());
        findNext.addFocusListener(new ProtocolMappingTool.FocusGainedListener());
        findPrevious.addFocusListener(new ProtocolMappingTool.FocusGainedListener());

        topPanel.add(findNext);
        topPanel.add(Box.createHorizontalStrut(2));
        topPanel.add(findPrevious);
    }

    /**
     * Reacts on key release. Enter or Down finds the next match, and Up finds the previous one.
     * Escape resets the editor's search position and then searches forward, so the first match
     * from the start is selected.
     */
    private class FindKeyListener extends KeyAdapter {
        @Override
        public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_DOWN) {
                highlightNextOccurrence(false);
            } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                highlightPreviousOccurrence();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                highlightNextOccurrence(true);
            }
        }
    }

    /**
     * Turns on column selection in the current table whenever a find control gains focus. With row
     * selection also on, JTable selects a single cell, so the later changeSelection call
     * highlights just the matching cell and not a whole row.
     */
    private class FocusGainedListener extends FocusAdapter {
        @Override
        public void focusGained(FocusEvent e) {
            ViewEditor currentPropertiesEditor = getCurrentPropertiesEditor();
            currentPropertiesEditor.getPMTTable().getTable().setColumnSelectionAllowed(true);
        }
    }

    /**
     * Searches forward from the editor's saved position and wraps around. If nothing lies after
     * the current match, it searches again from the start. If that also returns null,
     * highLightOccurrence clears the selection.
     */
    private void highlightNextOccurrence(boolean resetStartPosition) {
        ViewEditor currentPropertiesEditor = getCurrentPropertiesEditor();
        if (resetStartPosition) {
            currentPropertiesEditor.resetSearchLocation();
        }
        CellLocation cellLocation = currentPropertiesEditor.findNextOccurrence(findTextField.getText());
        if (cellLocation == null) {
            cellLocation = currentPropertiesEditor.findNextOccurrenceFromBeginning(findTextField.getText());
        }
        highLightOccurrence(currentPropertiesEditor, cellLocation);
    }

    /**
     * Mirror of the forward search. If no earlier match exists, the search wraps to the end of the
     * table. A null result clears the selection.
     */
    private void highlightPreviousOccurrence() {
        ViewEditor currentPropertiesEditor = getCurrentPropertiesEditor();
        CellLocation cellLocation = currentPropertiesEditor.findPreviousOccurrence(findTextField.getText());
        if (cellLocation == null) {
            cellLocation = currentPropertiesEditor.findPreviousOccurrenceFromEnd(findTextField.getText());
        }
        highLightOccurrence(currentPropertiesEditor, cellLocation);
    }

    /**
     * cellLocation holds model coordinates. The row is mapped to the view row to allow for sorting
     * and filtering. The column is shifted by one for BACnet, so a match in model column 2 is
     * selected in view column 3. For other editors the column is used as it is.
     */
    private void highLightOccurrence(ViewEditor propertiesEditor, CellLocation cellLocation) {
        JTable table = propertiesEditor.getPMTTable().getTable();
        if (cellLocation != null) {
            // convert the model row to the view row, which may differ
            int realRow = table.convertRowIndexToView(cellLocation.getRow());
            int column = cellLocation.getColumn();
            // in the bacnet case, there is an extra column
            if (propertiesEditor instanceof BACnetViewEditor) {
                column++;
            }
            table.changeSelection(realRow, column, false, false);
        } else {
            table.clearSelection();
        }
    }

    /**
     * Horizontal glue on both sides keeps the Close and Help buttons centered, with a 5-pixel gap
     * between them.
     */
    private JPanel createBottomPanel() {
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        InternationalizedButton help = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "Help") {
            @Override
            public void actionPerformed(ActionEvent e) {
                help();
            }
        }, languageInfo);
        InternationalizedButton close = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "Close") {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        }, languageInfo);
        bottomPanel.add(Box.createHorizontalGlue());
        bottomPanel.add(close);
        bottomPanel.add(Box.createHorizontalStrut(5));
        bottomPanel.add(help);
        bottomPanel.add(Box.createHorizontalGlue());
        return bottomPanel;
    }

    /**
     * The BACnet serializer uses the application's current language info and not this tool's
     * languageInfo. The editor is inserted at index 0 in both the list and the tabs, and it starts
     * with the show-only-enabled filter turned on.
     */
    private void createBACnetView(PMTUndoLord undoLord, ControlProgram currentControlProgram) {
        BACnetTableSerializer baCnetTableSerializer = new BACnetTableSerializer(currentControlProgram, internationalizationLord.getCurrentApplicationLanguageInfo());
        baCnetViewEditor = new BACnetViewEditor(pmtFrame, controlProgramUI, internationalizationLord, foundation, baCnetTableSerializer, mappableMicroblocks, factory, undoLord, this);
        protocolEditors.add(0, baCnetViewEditor);
        tabbedPane.insertTab(languageInfo.getText("bacnet-tab-title"), null, baCnetViewEditor.getView(), null, 0);
        baCnetViewEditor.getShowOnlyEnabledComponent().setSelected(true);
    }

    /**
     * The list insert at index 1 requires the BACnet editor to be added first. Otherwise
     * List.add(1, …) on an empty list throws.
     */
    private void createN2View(PMTUndoLord undoLord) {
        N2ViewEditor n2ViewEditor = new N2ViewEditor(controlProgramUI, internationalizationLord, foundation, mappableMicroblocks, pmtTableSerializer, factory, undoLord, this);
        protocolEditors.add(1, n2ViewEditor);
        tabbedPane.insertTab(languageInfo.getText("n2-tab-title"), null, n2ViewEditor.getView(), null, 1);
    }

    /**
     * Must run after createN2View, because it inserts at index 2 in both the editor list and the
     * tabs.
     */
    private void createModbusView(PMTUndoLord undoLord) {
        ModbusViewEditor modbusViewEditor = new ModbusViewEditor(controlProgramUI, internationalizationLord, foundation, mappableMicroblocks, pmtTableSerializer, factory, undoLord, this);
        protocolEditors.add(2, modbusViewEditor);
        tabbedPane.insertTab(languageInfo.getText("MODBUS_Title"), null, modbusViewEditor.getView(), null, 2);
    }

    /**
     * A single SNVT container is built from the current program and value set, using the shared
     * undo lord. It is given to both the BACnet editor and the Lonworks editor. The Lonworks
     * editor also reuses the BACnet view populator, so both tabs work on the same underlying data.
     */
    private void createLonworksBACnetView(PMTUndoLord undoLord) {
        SnvtMetaMicroblockContainer snvtMetaMicroblockContainer = new SnvtMetaMicroblockContainer(foundation, controlProgramUI.getControlProgramViewInfoLord().getCurrentControlProgram(), controlProgramUI.createDisplayedFieldEditorInfo(), undoLord, controlProgramUI.getControlProgramViewInfoLord().getCurrentValueSetIdentifier());
        baCnetViewEditor.setSnvtMetaMicroblockContainer(snvtMetaMicroblockContainer);
        ViewEditor lonworksPropertiesEditor =
                new DelegatingLonworksViewEditor(pmtFrame, controlProgramUI, internationalizationLord, foundation, mappableMicroblocks, factory,
                        snvtMetaMicroblockContainer, undoLord, this, baCnetViewEditor.getBaCnetViewPopulator()
                );
        protocolEditors.add(3, lonworksPropertiesEditor);
        tabbedPane.insertTab(languageInfo.getText("Lonworks"), null, lonworksPropertiesEditor.getView(), null, 3);
    }

    /**
     * The frame is recentered on the parent each time it is shown. The parent stays blocked for as
     * long as the tool is visible and is unblocked again when it is hidden.
     */
    public void setVisible(boolean visible) {
        SwingUtility.centerOnParent(blockingParent.getWindow(), pmtFrame);
        pmtFrame.setVisible(visible);
        blockingParent.block(visible);
    }

    /**
     * Builds the actions for the horizontal toolbar. Each action looks up the current editor when
     * it runs, so it acts on whichever tab is selected at that moment.
     */
    private void buildToolBars() {
        JButton importButton = UIUtility.createBuilderButton(
                new InternationalizedAbstractAction(languageInfo, "", "icon_import.png", "import-mnemonic", "import", null) {
                    public void actionPerformed(ActionEvent ae) {
                        // The editor is captured before the dialog opens. The background import
                        // and its completion handler then use that editor even if the tab changes
                        // meanwhile.
                        final ViewEditor propertiesEditor = getCurrentPropertiesEditor();
                        // set up chooser
                        JFileChooser chooser = new AlwaysOnTopFileChooser(Foundation.WORKING_DIRECTORY);
                        chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
                            public boolean accept(File f) {
                                // Accepts directories so the user can browse folders, and accepts
                                // file names ending in .csv in any letter case.
                                return f.getName().toLowerCase().endsWith(".csv") || f.isDirectory();
                            }

                            public String getDescription() {
                                return languageInfo.getText("csv-description");
                            }
                        });
                        PreferencesAssistant.restoreSettings(chooser, CHOOSER_ID, JFileChooser.class);
                        int answer = chooser.showOpenDialog(blockingParent.getWindow());
                        if (answer == JFileChooser.APPROVE_OPTION) {
                            // The parent window stays blocked while the import runs. The done
                            // handler unblocks it after the result dialogs are shown.
                            blockingParent.block(true);
                            SwingWorker<Integer, Object> worker = new SwingWorker<Integer, Object>() {
                                @Override
                                protected Integer doInBackground() throws Exception {
                                    int numberOfImportedRows = 0;
                                    try {
                                        File selectedFile = chooser.getSelectedFile();
                                        // Imports into the Lonworks network-variable editor do not
                                        // use a compound edit. For every other editor, all row
                                        // changes from one file are grouped into a single undo
                                        // step, labelled with the file name.
                                        if (!isLonworksNetworkVariableViewEditor(propertiesEditor)) {
                                            undoLord.startCompoundEdit("imported-csv", selectedFile.getName());
                                        }
                                        numberOfImportedRows = propertiesEditor.serializeIn(selectedFile);
                                    } catch (Exception ex) {
                                        // Messages may contain a literal backslash-n sequence,
                                        // which is turned into real line breaks for the multi-line
                                        // label. A null message is shown as "null".
                                        MultilineLabel error = new MultilineLabel(String.valueOf(ex.getMessage()).replaceAll("\\\\n", "\n"));
                                        AlwaysOnTopOptionPane.showMessageDialog(pmtFrame, languageInfo.getText("error-title"),
                                                error, JOptionPane.ERROR_MESSAGE
                                        );
                                    }
                                    // Stays 0 when reading the file throws, so the summary dialog
                                    // then reports zero imported rows.
                                    return numberOfImportedRows;
                                }

                                // Runs on the event thread after the import finishes. get()
                                // returns the row count, and the rows that failed are read from
                                // the same editor. The compound edit opened in the background step
                                // is closed here. For the network-variable editor, its UI is
                                // refreshed instead.
                                protected void done() {
                                    try {
                                        int numberOfImportedRows = get();
                                        AlwaysOnTopOptionPane.showMessageDialog(pmtFrame, languageInfo.getText("import-title"),
                                                languageInfo.getText("imported-x-rows", new Object[]{numberOfImportedRows}),
                                                JOptionPane.INFORMATION_MESSAGE
                                        );
                                        failedToImport = propertiesEditor.getRowsThatFailedToImport();
                                        if (!isLonworksNetworkVariableViewEditor(propertiesEditor)) {
                                            undoLord.stopCompoundEdit();
                                        } else {

                                            propertiesEditor.updateUI();
                                        }
                                    } catch (Exception ex) {
                                        MultilineLabel error = new MultilineLabel(String.valueOf(ex.getMessage()).replaceAll("\\\\n", "\n"));
                                        AlwaysOnTopOptionPane.showMessageDialog(pmtFrame, languageInfo.getText("error-title"),
                                                error, JOptionPane.ERROR_MESSAGE
                                        );
                                    }
                                    if (!failedToImport.isEmpty()) {
                                        ImportConflictDialog conflictDialog = new ImportConflictDialog(pmtFrame, failedToImport, languageInfo);
                                        conflictDialog.setVisible();
                                    }
                                    blockingParent.block(false);
                                }
                            };
                            worker.execute();
                        }
                        // Runs right after the worker starts, whatever the dialog answer, so the
                        // chooser's folder is remembered even when the user cancels.
                        PreferencesAssistant.saveSettings(chooser, CHOOSER_ID, JFileChooser.class, true);
                    }
                }, internationalizationLord);


        JButton exportButton = UIUtility.createBuilderButton(
                new InternationalizedAbstractAction(languageInfo, "", "icon_export.png", "export-mnemonic", "export", null) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Uses the same CSV filter and the same preference key as import, so both
                        // dialogs open in the same folder.
                        JFileChooser chooser = new AlwaysOnTopFileChooser(Foundation.WORKING_DIRECTORY);
                        chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
                            public boolean accept(File f) {
                                return f.getName().toLowerCase().endsWith(".csv") || f.isDirectory();
                            }

                            public String getDescription() {
                                return languageInfo.getText("csv-description");
                            }
                        });

                        PreferencesAssistant.restoreSettings(chooser, CHOOSER_ID, JFileChooser.class);
                        int answer = chooser.showSaveDialog(blockingParent.getWindow());
                        if (answer == JFileChooser.APPROVE_OPTION) {
                            File file = chooser.getSelectedFile();
                            // The extension is appended before the existence check, so "points" is
                            // checked as "points.csv", the file that gets written.
                            if (!file.getName().toLowerCase().endsWith(".csv")) {
                                file = new File(file.getParent(), file.getName() + ".csv");
                            }
                            // An existing file is overwritten only after the user confirms.
                            // Cancelling or closing the prompt leaves the file untouched.
                            if (file.exists()) {
                                int result = AlwaysOnTopOptionPane.showOptionPane(blockingParent.getWindow(), languageInfo.getText("The_file_0_already_exists_Over", new Object[]{file.getName()}),
                                        languageInfo.getText("Overwrite_File"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                                if (result == JOptionPane.OK_OPTION) {
                                    writeFile(file);
                                }
                            } else {
                                writeFile(file);
                            }
                        }
                        PreferencesAssistant.saveSettings(chooser, CHOOSER_ID, JFileChooser.class, true);
                    }
                }, internationalizationLord);


        ControlProgram controlProgram = controlProgramUI.getControlProgramViewInfoLord().getCurrentControlProgram();
        // Both buttons start without an editor. tabWasSelected connects them to the selected
        // editor's undo lord on every tab change.
        undoButton = new PMTUndoRedoButton.UndoButton(pmtFrame, controlProgramUI, languageInfo, controlProgram, foundation.getServiceDirector());
        redoButton = new PMTUndoRedoButton.RedoButton(pmtFrame, controlProgramUI, languageInfo, controlProgram, foundation.getServiceDirector());
        // Rebuilds the current editor on a background thread. This tool's glass pane is blocked
        // first and unblocked in done, which runs on the event thread after the build finishes.
        JButton rebuildButton = UIUtility.createBuilderButton(
                new InternationalizedAbstractAction(languageInfo, "", "icon_build.png", "refresh-mnemonic", "build-rebuild-tooltip", null) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SwingWorker worker = new SwingWorker() {
                            @Override
                            protected Object doInBackground() throws Exception {
                                getCurrentPropertiesEditor().build();
                                return null;
                            }

                            protected void done() {
                                block(false);
                            }
                        };
                        block(true);
                        worker.execute();
                    }
                }, internationalizationLord);

        // Same blocking pattern as rebuild, used for clearing the selected rows of the current
        // editor.
        JButton clearButton = UIUtility.createBuilderButton(
                new InternationalizedAbstractAction(languageInfo, "", "icon_map.png", "clear-mnemonic", "clear-selected-tooltip", null) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        SwingWorker worker = new SwingWorker() {
                            @Override
                            protected Object doInBackground() throws Exception {
                                getCurrentPropertiesEditor().clearSelected();
                                return null;
                            }

                            protected void done() {
                                block(false);
                            }
                        };

                        block(true);
                        worker.execute();
                    }
                }, internationalizationLord);

        JButton printButton = UIUtility.createBuilderButton(
                new InternationalizedAbstractAction(languageInfo, "", "icon_print.png", "print-mnemonic", "pmt-print-tooltip", null) {
                    @Override
                    public void actionPerformed(ActionEvent e) {

                        // With a program titled "AHU-1" and "Page" translated as "Page", the
                        // header pattern is "AHU-1: Page - {0}". The {0} argument is left for
                        // printTable to fill.
                        MessageFormat format = new MessageFormat(controlProgram.getTitle() + ": " + languageInfo.getText("Page") + " - {0}");
                        try {
                            // The frame drops its always-on-top setting only for the duration of
                            // the print call and sets it back afterwards.
                            pmtFrame.setAlwaysOnTop(false);
                            getCurrentPropertiesEditor().printTable(format);
                            pmtFrame.setAlwaysOnTop(true);
                        } catch (PrinterException ex) {
                            JOptionPane.showMessageDialog(pmtFrame, "Failed_To_Print", "Error_Title", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }, internationalizationLord);

        toolBar.add(importButton);
        toolBar.add(exportButton);
        toolBar.add(new JSeparator(JSeparator.VERTICAL));
        toolBar.add(undoButton.getComponent());
        toolBar.add(redoButton.getComponent());
        toolBar.add(new JSeparator(JSeparator.VERTICAL));
        toolBar.add(rebuildButton);
        toolBar.add(clearButton);
        toolBar.add(new JSeparator(JSeparator.VERTICAL));
        toolBar.add(printButton);
        toolBar.add(Box.createHorizontalGlue());
        pmtFrame.getContentPane().add(toolBar);
    }

    /**
     * True only when the Lonworks tab is current and its delegate is showing the network-variable
     * editor. In every other case the result is false, including the Lonworks tab with a different
     * delegate.
     */
    private boolean isLonworksNetworkVariableViewEditor(ViewEditor propertiesEditor) {
        return propertiesEditor instanceof DelegatingLonworksViewEditor
                && ((DelegatingLonworksViewEditor) propertiesEditor).getCurrentEditor() instanceof LonworksNetworkVariableViewEditor;
    }

    /**
     * Appends .csv when the name lacks it, so callers can pass the raw chooser selection. The
     * current editor's own serializer then writes that editor's table data.
     */
    private void writeFile(File file) {
        ViewEditor propertiesEditor = getCurrentPropertiesEditor();
        if (!file.getName().toLowerCase().endsWith(".csv")) {
            file = new File(file.getParent(), file.getName() + ".csv");
        }
        propertiesEditor.getSerializer().write(file, propertiesEditor.getTableData());
    }

    /**
     * Returns the editor at the selected tab index. This works because protocolEditors and the
     * tabs are filled at the same indices.
     */
    public ViewEditor getCurrentPropertiesEditor() {
        return protocolEditors.get(tabbedPane.getSelectedIndex());
    }

    /**
     * Opens the tool's help page in the shared HTML viewer, owned by this frame.
     */
    private void help() {
        frameParentHTMLViewer.getHtmlViewer().displayPageUnderPrefixAddress("_common/lvl5/help/logicbuilder/45986.htm", pmtFrame);
    }

    /**
     * Does nothing if any editor refuses to quit, and the window then stays open. Otherwise it
     * releases the undo/redo buttons and stops listening for validation, so no refresh reaches a
     * disposed editor. It then saves the frame and tab-index preferences, hides the frame and
     * unblocks both this glass pane and the parent. The parent's cursor is reset before the frame
     * is disposed.
     */
    private void close() {
        boolean shouldClose = notifyEditorsOfClose();
        if (shouldClose) {
            undoButton.cleanUp();
            redoButton.cleanUp();
            validationObservable.removeValidationObserver(this);
            PreferencesAssistant.saveSettings(pmtFrame, PMT_ID, ProtocolMappingTool.class);
            PreferencesAssistant.saveSetting("tab-index", Integer.toString(tabbedPane.getSelectedIndex()), JTabbedPane.class);
            setVisible(false);
            if (blockingGlassPane.isBlocked()) {
                block(false);
            }
            blockingParent.block(false);
            blockingParent.getWindow().setCursor(Cursor.getDefaultCursor());
            pmtFrame.dispose();
        }
    }

    /**
     * BlockingParent methods: editors that receive this tool as their parent use this frame as
     * their window and icon source.
     */
    public Window getWindow() {
        return pmtFrame;
    }

    public Image getIconImage() {
        return pmtFrame.getIconImage();
    }

    /**
     * Blocks or unblocks only this tool's glass pane. The parent window is blocked separately
     * through blockingParent.
     */
    public void block(boolean block) {
        blockingGlassPane.block(block);
    }

    /**
     * Refreshes the current editor only when the error list differs from the last one seen. If the
     * previous list is [A] and the new list is [A], nothing happens. If the new list is [A, B],
     * the editor refreshes and [A, B] becomes the new baseline.
     */
    public void validationResultsChanged(ErrorList errorList, ControlProgram controlProgram) {
        if (errorsChanged(errorList)) {
            getCurrentPropertiesEditor().refresh();
        }
    }

    /**
     * On a change, the stored list is cleared and refilled from the new results, so the next
     * comparison is made against the latest results.
     */
    private boolean errorsChanged(ErrorList errorList) {
        boolean errorsChanged = !previousErrorList.asList().equals(errorList.asList());
        if (errorsChanged) {
            previousErrorList.clear();
            previousErrorList.addAll(errorList);
        }
        return errorsChanged;
    }

    /**
     * A cancelled validation always refreshes the current editor and leaves the stored error list
     * unchanged.
     */
    public void validationCanceled() {
        getCurrentPropertiesEditor().refresh();
    }

    /**
     * The current editor is told it is closing before any editor is asked whether it may quit.
     * That happens even if the close is later refused. The loop does not stop at the first
     * refusal, so every editor is asked, and one refusal makes the result false.
     */
    public boolean notifyEditorsOfClose() {
        boolean shouldClose = true;
        currentEditor.closing();
        for (ViewEditor protocolEditor : protocolEditors) {
            if (!protocolEditor.aboutToQuit()) {
                shouldClose = false;
            }
        }
        return shouldClose;
    }
}
