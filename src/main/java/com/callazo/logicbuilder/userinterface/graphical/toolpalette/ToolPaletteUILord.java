/*
 * Coordinates three dockable tool areas (left, right and bottom), each pairing a ToolPaletteUISet
 * with a JSplitPane that the caller supplies later through the three splitter setters. Those
 * setters must run before any method that moves, hides, loads or unloads a dock, because those
 * methods dereference the splitter fields. Tools enter through addToolBarPanel, which binds each
 * tool's button to an action that makes the tool current and opens its dock while collapsing the
 * other two. Divider positions are captured after a 300 ms quiet period into the selected docked
 * tool's preferences; saveToolPreferences writes these to java.util.prefs as JSON, and
 * loadToolSplitters reads them back, reconciles the sets and restores the divider positions and
 * floating dialogs.
 */
package com.callazo.logicbuilder.userinterface.graphical.toolpalette;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.Timer;

/**
 * Manages the mediation between the ToolsPaletteUISet, obligates the knowledge of the split pane contained in the
 * workspacecontroller and facilitates the lifecycle of the toolpalette with setToolPaletteSplitter.
 *
 */
public class ToolPaletteUILord {

    /**
     * The three tool sets are created once in the constructor and never replaced. Each set holds
     * the tools of one placement, but showTool hands a tool to all three.
     */
    private ToolPaletteUISet left, right, bottom;
    /**
     * These stay null until the matching setter runs. A closed left dock sits at its splitter's
     * minimum divider location, while closed right and bottom docks sit at their splitters'
     * maximum.
     */
    private JSplitPane leftToolPaletteSplitter,rightToolPaletteSplitter,bottomToolPaletteSplitter;

    /**
     * Divider width in pixels while a dock is open. A dock is hidden by setting its divider size
     * to 0, which removes the draggable divider.
     */
    public static final int DIVIDER_SIZE = 5;

    /**
     * Closed positions of each divider, filled in by setDefaultSplitterDividerLocation: left takes
     * the minimum divider location, right and bottom take the maximum. They stay 0 until that
     * method runs, so a dock focused earlier computes its open position from 0.
     */
    private int leftDividerDefaultLocation,rightDividerDefaultLocation,bottomDividerDefaultLocation;

    /**
     * One-shot timers that debounce divider moves, so a dock location is stored once a drag
     * settles rather than on every pixel.
     */
    private Timer leftDelayTimer,rightDelayTimer,bottomDelayTimer;

    /**
     * Used as the owner frame when a floating tool's ToolDialog is created on demand at startup.
     */
    JFrame parentFrame;


    /**
     * Each set receives its own fresh panel from createToolPanel and a back reference to this
     * object. parentFrame is passed straight to the sets, so assigning the field afterwards does
     * not affect them.
     */
    public ToolPaletteUILord(JFrame parentFrame) {
        left = new ToolPaletteUISet(this,parentFrame, createToolPanel(), ToolPalettePlacement.LEFT);
        right = new ToolPaletteUISet(this,parentFrame, createToolPanel(), ToolPalettePlacement.RIGHT);
        bottom = new ToolPaletteUISet(this,parentFrame, createToolPanel(), ToolPalettePlacement.BOTTOM);
        this.parentFrame = parentFrame;
    }

    public ToolPaletteUISet getLeftToolPanel() {
        return left;
    }

    public ToolPaletteUISet getRightToolPanel() {
        return right;
    }

    public ToolPaletteUISet getBottomToolPanel() {
        return bottom;
    }

    /**
     * This method sets up the behavior for the toolpalette
     * @param leftToolPaletteSplitter
     */
    public void setLeftToolPaletteSplitter(JSplitPane leftToolPaletteSplitter) {
        this.leftToolPaletteSplitter = leftToolPaletteSplitter;
        // Every dividerLocation change pushes the timer back, so the listener runs once, 300 ms
        // after the last change. For example, a drag that emits events at 0, 50 and 120 ms stores
        // the location at about 420 ms. Programmatic setDividerLocation calls from the focus and
        // default-location methods fire the same property, so those positions are stored too when
        // a docked tool is selected.
        leftDelayTimer = new Timer(300,new SplitterActionListener(this.leftToolPaletteSplitter,left));
        // Without this the timer would keep firing every 300 ms and rewrite the location
        // indefinitely.
        leftDelayTimer.setRepeats(false);
        this.leftToolPaletteSplitter.addPropertyChangeListener("dividerLocation", new PropertyChangeListener() {
            @Override public void propertyChange(PropertyChangeEvent evt) {
                // A timer that is already counting is reset to a full 300 ms; an idle one is
                // started.
                if (leftDelayTimer.isRunning()) {
                    leftDelayTimer.restart();
                } else {
                    leftDelayTimer.start();
                }
            }
        });
    }

