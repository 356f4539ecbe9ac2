/*
 * A Swing toolbar control that pairs a one-step button with a drop-down list of the steps that
 * could be undone or redone, with two nested subclasses for each direction. Clicking the button
 * reverts or reapplies a single step. Opening the drop-down fills the list from the subclass's
 * memento iterator, in reverse of the iterator's order. Hovering selects every entry from the top
 * down to the pointer, and a click or Enter applies all of them by passing the lowest selected
 * memento to the service. The button is enabled only while an active control program is unlocked
 * and has steps available in this direction.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.DropDownButton2;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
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

/**
 * Implements the "undo" and "redo" controls.
 * This handles the selection of one or more actions to either be undone or redone. When there are undos (for example)
 * to be reported on, and when the user brings up the list of undos to be reported, then the user can select one or more
 * these undos to be actually applied.
 */
public abstract class UndoRedoButton implements ActiveControlProgramObserver, InternationalizationObserver, EnableDisableLord.Enableable {
    /**
     * Built in setupUI; its component is what getComponent exposes, and the subclasses' tooltips
     * can be set only after the superclass constructor has created it.
     */
    private DropDownButton2 dropDownButton2;
    private JList list;
    /**
     * Rebuilt from scratch each time the drop-down opens, so it only ever holds MementoHolder
     * entries for the current program.
     */
    private DefaultListModel model;
    protected UndoService undoService;
    protected SelectionService selectionService;
    private JLabel statusLabel;
    /**
     * The single menu entry in the drop-down; it wraps the scrolling list and the status label in
     * one panel.
     */
    private ListMenuItem listMenuItem;
    protected ControlProgram controlProgram;
    protected EditorInteraction interaction;
    protected LanguageInfo languageInfo;

    /** the index of the selected item with the maximum index */
    private int currentMaximumSelectionIndex;

    /**
     * Both status strings are cached by languageInfoChanged and read by getLabelText, so they
     * follow the latest language.
     */
    private String singularStatusMessage;
    private String pluralStatusFormat;
    /**
     * Runs through invokeLater, so the list asks for focus only after the current event, including
     * the drop-down's display, has been handled.
     */
    private Runnable requestFocusRunnable;
    private JScrollPane scroll;
    private Frame parent;

    public UndoRedoButton(Frame parent, EditorInteraction interaction, LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector) {
        requestFocusRunnable = new Runnable() {
            public void run() {
                list.requestFocus();
            }
        };

        this.parent = parent;
        this.interaction = interaction;
        this.languageInfo = languageInfo;

        // Subclasses reach both services through these fields when they apply or revert steps.
        undoService = serviceDirector.getService(UndoService.class);
        selectionService = serviceDirector.getService(SelectionService.class);


        controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
        // The UI must exist before enabledAppropriately, because setting the enabled state goes
        // through dropDownButton2.
        setupUI();
        enabledAppropriately();
    }

    /**
     * Gets the UI component that implements the "undo" or "redo" functionality
     * @return a component that can be installed in a toolbar or menu bar.
     */
    public JComponent getComponent() {
        return dropDownButton2.getComponent();
    }

    public void setupUI() {
        statusLabel = new JLabel();

        model = new DefaultListModel();
        list = new JList(model);

        // Installed before any items are added, so every later selection change passes through the
        // prefix-only rules of UndoSelection.
        list.setSelectionModel(new UndoSelection());

        // The main button applies one step to the current program and then requests a repaint; the
        // drop-down half refills the list just before it appears.
        dropDownButton2 = new DropDownButton2(parent, new DropDownButton2.DropDownInteraction() {
            public void buttonClicked() {
                performAction(controlProgram);
                interaction.needsRepainting(null);
            }

            public void dropDownAboutToBeDisplayed() {
                popuplateMenu();
                // Focus on the list is needed for the Enter and Escape keys and for the focus-lost
                // handler that closes the drop-down.
                SwingUtilities.invokeLater(requestFocusRunnable);
            }
        }, languageInfo.getImageIcon("drop-down-arrow.gif"), getLabelForAutomatedTesting());


        buildMenuItem();
        addListeners();
        // A null text leaves the main button showing only the icon that the subclass supplies.
        dropDownButton2.setActionButtonText(null);
        dropDownButton2.setActionButtonIcon(getButtonIcon());

        dropDownButton2.addMenuComponent(listMenuItem);

        // Sets fonts and caches the status strings for the first time; it runs last because it
        // touches the list, the label and the button.
        languageInfoChanged(languageInfo);
    }

