/*
 * Shows a debugging dialog that draws execution-order numbers onto a logic block canvas: each
 * microblock is labelled with its position in the order returned by
 * DetermineExecutionOrderService, and each receptacle with an index from an OSpaceCalculator built
 * from that order. When shown, the instance adds itself as a post decorator, so paintDecorator
 * draws the labels on every canvas repaint. The three label lists are held in fields, rebuilt by
 * buildInfo whenever a control program is activated, and read by both painting and walking. The
 * Previous/Next buttons move a red highlight through the list chosen in the combo box, in index
 * order, wrapping at either end.
 */
package com.callazo.logicbuilder.userinterface.debug;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.OSpaceCalculator;
import com.callazo.logicbuilder.foundation.executionorder.DetermineExecutionOrderEditor;
import com.callazo.logicbuilder.foundation.executionorder.DetermineExecutionOrderService;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.swing.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ExecutionOrderDebuggerDialog implements LogicBlockCanvas.Decorator, ActiveControlProgramObserver, BlockingParent {
    /**
     * Created lazily by setupUI, so it is null until show() first runs; getWindow hands out this
     * value.
     */
    private JDialog dialog;
    private JFrame parent;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private LogicBlockCanvas controlProgramCanvas;
    private ServiceDirector serviceDirector;
    private LanguageInfo languageInfo;
    private ControlProgramLord controlProgramLord;
    /**
     * The program whose order is displayed; when null, buildInfo leaves all three lists empty and
     * nothing is painted.
     */
    private ControlProgram currentControlProgram;
    /**
     * All three lists are emptied and refilled by buildInfo; the input list is painted but is not
     * offered in walkWhatBox, so it cannot be walked.
     */
    private IndexableItems inputReceptacleIndicesList = new IndexableItems("Input Receptacles");
    private IndexableItems outputReceptacleIndicesList = new IndexableItems("Output Receptacles");
    private IndexableItems microblockIndicesList = new IndexableItems("Microblocks");
    /**
     * Each checkbox is read inside paintDecorator at paint time, so toggling one only needs a
     * repaint.
     */
    private JCheckBox paintInputReceptaclesIndices = new JCheckBox("Show Input Indices", true);
    private JCheckBox paintOutputReceptaclesIndices = new JCheckBox("Show Output Indices", true);
    private JCheckBox paintMicroblockIndices = new JCheckBox("Show Microblock Indices", true);
    private JComboBox walkWhatBox = new JComboBox();
    /**
     * A single small glyph set used by every label for both measuring and drawing text.
     */
    private GlyphSet glyphSet;
    /**
     * The highlighted item, or null for none; it is painted last with a red border, and walking
     * starts from its index.
     */
    private Indexable currentIndexable = null;

    /**
     * Registers as an observer at construction, so activations rebuild the lists even before the
     * dialog is first shown.
     */
    public ExecutionOrderDebuggerDialog(JFrame parent,
                                        ControlProgramViewInfoLord controlProgramViewInfoLord,
                                        LogicBlockCanvas controlProgramCanvas,
                                        ServiceDirector serviceDirector,
                                        LanguageInfo languageInfo,
                                        ControlProgramLord controlProgramLord) {
        this.parent = parent;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramCanvas = controlProgramCanvas;
        this.serviceDirector = serviceDirector;
        this.languageInfo = languageInfo;
        this.controlProgramLord = controlProgramLord;

        controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
        glyphSet = GlyphLordPlus.getInstance().getGlyphSet("wafer", Font.PLAIN, 6);
    }

    /**
     * Order matters: the dialog must exist and the decorator be attached before initialize
     * rebuilds the lists, so the first repaint already has labels.
     */
    public void show() {
        setupUI();
        controlProgramCanvas.addPostDecorator(this);
        initialize(controlProgramViewInfoLord.getCurrentControlProgram());
        // With no active program the dialog is not made visible, although the decorator has
        // already been added.
        if (currentControlProgram == null)
            return;

        dialog.setVisible(true);
    }

    /**
     * Builds the dialog once; later show() calls reuse the same window and widgets.
     */
    private void setupUI() {
        if (dialog != null)
            return;
        dialog = new JDialog(parent);
        dialog.setTitle("Execution Order Debugger");
        dialog.setSize(400, 400);
        dialog.setLocationRelativeTo(dialog.getParent());
        // The window's close box is routed to close() instead of a plain hide, so the canvas
        // decorator is also removed.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.getContentPane().add(mainPanel);
        mainPanel.add(getOptionsPanel(), BorderLayout.CENTER);
        mainPanel.add(getClosePanel(), BorderLayout.SOUTH);
    }

    /**
     * Stacks the three visibility checkboxes above the walk controls in a vertical BoxLayout.
     */
    private Component getOptionsPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(paintMicroblockIndices);
        panel.add(paintInputReceptaclesIndices);
        panel.add(paintOutputReceptaclesIndices);
        panel.add(Box.createVerticalStrut(10));
        panel.add(getWalkWhatPanel());
        panel.add(Box.createVerticalGlue());

        // One shared listener repaints the canvas on any checkbox change so the labels appear or
        // vanish at once.
        OptionChangeListener optionChangeListener = new OptionChangeListener();
        paintMicroblockIndices.addChangeListener(optionChangeListener);
        paintInputReceptaclesIndices.addChangeListener(optionChangeListener);
        paintOutputReceptaclesIndices.addChangeListener(optionChangeListener);

        // BoxLayout aligns children by their alignmentX; setting every component to 0 keeps them
        // flush left instead of mixing left and centre alignment.
        panel.setAlignmentX(0f);
        paintMicroblockIndices.setAlignmentX(0f);
        paintInputReceptaclesIndices.setAlignmentX(0f);
        paintOutputReceptaclesIndices.setAlignmentX(0f);
        return panel;
    }

    /**
     * The combo items are IndexableItems objects, and their toString text is what the user sees.
     */
    private Component getWalkWhatPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Walk Indices"), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        panel.add(walkWhatBox);
        panel.add(Box.createVerticalStrut(5));
        panel.add(getWalkButtons());

        // A maximum width of Integer.MAX_VALUE with a fixed height of 25 lets the combo stretch
        // across the BoxLayout without growing vertically.
        Dimension size = new Dimension(Integer.MAX_VALUE, 25);
        walkWhatBox.setPreferredSize(size);
        walkWhatBox.setMaximumSize(size);
        walkWhatBox.setEditable(false);
        // Only the microblock and output receptacle lists can be chosen for walking.
        walkWhatBox.addItem(microblockIndicesList);
        walkWhatBox.addItem(outputReceptacleIndicesList);

        walkWhatBox.setAlignmentX(0f);
        panel.setAlignmentX(0f);

        return panel;
    }

    /**
     * Lays out Previous and Next on the left and Reset pushed to the right by horizontal glue.
     */
    private Component getWalkButtons() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        JButton previousButton = new JButton(new AbstractAction("Previous") {
            public void actionPerformed(ActionEvent e) {
                walkPrevious();
            }
        });

        JButton nextButton = new JButton(new AbstractAction("Next") {
            public void actionPerformed(ActionEvent e) {
                walkNext();
            }
        });

        JButton resetButton = new JButton(new AbstractAction("Reset") {
            public void actionPerformed(ActionEvent e) {
                resetWalking();
            }
        });

        panel.add(previousButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(nextButton);
        panel.add(Box.createHorizontalGlue());
        panel.add(resetButton);

        panel.setAlignmentX(0f);
        previousButton.setAlignmentX(0f);
        nextButton.setAlignmentX(0f);
        resetButton.setAlignmentX(0f);

        return panel;
    }

    /**
     * Repaints the canvas so paintDecorator picks up the new checkbox states.
     */
    private class OptionChangeListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            controlProgramCanvas.repaint();
        }
    }

    /**
     * One label on the canvas: its index drives walking, and selected=true adds the red highlight
     * behind it.
     */
    private interface Indexable {
        void paint(Graphics2D g, boolean selected);

        int getIndex();
    }

    /**
     * Glue on both sides centres the single Close button.
     */
    private Component getClosePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        panel.add(Box.createHorizontalGlue());
        panel.add(new JButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        }));
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    public void availableControlProgramsChanged() {
    }

    /**
     * A null view info means no program is active, so the dialog is hidden; otherwise the labels
     * are recomputed for the new program without resetting currentIndexable.
     */
    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
        if (controlProgramViewInfo == null)
            close();
        else {
            initialize(controlProgramViewInfo.getControlProgram());
        }
    }

    /**
     * Every program change goes through here so the field and the lists stay in step.
     */
    private void initialize(ControlProgram controlProgram) {
        currentControlProgram = controlProgram;
        buildInfo();
    }

    /**
     * Safe to call before setupUI because of the null check; removing the decorator stops labels
     * from being drawn after the dialog is hidden.
     */
    private void close() {
        if (dialog != null)
            dialog.setVisible(false);
        controlProgramCanvas.removePostDecorator(this);
    }

    /**
     * Recomputes every label from scratch; existing Indexable objects are discarded, and their
     * positions were fixed when they were built.
     */
    private void buildInfo() {

        // Clearing comes before the null check, so switching to no program leaves empty lists and
        // also resets each maximumIndex to -1.
        inputReceptacleIndicesList.clear();
        outputReceptacleIndicesList.clear();
        microblockIndicesList.clear();

        if (currentControlProgram == null)
            return;

        // The execution order comes back as an ordered list of microblock links; `this` is passed
        // as the BlockingParent for error reporting during the computation.
        DetermineExecutionOrderService executionOrderService = serviceDirector.getService(DetermineExecutionOrderService.class);
        List<DetermineExecutionOrderEditor.MicroblockLink> microblockLinkList =
                executionOrderService.determineExecutionOrder(currentControlProgram.getLogicBlock(),
                        new BasicSerializeErrorInteraction(this, languageInfo, controlProgramLord),
                        currentControlProgram);
        // Receptacle indices are derived from the same link list, so microblock and receptacle
        // numbers describe one execution order.
        OSpaceCalculator oSpaceCalculator = new OSpaceCalculator(microblockLinkList);

        // A microblock's label is its position in the execution order, e.g. the third link gets
        // index 2, so microblock indices run 0..n-1 without gaps.
        for (int i = 0; i < microblockLinkList.size(); i++) {
            DetermineExecutionOrderEditor.MicroblockLink microblockLink = microblockLinkList.get(i);
            MicroblockIndexInfo info = new MicroblockIndexInfo(microblockLink.getMicroblock(), i);
            microblockIndicesList.add(info);
        }

        // Receptacles are visited per microblock in the logic list's order, not the execution
        // order; their labels come from the calculator.
        Iterator i = currentControlProgram.getLogicBlock().getLogicList().getMicroblocks().iterator();
        while (i.hasNext()) {
            Microblock microblock = (Microblock) i.next();
            List<Integer> inputIndices = oSpaceCalculator.getInputReceptacleIndices(microblock);
            List<Integer> outputIndices = oSpaceCalculator.getOutputReceptacleIndices(microblock);
            mapReceptacles(inputReceptacleIndicesList, inputIndices, microblock.getInputReceptacles());
            mapReceptacles(outputReceptacleIndicesList, outputIndices, microblock.getOutputReceptacles());
        }
    }

    /**
     * Pairs the i-th index with the i-th receptacle, e.g. indices [4, 7] with receptacles r0, r1
     * label r0 as 4 and r1 as 7.
     */
    private void mapReceptacles(IndexableItems destinationList, List<Integer> indices, List<Receptacle> receptacles) {
        // A count mismatch aborts the whole rebuild with a RuntimeException, because positional
        // pairing would otherwise attach indices to the wrong receptacles.
        if (indices.size() != receptacles.size())
            throw new RuntimeException("Size mismatch");

        for (int i = 0; i < indices.size(); i++) {
            Integer indexAsInteger = indices.get(i);
            Receptacle receptacle = receptacles.get(i);
            Indexable indexInfo;
            // The label style is chosen by the receptacle's own isInput flag, not by which list it
            // is stored in.
            if (receptacle.isInput())
                indexInfo = new InputReceptacleIndexInfo(receptacle, indexAsInteger);
            else
                indexInfo = new OutputReceptacleIndexInfo(receptacle, indexAsInteger);
            destinationList.add(indexInfo);
        }
    }


    /**
     * Draws inputs, then outputs, then microblocks, each group only if its checkbox is ticked;
     * labels use model coordinates taken when they were built.
     */
    public void paintDecorator(Graphics2D g, LogicBlock logicBlock, float zoom, DirtyRegion repaintRegion,
                               LanguageInfo languageInfo, ValueSetIdentifier context) {
        if (paintInputReceptaclesIndices.isSelected()) {
            Iterator inputReceptacleItemIterator = inputReceptacleIndicesList.iterator();
            while (inputReceptacleItemIterator.hasNext()) {
                Indexable indexableInputReceptacleItem = (Indexable) inputReceptacleItemIterator.next();
                indexableInputReceptacleItem.paint(g, false);
            }
        }

        if (paintOutputReceptaclesIndices.isSelected()) {
            Iterator outputReceptacleItemIterator = outputReceptacleIndicesList.iterator();
            while (outputReceptacleItemIterator.hasNext()) {
                Indexable indexableOutputReceptacleItem = (Indexable) outputReceptacleItemIterator.next();
                indexableOutputReceptacleItem.paint(g, false);
            }
        }

        if (paintMicroblockIndices.isSelected()) {
            Iterator microblockIterator = microblockIndicesList.iterator();
            while (microblockIterator.hasNext()) {
                Indexable indexableMicroblockItem = (Indexable) microblockIterator.next();
                indexableMicroblockItem.paint(g, false);
            }
        }

        // The highlighted item is painted again, last and regardless of the checkboxes, so its red
        // frame sits above every other label.
        if (currentIndexable != null)
            currentIndexable.paint(g, true);
    }

    /**
     * Centres a white-on-black index label on a microblock.
     */
    private class MicroblockIndexInfo implements Indexable {
        private Point centerLocation;
        private String indexAsString;
        private int index;

        public MicroblockIndexInfo(Microblock microblock, int index) {
            this.index = index;
            indexAsString = Integer.toString(index);

            Point microblockLocation = microblock.getLocation();
            Dimension microblockSize = microblock.getSize();
            // Despite their names, top holds half the width and bottom half the height; e.g.
            // location (100,50) and size 40x20 give centre (120,60).
            int top = microblockSize.width / 2;
            int bottom = microblockSize.height / 2;

            centerLocation = new Point(microblockLocation.x + top, microblockLocation.y + bottom);
        }

        public int getIndex() {
            return index;
        }

        /**
         * Centres the text box on the stored centre: with bounds 10 wide and 8 high around
         * (120,60), the box's top-left is (115,56) and the baseline is at y = 64.
         */
        public void paint(Graphics2D g, boolean selected) {
            Rectangle2D stringBounds = glyphSet.getStringBounds(indexAsString, g.getFontRenderContext());
            int xOffset = (int) (stringBounds.getWidth() / 2.0);
            int yOffset = (int) (stringBounds.getHeight() / 2.0);
            int baselineOffset = (int) stringBounds.getY();
            int y = (int) stringBounds.getHeight();

            // Shifting by half the text size moves the label's top-left corner so the text is
            // centred on the microblock.
            Point p = new Point(centerLocation.x - xOffset, centerLocation.y - yOffset);

            int x = p.x + (int) stringBounds.getX() + 2;
            int adjustedY = p.y + y;

            // The red rectangle has a 5-pixel margin and is drawn before the black one with its
            // 1-pixel margin, so only a red frame stays visible around it.
            if (selected) {
                g.setColor(Color.red);
                g.fillRect(x - 5, adjustedY + baselineOffset - 5, (int) stringBounds.getWidth() + 10, y + 10);
            }

            g.setColor(Color.black);
            g.fillRect(x - 1, adjustedY + baselineOffset - 1, (int) stringBounds.getWidth() + 1, y + 1);

            g.setColor(Color.white);
            glyphSet.paint(g, indexAsString, x, adjustedY);
        }
    }

    /**
     * Labels an input receptacle in green, placed to the left of the receptacle's location; the
     * output subclass reuses the painting.
     */
    private class InputReceptacleIndexInfo implements Indexable {
        private int index;
        private String indexAsString;
        protected Point location;

        public InputReceptacleIndexInfo(Receptacle receptacle, Integer index) {
            this.index = index;
            indexAsString = index.toString();
            location = receptacle.getLocation();
            // Moves the label baseline 4 pixels below the receptacle location.
            location.y += 4;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Unlike microblock labels, the baseline is location.y itself; the backing rectangles
         * start at baseline plus the bounds' y offset.
         */
        public void paint(Graphics2D g, boolean selected) {
            Rectangle2D stringBounds = glyphSet.getStringBounds(indexAsString, g.getFontRenderContext());
            int x = getTextStartingX(stringBounds);
            // Despite the name, this holds the bounds' y value and is used as a vertical offset
            // from the baseline.
            int xOffset = (int) stringBounds.getY();
            int y = (int) stringBounds.getHeight();

            if (selected) {
                g.setColor(Color.red);
                g.fillRect(x - 5, location.y + xOffset - 5, (int) stringBounds.getWidth() + 10, y + 10);
            }

            g.setColor(Color.black);
            g.fillRect(x - 1, location.y + xOffset - 1, (int) stringBounds.getWidth() + 1, y + 1);
            g.setColor(getTextColor());
            glyphSet.paint(g, indexAsString, x, location.y);
        }

        /**
         * Right-aligns the text 2 pixels left of the receptacle, e.g. x 200 with a text width of
         * 10 starts at 188.
         */
        protected int getTextStartingX(Rectangle2D stringBounds) {
            return location.x - (int) stringBounds.getWidth() - 2;
        }

        protected Color getTextColor() {
            return Color.green;
        }
    }

    /**
     * Output labels differ only in colour and side: yellow text starting just right of the
     * receptacle.
     */
    private class OutputReceptacleIndexInfo extends InputReceptacleIndexInfo {
        public OutputReceptacleIndexInfo(Receptacle receptacle, Integer index) {
            super(receptacle, index);
        }

        protected Color getTextColor() {
            return Color.yellow;
        }

        /**
         * Starts 2 pixels right of the receptacle, e.g. x 200 gives 202, whatever the text width.
         */
        protected int getTextStartingX(Rectangle2D stringBounds) {
            return location.x + 2;
        }
    }

    /**
     * Moves the highlight to the smallest index greater than the current one in the selected list,
     * wrapping to the list's first element; does nothing on an empty list.
     */
    private void walkNext() {
        IndexableItems indexableItems = (IndexableItems) walkWhatBox.getSelectedItem();
        List indexableItemsList = indexableItems.indexableItemList;
        if (indexableItemsList == null || indexableItemsList.size() == 0)
            return;

        // With no highlight, the first element in list order is taken, which for microblocks is
        // index 0.
        if (currentIndexable == null) {
            currentIndexable = (Indexable) indexableItemsList.get(0);
        } else {
            int current = currentIndexable.getIndex();
            Indexable nextIndexable = null;

            // Search for the next index present after the current one
            for (int i = current + 1; i <= indexableItems.maximumIndex && nextIndexable == null; i++)
                nextIndexable = getIndexable(indexableItemsList, i);

            // Example with indices {0,2,5}: from 2 the scan tries 3, 4, 5 and stops at 5; from 5
            // the loop does not run because 6 exceeds maximumIndex, so it wraps here.
            if (nextIndexable == null)
                nextIndexable = (Indexable) indexableItemsList.get(0);

            currentIndexable = nextIndexable;
        }
        controlProgramCanvas.repaint();
    }

    /**
     * Mirror of walkNext: takes the largest index below the current one, wrapping to the list's
     * last element.
     */
    private void walkPrevious() {
        IndexableItems indexableItems = (IndexableItems) walkWhatBox.getSelectedItem();
        List indexableItemsList = indexableItems.indexableItemList;
        if (indexableItemsList == null || indexableItemsList.size() == 0)
            return;

        if (currentIndexable == null) {
            currentIndexable = (Indexable) indexableItemsList.get(indexableItemsList.size() - 1);
        } else {
            int current = currentIndexable.getIndex();
            Indexable nextIndexable = null;

            // Search for the nearest index present before the current one
            for (int i = current - 1; i >= -1 && nextIndexable == null; i--)
                nextIndexable = getIndexable(indexableItemsList, i);

            // Example with indices {0,2,5}: from 2 the scan tries 1 then 0 and stops at 0; from 0
            // it tries only -1, finds nothing and wraps to the last element.
            if (nextIndexable == null)
                nextIndexable = (Indexable) indexableItemsList.get(indexableItemsList.size() - 1);

            currentIndexable = nextIndexable;
        }
        controlProgramCanvas.repaint();
    }


    /**
     * Clearing the highlight makes the next Next start at the first element and the next Previous
     * at the last.
     */
    private void resetWalking() {
        currentIndexable = null;
        controlProgramCanvas.repaint();
    }

    /**
     * Linear search that returns the first item in list order whose index matches, or null; with
     * duplicate indices only the first can be reached by walking.
     */
    private Indexable getIndexable(List indexableItemsList, int index) {
        Indexable indexable = null;
        for (Iterator iterator = indexableItemsList.iterator(); iterator.hasNext() && indexable == null; ) {
            indexable = (Indexable) iterator.next();
            if (indexable.getIndex() != index)
                indexable = null;
        }

        return indexable;
    }

    /**
     * A named label list that doubles as a combo box item through toString and tracks its largest
     * index for walkNext.
     */
    private class IndexableItems {
        private String text;
        private List<Indexable> indexableItemList = new ArrayList<Indexable>();
        /**
         * Upper bound for walkNext's scan; it is -1 after clear and only grows as items are added.
         */
        private int maximumIndex;

        public IndexableItems(String text) {
            this.text = text;
        }

        public String toString() {
            return text;
        }

        public void clear() {
            // Resetting to -1 means an empty list has no valid index, and the first add sets the
            // maximum to that item's index.
            maximumIndex = -1;
            indexableItemList.clear();
        }

        /**
         * Keeps maximumIndex equal to the largest index added since the last clear, in any
         * insertion order.
         */
        public void add(Indexable indexable) {
            if (indexable.getIndex() > maximumIndex)
                maximumIndex = indexable.getIndex();

            indexableItemList.add(indexable);
        }

        public Iterator iterator() {
            return indexableItemList.iterator();
        }
    }

    /**
     * Returns the dialog as the parent window; it is null until show() has built it.
     */
    public Window getWindow() {
        return dialog;
    }

    /**
     * Returns no icon of its own.
     */
    public Image getIconImage() {
        return null;
    }

    public void block(boolean block) {
    }
}
