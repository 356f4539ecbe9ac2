/*
 * Shows the errors of a logic block in a list and, when a canvas is given, highlights the selected
 * errors on that canvas and scrolls it to them. populateErrorList fills the list model. Selection
 * changes and double clicks go through handleSelectionChange, which scrolls the canvas and
 * repaints the old and new highlight areas. show registers paintDecorator on the canvas and close
 * removes it; paintDecorator reads the list selection at paint time to draw the highlight.
 * currentLogicBlock, set by setLogicBlock, decides whether a selected error belongs to the block
 * now displayed.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.ScrollUtility;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicListUI;

/**
 * This class displays the errors found in a given logic block. It also provides a decorator to
 * highlight the error(s) currently selected and to scroll them into view.
 */
public class ErrorsPanel implements LogicBlockCanvas.Decorator, InternationalizationObserver {
    private JPanel mainPanel;
    private UpdateLayoutList list;
    private DefaultListModel model;
    private LanguageInfo languageInfo;
    private LogicBlockCanvas logicBlockCanvas;
    private ErrorListCellRenderer renderer;
    /**
     * Error whose highlight was last painted by handleSelectionChange; it is reset to null when
     * the selection is cleared or points outside currentLogicBlock, after its area has been
     * repainted.
     */
    private ErrorHolder lastSelectedError = null;
    /**
     * Scratch region rebuilt on each setErrorDirtyRegion call, starting from lastDirtyRegion's
     * bounds.
     */
    private RectangularDirtyRegion reusableDirtyRegion = new RectangularDirtyRegion();
    /**
     * Starts as an empty Rectangle; afterwards it holds the region painted by the previous
     * setErrorDirtyRegion call, so the next repaint also covers the old highlight.
     */
    private RectangularDirtyRegion lastDirtyRegion = new RectangularDirtyRegion(new Rectangle());
    private LogicBlock currentLogicBlock = null;

    /**
     * Shared by every instance and passed to strongerHighlight for each selected error.
     */
    private static Color highlightedErrorColor = new Color(128, 128, 255);
    private JPopupMenu popup;

    public JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * Create the main UI display.
     *
     * @param logicBlockCanvas This canvas is used to highlight errors and scroll them into view.
     * @param languageInfo     LanguageInfo used for error message strings, etc.
     */
    public ErrorsPanel(LogicBlockCanvas logicBlockCanvas, LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
        this.logicBlockCanvas = logicBlockCanvas;
        setupUI();
    }

    /*********** UI Creation  ****************/
    private void setupUI() {
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(getList(), BorderLayout.CENTER);
    }

