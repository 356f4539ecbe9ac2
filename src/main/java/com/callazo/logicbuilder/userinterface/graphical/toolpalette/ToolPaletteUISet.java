package com.callazo.logicbuilder.userinterface.graphical.toolpalette;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * One dock of the tool palette (left, right or bottom): a strip of tool buttons and the panel
 * that shows the tool currently selected in that dock. The buttons run down the side for the
 * left and right docks and across for the bottom dock.
 */
public class ToolPaletteUISet {
    public static final Dimension defaultSize = new Dimension(200, 150);

    private ToolPaletteUILord toolPaletteUILord;
    private JFrame parentFrame;
    private JPanel toolPanel;
    private ToolPalettePlacement placement;
    private JPanel buttonPanel = new JPanel();
    private JPanel jPanel = new JPanel(new BorderLayout());
    /**
     * LinkedHashSet keeps the order of the button strip and ignores a tool added twice.
     */
    private Set<ToolPaletteImpl> tools = new LinkedHashSet<ToolPaletteImpl>();
    private ToolPaletteImpl currentTool;

    public ToolPaletteUISet(ToolPaletteUILord toolPaletteUILord, JFrame parentFrame, JPanel toolPanel, ToolPalettePlacement placement) {
        this.toolPaletteUILord = toolPaletteUILord;
        this.parentFrame = parentFrame;
        this.toolPanel = toolPanel;
        this.placement = placement;
        // BorderLayout is needed because showToolPanel puts the tool's content at CENTER.
        toolPanel.setLayout(new BorderLayout());
        // Any placement other than BOTTOM or LEFT puts the buttons on the east side.
        if (placement == ToolPalettePlacement.BOTTOM) {
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            jPanel.add(buttonPanel, BorderLayout.SOUTH);
        } else {
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
            jPanel.add(buttonPanel, placement == ToolPalettePlacement.LEFT ? BorderLayout.WEST : BorderLayout.EAST);
        }
        jPanel.add(toolPanel, BorderLayout.CENTER);
    }

    public ToolPalettePlacement getPlacement() {
        return placement;
    }

    public JFrame getParentFrame() {
        return parentFrame;
    }

    /**
     * The tools docked here, in the order they were added. Callers may clear it.
     */
    public Set<ToolPaletteImpl> getTools() {
        // This is the live set. Clearing it leaves the buttons and currentTool as they are.
        return tools;
    }

    public JPanel getButtonPanel() {
        return buttonPanel;
    }

    /**
     * The panel that shows the content of the selected tool.
     */
    public JPanel getToolPanel() {
        return toolPanel;
    }

    /**
     * The whole dock: buttons plus tool panel.
     */
    public JPanel getJPanel() {
        return jPanel;
    }

    public void addToPanel(ToolPaletteImpl tool) {
        // A tool already docked here is not added again, so its button appears only once.
        if (tools.add(tool)) {
            buttonPanel.add(tool.getButtonUI());
            buttonPanel.revalidate();
            buttonPanel.repaint();
        }
    }

    public void removeFromPanel(ToolPaletteImpl tool) {
        if (tools.remove(tool)) {
            buttonPanel.remove(tool.getButtonUI());
            // Removing the tool on show empties the panel and clears currentTool, so the removed
            // tool is no longer reported as current.
            if (currentTool == tool) {
                toolPanel.removeAll();
                currentTool = null;
            }
            buttonPanel.revalidate();
            buttonPanel.repaint();
            toolPanel.revalidate();
            toolPanel.repaint();
        }
    }

    /**
     * Shows the tool if it is docked here and not floating; a tool of another dock is ignored.
     */
    public void setCurrentToolPanel(ToolPaletteImpl tool) {
        // A floating tool is not put into the docked panel.
        if (!tools.contains(tool) || tool.isFloating())
            return;
        showToolPanel(tool);
    }

    /**
     * Puts the tool's content into the tool panel and deselects the other docked tools.
     */
    public void showToolPanel(ToolPaletteImpl tool) {
        // Unlike setCurrentToolPanel, this does not check that the tool is docked here or that it
        // is not floating.
        toolPanel.removeAll();
        toolPanel.add(tool.getToolUI(), BorderLayout.CENTER);
        currentTool = tool;
        for (ToolPaletteImpl other : tools) {
            // Floating tools keep their button selection, since they are not replaced by the
            // docked panel.
            if (other != tool && !other.isFloating())
                other.getButtonUI().setSelected(false);
        }
        toolPanel.revalidate();
        toolPanel.repaint();
    }

    public ToolPaletteImpl getCurrentTool() {
        return currentTool;
    }
}
