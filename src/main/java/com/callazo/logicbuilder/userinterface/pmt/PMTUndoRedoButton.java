/*
 * Builds a toolbar button with a drop-down list of history entries; the nested UndoButton and
 * RedoButton decide which history is listed, which icon and texts are used, and which service call
 * runs. Clicking the main button performs one step, while opening the drop-down refills the list
 * from the current PMTUndoLord and choosing a row passes that row's memento to performActionTo.
 * undoLordChanged must attach a PMTUndoLord and a ViewEditor before any action runs, because
 * performing uses both. The enabled state is recomputed when the attached history reports a
 * change, when a new history is attached, and, in both subclasses, when the undo service reports a
 * state change.
 */
package com.callazo.logicbuilder.userinterface.pmt;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.DropDownButton2;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.MessageFormat;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class PMTUndoRedoButton
        implements UndoService.UndoRedoObserver, InternationalizationObserver, EnableDisableLord.Enableable,
        PMTUndoLord.Listener {

    private DropDownButton2 dropDownButton2;
    private JList list;
    private DefaultListModel model;
    /**
     * Both services are looked up from the ServiceDirector in the constructor and used by the
     * subclasses to perform actions and clear the selection.
     */
    protected UndoService undoService;
    protected SelectionService selectionService;
    private JLabel statusLabel;
    private ListMenuItem listMenuItem;
    protected ViewEditor propertiesEditor;
    /**
     * Null until undoLordChanged is called; enabledAppropriately keeps the button disabled while
     * it is null.
     */
    protected PMTUndoLord pmtUndoLord;
    protected EditorInteraction interaction;
    protected LanguageInfo languageInfo;
    protected ControlProgram controlProgram;
    /**
     * Bottom row of the current selection, or -1 when nothing is selected; it lets pointer
     * movement within one row skip reselecting that row.
     */
    private int currentMaximumSelectionIndex;
    /**
     * Set by languageInfoChanged from the subclass's resource keys; the plural text is a
     * MessageFormat pattern that receives the count as its single argument.
     */
    private String singularStatusMessage;
    private String pluralStatusFormat;
    /**
     * Run through invokeLater so focus is requested after the drop-down is shown; the list needs
     * focus because its key listener handles Enter and Escape, and losing focus hides the
     * drop-down.
     */
    private Runnable requestFocusRunnable = new Runnable() {
        public void run() {
            list.requestFocus();
        }
    };
    private JScrollPane scroll;
    private Window parent;


    public PMTUndoRedoButton(Window parent,
                             EditorInteraction interaction,
                             LanguageInfo languageInfo,
                             ControlProgram controlProgram,
                             ServiceDirector serviceDirector) {
        this.parent = parent;
        this.interaction = interaction;
        this.languageInfo = languageInfo;
        this.controlProgram = controlProgram;
        this.undoService = serviceDirector.getService(UndoService.class);
        this.selectionService = serviceDirector.getService(SelectionService.class);
        // languageInfo must already be set here, because setupUI calls getButtonIcon and
        // languageInfoChanged, which the subclasses implement using it.
        setupUI();
        UndoService.addUndoRedoObserver(this, true);
        // pmtUndoLord is still null at this point, so the button always starts disabled.
        enabledAppropriately();
    }

    public JComponent getComponent() {
        return dropDownButton2.getComponent();
    }

    public void setupUI() {
        statusLabel = new JLabel();

        model = new DefaultListModel();
        list = new JList(model);
        list.setSelectionModel(new UndoSelection());

        dropDownButton2 = new DropDownButton2(parent,
                new DropDownButton2.DropDownInteraction() {

                    public void buttonClicked() {
                        // The drop-down's main button runs one undo or redo step through the
                        // subclass.
                        performAction(pmtUndoLord);
                        interaction.needsRepainting(null);
                    }

                    // The list is rebuilt each time it opens, so it shows the history as it stands
                    // at that moment.
                    public void dropDownAboutToBeDisplayed() {
                        populateMenu();
                        SwingUtilities.invokeLater(requestFocusRunnable);
                    }
                }, languageInfo.getImageIcon("drop-down-arrow.gif"));

        buildMenuItem();
        addListeners();
        dropDownButton2.setActionButtonText(null);
        dropDownButton2.setActionButtonIcon(getButtonIcon());
        dropDownButton2.addMenuComponent(listMenuItem);
        languageInfoChanged(languageInfo);
    }

    private void addListeners() {
        // Hovering or dragging moves the selection, which UndoSelection always extends from the
        // top row down to the row under the pointer.
        list.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                selectListItem(e.getPoint());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                selectListItem(e.getPoint());
            }
        });

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {

                if (e.getSource() instanceof JScrollPane) {
                    return;
                }

                performActionOfListItem(e.getPoint());
            }
        });

        list.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting())
                    return;

                // The count shown is the bottom selected index plus one: rows 0 to 2 selected give
                // index 2 and a count of 3, while an empty selection gives -1 and a count of 0.
                int index = list.getSelectionModel().getMaxSelectionIndex();
                String text = getLabelText(index + 1);
                statusLabel.setText(text);
            }
        });

        list.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // With UndoSelection the lead index is the bottom of the selected range, so Enter
                // acts on the same row that a click there would.
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    performActionOfListItem(list.getSelectionModel().getLeadSelectionIndex());
                else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                    cancel();
            }
        });

        list.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                // Losing focus, for example by clicking elsewhere, closes the drop-down.
                dropDownButton2.setVisible(false);
            }

        });
    }

    /**
     * Lays out the list above the status label and wraps both in a menu item for the drop-down.
     */
    private void buildMenuItem() {
        scroll = new JScrollPane(list);
        JPanel mainPanel = new JPanel(new BorderLayout());

        // The status label is centered under the list by placing it in a
        //  panel with horizontal glue on both sides.
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
        statusPanel.add(Box.createHorizontalGlue());
        statusPanel.add(statusLabel);
        statusPanel.add(Box.createHorizontalGlue());

        mainPanel.add(scroll, "Center");
        mainPanel.add(statusPanel, "South");
        // Adds 2 pixels of padding on the left and right only.
        mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));

        // Wrapped in a JMenuItem subclass so it can be added to the drop-down as a menu component.
        listMenuItem = new ListMenuItem(mainPanel);
    }

    protected void setTooltipText(String actionToolTip,
                                  String dropListToolTip) {
        dropDownButton2.setActionButtonTooltip(actionToolTip);
        dropDownButton2.setDropDownButtonTooltip(dropListToolTip);
    }

    @Override
    public void undoListChanged() {
        enabledAppropriately();
    }

    /**
     * @see UndoService.UndoRedoObserver#undoOrRedoStateChanged(UndoLord)
     */
    public void undoOrRedoStateChanged(UndoLord undoLord) {
    }

    private class ListMenuItem
            extends JMenuItem {
        public ListMenuItem(JComponent component) {
            // Fixes the drop-down content at 250 by 200 pixels.
            setPreferredSize(new Dimension(250, 200));
            setBorder(null);
            setLayout(new BorderLayout());
            add(component);
        }
    }

    private void populateMenu() {
        // Both the model and the selection are reset, so nothing from the previous opening
        // remains.
        model.clear();
        list.clearSelection();

        // With no history attached the list stays empty.
        if (pmtUndoLord == null)
            return;

        Iterator<Memento> iterator = getMementoIterator(pmtUndoLord);
        while (iterator.hasNext()) {
            Memento memento = iterator.next();
            MementoHolder holder = new MementoHolder(memento);

            // Inserting each entry at index 0 reverses the iterator order: an iterator yielding A,
            // B, C gives the rows C, B, A.
            model.insertElementAt(holder, 0);
        }

        // force is needed because currentMaximumSelectionIndex may still be 0 from the last
        // opening even though the selection was just cleared; preselecting row 0 makes the status
        // label show the singular message.
        if (model.size() == 0)
            selectListItem(-1, true);
        else
            selectListItem(0, true);

        list.repaint();

        // Scrolls back to the top so the preselected first row is visible.
        scroll.getVerticalScrollBar().setValue(0);
    }

    private void selectListItem(Point point) {
        // locationToIndex returns the nearest row, so a point below the last row selects the last
        // row; it returns -1 only when the list is empty.
        int index = list.locationToIndex(point);

        selectListItem(index, false);
    }

    private void selectListItem(int index,
                                boolean force) {
        if (index == -1 || model.getSize() == 0) {
            currentMaximumSelectionIndex = -1;
            list.clearSelection();
            return;
        }

        // Skipping an unchanged index avoids firing new selection events for every pointer move
        // within the same row.
        if (force || (currentMaximumSelectionIndex != index)) {
            currentMaximumSelectionIndex = index;
            list.setSelectionInterval(0, index);
        }
    }

    /**
     * A count of 1 uses the singular text; any other count, including 0, is formatted into the
     * plural pattern, so a count of 4 fills argument {0} with 4.
     */
    private String getLabelText(int count) {
        if (count == 1)
            return singularStatusMessage;

        Object[] arguments = new Object[]{count};
        return MessageFormat.format(pluralStatusFormat, arguments);
    }

    private void performActionOfListItem(Point point) {
        int index = list.locationToIndex(point);

        if (index == -1)
            return;

        performActionOfListItem(index);
    }

    private void performActionOfListItem(int index) {
        if (index < 0 || index >= model.getSize())
            return;


        // Ends any in-progress cell edit in the properties editor before the history changes;
        // propertiesEditor is set only by undoLordChanged.
        propertiesEditor.stopCellEditing();
        MementoHolder holder = (MementoHolder) model.get(index);
        // The drop-down is hidden before the action runs.
        dropDownButton2.setVisible(false);

        performActionTo(holder.memento, pmtUndoLord);
        interaction.needsRepainting(null);
    }

    private void cancel() {
        dropDownButton2.setVisible(false);
    }

    protected abstract Icon getButtonIcon();

    /**
     * Supplies the history entries to list; populateMenu shows them in reverse iteration order.
     */
    protected abstract Iterator<Memento> getMementoIterator(UndoLord undoLord);

    /**
     * Acts on the history with the memento of the chosen row as the target.
     */
    protected abstract void performActionTo(Memento memento,
                                            UndoLord undoLord);

    protected abstract void performAction(UndoLord undoLord);

    protected abstract String getSingularStatusResourceKey();

    protected abstract String getPluralStatusMessageFormatResourceKey();

    /**
     * The {@link UndoLord} being employed by the {@link ViewEditor} has
     * changed.  Update the button by listening to the new {@link UndoLord}
     * and enable/disable the UI button appropriately.
     *
     * @param propertiesEditor
     * @param newUndoLord
     */
    public void undoLordChanged(ViewEditor propertiesEditor,
                                PMTUndoLord newUndoLord) {

        this.propertiesEditor = propertiesEditor;

        // The old history stops notifying this button; passing the same history again removes and
        // then re-adds the listener, so it is never registered twice.
        if (pmtUndoLord != null)
            pmtUndoLord.removeListener(this);

        // newUndoLord must not be null, since it is used here without a check.
        newUndoLord.addListener(this);
        pmtUndoLord = newUndoLord;

        enabledAppropriately();
    }

    /**
     * Decides whether the button is enabled; RedoButton answers from the redo side despite the
     * shared name.
     */
    protected abstract boolean hasUndos();

    /**
     * @see InternationalizationObserver#languageInfoChanged(LanguageInfo)
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;

        list.setFont(languageInfo.getFont());
        statusLabel.setFont(languageInfo.getFont());

        // Button sizes are resynchronized after the font change.
        dropDownButton2.synchronizeSizes();

        // Only the stored texts are refreshed; the status label's current text changes at the next
        // selection change.
        singularStatusMessage = languageInfo.getText(getSingularStatusResourceKey());
        pluralStatusFormat = languageInfo.getText(getPluralStatusMessageFormatResourceKey());
    }

    /**
     * Enables the button only when there is an undo lord with entries to act on.
     */
    protected void enabledAppropriately() {
        if (pmtUndoLord == null)
            setEnabled(false);
        else
            setEnabled(hasUndos());
    }

    public void setEnabled(boolean enabled) {
        dropDownButton2.setEnabled(enabled);
    }

    public void cleanUp() {
        // Unregisters the observer added in the constructor.
        UndoService.removeUndoRedoObserver(this);
    }

    /**
     * List entries for the drop down list are constructed from the
     * {@link Memento Mementoes} of the {@link UndoLord}, either the
     * {@link UndoLord#undoIterator() undo iterator} or the
     * {@link UndoLord#redoIterator() redo iterator} depending upon
     * the concrete instantiation of a {@link PMTUndoRedoButton}.
     */
    private class MementoHolder {
        private Memento memento;
        private String description;

        public MementoHolder(Memento memento) {
            this.memento = memento;
            // The description is captured once, so a row shows the text in the language that was
            // current when the drop-down was opened; JList displays it through toString.
            description = memento.getDescription(languageInfo);
        }

        public String toString() {
            return description;
        }

    }

    public static class UndoButton
            extends PMTUndoRedoButton {
        public UndoButton(Window parent,
                          EditorInteraction interaction,
                          LanguageInfo languageInfo,
                          ControlProgram controlProgram,
                          ServiceDirector serviceDirector) {
            super(parent, interaction, languageInfo, controlProgram, serviceDirector);

            // Tooltips are set after the superclass constructor, because the drop-down button
            // exists only once setupUI has run.
            setTooltipText(languageInfo.getText("undo-tooltip"),
                    languageInfo.getText("undo-droplist-tooltip"));
        }

        protected Iterator<Memento> getMementoIterator(UndoLord undoLord) {
            return undoLord.undoIterator();
        }

        protected void performAction(UndoLord undoLord) {
            // After undoing, the logic block's selection is cleared with this button as the
            // source, and the properties editor is refreshed.
            undoService.undo(undoLord, controlProgram, interaction);

            LogicBlock logicBlock = controlProgram.getLogicBlock();
            selectionService.clearSelection(logicBlock.getLogicList(),
                    logicBlock.getSelectionLord(), this);

            propertiesEditor.update();
        }

        protected void performActionTo(Memento memento,
                                       UndoLord undoLord) {
            // Undoes through the service with the chosen memento as the target, then clears the
            // selection and refreshes the editor as a single undo does.
            undoService.undoTo(undoLord, memento, controlProgram, interaction);

            LogicBlock logicBlock = controlProgram.getLogicBlock();
            selectionService.clearSelection(logicBlock.getLogicList(),
                    logicBlock.getSelectionLord(), this);

            propertiesEditor.update();
        }

        protected String getSingularStatusResourceKey() {
            return "Undo_actions_single";
        }

        protected String getPluralStatusMessageFormatResourceKey() {
            return "Undo_actions_plural";
        }

        protected Icon getButtonIcon() {
            return languageInfo.getImageIcon("undo2.gif");
        }

        protected boolean hasUndos() {
            return pmtUndoLord.hasUndos();
        }

        /**
         * Overrides the empty base method so undo service notifications also update the enabled
         * state.
         */
        @Override
        public void undoOrRedoStateChanged(UndoLord undoLord) {
            enabledAppropriately();
        }
    }

    public static class RedoButton
            extends PMTUndoRedoButton {
        public RedoButton(Window parent,
                          EditorInteraction interaction,
                          LanguageInfo languageInfo,
                          ControlProgram controlProgram,
                          ServiceDirector serviceDirector) {
            super(parent, interaction, languageInfo, controlProgram, serviceDirector);

            setTooltipText(languageInfo.getText("redo-tooltip"),
                    languageInfo.getText("redo-droplist-tooltip"));
        }

        protected Iterator<Memento> getMementoIterator(UndoLord undoLord) {
            return undoLord.redoIterator();
        }

        protected void performAction(UndoLord undoLord) {
            undoService.redo(undoLord, controlProgram, interaction);

            LogicBlock logicBlock = controlProgram.getLogicBlock();
            selectionService.clearSelection(logicBlock.getLogicList(),
                    logicBlock.getSelectionLord(), this);

            propertiesEditor.update();
        }

        protected void performActionTo(Memento memento,
                                       UndoLord undoLord) {
            // Redoes through the service with the chosen memento as the target, then clears the
            // selection and refreshes the editor.
            undoService.redoTo(undoLord, memento, controlProgram, interaction);

            LogicBlock logicBlock = controlProgram.getLogicBlock();
            selectionService.clearSelection(logicBlock.getLogicList(),
                    logicBlock.getSelectionLord(), this);

            propertiesEditor.update();
        }

        protected String getSingularStatusResourceKey() {
            return "Redo_actions_single";
        }

        protected String getPluralStatusMessageFormatResourceKey() {
            return "Redo_actions_plural";
        }

        protected Icon getButtonIcon() {
            return languageInfo.getImageIcon("redo2.gif");
        }

        protected boolean hasUndos() {
            // A redo button is enabled when the history has entries that can be redone.
            return pmtUndoLord.hasRedos();
        }

        @Override
        public void undoOrRedoStateChanged(UndoLord undoLord) {
            enabledAppropriately();
        }
    }

    /**
     * Selection model that always selects from the first entry up to the chosen one.
     */
    private class UndoSelection
            extends DefaultListSelectionModel {
        @Override
        public void addSelectionInterval(int index0,
                                         int index1) {
            // Dragging from row 3 up to row 1 gives a maximum of 3, so rows 0 to 3 are selected.
            int max = Math.max(index0, index1);
            super.setSelectionInterval(0, max);
        }

        @Override
        public void setSelectionInterval(int index0,
                                         int index1) {
            int max = Math.max(index0, index1);
            super.setSelectionInterval(0, max);
        }

        /**
         * Ignoring insertions keeps rows inserted at index 0 during populateMenu from shifting the
         * selection.
         */
        @Override
        public void insertIndexInterval(int index,
                                        int length,
                                        boolean before) {
            // do nothing
        }

        @Override
        public void setAnchorSelectionIndex(int anchorIndex) {
            super.setAnchorSelectionIndex(anchorIndex);
            // Re-extending from row 0 means keyboard navigation also selects from the top down to
            // the row moved to.
            setSelectionInterval(0, anchorIndex);
        }

        @Override
        public void setLeadSelectionIndex(int leadIndex) {
            super.setLeadSelectionIndex(leadIndex);
            // The lead index ends up as the bottom of the range, which the Enter key handler
            // relies on.
            setSelectionInterval(0, leadIndex);
        }
    }
}
