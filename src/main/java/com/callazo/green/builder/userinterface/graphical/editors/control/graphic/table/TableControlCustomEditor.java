/*
 * Edits a table control in a modal dialog by working on a copy, and hands the copies back only
 * when the user confirms. edit copies the table and its child controls through the view's copy
 * actuator, finds the copied table by id, and builds the dialog, actions, menus and toolbar the
 * first time it runs. It then blocks in setVisible until OK, Cancel, Escape or the window's close
 * button calls close. Mouse presses and drags keep two selections in step: a row and column index
 * range that the structural actions use, and a pixel rectangle that picks the highlighted cells
 * and the cells passed to the attribute editor. Each action changes the copied TableDeal and then
 * calls postActionProcess to refresh the enabled actions, the spacer checkbox, the panel size and
 * the painting; on OK the copies go to the table actuator's swapTables and edit returns true.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.table;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.EditConditionalActuator;
import com.callazo.green.builder.foundation.actuators.GraphicCopyActuator;
import com.callazo.green.builder.foundation.actuators.control.FlowControlEditActuator;
import com.callazo.green.builder.foundation.actuators.control.TableControlActuator;
import com.callazo.green.builder.foundation.entities.CustomControlEditor;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControlAttributes;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableDeal;
import com.callazo.green.builder.foundation.entities.traits.Traitable;
import com.callazo.green.builder.foundation.entities.traits.conditional.Conditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.ConditionalsDirector;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.TraitableView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.ConditionalWindowAbstract;
import com.callazo.green.builder.userinterface.graphical.EditConditionalWindow;
import com.callazo.green.builder.userinterface.graphical.HTMLViewer;
import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.table.CellPosition;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderToggleButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedCheckBoxMenuItem;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.green.common.ui.languages.swing.InternationalizedRadioButtonMenuItem;
import com.callazo.green.common.ui.synchronize.BasicSynchronizationGroup;
import com.callazo.green.common.ui.synchronize.SynchronizationGroup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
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
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.WindowConstants;

/**
 * As a mouse listener it receives events from the table panel registered in setupListeners. It is
 * also passed to the table's mergeCells as the merge interaction, and to the size dialog, so those
 * collaborators can call back into it while it is editing.
 */