    public void setRightToolPaletteSplitter(JSplitPane rightToolPaletteSplitter) {
        this.rightToolPaletteSplitter = rightToolPaletteSplitter;
        // This is the same debounce as on the left, but it stores into the selected docked tool of
        // the right set.
        rightDelayTimer = new Timer(300,new SplitterActionListener(this.rightToolPaletteSplitter,right));
        rightDelayTimer.setRepeats(false);
        this.rightToolPaletteSplitter.addPropertyChangeListener("dividerLocation", new PropertyChangeListener() {
            @Override public void propertyChange(PropertyChangeEvent evt) {
                if (rightDelayTimer.isRunning()) {
                    rightDelayTimer.restart();
                } else {
                    rightDelayTimer.start();
                }
            }
        });
    }

    public void setBottomToolPaletteSplitter(JSplitPane bottomToolPaletteSplitter) {
        this.bottomToolPaletteSplitter = bottomToolPaletteSplitter;
        // This is the same debounce as on the left, but it stores into the selected docked tool of
        // the bottom set.
        bottomDelayTimer = new Timer(300,new SplitterActionListener(this.bottomToolPaletteSplitter,bottom));
        bottomDelayTimer.setRepeats(false);
        this.bottomToolPaletteSplitter.addPropertyChangeListener("dividerLocation", new PropertyChangeListener() {
            @Override public void propertyChange(PropertyChangeEvent evt) {
                if (bottomDelayTimer.isRunning()) {
                    bottomDelayTimer.restart();
                } else {
                    bottomDelayTimer.start();
                }
            }
        });
    }

    /**
     * These private accessors are read and written only by setDefaultSplitterDividerLocation; the
     * focus methods read the fields directly.
     */
    private int getLeftDividerDefaultLocation() {
        return leftDividerDefaultLocation;
    }

    private int getRightDividerDefaultLocation() {
        return rightDividerDefaultLocation;
    }

    private int getBottomDividerDefaultLocation() {
        return bottomDividerDefaultLocation;
    }

    private void setLeftDividerDefaultLocation(int defaultLocation) {
        leftDividerDefaultLocation = defaultLocation;
    }

    private void setRightDividerDefaultLocation(int defaultLocation) {
        rightDividerDefaultLocation = defaultLocation;
    }

    private void setBottomDividerDefaultLocation(int defaultLocation) {
        bottomDividerDefaultLocation = defaultLocation;
    }

    /**
     * Creates the base panel for the toolpalette
     * @return returns the new panel
     */
    private JPanel createToolPanel() {
        // JSplitPane takes its components' minimum sizes into account when it reports minimum and
        // maximum divider locations, so this size limits how far the focus methods can open or
        // close a dock.
        JPanel toolPanel = new JPanel();
        toolPanel.setMinimumSize(ToolPaletteUISet.defaultSize);
        toolPanel.setLayout(new FlowLayout());
        return toolPanel;
    }

    /**
     * This method connects the tool's button to a toggle action and adds the tool to the set of its placement
     * @param panel the tool to be added
     */
    public void addToolBarPanel(ToolPaletteImpl panel) {
        // Removing first keeps a tool in at most one set. Calling this again after a tool's
        // placement changes moves the tool, and the new action replaces any earlier one on the
        // button.
        removeToolBarPanel(panel); //remove panel if it is already present
        // setAction also copies the action's name and icon, taken from the tool, onto the button's
        // text and icon.
        Action action = new ToggleToolPanelAction(panel); //create a new action for the tool
        JButton button = panel.getButtonUI(); //grab the reference of the button the tool should be connected to
        button.setAction(action); //set the button with the action
        // getPanelSet sends any placement other than LEFT or RIGHT to the bottom set.
        ToolPaletteUISet panelSet = getPanelSet(panel.getPlacement()); //grab the set the tool should belong to
        panelSet.addToPanel(panel); //add the tool to that set
    }

    /**
     * This method simply removes the tool from any set its a part of
     * @param panel the panel to remove
     */
    public void removeToolBarPanel(ToolPaletteImpl panel) {
        // The tool is removed from all three sets because the set that holds it may not match its
        // current placement.
        left.removeFromPanel(panel);
        right.removeFromPanel(panel);
        bottom.removeFromPanel(panel);
    }

    /**
     * simple get method used for looking up UISets
     * @param placement
     * @return
     */
    private ToolPaletteUISet getPanelSet(ToolPalettePlacement placement) {
        // Unlike getToolPanel, this never returns null: any value that is not LEFT or RIGHT, null
        // included, falls through to bottom.
        if (placement == ToolPalettePlacement.LEFT) {
            return left;
        } else if (placement == ToolPalettePlacement.RIGHT) {
            return right;
        } else {
            return bottom;
        }
    }

    /**
     * show the selected tool by making it the current panel of the left, right and bottom sets
     * @param toolPanel
     */
    private void showTool(ToolPaletteImpl toolPanel) {
        // The tool is passed to every set regardless of its placement; what a set does with a tool
        // it does not hold is left to setCurrentToolPanel.
        left.setCurrentToolPanel(toolPanel);
        right.setCurrentToolPanel(toolPanel);
        bottom.setCurrentToolPanel(toolPanel);
    }