    private void addListeners() {
        // Moving or dragging over the list selects the range from the top down to the row under
        // the pointer, so the selection follows the mouse without a click.
        list.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                selectListItem(e.getPoint());
            }

            public void mouseDragged(MouseEvent e) {
                selectListItem(e.getPoint());
            }
        });

        list.addMouseListener(new MouseAdapter() {
            // A press applies the row under the pointer; locationToIndex gives the nearest row, so
            // a press below the last row applies the last one.
            public void mousePressed(MouseEvent e) {
                if (e.getSource() instanceof JScrollPane)
                    return;
                performActionOfListItem(e.getPoint());
            }
        });

        // Updates the status text once a selection change settles. With rows 0 to 2 selected, the
        // max index is 2, so the label shows the count 3. A cleared selection gives a max of -1
        // and therefore a count of 0.
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) return;

                int index = list.getSelectionModel().getMaxSelectionIndex();
                String text = getLabelText(index + 1);
                statusLabel.setText(text);
            }
        });

        list.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // UndoSelection always sets the interval from 0 to the highest index, so the
                    // lead index is the bottom of the selection and is the memento applied.
                    performActionOfListItem(list.getSelectionModel().getLeadSelectionIndex());
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    cancel();
                }
            }
        });

        // Losing focus, for example by clicking elsewhere, closes the drop-down, so it cannot stay
        // open without the list having focus.
        list.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                dropDownButton2.setVisible(false);
            }
        });
    }

    private void buildMenuItem() {
        scroll = new JScrollPane(list);

        JPanel mainPanel = new JPanel(new BorderLayout());
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
        statusPanel.add(Box.createHorizontalGlue());
        statusPanel.add(statusLabel);
        statusPanel.add(Box.createHorizontalGlue());

        mainPanel.add(scroll, BorderLayout.CENTER);
        mainPanel.add(statusPanel, BorderLayout.SOUTH);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));

        listMenuItem = new ListMenuItem(mainPanel);
    }

    protected void setTooltipText(String actionToolTip, String dropListToolTip) {
        dropDownButton2.setActionButtonTooltip(actionToolTip);
        dropDownButton2.setDropDownButtonTooltip(dropListToolTip);
    }

    /**
     * Fixes the drop-down's size at 250 by 200 pixels, whatever the number of entries.
     */
    private class ListMenuItem extends JMenuItem {
        public ListMenuItem(JComponent component) {
            setPreferredSize(new Dimension(250, 200));
            setBorder(null);
            setLayout(new BorderLayout());
            add(component);
        }
    }

    /**
     * With no active program it returns after clearing, which leaves an empty list and selection.
     */
    private void popuplateMenu() {
        model.clear();
        list.clearSelection();
        if (controlProgram == null) return;

        Iterator<Memento> iterator = getMementoIterator(controlProgram);

        while (iterator.hasNext()) {
            Memento memento = iterator.next();
            MementoHolder holder = new MementoHolder(memento);
            // Inserting at index 0 reverses the iterator's order: if it yields A, B, C, the list
            // shows C, B, A.
            model.insertElementAt(holder, 0);
        }

        // Forcing the selection resets currentMaximumSelectionIndex even if it already held 0 from
        // a previous opening, which keeps the status label in step.
        if (model.size() == 0)
            selectListItem(-1, true);
        else
            selectListItem(0, true);

        list.repaint();
        // Scrolls to the top so the first entry, which is the one preselected, is visible.
        scroll.getVerticalScrollBar().setValue(0);
    }

    private void selectListItem(Point point) {
        int index = list.locationToIndex(point);
        selectListItem(index, false);
    }

    /**
     * On -1 or an empty model it clears everything. Otherwise it selects rows 0 to index, and
     * without force it skips the call when the pointer stays on the same row, which avoids
     * repeated selection events while moving inside one row.
     */
    private void selectListItem(int index, boolean force) {
        if (index == -1 || model.getSize() == 0) {
            currentMaximumSelectionIndex = -1;
            list.clearSelection();
            return;
        }

        if (!force && (currentMaximumSelectionIndex == index)) return;

        currentMaximumSelectionIndex = index;
        list.setSelectionInterval(0, index);
    }

    /**
     * A count of exactly 1 uses the fixed singular text. Any other count, including 0, is inserted
     * into the plural MessageFormat pattern.
     */
    private String getLabelText(int count) {
        if (count == 1) return singularStatusMessage;

        Object[] arguments = new Integer[]{count};
        return MessageFormat.format(pluralStatusFormat, arguments);
    }

    private void performActionOfListItem(Point point) {
        int index = list.locationToIndex(point);
        if (index == -1) return;

        performActionOfListItem(index);
    }

    @SuppressWarnings({"unchecked"})
    private void performActionOfListItem(int index) {
        // Out-of-range indexes, such as -1 from an empty selection, are ignored so that model.get
        // cannot throw.
        if (index < 0 || index >= model.getSize()) return;

        MementoHolder holder = (MementoHolder) model.get(index);

        // The drop-down is hidden before the action runs, so the list is not left showing entries
        // that the action has just used up.
        dropDownButton2.setVisible(false);
        performActionTo(holder.memento, controlProgram);
        interaction.needsRepainting(null);
    }

    private void cancel() {
        dropDownButton2.setVisible(false);
    }

    protected abstract Icon getButtonIcon();

    protected abstract Iterator getMementoIterator(ControlProgram controlProgram);

    protected abstract void performActionTo(Memento memento, ControlProgram controlProgram);

    protected abstract void performAction(ControlProgram controlProgram);

    protected abstract String getSingularStatusResourceKey();

    protected abstract String getPluralStatusMessageFormatResourceKey();

    protected abstract String getLabelForAutomatedTesting();

    public void availableControlProgramsChanged() {
    }

    /**
     * A null view info disables the button directly, because enabledAppropriately would still look
     * up a program. Otherwise it caches the new program and recomputes the enabled state.
     */
    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
        if (controlProgramViewInfo == null) {
            controlProgram = null;
            dropDownButton2.setEnabled(false);
        } else {
            controlProgram = controlProgramViewInfo.getControlProgram();
            enabledAppropriately();
        }
    }

    protected abstract boolean hasUndos();

    /**
     * Later updates apply to the fonts and status strings. Memento descriptions keep their old
     * language until the list is rebuilt the next time the drop-down opens.
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
        list.setFont(languageInfo.getFont());
        statusLabel.setFont(languageInfo.getFont());
        dropDownButton2.synchronizeSizes();

        singularStatusMessage = languageInfo.getText(getSingularStatusResourceKey());
        pluralStatusFormat = languageInfo.getText(getPluralStatusMessageFormatResourceKey());
    }

    /**
     * The null check runs first, so the subclasses' hasUndos, which dereferences controlProgram,
     * only runs with a program present.
     */
    private void enabledAppropriately() {
        // undo/redo is disabled when the control program cannot be edited
        if (controlProgram == null || controlProgram.isLockedFromUser())
            setEnabled(false);
        else
            setEnabled(hasUndos());
    }

    /**
     * Also serves as the EnableDisableLord hook, so outside callers can switch the button
     * directly.
     */
    public void setEnabled(boolean enabled) {
        dropDownButton2.setEnabled(enabled);
    }

    /**
     * Wraps a memento for the list. The description is fetched once, when the holder is created,
     * in the language of that moment.
     */
    private class MementoHolder {
        private Memento memento;
        private String description;

        public MementoHolder(Memento memento) {
            this.memento = memento;
            description = memento.getDescription(languageInfo);
        }

        /**
         * The default JList renderer shows this text for each entry.
         */
        public String toString() {
            return description;
        }
    }

    // Selection always runs from the first item up to the highest index touched.
    private class UndoSelection extends DefaultListSelectionModel {
        /**
         * Both interval setters ignore the lower bound the caller passes and select from row 0 up
         * to the larger index. For example, addSelectionInterval(4, 2) selects rows 0 to 4.
         */
        public void addSelectionInterval(int index0, int index1) {
            int max = Math.max(index0, index1);
            super.setSelectionInterval(0, max);
        }

        public void setSelectionInterval(int index0, int index1) {
            int max = Math.max(index0, index1);
            super.setSelectionInterval(0, max);
        }

        /**
         * After setting the anchor, it re-selects from row 0 through the overridden setter, so
         * keyboard navigation also keeps the selection as a prefix.
         */
        public void setAnchorSelectionIndex(int anchorIndex) {
            super.setAnchorSelectionIndex(anchorIndex);
            setSelectionInterval(0, anchorIndex);
        }

        public void setLeadSelectionIndex(int leadIndex) {
            super.setLeadSelectionIndex(leadIndex);
            setSelectionInterval(0, leadIndex);
        }

        /**
         * Ignoring inserts stops insertElementAt(…, 0) in popuplateMenu from shifting the existing
         * selection while the list is filled.
         */
        public void insertIndexInterval(int index, int length, boolean before) {
            // suppress changes
        }
    }


    /**
     * Specific implementation to implement the "undo" operation for {@link UndoRedoButton}
     */
    public static class UndoButton extends UndoRedoButton {
        public UndoButton(Frame parent, EditorInteraction interaction, LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector) {
            super(parent, interaction, languageInfo, controlProgramViewInfoLord, serviceDirector);
            // Tooltips are set here because the button exists only once the superclass constructor
            // has returned.
            setTooltipText(languageInfo.getText("undo-tooltip"), languageInfo.getText("undo-droplist-tooltip"));
        }

        /**
         * Undo entries come from the program's undo history; the drop-down lists them in reverse
         * of this order.
         */
        protected Iterator<Memento> getMementoIterator(ControlProgram controlProgram) {
            return controlProgram.getUndoLord().undoIterator();
        }

        /**
         * Reverts one step, then clears the logic block's selection, passing this button as the
         * source.
         */
        protected void performAction(ControlProgram controlProgram) {
            undoService.undo(controlProgram.getUndoLord(), controlProgram, interaction);

            LogicBlock logicBlock = controlProgram.getLogicBlock();

            selectionService.clearSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
        }

        /**
         * Reverts back to the chosen memento through the service, then clears the logic block's
         * selection in the same way as a single undo.
         */
        protected void performActionTo(Memento memento, ControlProgram controlProgram) {
            undoService.undoTo(controlProgram.getUndoLord(), memento, controlProgram, interaction);

            LogicBlock logicBlock = controlProgram.getLogicBlock();

            selectionService.clearSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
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

        /**
         * Drives the enabled state; it is only reached from enabledAppropriately after a program
         * has been checked to be present.
         */
        protected boolean hasUndos() {
            return controlProgram.getUndoLord().hasUndos();
        }

        /**
         * A fixed label given to the drop-down button; it does not come from the language
         * resources.
         */
        protected String getLabelForAutomatedTesting()
        {
            return "Undo";
        }
    }

    /**
     * Specific implementation to implement the "redo" operation for {@link UndoRedoButton}
     */
    public static class RedoButton extends UndoRedoButton {
        public RedoButton(Frame parent, EditorInteraction interaction, LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord, ServiceDirector serviceDirector) {
            super(parent, interaction, languageInfo, controlProgramViewInfoLord, serviceDirector);
            setTooltipText(languageInfo.getText("redo-tooltip"), languageInfo.getText("redo-droplist-tooltip"));
        }

        /**
         * Redo entries come from the program's redo history; the drop-down lists them in reverse
         * of this order.
         */
        protected Iterator getMementoIterator(ControlProgram controlProgram) {
            return controlProgram.getUndoLord().redoIterator();
        }

        /**
         * Reapplies one step, then clears the logic block's selection, passing this button as the
         * source.
         */
        protected void performAction(ControlProgram controlProgram) {
            undoService.redo(controlProgram.getUndoLord(), controlProgram, interaction);

            LogicBlock logicBlock = controlProgram.getLogicBlock();

            selectionService.clearSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
        }

        /**
         * Reapplies steps up to the chosen memento through the service, then clears the selection.
         */
        protected void performActionTo(Memento memento, ControlProgram controlProgram) {
            undoService.redoTo(controlProgram.getUndoLord(), memento, controlProgram, interaction);

            LogicBlock logicBlock = controlProgram.getLogicBlock();

            selectionService.clearSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord(), this);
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

        /**
         * Despite the inherited name, this reports whether any redos exist, which enables or
         * disables the redo button.
         */
        protected boolean hasUndos() {
            return controlProgram.getUndoLord().hasRedos();
        }


        protected String getLabelForAutomatedTesting()
        {
            return "Redo";
        }
    }
}
