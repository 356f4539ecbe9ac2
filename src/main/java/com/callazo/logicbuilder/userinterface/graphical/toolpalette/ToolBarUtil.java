/*
 * Builds the toolbar shown at the top of a floating palette dialog and the Options popup behind
 * it. The Options toggle opens a popup with a Floating check item, which moves the palette between
 * its dialog and its dock. The popup also has a Move to submenu, which detaches the palette from
 * one side panel, attaches it to another and carries the saved dock distance across. The Hide
 * toggle puts the palette away. Palette state, its button and its preferences are shared with
 * ToolPaletteImpl and ToolDialog, and the UI lord supplies the side panels and splitters.
 */
package com.callazo.logicbuilder.userinterface.graphical.toolpalette;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ToolBarUtil {

    /**
     * Returns a new non-floatable toolbar on each call, and ToolDialog.show asks for a fresh one
     * every time it opens. Both toggles are non-focusable, so clicking them leaves keyboard focus
     * where it was.
     */
    static JToolBar createToolBar(ToolPaletteImpl tool, ToolPaletteUILord toolPaletteUILord, JFrame parentFrame) {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setBorder(BorderFactory.createLoweredBevelBorder());

        JToggleButton optionsButton = new JToggleButton("Options");
        optionsButton.setFocusable(false);
        optionsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The event source is the Options toggle itself, which the popup later casts back
                // to JToggleButton to release it.
                createAndShowPopupMenu((JComponent)e.getSource(), tool, toolPaletteUILord, parentFrame);
            }
        });
        JToggleButton hideButton = new JToggleButton("Hide");
        hideButton.setFocusable(false);
        hideButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A floating palette is put away by toggling its dialog. A docked one is put away
                // by clearing its button and letting the UI lord recompute the splitter divider
                // for it.
                if (tool.isFloating()) {
                    tool.toggleDisplayedDialog();
                } else {
                    tool.getButtonUI().setSelected(false);
                    toolPaletteUILord.setDividerLocation(tool);
                }
                // Release this toolbar's own Hide toggle and store the deselected state
                hideButton.setSelected(false);
                tool.getPreferences().setSelected(false);
            }
        });

        toolBar.add(optionsButton);
        toolBar.add(hideButton);
        return toolBar;
    }

    /**
     * Builds a fresh popup on each Options click, so the Floating state and the Move to targets
     * reflect the palette as it is now.
     */
    private static void createAndShowPopupMenu(final JComponent source, final ToolPaletteImpl tool, final ToolPaletteUILord uiLord, final JFrame parentFrame) {
        JPopupMenu popupMenu = new JPopupMenu();

        JCheckBoxMenuItem floatingItem = new JCheckBoxMenuItem("Floating");
        floatingItem.setState(tool.isFloating());
        floatingItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Flips the flag first, then creates the dialog only on first use, because
                // toggleDisplayedDialog needs one. Becoming floating shows the dialog and hides
                // the dock at the palette's side; becoming docked closes the dialog.
                tool.setFloating(!tool.isFloating());
                if (tool.getDialog() == null) {
                    tool.setDialog(new ToolDialog(parentFrame, tool, uiLord));
                }
                tool.toggleDisplayedDialog();

                if (tool.isFloating()) {
                    uiLord.hideDock(tool.getPlacement());
                } else {
                    // Clearing the selection before the programmatic click makes the click handler
                    // start from a deselected button.
                    tool.getButtonUI().setSelected(false);
                    tool.getButtonUI().doClick();
                }
            }
        });
        popupMenu.add(floatingItem);
        JMenu moveToMenu = new JMenu("Move to");
        List<ToolPalettePlacement> placementList = generateMoveToList(tool);
        for (ToolPalettePlacement toolPalettePlacement : placementList) {
            JMenuItem placementOption = new JMenuItem(toolPalettePlacement.toString());
            placementOption.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Button panel geometry must be read before the palette is removed and while
                    // the panel is on screen, because getLocationOnScreen throws when a component
                    // is not showing.
                    ToolPalettePlacement oldPlacement = tool.getPlacement();
                    ToolPaletteUISet oldToolPanel = uiLord.getToolPanel(oldPlacement);
                    int oldButtonPanelXLocation = oldToolPanel.getButtonPanel().getLocationOnScreen().x;
                    int oldButtonPanelYLocation = oldToolPanel.getButtonPanel().getLocationOnScreen().y;
                    int oldButtonPanelWidth = oldToolPanel.getButtonPanel().getWidth();
                    oldToolPanel.removeFromPanel(tool);

                    tool.setPlacement(toolPalettePlacement);
                    ToolPaletteUISet currentToolPanel = uiLord.getToolPanel(toolPalettePlacement);
                    JSplitPane toolPaletteSplitter = uiLord.getToolPaletteSplitter(toolPalettePlacement);
                    // Puts the target side's panel into the first empty side of its splitter; if
                    // both sides are already filled, the splitter is left as it is.
                    if (toolPaletteSplitter.getLeftComponent() == null) {
                        toolPaletteSplitter.setLeftComponent(currentToolPanel.getJPanel());
                    } else if (toolPaletteSplitter.getRightComponent() == null) {
                        toolPaletteSplitter.setRightComponent(currentToolPanel.getJPanel());
                    }
                    currentToolPanel.addToPanel(tool);
                    currentToolPanel.showToolPanel(tool);
                    int currentButtonPanelXLocation = currentToolPanel.getButtonPanel().getLocationOnScreen().x;
                    int currentButtonPanelYLocation = currentToolPanel.getButtonPanel().getLocationOnScreen().y;
                    int currentButtonPanelWidth = currentToolPanel.getButtonPanel().getWidth();

                    // A dock location of 0 is treated as unset and left alone; otherwise the
                    // distance between the dock location and the old button strip is kept. Example
                    // from LEFT: strip x 0, width 20 and dock 220 give distance 200, and a target
                    // strip at y 700 yields 500. From any other side: strip y 700 and dock 500
                    // give 200, and a target strip at x 0, width 20 yields 220.
                    if (tool.getPreferences().getDockLocation() != 0) {
                        int translatedDockLocation;
                        if (oldPlacement == ToolPalettePlacement.LEFT) {
                            int dockDistanceFromButtons = tool.getPreferences().getDockLocation() - (oldButtonPanelXLocation + oldButtonPanelWidth);
                            translatedDockLocation = currentButtonPanelYLocation - dockDistanceFromButtons;
                        } else {
                            int dockDistanceFromButtons = oldButtonPanelYLocation - tool.getPreferences().getDockLocation();
                            translatedDockLocation = currentButtonPanelXLocation + currentButtonPanelWidth + dockDistanceFromButtons;
                        }
                        tool.getPreferences().setDockLocation(translatedDockLocation);
                    }
                    uiLord.setDividerLocation(tool);
                    // Floating tools get another programmatic click on their button
                    if (tool.isFloating()) {
                        tool.getButtonUI().doClick();
                    }
                    oldToolPanel.getButtonPanel().validate();
                    currentToolPanel.getButtonPanel().validate();
                }
            });
            moveToMenu.add(placementOption);
        }
        popupMenu.add(moveToMenu);
        // Whichever way the popup closes, the Options toggle is released so it does not stay
        // pressed.
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                ((JToggleButton) source).setSelected(false);
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                ((JToggleButton) source).setSelected(false);
            }
        });

        // A y offset equal to the button's height places the popup just below it.
        popupMenu.show(source, source.getX(), source.getHeight());

    }

    /**
     * Copies the values into an ArrayList because the list from Arrays.asList is fixed-size and
     * would reject remove. Example: a palette on LEFT gets [BOTTOM], one on BOTTOM gets [LEFT],
     * and one on RIGHT gets [LEFT, BOTTOM].
     */
    private static List<ToolPalettePlacement> generateMoveToList(ToolPaletteImpl tool) {
        List<ToolPalettePlacement> placementList = new ArrayList<ToolPalettePlacement>(Arrays.asList(ToolPalettePlacement.values()));
        placementList.remove(ToolPalettePlacement.RIGHT); // RIGHT is never offered as a target
        placementList.remove(tool.getPlacement());
        return placementList;
    }
}