    /**
     * this is the initialize method for getting the splitter in a good state based on what panel and what state it was
     * before
     * @param toolPanel
     */
    public void setDividerLocation(ToolPaletteImpl toolPanel) {
        // Floating tools are shown in dialogs, so the docking splitters are left untouched for
        // them.
        if(toolPanel.isFloating()){
            return;
        }
        switch (toolPanel.getPlacement()) {
            case LEFT:
                focusLeftToolPalette(toolPanel);
                break;
            case RIGHT:
                focusRightToolPalette(toolPanel);
                break;
            case BOTTOM:
                focusBottomToolPalette(toolPanel);
                break;
            default:
                break;
        }
    }

    /**
     * hides all other panes and shows the correct one based on whether the tool was opened already or is being selected
     * @param tool
     */
    private void focusLeftToolPalette(ToolPaletteImpl tool) {
        //the tool is selected, open its dock
        if (tool.getButtonUI().isSelected()) {

            //previous position isn't event in view, force pane open as wide as it goes
            int newDividerLocation;
            // A saved dock location of 0 means no position was recorded, so the dock opens at the
            // closed position plus the panel's preferred width. For example, a minimum location of
            // 0 and a width of 220 give 220. Any other saved value is used unchanged.
            if(tool.getPreferences().getDockLocation() == 0){
                newDividerLocation = leftDividerDefaultLocation+left.getToolPanel().getPreferredSize().width;
            }else{
                newDividerLocation = tool.getPreferences().getDockLocation();
            }
            // The open position is clamped to the splitter's maximum. For example, a computed 220
            // against a maximum of 180 pins the divider at 180. This branch collapses the right
            // and bottom docks itself and returns, so the shared tail below does not run.
            if (newDividerLocation > leftToolPaletteSplitter.getMaximumDividerLocation()) {
                leftToolPaletteSplitter.setDividerLocation(leftToolPaletteSplitter.getMaximumDividerLocation());
                leftToolPaletteSplitter.setLastDividerLocation(leftToolPaletteSplitter.getMaximumDividerLocation());
                leftToolPaletteSplitter.setDividerSize(DIVIDER_SIZE);

                rightToolPaletteSplitter.setDividerSize(0);
                rightToolPaletteSplitter.setDividerLocation(rightToolPaletteSplitter.getMaximumDividerLocation());
                rightToolPaletteSplitter.setLastDividerLocation(rightToolPaletteSplitter.getMaximumDividerLocation());

                bottomToolPaletteSplitter.setDividerSize(0);
                bottomToolPaletteSplitter.setDividerLocation(bottomToolPaletteSplitter.getMaximumDividerLocation());
                bottomToolPaletteSplitter.setLastDividerLocation(bottomToolPaletteSplitter.getMaximumDividerLocation());
                return;
            }

            // The dock opens at the computed position with a visible divider. Updating the last
            // location as well keeps the splitter's remembered position consistent with the new
            // one.
            leftToolPaletteSplitter.setDividerLocation(newDividerLocation);
            leftToolPaletteSplitter.setLastDividerLocation(newDividerLocation);
            leftToolPaletteSplitter.setDividerSize(DIVIDER_SIZE);
        }
        //the tool was deselected, close the dock
        else {
            // Deselecting hides the divider and pushes it to the minimum so the left panel takes
            // no width.
            leftToolPaletteSplitter.setDividerSize(0);
            leftToolPaletteSplitter.setDividerLocation(leftToolPaletteSplitter.getMinimumDividerLocation());
            leftToolPaletteSplitter.setLastDividerLocation(leftToolPaletteSplitter.getMinimumDividerLocation());
        }

        //get the chart view all the way to the right and lock it down
        rightToolPaletteSplitter.setDividerSize(0);
        rightToolPaletteSplitter.setDividerLocation(rightToolPaletteSplitter.getMaximumDividerLocation());
        rightToolPaletteSplitter.setLastDividerLocation(rightToolPaletteSplitter.getMaximumDividerLocation());

        // The bottom dock is collapsed on both paths, so after any focus call at most one dock is
        // open.
        bottomToolPaletteSplitter.setDividerSize(0);
        bottomToolPaletteSplitter.setDividerLocation(bottomToolPaletteSplitter.getMaximumDividerLocation());
        bottomToolPaletteSplitter.setLastDividerLocation(bottomToolPaletteSplitter.getMaximumDividerLocation());
    }