public class TableControlCustomEditor extends BasicEditorAbstract implements CustomControlEditor,
        MouseListener, MouseMotionListener, TableSizeDialog.TableCellSizeListener, TableDeal.MergeCellsInteraction,
        TableBorderDialog.TableCellBorderChangeListener {
    private ViewDirector viewDirector;
    private TableControlActuator tableControlActuator;
    private EditConditionalActuator editConditionalActuator;
    /**
     * Guards build so the launcher button is added to this panel only once, however many times
     * edit runs.
     */
    private boolean hasInitialized = false;
    private SerializationDirector serializerDirector;
    /**
     * Owner frame for the modal dialog and for the cell attributes editor window.
     */
    private JFrame parent;
    /**
     * Kept after construction so edit can look up the copy actuator for whatever view class it is
     * given.
     */
    private ActuatorsDirector actuatorsDirector;
    private LanguageInfo languageInfo;
    /**
     * Replaced on every edit; used for preview rendering, copying, conditional edits and the cell
     * attributes editor.
     */
    private View view;
    /**
     * The TableDeal of the copied control, not of the original; every structural and attribute
     * change made in the dialog lands here.
     */
    private TableDeal table;
    /**
     * The control passed to load or edit. It is what getEditedObject reports and what the launcher
     * button reopens; the dialog never changes it directly.
     */
    private TableControl tableControl;
    private TableControl tableControlCopy; // copy of what is being edited
    /**
     * Stays null until the first edit, and that null is what makes edit build the actions, menus,
     * toolbar and dialog; later edits reuse the same dialog.
     */
    private JDialog dialog;
    private EditConditionalWindow editConditionalWindow;
    /**
     * Raw list of the copied controls returned by copyEntityBypassClipboard; getCopiedControl
     * searches it by id, and save passes the whole list to swapTables.
     */
    private List copyTableControls;
    /**
     * The inner panel that paints the table and receives mouse events; it is rebound to each new
     * copy with setTable.
     */
    private TableEditorPanel tablePanel;
    private InternationalizedAbstractAction insertColumnBeforeAction;
    private InternationalizedAbstractAction insertColumnAfterAction;
    private InternationalizedAbstractAction deleteColumnAction;
    private InternationalizedAbstractAction insertRowBeforeAction;
    private InternationalizedAbstractAction insertRowAfterAction;
    private InternationalizedAbstractAction deleteRowAction;
    private InternationalizedAbstractAction splitCellAction;
    private InternationalizedAbstractAction mergeCellsAction;
    private InternationalizedAbstractAction conditionalExpressionAction;
    private InternationalizedAbstractAction setMinimumColumnWidthAction;
    private InternationalizedAbstractAction setMinimumRowHeightAction;
    // Cell alignment
    private InternationalizedAbstractSynchronizedAction leftCellAlignmentAction;
    private InternationalizedAbstractSynchronizedAction horizontalCellCenterAlignmentAction;
    private InternationalizedAbstractSynchronizedAction rightCellAlignmentAction;
    private InternationalizedAbstractSynchronizedAction topCellAlignmentAction;
    private InternationalizedAbstractSynchronizedAction verticalCenterCellAlignmentAction;
    private InternationalizedAbstractSynchronizedAction bottomCellAlignmentAction;

    // Table alignment
    private InternationalizedAbstractSynchronizedAction leftTableAlignmentAction;
    private InternationalizedAbstractSynchronizedAction horizontalTableCenterAlignmentAction;
    private InternationalizedAbstractSynchronizedAction rightTableAlignmentAction;

    private InternationalizedBuilderToggleButton topCellAlignmentButton;
    private InternationalizedBuilderToggleButton verticalCenterCellAlignmentButton;
    private InternationalizedBuilderToggleButton bottomCellAlignmentButton;
    private InternationalizedBuilderToggleButton leftCellAlignmentButton;
    private InternationalizedBuilderToggleButton horizontalCenterCellAlignmentButton;
    private InternationalizedBuilderToggleButton rightCellAlignmentButton;

    private InternationalizedRadioButtonMenuItem leftTableAlignmentRadioMenu;
    private InternationalizedRadioButtonMenuItem horizontalCenterTableAlignmentRadioMenu;
    private InternationalizedRadioButtonMenuItem rightTableAlignmentRadioMenu;

    private InternationalizedAbstractSynchronizedAction toggleColumnSpacersAction;
    private InternationalizedCheckBoxMenuItem toggleColumnSpacersMenu;
    private InternationalizedAbstractAction editTableBorderAction;
    private InternationalizedAbstractAction editCellAttributesAction;
    private InternationalizedAbstractAction helpAction;
    /**
     * Built once in the constructor, unlike the table attributes editor and size dialog below,
     * which are created on first use with the dialog as their owner.
     */
    private CellAttributesEditor cellAttributesEditor;
    private TableAttributesEditor tableAttributesEditor;
    private TableSizeDialog editMinimumSizeDialog;
    private JMenuBar menuBar;
    private JToolBar toolbar;
    /**
     * Shows the merge warning in red above the OK and Cancel buttons; edit clears it to a single
     * space at the start of each session.
     */
    private JLabel warningLabel;
    /**
     * Black panel inside the scroll pane that holds the table panel and also paints the condition
     * icons beside the rows.
     */
    private JPanel outterPanel;

    @Override
    public Object getEditedObject() {
        // Returns the original control even while the copy is being edited.
        return tableControl;
    }

    private JButton okButton = null;
    /**
     * Set by save on each close and returned by edit once the modal dialog ends.
     */
    private boolean saveChanges = false;
    // selection of cells
    private int startingRow = -1;
    private int startingColumn = -1;
    private int endingRow = -1;
    private int endingColumn = -1;
    // selected area in the panel
    private Rectangle selectionArea = new Rectangle();
    // start point of a drag selection
    private Point selectionStart;

    /**
     * Looks up the table, conditional and flow control actuators by key once; the flow control
     * actuator is only needed to build the cell attributes editor.
     */
    public TableControlCustomEditor(ViewDirector viewDirector, ActuatorsDirector actuatorsDirector,
                                    SerializationDirector serializerDirector, LanguageInfo lookup, JFrame parent) {
        super();
        this.serializerDirector = serializerDirector;
        this.parent = parent;
        tableControlActuator = (TableControlActuator) actuatorsDirector.getActuator(TableControl.class);
        editConditionalActuator = (EditConditionalActuator) actuatorsDirector.getActuator(EditConditionalActuator.class);
        FlowControlEditActuator flowControlEditActuator = (FlowControlEditActuator) actuatorsDirector.getActuator(FlowControlEditActuator.class);
        cellAttributesEditor = new CellAttributesEditor(flowControlEditActuator, lookup);
        this.actuatorsDirector = actuatorsDirector;
        languageInfo = lookup;
        this.viewDirector = viewDirector;
        // The conditional window is built here and reused for every conditional edit.
        editConditionalWindow = new EditConditionalWindow(languageInfo, HelpLinks.HELP_LINK_24);

        // Vertical box layout stacks the launcher panel that build adds.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mouseReleased(MouseEvent event) {
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    @Override
    public void mouseMoved(MouseEvent event) {
    }

    /**
     * Maps the press to a cell after removing the border padding, which is the border width plus 8
     * when the border is rounded. Example: border width 2 and rounded gives padding 10, so a press
     * at (50, 30) is looked up at (40, 20).
     */
    @Override
    public void mousePressed(MouseEvent event) {
        int padding = table.isRoundedBorder() ? table.getBorderWidth() + 8 : table.getBorderWidth();
        Point point = event.getPoint();
        point.setLocation(point.x - padding, point.y - padding);
        CellPosition rc = table.getCellPositionAtLocation(point);
        // A press outside every cell clears all four corners to -1, which disables the structural
        // actions in enableButtonsAppropriately.
        if (rc == null) {
            startingColumn = -1;
            startingRow = -1;
            endingColumn = -1;
            endingRow = -1;
        } else {
            startingColumn = rc.column;
            startingRow = rc.row;
            endingColumn = startingColumn;
            endingRow = startingRow;
        }
        // The pixel rectangle starts as one pixel at the raw press point, without the padding
        // shift used for the cell lookup.
        selectionStart = event.getPoint();
        selectionArea.setLocation(selectionStart);
        selectionArea.setSize(1, 1);
        tablePanel.repaint();
        enableButtonsAppropriately();
    }

    /**
     * Extends the selection from the press to the current drag point, updating both the end cell
     * and the pixel rectangle.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        // As in mousePressed, the drag point is shifted by the border padding before the cell
        // lookup.
        int padding = table.isRoundedBorder() ? table.getBorderWidth() + 8 : table.getBorderWidth();
        Point point = e.getPoint();
        point.setLocation(point.x - padding, point.y - padding);
        CellPosition rc = table.getCellPositionAtLocation(point);
        // Dragging outside the table collapses the index range back to the start cell; if the
        // press also missed, the corners stay at -1.
        if (rc == null) {
            endingColumn = startingColumn;
            endingRow = startingRow;
        } else {
            endingColumn = rc.column;
            endingRow = rc.row;
        }
        Point selectionEnd = e.getPoint();

        int width = Math.abs(selectionEnd.x - selectionStart.x);
        int height = Math.abs(selectionEnd.y - selectionStart.y);
        int x1 = selectionStart.x;
        int x2 = selectionEnd.x;
        int y1 = selectionStart.y;
        int y2 = selectionEnd.y;

        // Moves the rectangle's origin to the smaller coordinate so width and height stay
        // positive. Example: start (100, 80) and end (60, 90) give width 40 and height 10; x2 is
        // below x1, so x1 becomes 60 and the rectangle is (60, 80, 40, 10).
        if (x2 < x1) {
            x1 -= width;
        }

        if (y2 < y1) {
            y1 -= height;
        }

        selectionArea.setLocation(x1, y1);
        selectionArea.setSize(width, height);
        // A java.awt Rectangle with zero width or height counts as empty, so each side is kept at
        // least one pixel wide.
        if (selectionArea.getWidth() == 0) {
            selectionArea.setSize(1, (int) selectionArea.getHeight());
        }
        if (selectionArea.getHeight() == 0) {
            selectionArea.setSize((int) selectionArea.getWidth(), 1);
        }
        tablePanel.repaint();
        enableButtonsAppropriately();
    }

    /**
     * Called back by the table during mergeCells; the message stays until the next edit resets the
     * label.
     */
    @Override
    public void entityMovedOutsideOfTable(Control control) {
        warningLabel.setText(languageInfo.getText("table-editor.moved-editTableEntity-outside-of-table"));
    }

    @Override
    public void initialize() {
        // Nothing to do
    }

    @Override
    public JComponent getInterface() {
        return this;
    }

    /**
     * Adds a centered button that opens the dialog for the current control and the director's
     * active view; this is how the embedded editor panel reaches the dialog.
     */
    private void build(final LanguageInfo languageInfo) {
        if (hasInitialized) {
            return;
        }
        hasInitialized = true;
        this.languageInfo = languageInfo;
        JButton editTableButton = new JButton(languageInfo.getText("table-editor.push-to-edit"));
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        mainPanel.add(editTableButton);
        add(mainPanel);
        editTableButton.addActionListener(actionEvent -> edit(tableControl, viewDirector.getActiveView()));
    }

    @Override
    public Class getEditClass() {
        return TableControl.class;
    }

    @Override
    public void valuesChanged(Object source) {
    }

    @Override
    public void save() {
    }

    /**
     * Only records the control; nothing is copied or built until edit runs.
     */
    @Override
    public boolean load(Object editClass, View view, BasicEditor rootEditor) {
        tableControl = (TableControl) editClass;
        return true;
    }

    /**
     * Runs one full editing session and returns whether the user confirmed it with OK.
     */
    @Override
    public boolean edit(Control control, View view) {
        this.view = view;
        tableControl = (TableControl) control;
        build(languageInfo);
        // The copy actuator is chosen by the view's class; the copied controls are returned
        // directly and not placed on the clipboard.
        GraphicCopyActuator copyActuator = (GraphicCopyActuator) actuatorsDirector.getCopyActuator(view.getClass());
        // This operation assumes that all of the entities in the copyTableControls Vector were children of
        // the table.
        copyTableControls = copyActuator.copyEntityBypassClipboard(tableControl, view);
        // Finds the copy of the table among the copies by matching the original's id.
        tableControlCopy = (TableControl) getCopiedControl(tableControl);
        table = tableControlCopy.getTable();
        // Renders the copied table for the current view before the panel sizes itself from its
        // bounds.
        table.renderPreview(view);

        // Sets the pixel selection to the table's first selectable cell, while the index selection
        // is reset to row 0, column 0 further down.
        selectFirstCell();

        // Actions must exist before the menus and toolbar that wrap them, and setupUI comes last
        // because it lays out the menu bar and toolbar and registers the listeners.
        if (dialog == null) {
            initializeActions();
            setupMenu();
            setupToolbar();
            setupUI();
        }
        // Each session gets a new copy, so the panel is rebound and resized to it even when the
        // dialog is reused.
        tablePanel.setTable(table);
        resizeTablePanel();
        warningLabel.setText(" ");
        // Starting the index selection at row 0, column 0 means the structural actions are enabled
        // as soon as the dialog opens.
        endingColumn = 0;
        endingRow = 0;
        startingColumn = 0;
        startingRow = 0;
        enableButtonsAppropriately();
        setToggleColumnSpacersMenuAppropriately();
        dialog.setVisible(true); // this will block until the dialog closes

        // Renders the copy's preview again once the dialog has closed, whether or not the changes
        // were saved.
        tableControlCopy.renderPreview(view);
        return saveChanges;
    }

    /**
     * The returned bounds replace the selection rectangle object instead of being copied into it.
     */
    private void selectFirstCell() {
        selectionArea = table.getFirstSelectableCellBounds();
    }

    @Override
    public boolean edit(Control control, View view, Point mousePoint) {
        if (control.getBounds().contains(mousePoint)) {
            System.out.println("Control:  " + control.getClass().getName());
            return false;
        } else {
            return edit(control, view); // Ignore the mouse point for now
        }
    }

    @Override
    public String getDescriptorKey() {
        return "event-descriptor.table-cell-edit"; //$NON-NLS-1$
    }

    /**
     * Each action wraps one private method. The synchronized ones also report a selection id, so
     * the toggle buttons, radio items and checkbox linked to them can show which choice is
     * current.
     */
    private void initializeActions() {
        insertColumnAfterAction = new InternationalizedAbstractAction(
                languageInfo, // LanguageLookup
                "table-editor-insert-column-after", // NamingKeyWithMnemonic
                VbImage.INSERT_COLUMN_AFTER.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-insert-column-after-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // true inserts after the selected column; insertColumn moves the selection onto
                // the new column.
                insertColumn(true);
            }

        };
        insertColumnBeforeAction = new InternationalizedAbstractAction(
                languageInfo, // LanguageLookup
                "table-editor-insert-column-before", // NamingKeyWithMnemonic
                VbImage.INSERT_COLUMN_BEFORE.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-insert-column-before-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                insertColumn(false);
            }
        };
        editCellAttributesAction = new InternationalizedAbstractAction(
                languageInfo, // LanguageLookup
                "cell-attributes.menu.name", // NamingKeyWithMnemonic
                VbImage.BLANK.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "cell-attributes.tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                editCellAttributes();
            }
        };
        editTableBorderAction = new InternationalizedAbstractAction(
                languageInfo, // LanguageLookup
                "table-editor-table-border", // NamingKeyWithMnemonic
                VbImage.BLANK.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-table-border-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                editTableAttributes();
            }
        };
        setMinimumColumnWidthAction = new InternationalizedAbstractAction(
                languageInfo, // LanguageLookup
                "table-editor-set-minimum-width", // NamingKeyWithMnemonic
                VbImage.SET_MINIMUM_WIDTH.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-set-minimum-width-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                editColumnMinimumWidth();
            }
        };
        setMinimumRowHeightAction = new InternationalizedAbstractAction(
                languageInfo, // LanguageLookup
                "table-editor-set-minimum-height", // NamingKeyWithMnemonic
                VbImage.SET_MINIMUM_HEIGHT.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-set-minimum-height-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                editRowMinimumHeight();
            }
        };
        toggleColumnSpacersAction = new InternationalizedAbstractSynchronizedAction(
                languageInfo, // LanguageLookup
                "table-editor-column-spacers", // NamingKeyWithMnemonic
                VbImage.BLANK.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-column-spacers-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleColumnSpacers();
            }

            // The selection id of the spacer action is the checkbox's own state.
            public Object getSelectionID() {
                return toggleColumnSpacersMenu.isSelected();
            }
        };
        deleteColumnAction = new InternationalizedAbstractAction(
                languageInfo, // LanguageLookup
                "table-editor-delete-column", // NamingKeyWithMnemonic
                VbImage.DELETE_COLUMN.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-delete-column", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteColumn();
            }
        };
        insertRowAfterAction = new InternationalizedAbstractAction(
                languageInfo, // LanguageLookup
                "table-editor-insert-row-after", // NamingKeyWithMnemonic
                VbImage.INSERT_ROW_AFTER.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-insert-row-after-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                insertRow(true);
            }
        };
        insertRowBeforeAction = new InternationalizedAbstractAction(
                languageInfo, // LanguageLookup
                "table-editor-insert-row-before", // NamingKeyWithMnemonic
                VbImage.INSERT_ROW_BEFORE.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-insert-row-before-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                insertRow(false);
            }
        };
        deleteRowAction = new InternationalizedAbstractAction(
                languageInfo, // LanguageLookup
                "table-editor-delete-row", // NamingKeyWithMnemonic
                VbImage.DELETE_ROW.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-delete-row-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteRow();
            }
        };
        splitCellAction = new InternationalizedAbstractAction(
                languageInfo, // LanguageLookup
                "table-editor-split-cell", // NamingKeyWithMnemonic
                VbImage.SPLIT_CELLS.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-split-cell-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {

            @Override
            public void actionPerformed(ActionEvent e) {
                splitCell();
            }

        };
        mergeCellsAction = new InternationalizedAbstractAction(
                languageInfo, // LanguageLookup
                "table-editor-merge-cells", // NamingKeyWithMnemonic
                VbImage.MERGE_CELLS.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-merge-cells-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                mergeCells();
            }
        };
        conditionalExpressionAction = new InternationalizedAbstractAction(
                languageInfo, // LanguageLookup
                "table-editor-show-hide-conditional", // NamingKeyWithMnemonic
                VbImage.IMAGE_CONDITIONAL.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-show-hide-conditional-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setConditionalExpression();
            }
        };
        // Table alignment codes are 1 for left, 0 for center and 2 for right, the same integers
        // that indicateHorizontalTableAlignment switches on.
        leftTableAlignmentAction = new InternationalizedAbstractSynchronizedAction(
                languageInfo, // LanguageLookup
                "table-editor-align-left", // NamingKeyWithMnemonic
                VbImage.ALIGN_LEFT.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-align-left-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setTableAlignment(1);
            }

            public Object getSelectionID() {
                return 1;
            }
        };
        horizontalTableCenterAlignmentAction = new InternationalizedAbstractSynchronizedAction(
                languageInfo, // LanguageLookup
                "table-editor-align-horizontal-center", // NamingKeyWithMnemonic
                VbImage.CENTER_HORIZON.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-align-horizontal-center-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setTableAlignment(0);
            }

            public Object getSelectionID() {
                return 0;
            }
        };
        rightTableAlignmentAction = new InternationalizedAbstractSynchronizedAction(
                languageInfo, // LanguageLookup
                "table-editor-align-right", // NamingKeyWithMnemonic
                VbImage.ALIGN_RIGHT.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-align-right-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setTableAlignment(2);
            }

            public Object getSelectionID() {
                return 2;
            }
        };
        // Cell alignment actions use the FlowControlAttributes enum values, which
        // indicateHorizontalCellAlignment and indicateVerticalCellAlignment compare against.
        leftCellAlignmentAction = new InternationalizedAbstractSynchronizedAction(
                languageInfo, // LanguageLookup
                "table-editor-align-left", // NamingKeyWithMnemonic
                VbImage.ALIGN_LEFT.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-align-left-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setHorizontalAlignment(FlowControlAttributes.HorizontalAlignment.Left);
            }

            public Object getSelectionID() {
                return FlowControlAttributes.HorizontalAlignment.Left;
            }
        };
        horizontalCellCenterAlignmentAction = new InternationalizedAbstractSynchronizedAction(
                languageInfo, // LanguageLookup
                "table-editor-align-horizontal-center", // NamingKeyWithMnemonic
                VbImage.CENTER_HORIZON.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-align-horizontal-center-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setHorizontalAlignment(FlowControlAttributes.HorizontalAlignment.Center);
            }

            public Object getSelectionID() {
                return FlowControlAttributes.HorizontalAlignment.Center;
            }
        };
        rightCellAlignmentAction = new InternationalizedAbstractSynchronizedAction(
                languageInfo, // LanguageLookup
                "table-editor-align-right", // NamingKeyWithMnemonic
                VbImage.ALIGN_RIGHT.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-align-right-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setHorizontalAlignment(FlowControlAttributes.HorizontalAlignment.Right);
            }

            public Object getSelectionID() {
                return FlowControlAttributes.HorizontalAlignment.Right;
            }
        };
        topCellAlignmentAction = new InternationalizedAbstractSynchronizedAction(
                languageInfo, // LanguageLookup
                "table-editor-align-top", // NamingKeyWithMnemonic
                VbImage.ALIGN_TOP.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-align-top-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVerticalAlignment(FlowControlAttributes.VerticalAlignment.Top);
            }

            public Object getSelectionID() {
                return FlowControlAttributes.VerticalAlignment.Top;
            }
        };
        verticalCenterCellAlignmentAction = new InternationalizedAbstractSynchronizedAction(
                languageInfo, // LanguageLookup
                "table-editor-align-vertical-center", // NamingKeyWithMnemonic
                VbImage.CENTER_VERTICAL.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-align-vertical-center-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVerticalAlignment(FlowControlAttributes.VerticalAlignment.Center);
            }

            public Object getSelectionID() {
                return FlowControlAttributes.VerticalAlignment.Center;
            }
        };
        bottomCellAlignmentAction = new InternationalizedAbstractSynchronizedAction(
                languageInfo, // LanguageLookup
                "table-editor-align-bottom", // NamingKeyWithMnemonic
                VbImage.ALIGN_BOTTOM.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-align-bottom-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVerticalAlignment(FlowControlAttributes.VerticalAlignment.Bottom);
            }

            public Object getSelectionID() {
                return FlowControlAttributes.VerticalAlignment.Bottom;
            }
        };
        helpAction = new InternationalizedAbstractAction(
                languageInfo, // LanguageLookup
                "table-editor-help", // NamingKeyWithMnemonic
                VbImage.IMAGE_HELP.getIconResourcePath(), // iconPath
                null, // Key Stroke
                "table-editor-help-tooltip", // StatusBarDescriptionKey,  Mnemonic key will not work in a tool bar
                null // try/catch
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                openHelp();
            }
        };
    }

    /**
     * Draws the copied table with the current pixel selection highlighted; it has no state of its
     * own beyond the table it is given.
     */
    @SuppressWarnings({"serial"})
    private class TableEditorPanel extends JPanel {
        private TableDeal table;

        public TableEditorPanel() {
        }

        public void setTable(TableDeal table) {
            this.table = table;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Fills the whole panel black first, so areas outside the table's cells show the black
            // background.
            Dimension size = getSize();
            g.setColor(Color.black);
            g.fillRect(0, 0, size.width, size.height);
            // Highlighted cells come from the pixel rectangle, so they follow the drag directly
            // rather than the index range.
            table.paintAndHighlight((Graphics2D) g, getSelectedCells());
        }

        // Preferred and minimum sizes return the size last set by resizeTablePanel, so the outer
        // panel's layout keeps the table panel at the table's size.
        @Override
        public Dimension getPreferredSize() {
            return super.getSize();
        }

        @Override
        public Dimension getMinimumSize() {
            return super.getSize();
        }

        // getSize returns the maximum size, and paintComponent fills that area.
        @Override
        public Dimension getSize() {
            return super.getMaximumSize();
        }
    }

    /**
     * Inserts at the selected column, using that column as the model. Example: column 2 selected
     * with after true inserts at 3 modeled on 2, and the selection moves to 3; with after false it
     * inserts at 2 and the selection indices stay at 2.
     */
    private void insertColumn(boolean after) {
        // A drag can leave the end before the start, so the corners are put in order before
        // startingColumn is used.
        ensureHighlightsAreInIncreasingOrder();
        int column = startingColumn;
        int modelColumn = startingColumn;
        if (after == true) {
            column = startingColumn + 1;
        }
        table.insertColumn(column, modelColumn);
        if (after == true) {
            endingColumn = column;
            startingColumn = column;
        }
        postActionProcess();
    }

    /**
     * Swaps corners so the loops that walk from start to end run at least once. Example: a drag
     * from column 3 to column 1 becomes 1..3.
     */
    private void ensureHighlightsAreInIncreasingOrder() {
        if (endingColumn < startingColumn) {
            int temp = endingColumn;
            endingColumn = startingColumn;
            startingColumn = temp;
        }
        if (endingRow < startingRow) {
            int temp = endingRow;
            endingRow = startingRow;
            startingRow = temp;
        }
    }

    /**
     * Order matters: actions and menus are refreshed first, then the panel is resized to the
     * changed table before the dialog repaints.
     */
    private void postActionProcess() {
        enableButtonsAppropriately();
        setToggleColumnSpacersMenuAppropriately();
        resizeTablePanel();
        dialog.repaint();
    }

    /**
     * With no cell selected every structural action and the conditional action are disabled.
     * Example: row 2, columns 1 to 3 enables merge and the row inserts, and disables split and the
     * column inserts.
     */
    private void enableButtonsAppropriately() {
        if (startingRow == -1) {
            insertColumnBeforeAction.setEnabled(false);
            insertColumnAfterAction.setEnabled(false);
            deleteColumnAction.setEnabled(false);
            insertRowBeforeAction.setEnabled(false);
            insertRowAfterAction.setEnabled(false);
            deleteRowAction.setEnabled(false);
            splitCellAction.setEnabled(false);
            mergeCellsAction.setEnabled(false);
            conditionalExpressionAction.setEnabled(false);
            return;
        }
        boolean singleRowSelected = startingRow == endingRow;
        boolean singleColumnSelected = startingColumn == endingColumn;

        insertColumnBeforeAction.setEnabled(singleColumnSelected);
        insertColumnAfterAction.setEnabled(singleColumnSelected);
        insertRowBeforeAction.setEnabled(singleRowSelected);
        insertRowAfterAction.setEnabled(singleRowSelected);
        // Delete is enabled by the table's size alone, not by the selection, so at least one
        // column or row always stays.
        deleteColumnAction.setEnabled(table.getColumnCount() > 1);
        deleteRowAction.setEnabled(table.getRowCount() > 1);
        splitCellAction.setEnabled(singleRowSelected && singleColumnSelected);
        // Merge needs several columns within one row, which matches mergeCells passing only the
        // starting row.
        mergeCellsAction.setEnabled(!singleColumnSelected && singleRowSelected);
        conditionalExpressionAction.setEnabled(true);
        // Brings the alignment toggles and the table alignment radio items into line with the new
        // selection.
        determineCurrentCellAlignment();
        indicateHorizontalTableAlignment(table.getHorizontalAlignment());
    }

    /**
     * Walks the selected range, taking the first non-null cell's alignments and dropping a value
     * to null when a later cell differs from it; null cells are ignored.
     */
    private void determineCurrentCellAlignment() {
        FlowControlAttributes.HorizontalAlignment horizontalAlignment = null;
        FlowControlAttributes.VerticalAlignment verticalAlignment = null;
        for (int row = startingRow; row <= endingRow; row++) {
            for (int column = startingColumn; column <= endingColumn; column++) {
                FlowControl flowCell = table.getCell(row, column);
                if (flowCell != null) {
                    if (horizontalAlignment == null) {
                        horizontalAlignment = flowCell.getAttributes().getHorizontalAlignment();
                    } else {
                        if (horizontalAlignment != flowCell.getAttributes().getHorizontalAlignment()) {
                            horizontalAlignment = null;
                        }
                    }
                    if (verticalAlignment == null) {
                        verticalAlignment = flowCell.getAttributes().getVerticalAlignment();
                    } else {
                        if (verticalAlignment != flowCell.getAttributes().getVerticalAlignment()) {
                            verticalAlignment = null;
                        }
                    }
                }
            }
        }
        indicateHorizontalCellAlignment(horizontalAlignment);
        indicateVerticalCellAlignment(verticalAlignment);
    }

    /**
     * A null alignment clears all three toggles, which is how a mixed or empty selection is shown.
     */
    private void indicateHorizontalCellAlignment(FlowControlAttributes.HorizontalAlignment alignment) {
        if (alignment == FlowControlAttributes.HorizontalAlignment.Left) {
            leftCellAlignmentButton.setSelected(true);
        } else if (alignment == FlowControlAttributes.HorizontalAlignment.Center) {
            horizontalCenterCellAlignmentButton.setSelected(true);
        } else if (alignment == FlowControlAttributes.HorizontalAlignment.Right) {
            rightCellAlignmentButton.setSelected(true);
        } else {
            leftCellAlignmentButton.setSelected(false);
            horizontalCenterCellAlignmentButton.setSelected(false);
            rightCellAlignmentButton.setSelected(false);
        }
    }

    private void indicateVerticalCellAlignment(FlowControlAttributes.VerticalAlignment alignment) {
        if (alignment == FlowControlAttributes.VerticalAlignment.Top) {
            topCellAlignmentButton.setSelected(true);
        } else if (alignment == FlowControlAttributes.VerticalAlignment.Center) {
            verticalCenterCellAlignmentButton.setSelected(true);
        } else if (alignment == FlowControlAttributes.VerticalAlignment.Bottom) {
            bottomCellAlignmentButton.setSelected(true);
        } else {
            topCellAlignmentButton.setSelected(false);
            verticalCenterCellAlignmentButton.setSelected(false);
            bottomCellAlignmentButton.setSelected(false);
        }
    }

    /**
     * Codes other than 0, 1 and 2 leave the radio items as they were.
     */
    private void indicateHorizontalTableAlignment(int alignment) {
        switch (alignment) {
            case 0:
                horizontalCenterTableAlignmentRadioMenu.setSelected(true);
                break;
            case 1:
                leftTableAlignmentRadioMenu.setSelected(true);
                break;
            case 2:
                rightTableAlignmentRadioMenu.setSelected(true);
                break;
            default:
                break;
        }
    }

    private void setToggleColumnSpacersMenuAppropriately() {
        toggleColumnSpacersMenu.setSelected(table.getUseColumnSpacers());
    }

    /**
     * Sets the panel two pixels wider than the table bounds and as tall as they are, then
     * revalidates the outer panel so the scroll pane picks up the new size. Example: bounds 300 by
     * 200 give a 302 by 200 panel.
     */
    private void resizeTablePanel() {
        tablePanel.setSize(table.getBounds().getSize().width + 2, table.getBounds().getSize().height);
        outterPanel.invalidate();
        outterPanel.validate();
    }

    /**
     * Menus appear in the order they are added: Table, Column, Row, Cell.
     */
    private void setupMenu() {
        menuBar = new JMenuBar();
        createTableMenu();
        createColumnMenu();
        createRowMenu();
        createCellMenu();
    }

    /**
     * The alignment toggle buttons are kept in fields so the indicate methods can select them.
     */
    private void setupToolbar() {
        toolbar = new JToolBar();
        toolbar.setFloatable(false);

        addToolbarButton(insertColumnBeforeAction);
        addToolbarButton(insertColumnAfterAction);
        addToolbarButton(deleteColumnAction);
        toolbar.addSeparator();

        addToolbarButton(insertRowBeforeAction);
        addToolbarButton(insertRowAfterAction);
        addToolbarButton(deleteRowAction);
        toolbar.addSeparator();

        addToolbarButton(mergeCellsAction);
        addToolbarButton(splitCellAction);
        toolbar.addSeparator();

        addToolbarButton(setMinimumColumnWidthAction);
        addToolbarButton(setMinimumRowHeightAction);
        toolbar.addSeparator();

        leftCellAlignmentButton = addToggleToolbarButton(leftCellAlignmentAction);
        horizontalCenterCellAlignmentButton = addToggleToolbarButton(horizontalCellCenterAlignmentAction);
        rightCellAlignmentButton = addToggleToolbarButton(rightCellAlignmentAction);
        toolbar.addSeparator();

        topCellAlignmentButton = addToggleToolbarButton(topCellAlignmentAction);
        verticalCenterCellAlignmentButton = addToggleToolbarButton(verticalCenterCellAlignmentAction);
        bottomCellAlignmentButton = addToggleToolbarButton(bottomCellAlignmentAction);
        // Each button group makes its three alignment toggles exclusive, so selecting one
        // deselects the others in its group.
        ButtonGroup verticalGroup = new ButtonGroup();
        ButtonGroup horizontalGroup = new ButtonGroup();
        verticalGroup.add(topCellAlignmentButton);
        verticalGroup.add(verticalCenterCellAlignmentButton);
        verticalGroup.add(bottomCellAlignmentButton);
        horizontalGroup.add(leftCellAlignmentButton);
        horizontalGroup.add(horizontalCenterCellAlignmentButton);
        horizontalGroup.add(rightCellAlignmentButton);
        toolbar.addSeparator();
        addToolbarButton(helpAction);
    }

    /**
     * The dialog is modal, which is why setVisible in edit blocks until close disposes it.
     */
    private void setupUI() {
        dialog = new JDialog(parent, true);
        dialog.setSize(600, 600);
        dialog.setLocationRelativeTo(parent);
        dialog.setTitle(languageInfo.getText("table-editor-title"));
        JPanel panel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(panel);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        panel.add(getMenuAndToolbarPanel(), BorderLayout.NORTH);
        panel.add(getTablePanel(), BorderLayout.CENTER);
        panel.add(getOkCancelPanel(), BorderLayout.SOUTH);
        // Listeners are registered once, together with the single dialog they belong to.
        setupListeners();
    }

    /**
     * Linear search by id through the copies; returns null if none matches.
     */
    private Control getCopiedControl(Control lookForControl) {
        for (Object copyTableControl : copyTableControls) {
            Control copiedControl = (Control) copyTableControl;
            if (copiedControl.getId().equals(lookForControl.getId())) {
                return copiedControl;
            }
        }
        return null;
    }

    private void addToolbarButton(InternationalizedAbstractAction action) {
        InternationalizedBuilderButton button = new InternationalizedBuilderButton(action, languageInfo, 2);
        toolbar.add(button);
    }

    private InternationalizedBuilderToggleButton addToggleToolbarButton(InternationalizedAbstractAction action) {
        InternationalizedBuilderToggleButton button = new InternationalizedBuilderToggleButton(action, languageInfo, 6);
        toolbar.add(button);
        return button;
    }

    /**
     * The three table alignment items share one synchronization group, and their fields are kept
     * so indicateHorizontalTableAlignment can select the current one.
     */
    private void createTableMenu() {
        InternationalizedMenu menu = new InternationalizedMenu(languageInfo,
                "table-editor-table", "table-editor-table-menu-mnemonic");
        menuBar.add(menu);
        SynchronizationGroup radioGroup = new BasicSynchronizationGroup();
        leftTableAlignmentRadioMenu = addRadioMenuItem(menu, leftTableAlignmentAction, radioGroup);
        horizontalCenterTableAlignmentRadioMenu = addRadioMenuItem(menu, horizontalTableCenterAlignmentAction, radioGroup);
        rightTableAlignmentRadioMenu = addRadioMenuItem(menu, rightTableAlignmentAction, radioGroup);
        menu.addSeparator();
        // Kept in a field because the spacer action's selection id and
        // setToggleColumnSpacersMenuAppropriately both read or set its state.
        toggleColumnSpacersMenu = new InternationalizedCheckBoxMenuItem(toggleColumnSpacersAction, languageInfo, 1);
        menu.add(toggleColumnSpacersMenu);
        addMenuItem(menu, editTableBorderAction);
    }

    private InternationalizedRadioButtonMenuItem addRadioMenuItem(
            InternationalizedMenu menu, InternationalizedAbstractSynchronizedAction action, SynchronizationGroup group) {
        InternationalizedRadioButtonMenuItem item = new InternationalizedRadioButtonMenuItem(action, languageInfo, 3, group);
        menu.add(item);
        return item;
    }

    private void addMenuItem(InternationalizedMenu menu, InternationalizedAbstractAction action) {
        InternationalizedMenuItem item = new InternationalizedMenuItem(action, languageInfo, 3);
        menu.add(item);
    }

    private void createColumnMenu() {
        InternationalizedMenu menu = new InternationalizedMenu(languageInfo,
                "table-editor-column", "table-editor-column-menu-mnemonic");
        menuBar.add(menu);
        addMenuItem(menu, insertColumnBeforeAction);
        addMenuItem(menu, insertColumnAfterAction);
        addMenuItem(menu, deleteColumnAction);
        menu.addSeparator();
        addMenuItem(menu, setMinimumColumnWidthAction);
    }

    private void createRowMenu() {
        InternationalizedMenu menu = new InternationalizedMenu(languageInfo,
                "table-editor-row", "table-editor-row-menu-mnemonic");
        menuBar.add(menu);
        addMenuItem(menu, insertRowBeforeAction);
        addMenuItem(menu, insertRowAfterAction);
        addMenuItem(menu, deleteRowAction);
        menu.addSeparator();
        // The conditional action sits in the Row menu because it is applied to the selected rows
        // gathered by getCondionalables.
        addMenuItem(menu, conditionalExpressionAction);
        menu.addSeparator();
        addMenuItem(menu, setMinimumRowHeightAction);
    }

    private void createCellMenu() {
        InternationalizedMenu menu = new InternationalizedMenu(languageInfo,
                "table-editor-cell", "table-editor-cell-menu-mnemonic");
        menuBar.add(menu);
        addMenuItem(menu, mergeCellsAction);
        addMenuItem(menu, splitCellAction);
        menu.addSeparator();
        addMenuItem(menu, editCellAttributesAction);
    }

    private JPanel getMenuAndToolbarPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(menuBar, BorderLayout.NORTH);
        panel.add(toolbar, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * The outer panel paints its background first, then the condition icons on top of it.
     */
    private JComponent getTablePanel() {
        // Outer panel that also paints the condition icons beside the table rows.
        outterPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                paintConditionTraitIcon((Graphics2D) g);
            }
        };
        JScrollPane scroll = new JScrollPane(outterPanel);
        tablePanel = new TableEditorPanel();

        // The table panel is the outer panel's only child, and the black background and 20-pixel
        // empty border surround it.
        outterPanel.add(tablePanel, BorderLayout.CENTER);
        outterPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        outterPanel.setBackground(Color.black);
        return scroll;
    }

    /**
     * Draws the small conditional icon 13 pixels left of each row that has a Conditional trait. It
     * translates to the table's start, steps down by each row's height, and then undoes every
     * translation so later painting is not shifted.
     */
    private void paintConditionTraitIcon(Graphics2D graphics) {
        int cumulativeHeight = 0;
        Rectangle panelBounds = outterPanel.getBounds();
        Rectangle tableBounds = table.getBounds();

        // Temporarily translate to the start position of the centered table.
        int startPositionX = (panelBounds.width / 2) - (tableBounds.width / 2);
        int startPositionY = 2;
        graphics.translate(startPositionX, startPositionY);

        int rowCount = table.getRowCount();

        for (int i = 0; i < rowCount; i++) {

            TableDeal.Row row = (TableDeal.Row) table.getRow(i);
            if (row.getTrait(Conditional.class) != null) {
                graphics.drawImage(VbImage.IMAGE_CONDITIONAL_SMALL.getImage(), -13, calculateConditionalImagePositionY(), null);

            }

            // Moving the origin down by each row's height puts the next icon at the same offset
            // within its own row. Example: heights 20 and 30 put the icons at y offsets 0 and 20
            // from the start.
            graphics.translate(0, row.getRequiredHeight());
            cumulativeHeight += row.getRequiredHeight();

        }

        // Undoes the sum of the row steps, then the start offset, so the Graphics ends where it
        // began.
        graphics.translate(0, -cumulativeHeight);

        // Move back the previous temporary translation.
        graphics.translate(-startPositionX, -startPositionY);


    }

    /**
     * Vertical offset of the icon inside its row: border width plus 25, plus 8 more for a rounded
     * border. Example: border width 2 and rounded gives 35.
     */
    private int calculateConditionalImagePositionY() {
        int positionY = table.getBorderWidth() + 25;
        if (table.isRoundedBorder()) {
            positionY += 8;
        }

        return positionY;
    }

    private JPanel getOkCancelPanel() {
        // A local panel that shares its name with the field but is a separate object, holding the
        // warning label and the buttons.
        JPanel outterPanel = new JPanel(new BorderLayout());
        JPanel panel = new JPanel();
        okButton = new JButton(new AbstractAction(languageInfo.getText("general.ok")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        });
        JButton cancelButton = new JButton(new AbstractAction(languageInfo.getText("general.cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        });
        warningLabel = new JLabel(" ");
        warningLabel.setForeground(Color.red);
        outterPanel.add(warningLabel, BorderLayout.NORTH);
        outterPanel.add(panel, BorderLayout.SOUTH);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        return outterPanel;
    }

    /**
     * Mouse events come only from the table panel, so press points are in its own coordinates.
     */
    private void setupListeners() {
        tablePanel.addMouseListener(this);
        tablePanel.addMouseMotionListener(this);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(false);
            }
        });
        // Turning off the default close makes the close button go through windowClosing, which
        // cancels; Escape also cancels, and Enter presses OK as the default button.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.getRootPane().registerKeyboardAction(actionEvent -> close(false), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.getRootPane().setDefaultButton(okButton);
    }

    /**
     * Saving before dispose means saveChanges is already set when the blocked setVisible call in
     * edit returns.
     */
    private void close(boolean save) {
        save(save);
        dialog.dispose();
    }

    /**
     * On OK the whole list of copies goes to the actuator's swapTables with this editor and the
     * view; on cancel nothing is passed on and edit returns false.
     */
    private void save(boolean value) {
        if (value) {
            tableControlActuator.swapTables(copyTableControls, this, view);
            saveChanges = true;
        } else {
            saveChanges = false;
        }
    }

    /**
     * This applies the alignment to every cell in the index range. Each cell gets a fresh copy of
     * its attributes, so no shared attribute object is changed. Null cells in the range are
     * skipped, as in determineCurrentCellAlignment.
     */
    private void setHorizontalAlignment(FlowControlAttributes.HorizontalAlignment alignment) {
        if (startingRow == -1) {
            return;
        }
        ensureHighlightsAreInIncreasingOrder();
        for (int row = startingRow; row <= endingRow; row++) {
            for (int column = startingColumn; column <= endingColumn; column++) {
                FlowControl cell = table.getCell(row, column);
                if (cell == null) {
                    continue;
                }
                FlowControlAttributes attributes = cell.getAttributes().copy();
                attributes.setHorizontalAlignment(alignment);
                cell.setAttributes(attributes);
            }
        }
        // The preview is rendered again before the repaint so the panel shows the new alignment,
        // and the toggles then show the alignment that was applied.
        tableControlCopy.renderPreview(view);
        dialog.repaint();
        indicateHorizontalCellAlignment(alignment);
    }

    /**
     * Same walk as setHorizontalAlignment, with each null cell skipped and each cell given a fresh
     * copy of its attributes with the new vertical alignment.
     */
    private void setVerticalAlignment(FlowControlAttributes.VerticalAlignment alignment) {
        if (startingRow == -1) {
            return;
        }
        ensureHighlightsAreInIncreasingOrder();
        for (int row = startingRow; row <= endingRow; row++) {
            for (int column = startingColumn; column <= endingColumn; column++) {
                FlowControl cell = table.getCell(row, column);
                if (cell == null) {
                    continue;
                }
                FlowControlAttributes attributes = cell.getAttributes().copy();
                attributes.setVerticalAlignment(alignment);
                cell.setAttributes(attributes);
            }
        }
        tableControlCopy.renderPreview(view);
        dialog.repaint();
        indicateVerticalCellAlignment(alignment);
    }

    /**
     * Stores the table alignment code (1 left, 0 center, 2 right) on the copied control.
     */
    private void setTableAlignment(int alignment) {
        tableControlCopy.setHorizontalAlignment(alignment);
    }

    /**
     * The attributes editor gets the cells under the pixel selection; the table's size is
     * recalculated afterwards so postActionProcess resizes the panel to it.
     */
    public void editCellAttributes() {
        cellAttributesEditor.show(getSelectedCells(), view, parent);
        table.calculateSize();
        postActionProcess();
    }

    /**
     * Created on first use with the dialog as its owner and reused after that.
     */
    public void editTableAttributes() {
        if (tableAttributesEditor == null) {
            tableAttributesEditor = new TableAttributesEditor(dialog, languageInfo);
        }
        tableAttributesEditor.show(table);
        postActionProcess();
    }

    /**
     * Uses the pixel rectangle, not the index range, so it follows exactly what is highlighted.
     */
    private List<FlowControl> getSelectedCells() {
        return table.getSelectedCells(selectionArea);
    }

    /**
     * Sends every selected cell as a Point with x as column and y as row. Example: rows 1 to 2 and
     * columns 0 to 1 give (0,1), (1,1), (0,2), (1,2). The size dialog is refreshed and then shown
     * with this editor as its listener.
     */
    private void editColumnMinimumWidth() {
        if (editMinimumSizeDialog == null) {
            editMinimumSizeDialog = new TableSizeDialog(dialog, viewDirector, languageInfo);
        }
        ensureHighlightsAreInIncreasingOrder();
        Vector<Point> cells = new Vector<>();
        for (int row = startingRow; row <= endingRow; row++) {
            for (int column = startingColumn; column <= endingColumn; column++) {
                cells.add(new Point(column, row));
            }
        }
        editMinimumSizeDialog.refresh(table, TableSizeDialog.SET_COLUMN_WIDTH_TYPE, cells);
        editMinimumSizeDialog.showSizeDialog(table, "table-editor-set-minimum-width-title", TableSizeDialog.SET_COLUMN_WIDTH_TYPE, cells, this);
        postActionProcess();
    }

    /**
     * Same as the column width case but with the row height type, sharing the one size dialog.
     */
    private void editRowMinimumHeight() {
        if (editMinimumSizeDialog == null) {
            editMinimumSizeDialog = new TableSizeDialog(dialog, viewDirector, languageInfo);
        }
        ensureHighlightsAreInIncreasingOrder();
        Vector<Point> cells = new Vector<>();
        for (int row = startingRow; row <= endingRow; row++) {
            for (int column = startingColumn; column <= endingColumn; column++) {
                cells.add(new Point(column, row));
            }
        }
        editMinimumSizeDialog.refresh(table, TableSizeDialog.SET_ROW_HEIGHT_TYPE, cells);
        editMinimumSizeDialog.showSizeDialog(table, "table-editor-set-minimum-height-title", TableSizeDialog.SET_ROW_HEIGHT_TYPE, cells, this);
        postActionProcess();
    }

    /**
     * Flips the spacer flag on the copied table; postActionProcess then brings the checkbox back
     * in line with it.
     */
    public void toggleColumnSpacers() {
        table.setUseColumnSpacers(!table.getUseColumnSpacers());
        postActionProcess();
    }

    /**
     * Deletes from the highest index down, so each deletion leaves the indices still to be deleted
     * in place if later columns shift left. Example: 4 columns with 2 to 3 selected leaves 2
     * columns, so startingColumn is clamped from 2 to 1.
     */
    private void deleteColumn() {
        ensureHighlightsAreInIncreasingOrder();
        for (int index = endingColumn; index >= startingColumn; index--) {
            table.deleteColumn(index);
        }
        if (startingColumn > table.getColumnCount() - 1) {
            startingColumn = table.getColumnCount() - 1;
        }
        endingColumn = startingColumn;
        postActionProcess();
    }

    /**
     * Same descending delete and clamp as for columns. Example: 5 rows with 3 to 4 selected leaves
     * 3 rows, so startingRow becomes 2.
     */
    private void deleteRow() {
        ensureHighlightsAreInIncreasingOrder();
        for (int index = endingRow; index >= startingRow; index--) {
            table.deleteRow(index);
        }
        if (startingRow > table.getRowCount() - 1) {
            startingRow = table.getRowCount() - 1;
        }
        endingRow = startingRow;
        postActionProcess();
    }

    /**
     * Merges the selected columns within the starting row only, passing this editor so the table
     * can report moved entities; the selection then collapses to the merged cell's column.
     */
    private void mergeCells() {
        ensureHighlightsAreInIncreasingOrder();
        table.mergeCells(startingRow, startingColumn, endingColumn, this);
        endingColumn = startingColumn;
        postActionProcess();
    }

    /**
     * Splits only the cell at the starting corner; the split action is enabled only when a single
     * cell is selected.
     */
    private void splitCell() {
        ensureHighlightsAreInIncreasingOrder();
        table.splitCell(startingRow, startingColumn);
        postActionProcess();
    }

    /**
     * The conditional window runs with the dialog as owner and calls back into the interaction
     * object below while it is open.
     */
    private void setConditionalExpression() {
        editConditionalWindow.show(dialog, new MyConditionalWindowInteraction());
        postActionProcess();
    }

    /**
     * Links the conditional window to the rows selected in this editor and to the view's
     * conditional directory.
     */
    private class MyConditionalWindowInteraction implements ConditionalWindowAbstract.ConditionalWindowInteraction {

        @Override
        public Object applyEdits(String conditionalExpression,
                                 boolean shownWhenTrue,
                                 boolean useSelectedConditionalOnly,
                                 Object initialSelection) {
            // A null expression passes a null conditional to the actuator, with no new Conditional
            // built.
            Conditional conditionalUsed = null;
            if (conditionalExpression != null) {
                conditionalUsed = new Conditional(shownWhenTrue);
                conditionalUsed.setExpression(conditionalExpression);
            }
            // The actuator applies the conditional to every selected row and returns the
            // conditional it used, which goes back to the window.
            conditionalUsed = editConditionalActuator.actuate(view, getCondionalables(), conditionalUsed, this);
            return conditionalUsed;
        }

        @Override
        public Object getConditionalWithFocus() {
            // The first selected row's Conditional trait is taken as the one shown when the window
            // opens.
            Traitable focusedConditionable = getCondionalables().get(0);
            return focusedConditionable.getTrait(Conditional.class);
        }

        @Override
        public boolean whenConditionIs(Object conditional, boolean shownWhenTrue) {
            // Uses the existing conditional's shown-when-true flag when there is one, and
            // otherwise the caller's default.
            if (conditional instanceof Conditional) {
                Conditional whenConditional = (Conditional) conditional;
                return whenConditional.isShownWhenTrue();
            }
            return shownWhenTrue;
        }

        @Override
        public List getConditionals() {
            // Casts the view to a TraitableView to reach its Conditional trait director and list
            // the unique conditionals.
            return ((ConditionalsDirector) ((TraitableView) view).getTraitDirector(Conditional.class)).getUniqueConditionals();
        }

        @Override
        public ListCellRenderer getRenderer() {
            return null;
        }

    }

    /**
     * Collects each row from startingRow to endingRow as a Traitable, in order; the loop adds
     * nothing if the start row is after the end row.
     */
    private ArrayList<Traitable> getCondionalables() {
        ArrayList<Traitable> list = new ArrayList<>();
        for (int index = startingRow; index <= endingRow; index++) {
            Traitable conditionalable = table.getRow(index);
            list.add(conditionalable);
        }

        return list;
    }

    /**
     * Row counterpart of insertColumn. Example: row 4 selected with after true inserts at 5
     * modeled on 4 and moves the selection to 5.
     */
    private void insertRow(boolean after) {
        ensureHighlightsAreInIncreasingOrder();
        int row = startingRow;
        int modelRow = startingRow;
        if (after == true) {
            row = startingRow + 1;
        }
        table.insertRow(row, modelRow);
        if (after == true) {
            endingRow = row;
            startingRow = row;
        }
        postActionProcess();
    }

    private void openHelp() {
        // Opens the help page with this panel as the viewer's component.
        HTMLViewer.runViewer(HelpLinks.HELP_LINK_22.toString(), this);
    }

}