    /**
     * Builds the model, list and renderer, and returns the scroll pane around the list rather than
     * the list. The model and list fields are assigned here, so the other methods depend on the
     * constructor having run this first.
     */
    private Component getList() {
        model = new DefaultListModel();
        list = new UpdateLayoutList(model);
        JScrollPane scroll = new JScrollPane(list);
        // With horizontal scrolling off and getScrollableTracksViewportWidth returning true, the
        // list always takes the viewport's width.
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        renderer = new ErrorListCellRenderer(languageInfo, list);
        list.setCellRenderer(renderer);

        // Without a canvas there is nothing to highlight or scroll, so selection changes are not
        // tracked at all.
        if (logicBlockCanvas != null) {
            list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Intermediate events fire while a selection is still being dragged; only the
                    // settled selection triggers the scroll and repaint.
                    if (!e.getValueIsAdjusting()) {
                        handleSelectionChange();
                    }
                }
            });
        }

        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // clear the selection when the click is outside of any cell
                int index = list.locationToIndex(e.getPoint());
                // locationToIndex returns the nearest cell even for a point below the last row,
                // and -1 on an empty list, for which getCellBounds gives null; the bounds check
                // separates real cell hits from clicks on empty space.
                Rectangle rect = list.getCellBounds(index, index);
                if (rect == null || !rect.contains(e.getPoint())) {
                    list.clearSelection();
                }

                // A right click on empty space has already cleared the selection, so Copy then
                // does nothing, because copyError returns on a null selection.
                if (e.getButton() == MouseEvent.BUTTON3)
                    showPopup(e.getPoint());
                else if (e.getClickCount() == 2) {
                    // A double click re-runs the scroll and highlight even when the selection did
                    // not change, bringing an error that was scrolled away back into view.
                    handleSelectionChange();
                }
            }
        });

        return scroll;
    }

    private void showPopup(Point point) {
        setupPopup();
        popup.show(list, point.x, point.y);
    }

    /**
     * The popup is built lazily on the first right click and then reused.
     */
    private void setupPopup() {
        if (popup != null) {
            return;  // only setup once
        }

        popup = new JPopupMenu();
        popup.add(new InternationalizedMenuItem(new InternationalizedAbstractAction(languageInfo, "Copy") {
            public void actionPerformed(ActionEvent e) {
                copyError();
            }
        }, languageInfo, 1));
    }

    private void copyError() {
        ErrorHolder selectedError = (ErrorHolder) list.getSelectedValue();

        if (selectedError == null) {
            return;
        }
        String value;
        // In developer mode the debug form of the error is copied; otherwise the message localized
        // for the current locale.
        if (DeveloperMode.getInstance().isDeveloperModeEnabled()) {
            value = selectedError.toDebugString(languageInfo);
        } else {
            value = selectedError.getMessage(languageInfo.getLocale());
        }

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        StringSelection string = new StringSelection(value);

        // No owner is passed, so no notice arrives when another application replaces the clipboard
        // contents.
        clipboard.setContents(string, null);
    }


    /*********** Main Functionality  ****************/
    private void handleSelectionChange() {
        if (logicBlockCanvas == null) {
            return;
        }
        ErrorHolder error = (ErrorHolder) list.getSelectedValue();

        // Both an empty selection and an error from another logic block end up here: the previous
        // highlight area is repainted and forgotten.
        if (error == null || !error.isInLogicBlock(currentLogicBlock)) {
            setErrorDirtyRegion(lastSelectedError);
            lastSelectedError = null;
        } else {
            // Scrolling happens only when the panel sits inside a window, whose bounds are passed
            // to scrollCanvasToError; without one the highlight is still repainted.
            Window window = SwingUtilities.getWindowAncestor(mainPanel);
            if (window != null) {
                logicBlockCanvas.scrollCanvasToError(error, window.getBounds(), ScrollUtility.PREFER_ABOVE_OR_BELOW_METHOD);
            }
            setErrorDirtyRegion(error);
            lastSelectedError = error;
        }
    }

    /**
     * The repaint area is the previous region plus the bounds of every highlightable the error
     * visits, so one paint call both clears the old highlight and draws the new one. A null error
     * repaints only the previous region.
     */
    private void setErrorDirtyRegion(ErrorHolder error) {
        reusableDirtyRegion.setBounds(lastDirtyRegion.getBounds());

        if (error != null) {
            error.visit(currentLogicBlock, new ErrorHolder.Visitor() {
                public void visit(Highlightable highlightable) {
                    reusableDirtyRegion.add(highlightable.getBounds());
                }
            });
        }
        logicBlockCanvas.paint(reusableDirtyRegion);
        // The area just painted is stored so the next call repaints it again.
        lastDirtyRegion.setBounds(reusableDirtyRegion.getBounds());
    }


    /**
     * This is an implementation of {@link LogicBlockCanvas.Decorator} which provides the
     * 'highlight' of the selected error(s).
     */
    public void paintDecorator(final Graphics2D graphics, final LogicBlock logicBlock, final float zoomFactor, final DirtyRegion dirtyRegion, final LanguageInfo languageInfo, final ValueSetIdentifier valueSetChoice) {
        // Uses the live list selection rather than lastSelectedError, so every selected error is
        // highlighted, and each is visited against the block being painted instead of
        // currentLogicBlock.
        final Object[] selection = list.getSelectedValues();
        if (selection.length == 0) {
            return;
        }

        for (int i = 0; i < selection.length; i++) {
            ErrorHolder error = (ErrorHolder) selection[i];
            error.visit(logicBlock, new ErrorHolder.Visitor() {
                public void visit(Highlightable highlightable) {
                    highlightable.strongerHighlight(graphics, zoomFactor, highlightedErrorColor, valueSetChoice);
                }
            });
        }

        // The block's own selection is painted after the error highlights, so it is drawn over
        // them.
        logicBlock.getSelectionLord().paint(graphics, zoomFactor, dirtyRegion, valueSetChoice);
    }

    public void setLogicBlock(LogicBlock logicBlock) {
        currentLogicBlock = logicBlock;
        // Dropping the entries keeps errors of the previous block from staying in the list.
        model.clear();
    }

    public LogicBlock getLogicBlock() {
        return currentLogicBlock;
    }

    /**
     * Main public interface to display the errors. Will be cleared and repopulated as necessary.
     */
    public void populateErrorList(ErrorList errors) {
        // Replaces all entries in iterator order; no selection is restored after refilling.
        model.clear();
        Iterator iterator = errors.iterator();
        while (iterator.hasNext()) {
            ErrorHolder error = (ErrorHolder) iterator.next();
            model.addElement(error);
        }
    }

    public void languageInfoChanged(LanguageInfo languageInfo) {
        renderer.languageInfoChanged(languageInfo);
    }

    public void notifyIsHidden() {
        // Clearing the selection leaves paintDecorator nothing to draw, and the full canvas
        // repaint removes any highlight still visible.
        list.clearSelection();
        if (logicBlockCanvas != null) {
            logicBlockCanvas.repaint();
        }
    }

    public void clear() {
        model.clear();
        list.clearSelection();
        if (logicBlockCanvas != null) {
            logicBlockCanvas.repaint();
        }
    }

    /**
     * The decorator is registered before the first item is selected, so that selection is already
     * highlighted when the canvas repaints.
     */
    public void show() {
        if (logicBlockCanvas != null) {
            logicBlockCanvas.addPostDecorator(this);
        }
        selectFirstItem();
    }

    private void selectFirstItem() {
        if (list.getModel().getSize() > 0) {
            list.setSelectedIndex(0);
            // The listener only fires on an actual change; this explicit call covers the case
            // where index 0 was already selected.
            handleSelectionChange();
        }
    }

    public void close() {
        if (logicBlockCanvas != null) {
            logicBlockCanvas.removePostDecorator(this);
        }
    }

    /****************** Helpers and Internal Use Only Classes ********************/
    public class UpdateLayoutList extends JList {
        public UpdateLayoutList(ListModel model) {
            super(model);
            // Installs the UI subclass whose updateLayoutState doLayout can call.
            setUI(new UpdateLayoutListUI());
        }

        public void doLayout() {
            ((UpdateLayoutListUI) getUI()).updateLayoutState();
            super.doLayout();
        }

        public boolean getScrollableTracksViewportWidth() {
            return true;
        }
    }

    private static class UpdateLayoutListUI extends BasicListUI {
        public UpdateLayoutListUI() {
        }

        /**
         * Widens the protected base method to public so UpdateLayoutList.doLayout can call it.
         */
        public void updateLayoutState() {
            super.updateLayoutState();
        }
    }

}