    /**
     * method for focusing right dock, everything else gets locked down and hidden
     * @param tool
     */
    private void focusRightToolPalette(ToolPaletteImpl tool) {
        //the tool is selected, open its dock
        if (tool.getButtonUI().isSelected()) {
            int newDividerLocation;
            // The right panel sits after the divider, so opening moves the divider left by the
            // panel's preferred width. For example, a maximum of 900 and a width of 220 give 680.
            if(tool.getPreferences().getDockLocation() == 0){
                newDividerLocation = rightDividerDefaultLocation-right.getToolPanel().getPreferredSize().width;
            }else{
                newDividerLocation = tool.getPreferences().getDockLocation();
            }
            // This clamp mirrors the one on the left, using the minimum instead. For example, a
            // computed 680 against a minimum of 700 pins the divider at 700.
            if (newDividerLocation < rightToolPaletteSplitter.getMinimumDividerLocation()) {
                rightToolPaletteSplitter.setDividerLocation(rightToolPaletteSplitter.getMinimumDividerLocation());
                rightToolPaletteSplitter.setLastDividerLocation(rightToolPaletteSplitter.getMinimumDividerLocation());
                rightToolPaletteSplitter.setDividerSize(DIVIDER_SIZE);

                leftToolPaletteSplitter.setDividerSize(0);
                leftToolPaletteSplitter.setDividerLocation(leftToolPaletteSplitter.getMinimumDividerLocation());
                leftToolPaletteSplitter.setLastDividerLocation(leftToolPaletteSplitter.getMinimumDividerLocation());

                bottomToolPaletteSplitter.setDividerSize(0);
                bottomToolPaletteSplitter.setDividerLocation(bottomToolPaletteSplitter.getMaximumDividerLocation());
                bottomToolPaletteSplitter.setLastDividerLocation(bottomToolPaletteSplitter.getMaximumDividerLocation());
                return;
            }

            rightToolPaletteSplitter.setDividerLocation(newDividerLocation);
            rightToolPaletteSplitter.setLastDividerLocation(newDividerLocation);
            rightToolPaletteSplitter.setDividerSize(DIVIDER_SIZE);
        }
        //the tool was deselected, close the dock
        else {
            rightToolPaletteSplitter.setDividerSize(0);
            // A closed right dock sits at the maximum divider location, giving the whole width to
            // the component before the divider.
            rightToolPaletteSplitter.setDividerLocation(rightToolPaletteSplitter.getMaximumDividerLocation());
            rightToolPaletteSplitter.setLastDividerLocation(rightToolPaletteSplitter.getMaximumDividerLocation());
        }

        // The left and bottom docks are collapsed whatever the right tool's state.
        leftToolPaletteSplitter.setDividerSize(0);
        leftToolPaletteSplitter.setDividerLocation(leftToolPaletteSplitter.getMinimumDividerLocation());
        leftToolPaletteSplitter.setLastDividerLocation(leftToolPaletteSplitter.getMinimumDividerLocation());

        bottomToolPaletteSplitter.setDividerSize(0);
        bottomToolPaletteSplitter.setDividerLocation(bottomToolPaletteSplitter.getMaximumDividerLocation());
        bottomToolPaletteSplitter.setLastDividerLocation(bottomToolPaletteSplitter.getMaximumDividerLocation());

    }

    /**
     * method to focus the bottom dock, everything else gets hidden
     * @param tool
     */
    private void focusBottomToolPalette(ToolPaletteImpl tool) {
        //the tool is selected, open its dock
        if (tool.getButtonUI().isSelected()) {
            int newDividerLocation;
            if(tool.getPreferences().getDockLocation() == 0){
                // The bottom dock uses the panel's preferred height, because this splitter divides
                // vertically. For example, a maximum of 600 and a height of 150 give 450.
                newDividerLocation = bottomDividerDefaultLocation-bottom.getToolPanel().getPreferredSize().height;
            }else{
                newDividerLocation = tool.getPreferences().getDockLocation();
            }
            // When the panel is taller than the available space, the divider is pinned at the
            // minimum and the other docks are collapsed.
            if (newDividerLocation < bottomToolPaletteSplitter.getMinimumDividerLocation()) {
                bottomToolPaletteSplitter.setDividerLocation(bottomToolPaletteSplitter.getMinimumDividerLocation());
                bottomToolPaletteSplitter.setLastDividerLocation(bottomToolPaletteSplitter.getMinimumDividerLocation());
                bottomToolPaletteSplitter.setDividerSize(DIVIDER_SIZE);

                leftToolPaletteSplitter.setDividerSize(0);
                leftToolPaletteSplitter.setDividerLocation(leftToolPaletteSplitter.getMinimumDividerLocation());
                leftToolPaletteSplitter.setLastDividerLocation(leftToolPaletteSplitter.getMinimumDividerLocation());

                rightToolPaletteSplitter.setDividerSize(0);
                rightToolPaletteSplitter.setDividerLocation(rightToolPaletteSplitter.getMaximumDividerLocation());
                rightToolPaletteSplitter.setLastDividerLocation(rightToolPaletteSplitter.getMaximumDividerLocation());
                return;
            }

            bottomToolPaletteSplitter.setDividerLocation(newDividerLocation);
            bottomToolPaletteSplitter.setLastDividerLocation(newDividerLocation);
            bottomToolPaletteSplitter.setDividerSize(DIVIDER_SIZE);
        }
        //the tool was deselected, close the dock
        else {
            bottomToolPaletteSplitter.setDividerSize(0);
            bottomToolPaletteSplitter.setDividerLocation(bottomToolPaletteSplitter.getMaximumDividerLocation());
            bottomToolPaletteSplitter.setLastDividerLocation(bottomToolPaletteSplitter.getMaximumDividerLocation());
        }

        // The left and right docks are collapsed on both the open and close paths.
        leftToolPaletteSplitter.setDividerSize(0);
        leftToolPaletteSplitter.setDividerLocation(leftToolPaletteSplitter.getMinimumDividerLocation());
        leftToolPaletteSplitter.setLastDividerLocation(leftToolPaletteSplitter.getMinimumDividerLocation());

        rightToolPaletteSplitter.setDividerSize(0);
        rightToolPaletteSplitter.setDividerLocation(rightToolPaletteSplitter.getMaximumDividerLocation());
        rightToolPaletteSplitter.setLastDividerLocation(rightToolPaletteSplitter.getMaximumDividerLocation());

    }

