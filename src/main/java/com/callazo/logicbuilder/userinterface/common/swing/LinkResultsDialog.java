/*
 * Shows a list of link results in a modeless dialog owned by the parent frame, and keeps the
 * canvas in step with whichever result is picked. show() fills a list model with holders that wrap
 * each result, then registers the dialog as a canvas post-decorator and as an
 * active-control-program observer. Each selection, made either programmatically or by the user,
 * goes through setCurrentSourceResult, which highlights the result and may scroll the canvas to
 * it. paintDecorator then draws a stronger highlight on the current result. close() undoes the
 * registrations made in show(), saves the window settings and disposes the dialog.
 */
package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.ScrollUtility;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.services.LinkService;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog which shows a list of link results.  Each result is listed by its short description.
 * When the user selects an item, it is highlighted and the canvas is scrolled to center it, keeping it
 * clear of the dialog box if possible.
 */

public class LinkResultsDialog implements LogicBlockCanvas.Decorator, ActiveControlProgramObserver {
    /**
     * Colour passed to strongerHighlight when paintDecorator draws the current result.
     */
    private static final Color highlightColor = new Color(0x80,0x80,0xff);
    /**
     * Key under which PreferencesAssistant restores the dialog's window settings in setupUI and
     * saves them in close.
     */
    private static final String PREF_ID="ResultDialog";

    private JDialog dialog;
    private DefaultListModel model;
    private JList list;
    private ListSelectionListener selectionListener;

    /**
     * The result last passed to setCurrentSourceResult; paintDecorator reads it on every repaint,
     * and while it is null nothing is drawn.
     */
    private LinkService.Result currentResult;

    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ControlProgramUI controlProgramUI;
    private ControlProgram controlProgram;
    /**
     * Logic block that owns the results; scrolling and painting only happen while the view's
     * current logic block is this same instance.
     */
    private LogicBlock sourceResultLogicBlock;
    private JFrame parent;
    private SelectionHighlighter selectionHighlighter;
    private LanguageInfo languageInfo;
    /**
     * Current logic block of the view, taken once in the constructor and refreshed on each
     * controlProgramActivated call with a non-null view info.
     */
    private LogicBlock currentLogicBlock;
    private JButton closeButton;

    /**
     * Highlights a result by selecting it through SelectionService, using the logic list and
     * selection lord of the source block and passing itself as the final argument.
     */
    public static class SelectionServiceHighlighter implements SelectionHighlighter {
        private SelectionService selectionService;

        public SelectionServiceHighlighter(SelectionService selectionService) {
            this.selectionService = selectionService;
        }

        public void highlight(Boundable boundable, LogicBlock sourceResultLogicBlock) {
            selectionService.selectObject(boundable, sourceResultLogicBlock.getLogicList(), sourceResultLogicBlock.getSelectionLord(), null, this);
        }
    }


    /**
     * Decides how a chosen result is marked as selected; setCurrentSourceResult calls it for every
     * result, whether or not the canvas scrolls.
     */
    public interface SelectionHighlighter {
        public void highlight(Boundable boundable, LogicBlock logicBlock);
    }

    //parent frame owns the dialog; the dialog is positioned relative to it
    public LinkResultsDialog(JFrame parent, ControlProgramViewInfoLord controlProgramViewInfoLord, ControlProgramUI controlProgramUI, SelectionHighlighter selectionHighlighter, LanguageInfo languageInfo) {
        this.parent = parent;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramUI = controlProgramUI;
        this.selectionHighlighter = selectionHighlighter;
        this.languageInfo = languageInfo;
        currentLogicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
    }

    //the valueSetIdentifier is used to describe the results in the list
    public void show(
            ControlProgram controlProgram, 
            LogicBlock sourceResultLogicBlock, 
            Highlightable initialSelection, 
            List sourceResults, 
            String titleResource, 
            ValueSetIdentifier valueSetIdentifier, 
            LanguageInfo languageInfo,
            boolean dontShowWhenOnlyOneItem
    ) {
        // These two fields are assigned before the early return, so the shortcut path below can
        // still highlight against the right block.
        this.controlProgram = controlProgram;
        this.sourceResultLogicBlock = sourceResultLogicBlock;
        // With exactly one result and the flag set, the result is selected directly and no dialog
        // is built. The dialog field stays null, and no observer or decorator is registered, so
        // close is never needed on this path.
        if(dontShowWhenOnlyOneItem && sourceResults.size() == 1) {
            LinkService.Result result = (LinkService.Result) sourceResults.get(0);
            setCurrentSourceResult(result);
            return;
        }

        setupUI(titleResource, languageInfo);
        populateList(sourceResults, valueSetIdentifier, languageInfo);

        // Registered only after the UI exists, because controlProgramActivated calls
        // dialog.setVisible.
        controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);