    /**
     * This is a method to hide any of the tabs in the toolpalette
     * @param placement the placement to hide
     */
    public void hideDock(ToolPalettePlacement placement) {
        // Only the named dock is collapsed; unlike the focus methods, the other docks keep their
        // state. There is no default case, so any other placement changes nothing.
        switch (placement) {
            case LEFT:
                leftToolPaletteSplitter.setDividerLocation(leftToolPaletteSplitter.getMinimumDividerLocation());
                leftToolPaletteSplitter.setLastDividerLocation(leftToolPaletteSplitter.getMinimumDividerLocation());
                leftToolPaletteSplitter.setDividerSize(0);
                break;
            case RIGHT:
                rightToolPaletteSplitter.setDividerLocation(rightToolPaletteSplitter.getMaximumDividerLocation());
                rightToolPaletteSplitter.setLastDividerLocation(rightToolPaletteSplitter.getMaximumDividerLocation());
                rightToolPaletteSplitter.setDividerSize(0);
                break;
            case BOTTOM:
                bottomToolPaletteSplitter.setDividerSize(0);
                bottomToolPaletteSplitter.setDividerLocation(bottomToolPaletteSplitter.getMaximumDividerLocation());
                bottomToolPaletteSplitter.setLastDividerLocation(bottomToolPaletteSplitter.getMaximumDividerLocation());
                break;
        }
    }

    /**
     * unload the splitter, clears out the button panels, subsequently also clears the buttons and tools too from memory
     */
    public void unloadToolSplitters(){
        // The splitters and their timers stay in place; only the tool panels are detached and the
        // button panels and tool sets emptied. Tools must therefore be added again through
        // addToolBarPanel before loadToolSplitters has anything to restore.
        leftToolPaletteSplitter.setDividerSize(0);
        leftToolPaletteSplitter.setLeftComponent(null);
        left.getButtonPanel().removeAll();
        left.getTools().clear();

        rightToolPaletteSplitter.setDividerSize(0);
        rightToolPaletteSplitter.setRightComponent(null);
        right.getButtonPanel().removeAll();
        right.getTools().clear();

        bottomToolPaletteSplitter.setDividerSize(0);
        bottomToolPaletteSplitter.setBottomComponent(null);
        bottom.getButtonPanel().removeAll();
        bottom.getTools().clear();
    }

    /**
     * closes out any floating tool that is currently selected
     */
    public void closeOutFloatingDialogs(){
        // Every set is scanned, because a floating tool can belong to any placement.
        closeOutFloatingDialogs(left.getTools());
        closeOutFloatingDialogs(right.getTools());
        closeOutFloatingDialogs(bottom.getTools());
    }

    /**
     * helper method for the closeOutFloatingDialogs
     * @param tools
     */
    private void closeOutFloatingDialogs(Set<ToolPaletteImpl> tools) {
        for(ToolPaletteImpl tool : tools) {
            if (tool.isFloating() && tool.getButtonUI().isSelected()) {
                // doClick runs the button's action as a user click would. ToggleToolPanelAction
                // then reaches setDividerLocation, which returns at once for a floating tool.
                tool.getButtonUI().doClick();
            }
        }
    }

    /**
     * this reloads the splitters after you can unload them, just to be sure everything is appropriately set
     */
    public void loadToolSplitters(){
        // This reattaches each panel that unloadToolSplitters or setDefaultSplitterDividerLocation
        // detached, and shows the dividers until the default positions are applied.
        leftToolPaletteSplitter.setLeftComponent(left.getJPanel());
        leftToolPaletteSplitter.setDividerSize(ToolPaletteUILord.DIVIDER_SIZE);

        bottomToolPaletteSplitter.setBottomComponent(bottom.getJPanel());
        bottomToolPaletteSplitter.setDividerSize(ToolPaletteUILord.DIVIDER_SIZE);

        // The right dock is reattached like the others; setDefaultSplitterDividerLocation then
        // positions it.
        rightToolPaletteSplitter.setRightComponent(right.getJPanel());
        rightToolPaletteSplitter.setDividerSize(ToolPaletteUILord.DIVIDER_SIZE);

        // Preferences are applied first because setDefaultSplitterDividerLocation reads each
        // tool's selection, floating flag and saved dock location.
        loadToolPreferences();
        setDefaultSplitterDividerLocation();
    }

    /**
     * this loads a variable sized divider for the toolpalette based on what the splitter size is and what previous
     * size it was set to by the user
     */
    public void setDefaultSplitterDividerLocation(){
        //left
        setLeftDividerDefaultLocation(leftToolPaletteSplitter.getMinimumDividerLocation());
        // Only the first selected docked tool in the set's iteration order is restored. Its button
        // stays selected only when a saved location exists.
        ToolPaletteImpl leftSelectedDockedTool = getSelectedDockedTool(getLeftToolPanel());
        if (leftSelectedDockedTool != null) {
            // The button stays selected only when the dock reopens at a saved location; otherwise
            // it is deselected because the dock stays closed.
            leftSelectedDockedTool.getButtonUI().setSelected(leftSelectedDockedTool.getPreferences().getDockLocation() != 0);
            showTool(leftSelectedDockedTool);
        }

        // With a saved location the dock reopens there. Otherwise the divider is hidden and moved
        // to the closed default, and a set with no tools has its panel removed so the dock takes
        // no space.
        if (leftSelectedDockedTool != null && leftSelectedDockedTool.getPreferences().getDockLocation() != 0) {
            leftToolPaletteSplitter.setDividerLocation(leftSelectedDockedTool.getPreferences().getDockLocation());
            leftToolPaletteSplitter.setLastDividerLocation(leftSelectedDockedTool.getPreferences().getDockLocation());
            leftToolPaletteSplitter.setDividerSize(ToolPaletteUILord.DIVIDER_SIZE);
        } else {
            leftToolPaletteSplitter.setDividerSize(0);
            if(!getLeftToolPanel().getTools().isEmpty()) {
                leftToolPaletteSplitter.setDividerLocation(getLeftDividerDefaultLocation());
                leftToolPaletteSplitter.setLastDividerLocation(getLeftDividerDefaultLocation());
            }else{
                leftToolPaletteSplitter.setLeftComponent(null);
            }
        }

        //right
        setRightDividerDefaultLocation(rightToolPaletteSplitter.getMaximumDividerLocation());
        // The right side follows the same steps as the left, with the maximum divider location as
        // its closed default.
        ToolPaletteImpl rightSelectedDockedTool = getSelectedDockedTool(getRightToolPanel());
        if (rightSelectedDockedTool != null) {
            rightSelectedDockedTool.getButtonUI().setSelected(rightSelectedDockedTool.getPreferences().getDockLocation() != 0);
            showTool(rightSelectedDockedTool);
        }

        // For example, a saved 700 reopens the right dock at 700, while a tool with no saved
        // position leaves the divider hidden at the maximum.
        if (rightSelectedDockedTool != null && rightSelectedDockedTool.getPreferences().getDockLocation() != 0) {
            rightToolPaletteSplitter.setDividerLocation(rightSelectedDockedTool.getPreferences().getDockLocation());
            rightToolPaletteSplitter.setLastDividerLocation(rightSelectedDockedTool.getPreferences().getDockLocation());
            rightToolPaletteSplitter.setDividerSize(ToolPaletteUILord.DIVIDER_SIZE);
        } else  {
            rightToolPaletteSplitter.setDividerSize(0);
            if(!getRightToolPanel().getTools().isEmpty()) {
                rightToolPaletteSplitter.setDividerLocation(getRightDividerDefaultLocation());
                rightToolPaletteSplitter.setLastDividerLocation(getRightDividerDefaultLocation());
            }else{
                rightToolPaletteSplitter.setRightComponent(null);
            }
        }

        //bottom
        setBottomDividerDefaultLocation(bottomToolPaletteSplitter.getMaximumDividerLocation());
        // The bottom side repeats the same steps, also closing at the maximum divider location.
        ToolPaletteImpl bottomSelectedDockedTool = getSelectedDockedTool(getBottomToolPanel());
        if (bottomSelectedDockedTool != null) {
            bottomSelectedDockedTool.getButtonUI().setSelected(bottomSelectedDockedTool.getPreferences().getDockLocation() != 0);
            showTool(bottomSelectedDockedTool);
        }

        if (bottomSelectedDockedTool != null && bottomSelectedDockedTool.getPreferences().getDockLocation() != 0) {
            bottomToolPaletteSplitter.setDividerLocation(bottomSelectedDockedTool.getPreferences().getDockLocation());
            bottomToolPaletteSplitter.setLastDividerLocation(bottomSelectedDockedTool.getPreferences().getDockLocation());
            bottomToolPaletteSplitter.setDividerSize(ToolPaletteUILord.DIVIDER_SIZE);
        } else {
            bottomToolPaletteSplitter.setDividerSize(0);
            if(!getBottomToolPanel().getTools().isEmpty()) {
                bottomToolPaletteSplitter.setDividerLocation(getBottomDividerDefaultLocation());
                bottomToolPaletteSplitter.setLastDividerLocation(getBottomDividerDefaultLocation());
            }else{
                bottomToolPaletteSplitter.setBottomComponent(null);
            }
        }

        // Floating dialogs are handled last, after the docked tools' button states are settled.
        showSelectedFloatingDialogsOnStartUp();
    }