        // As a post-decorator, paintDecorator runs each time the canvas paints.
        controlProgramUI.getLogicBlockCanvas().addPostDecorator(this);
        // sourceResults must hold at least one result: when no holder matches initialSelection,
        // model.get(0) is read.
        SourceResultsHolder resultsHolder = getResultsHolder(initialSelection);
        if(resultsHolder != null) {
            // Selecting the value fires selectionListener, which already sets the current result;
            // the call on the next line also covers the fallback case, where the list selection is
            // left empty.
            list.setSelectedValue(resultsHolder, true);
        } else {
            resultsHolder = (SourceResultsHolder) model.get(0);
        }
        setCurrentSourceResult(resultsHolder.result);

        dialog.setVisible(true);
    }

    private void setupUI(String titleResource, LanguageInfo languageInfo) {
        // Modeless, so the user can keep working on the canvas while the dialog is open.
        dialog = new JDialog(parent, false);
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(getListPanel(), BorderLayout.CENTER);
        mainPanel.add(getButtonPanel(languageInfo), BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.getContentPane().add(mainPanel);
        // The default size and the centring over the parent come first, so settings saved by an
        // earlier close can override them.
        dialog.setSize(300, 300);
        dialog.setLocationRelativeTo(dialog.getParent());
        PreferencesAssistant.restoreSettings(dialog, PREF_ID, getClass());
        dialog.setTitle(languageInfo.getText(titleResource));

        // Enter presses Close, and Escape, registered just below, closes the dialog the same way.
        dialog.getRootPane().setDefaultButton(closeButton);
        dialog.getRootPane().registerKeyboardAction(
                new ActionListener(){
                    public void actionPerformed(ActionEvent actionEvent) {
                        close();
                    }
                }, 
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
                JComponent.WHEN_IN_FOCUSED_WINDOW
        );
        // The window manager's close is routed to close() so that the decorator and observer are
        // removed and the settings are saved, rather than the window being disposed directly.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {public void windowClosing(WindowEvent e) {close();}});
    }


    private Component getListPanel() {
        model = new DefaultListModel();
        list = new JList(model); 
        list.setCellRenderer(new SourceResultsCellRenderer(languageInfo));
        selectionListener = new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e) {
                // Events that are still adjusting are skipped, so dragging across the list acts
                // once, on the final selection.
                if (!e.getValueIsAdjusting()) {
                    SourceResultsHolder holder = (SourceResultsHolder) list.getSelectedValue();
                    // The selected value is null when the selection is cleared; the current result
                    // is then left as it was.
                    if (holder != null) setCurrentSourceResult(holder.result);
                }
            }
        };
        list.addListSelectionListener(selectionListener);
        JScrollPane scroll = new JScrollPane(list);
        return scroll;
    }

    private Component getButtonPanel(LanguageInfo languageInfo) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        closeButton = new JButton(
            new AbstractAction(languageInfo.getText("close")) {
                public void actionPerformed(ActionEvent e) {
                    close();
                }
            }
        );
        closeButton.setFont(languageInfo.getFont());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        panel.add(Box.createHorizontalGlue());
        panel.add(closeButton);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    private void populateList(List sourceResults, ValueSetIdentifier valueSetIdentifier, LanguageInfo languageInfo) {
        // The model is cleared so that holders from an earlier show call are not kept.
        model.clear();
        for(Iterator iterator = sourceResults.iterator(); iterator.hasNext();){
            LinkService.Result result = (LinkService.Result) iterator.next();
            model.addElement(new SourceResultsHolder(result, valueSetIdentifier, languageInfo));
        }
    }

    /**
     * Returns the first holder whose result has exactly this highlightable instance, compared by
     * identity and not with equals. For example, if the second of three holders matches, the loop
     * condition stops the scan after index 1; if none match, null is returned.
     */
    private SourceResultsHolder getResultsHolder(Highlightable highlightable) {
        SourceResultsHolder sourceResultsHolder = null;
        for (int index = 0; index < model.getSize() && sourceResultsHolder == null; index++) {
            sourceResultsHolder = (SourceResultsHolder) model.get(index);
            if (sourceResultsHolder.result.getHighlightable() != highlightable) sourceResultsHolder = null;
        }
        return sourceResultsHolder;
    }


    /**
     * Reverses the registrations made in show, and saves the settings before dispose while the
     * window bounds are still valid.
     */
    private void close() {
        controlProgramUI.getLogicBlockCanvas().removePostDecorator(this);
        controlProgramViewInfoLord.removeActiveControlProgramObserver(this);
        list.removeListSelectionListener(selectionListener);
        PreferencesAssistant.saveSettings(dialog, PREF_ID, getClass());
        dialog.dispose();
    }

    private void setCurrentSourceResult(LinkService.Result result) {
        currentResult = result;
        // Highlighting happens even when the source block is not on screen; only the scroll below
        // depends on the current block.
        selectionHighlighter.highlight(result.getSelectable(), sourceResultLogicBlock);
        if(currentLogicBlock == sourceResultLogicBlock) {
            Rectangle bounds = result.getHighlightable().getBounds();

            // The dialog's screen bounds are passed as an area to keep clear, so the target is not
            // centred underneath the dialog. On the single-result path, where dialog is null, no
            // area is excluded.
            Rectangle unusableBounds = null;
            if(dialog != null) {
                unusableBounds = dialog.getBounds();
            }

            controlProgramUI.getLogicBlockCanvas().scrollToCenterRectangle(bounds, unusableBounds, ScrollUtility.PREFER_ABOVE_OR_BELOW_METHOD);
        }
    }

    public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock, float zoomFactor, DirtyRegion dirtyRegion, LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier){
        // The same block check as in setCurrentSourceResult, so nothing is drawn while the user
        // views a different logic block.
        if (currentResult != null && currentLogicBlock == sourceResultLogicBlock) {
            currentResult.getHighlightable().strongerHighlight(graphics, zoomFactor, highlightColor, valueSetIdentifier);
        }
    }

    public void availableControlProgramsChanged() {
        // Closes the dialog once its control program is no longer among the available ones.
        if (!controlProgramViewInfoLord.hasControlProgram(controlProgram)) close();
    }

    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
        // A null view info is ignored, and the visibility and currentLogicBlock stay as they were.
        if(controlProgramViewInfo != null) {
            ControlProgram newControlProgram = controlProgramViewInfo.getControlProgram();
            LogicBlock newLogicBlock = controlProgramViewInfo.getCurrentLogicBlock();

            // The dialog is hidden unless both the program and the block match its source, and it
            // is shown again when the user returns to them.
            dialog.setVisible(newControlProgram == controlProgram && newLogicBlock == sourceResultLogicBlock);

            currentLogicBlock = controlProgramViewInfo.getCurrentLogicBlock();
        }
    }

    //Wraps a result for display in the list, caching its description.
    private class SourceResultsHolder {
        LinkService.Result result;
        private ValueSetIdentifier valueSetIdentifier;
        private LanguageInfo languageInfo;
        /**
         * Null until getDescription first runs; it then holds the cached short description.
         */
        String description;

        public SourceResultsHolder(LinkService.Result result, ValueSetIdentifier valueSetIdentifier, LanguageInfo languageInfo) {
            this.result = result;
            this.valueSetIdentifier = valueSetIdentifier;
            this.languageInfo = languageInfo;
        }

        public String getDescription() {
            // The description is computed lazily for the value set identifier given at
            // construction; if getShortDescription returns null, it is recomputed on each call.
            if(description == null) {
                description = result.getShortDescription(valueSetIdentifier);
            }
            return description;
        }
    }

    private class SourceResultsCellRenderer implements ListCellRenderer {
        /**
         * A single label is reused for every cell, so each call must reset its text and both
         * colours.
         */
        private JLabel label;
        public SourceResultsCellRenderer(LanguageInfo languageInfo) {
            label = new JLabel();
            // Opaque so that the background colour set below is actually painted.
            label.setOpaque(true);
            label.setFont(languageInfo.getFont());
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            SourceResultsHolder holder = (SourceResultsHolder) value;
            label.setText(holder.getDescription());

            // The list's own selection and normal colours are copied, so rows match the current
            // look and feel.
            if (isSelected) {
                label.setBackground(list.getSelectionBackground());
                label.setForeground(list.getSelectionForeground());
            }
            else {
                label.setBackground(list.getBackground());
                label.setForeground(list.getForeground());
            }
            label.revalidate();
            return label;
        }
    }
}