    private void showSelectedFloatingDialogsOnStartUp(){
        showSelectedFloatingDialogsOnStartUp(left.getTools());
        showSelectedFloatingDialogsOnStartUp(right.getTools());
        showSelectedFloatingDialogsOnStartUp(bottom.getTools());
    }

    /**
     * Only floating tools whose button is selected are reopened. A dialog is built the first time
     * it is needed and reused after that.
     */
    private void showSelectedFloatingDialogsOnStartUp(Set<ToolPaletteImpl> tools){
        for(ToolPaletteImpl tool : tools){
            if(tool.isFloating() && tool.getButtonUI().isSelected()){
                if(tool.getDialog() == null) {
                    tool.setDialog(new ToolDialog(parentFrame, tool, this));
                }
                tool.toggleDisplayedDialog(); //toggle the state of the button just to toggle the dialog
            }
        }
    }

    /**
     * Returns null for any placement outside these three cases.
     */
    public ToolPaletteUISet getToolPanel(ToolPalettePlacement currentPlacement) {
        switch (currentPlacement) {
            case LEFT:
                return getLeftToolPanel();
            case RIGHT:
                return getRightToolPanel();
            case BOTTOM:
                return getBottomToolPanel();
            default:
                return null;
        }
    }

    /**
     * Returns null for unmatched placements, or if the matching setter has not run yet.
     */
    public JSplitPane getToolPaletteSplitter(ToolPalettePlacement placement) {
        switch (placement) {
            case LEFT:
                return leftToolPaletteSplitter;
            case RIGHT:
                return rightToolPaletteSplitter;
            case BOTTOM:
                return bottomToolPaletteSplitter;
            default:
                return null;
        }
    }

    public void loadToolPreferences(){
        // The node is keyed by the ToolPalettePreferences package, the same node
        // saveToolPreferences writes, so saved entries are found here.
        Preferences preferences = Preferences.userNodeForPackage(ToolPalettePreferences.class);
        for(ToolPaletteImpl tool : left.getTools()){
            // A missing or unreadable entry yields null, and the tool keeps the preferences it
            // already has.
            ToolPalettePreferences toolPrefs = getToolPreferences(tool,preferences);
            if(toolPrefs != null)
                tool.loadPreferences(toolPrefs);
        }

        for(ToolPaletteImpl tool : right.getTools()){
            ToolPalettePreferences toolPrefs = getToolPreferences(tool,preferences);
            if(toolPrefs != null)
                tool.loadPreferences(toolPrefs);
        }

        for(ToolPaletteImpl tool : bottom.getTools()){
            ToolPalettePreferences toolPrefs = getToolPreferences(tool,preferences);
            if(toolPrefs != null)
                tool.loadPreferences(toolPrefs);
        }

        // Loaded preferences can change a tool's placement and selection, so the sets are
        // reconciled afterwards.
        verifyTools();
    }

    /**
     * relocate all tools to their proper set and only allow one tool to be active in the toolpalette
     */
    private void verifyTools(){
        verifyPlacement();
        verifySelection();
    }

    private void verifyPlacement(){
        // The loop runs over a copy so that removeFromPanel can change the set without disturbing
        // the iteration. For example, a tool in the left set whose loaded placement is RIGHT moves
        // to the right set. A placement that matches no case leaves the tool removed from every
        // set.
        for(ToolPaletteImpl tool : new ArrayList<>(left.getTools())){
            if(tool.getPlacement() != ToolPalettePlacement.LEFT){
                left.removeFromPanel(tool);
                switch(tool.getPlacement()){
                    case RIGHT:
                        right.addToPanel(tool);
                        break;
                    case BOTTOM:
                        bottom.addToPanel(tool);
                        break;
                    default:
                        break;
                }
            }
        }

        // These are the same rules as for the left set, applied to tools whose placement is no
        // longer RIGHT.
        for(ToolPaletteImpl tool : new ArrayList<>(right.getTools())){
            if(tool.getPlacement() != ToolPalettePlacement.RIGHT){
                right.removeFromPanel(tool);
                switch(tool.getPlacement()){
                    case LEFT:
                        left.addToPanel(tool);
                        break;
                    case BOTTOM:
                        bottom.addToPanel(tool);
                        break;
                    default:
                        break;
                }
            }
        }

        // These are the same rules again, applied to tools whose placement is no longer BOTTOM.
        for(ToolPaletteImpl tool : new ArrayList<>(bottom.getTools())){
            if(tool.getPlacement() != ToolPalettePlacement.BOTTOM){
                bottom.removeFromPanel(tool);
                switch(tool.getPlacement()){
                    case LEFT:
                        left.addToPanel(tool);
                        break;
                    case RIGHT:
                        right.addToPanel(tool);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void verifySelection(){
        verifySelection(left);
        verifySelection(right);
        verifySelection(bottom);
    }

    private void verifySelection(ToolPaletteUISet uiSet){
        // The first selected docked tool in iteration order stays selected and each later one is
        // deselected, so each set ends with at most one open dock candidate. Floating tools are
        // never changed. For example, with docked tools A, B and C all selected, A stays selected
        // and B and C are cleared.
        boolean toolAlreadySelected = false;
        for(ToolPaletteImpl tool : uiSet.getTools()){
            if(tool.getButtonUI().isSelected() && !tool.isFloating()){
                if(!toolAlreadySelected){
                    toolAlreadySelected = true;
                }else{
                    tool.getButtonUI().setSelected(false);
                }
            }
        }
    }

    private ToolPalettePreferences getToolPreferences(ToolPaletteImpl tool,Preferences preferences){
        // An absent key returns the empty default, which becomes null, the same as no saved
        // preferences.
        String prefString = preferences.get(tool.KEY,"");
        if(prefString.isEmpty())return null;

            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            try {
                // Jackson's parse errors are IOExceptions, so malformed JSON is caught here: the
                // stack trace is printed and null is returned.
                ToolPalettePreferences toolPrefs = mapper.readValue(prefString, ToolPalettePreferences.class);
                return toolPrefs;
            } catch (IOException e) {
                e.printStackTrace();
            }

        return null;
    }

    /**
     * Get the first selected tool of the set that is docked, not floating
     * @param toolPanel
     * @return
     */
    public ToolPaletteImpl getSelectedDockedTool(ToolPaletteUISet toolPanel){
        // Which tool counts as first depends on the Set implementation's iteration order.
        Set<ToolPaletteImpl> tools = toolPanel.getTools();

        for(ToolPaletteImpl tool : tools){
            if(tool.getButtonUI().isSelected() && !tool.isFloating()){
                return tool;
            }
        }
        return null;
    }

    public void saveToolPreferences(){
        // Each tool's preferences are stored as JSON under its KEY. Two tools with the same KEY
        // share one entry, and the one written last wins.
        Preferences preferences = Preferences.userNodeForPackage(ToolPalettePreferences.class);

        for(ToolPaletteImpl tool : left.getTools()){
            preferences.put(tool.KEY,tool.getPreferences().generateJSON());
        }

        for(ToolPaletteImpl tool : right.getTools()){
            preferences.put(tool.KEY,tool.getPreferences().generateJSON());
        }

        for(ToolPaletteImpl tool : bottom.getTools()){
            preferences.put(tool.KEY,tool.getPreferences().generateJSON());
        }
    }

    /**
     * button action which shows the tool and updates the splitter for it
     */
    private class ToggleToolPanelAction extends AbstractAction {

        /**
         * The tool whose panel and dock this button controls.
         */
        ToolPaletteImpl tool;

        public ToggleToolPanelAction(ToolPaletteImpl tool) {
            // setAction copies this name and icon onto the tool's button.
            super(tool.getName(),tool.getIcon());
            this.tool = tool;
        }

        @Override public void actionPerformed(ActionEvent e) {
            // The tool is made current in the sets first. setDividerLocation then opens or closes
            // its dock according to the button's selected state, or does nothing if the tool
            // floats.
            showTool(tool);
            setDividerLocation(tool);
        }
    }

    /**
     * this is a subscriber for the splitter to maintain where the user puts the location of the splitter after
     * making adjustments to the environment
     */
    private class SplitterActionListener implements ActionListener {
        /**
         * The splitter whose divider position is read when the timer fires.
         */
        JSplitPane splitter;
        /**
         * The set whose selected docked tool receives the stored position.
         */
        ToolPaletteUISet uiSet;
        public SplitterActionListener(JSplitPane splitter,ToolPaletteUISet uiSet) {
            this.splitter = splitter;
            this.uiSet = uiSet;
        }

        @Override public void actionPerformed(ActionEvent e) {
           // The divider position is read when the timer fires and stored only into the set's
           // selected docked tool, so with none selected the move is not recorded. For example,
           // dragging the left divider to 240 while tool A is selected saves 240, which
           // focusLeftToolPalette uses the next time A opens.
           ToolPaletteImpl tool = getSelectedDockedTool(uiSet);
           if(tool != null)
            tool.getPreferences().setDockLocation(splitter.getDividerLocation());
        }
    }

}
