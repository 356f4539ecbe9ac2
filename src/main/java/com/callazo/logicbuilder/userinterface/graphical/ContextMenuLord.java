/*
 * Builds the right-click popup menu for a logic block, choosing which actions to offer from the
 * block's current selection and focused object. initialize creates one menu item per action, keyed
 * by the action's class. After that, each showPopup call clears and refills the same shared
 * JPopupMenu before showing it. Items registered from outside are appended last. Each of them is
 * asked, just before display, whether it wants to appear.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.figures.ArcFigure;
import com.callazo.logicbuilder.foundation.figures.PointFigure;
import com.callazo.logicbuilder.foundation.group.Groupings;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockInstance;
import com.callazo.logicbuilder.userinterface.graphical.actions.AddSelectionToFavoritesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CopyAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CutAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.DeleteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditShapeAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.FindLabelUsagesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GoToSourceAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GraphicPropertiesForMicroblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GroupAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.HighlightConnectionAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveBackwardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveForwardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveToBackAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveToFrontAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PasteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ShowInEditOrderAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.StepInsideMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UngroupAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UnlockMultiblockAction;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * initialize must run before showPopup, because menu and menuItems are only created there and
 * setupPopupMenu uses both.
 */
public class ContextMenuLord {
    private JPopupMenu menu;
    /**
     * Keyed by the concrete action class, so addMenuItem can look up an item by the action class
     * alone.
     */
    private HashMap<Object, InternationalizedMenuItem> menuItems;
    private InternationalizationLord internationalizationLord;
    /**
     * Kept in registration order, which is also the order the shown external items appear in the
     * menu.
     */
    private List<ExternalMenuItemInfo> externalMenuItems = new ArrayList<ExternalMenuItemInfo>();

    /**
     * A caller-supplied menu entry. Because the callback below does nothing here, shouldShow keeps
     * whatever the caller set, and it defaults to false. A subclass can override the callback to
     * set shouldShow, or to update menuItem, based on the block and click position.
     */
    public static class ExternalMenuItemInfo {
        public Component menuItem;
        public boolean shouldShow;

        /**
         * Called on every registered item before any external item is added, with the same
         * coordinates passed to showPopup.
         */
        public void popupAboutToBeDisplayed(LogicBlock logicBlock, int x, int y) {
        }
    }

    public void initialize(InternationalizationLord internationalizationLord, ActionLord actionLord) {
        this.internationalizationLord = internationalizationLord;
        menu = new JPopupMenu();
        menuItems = new HashMap<Object, InternationalizedMenuItem>();

        initializeAllMenuItems(actionLord);
    }

    private void initializeAllMenuItems(ActionLord actionLord) {
        // The language is read once here and shared by every item created below.
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();

        // Every item is built once, in any order, since the visible order is decided later in
        // setupPopupMenu.
        createMenuItem(actionLord.getAction(CutAction.class), languageInfo);
        createMenuItem(actionLord.getAction(CopyAction.class), languageInfo);
        createMenuItem(actionLord.getAction(PasteAction.class), languageInfo);
        createMenuItem(actionLord.getAction(DeleteAction.class), languageInfo);
        createMenuItem(actionLord.getAction(AddSelectionToFavoritesAction.class), languageInfo);

        createMenuItem(actionLord.getAction(MoveToFrontAction.class), languageInfo);
        createMenuItem(actionLord.getAction(MoveForwardAction.class), languageInfo);
        createMenuItem(actionLord.getAction(MoveBackwardAction.class), languageInfo);
        createMenuItem(actionLord.getAction(MoveToBackAction.class), languageInfo);

        createMenuItem(actionLord.getAction(StepInsideMultiblockAction.class), languageInfo);

        createMenuItem(actionLord.getAction(UnlockMultiblockAction.class), languageInfo);

        createMenuItem(actionLord.getAction(FindLabelUsagesAction.class), languageInfo);
        createMenuItem(actionLord.getAction(GoToSourceAction.class), languageInfo);
        createMenuItem(actionLord.getAction(HighlightConnectionAction.class), languageInfo);

        createMenuItem(actionLord.getAction(EditShapeAction.class), languageInfo);
        createMenuItem(actionLord.getAction(GraphicPropertiesForMicroblockAction.class), languageInfo);
        createMenuItem(actionLord.getAction(ShowInEditOrderAction.class), languageInfo);

        createMenuItem(actionLord.getAction(GroupAction.class), languageInfo);
        createMenuItem(actionLord.getAction(UngroupAction.class), languageInfo);
    }

    /**
     * The action must be an InternationalizedAbstractAction, or the cast below throws. A null
     * action is reported on standard output and no item is stored for its class.
     */
    private InternationalizedMenuItem createMenuItem(Action action, LanguageInfo languageInfo) {
        if (action == null) {
            System.out.println("no action!");
            return null;
        }

        InternationalizedMenuItem menuItem = new InternationalizedMenuItem((InternationalizedAbstractAction) action, languageInfo, 3);
        internationalizationLord.addInternationalizationObserver(menuItem, true);
        // If two actions share a class, the later one replaces the earlier in the map.
        menuItems.put(action.getClass(), menuItem);
        return menuItem;
    }

    public void showPopup(LogicBlock logicBlock, JComponent parentComponent, int x, int y) {
        // Coordinates are relative to parentComponent. They are used both to place the menu and to
        // tell external items where the click happened.
        JPopupMenu popupMenu = setupPopupMenu(logicBlock, x, y);

        if(popupMenu == null)
            return;

        popupMenu.show(parentComponent, x, y);
    }

    private JPopupMenu setupPopupMenu(LogicBlock logicBlock, int x, int y) {
        // The single menu is reused, so it is emptied on each call to avoid keeping items from the
        // previous popup.
        menu.removeAll();
        int numberOfMicroblockSelected = logicBlock.getSelectionLord().getMicroblocks().size();
        Object focusedObject = logicBlock.getSelectionLord().getFocusedObject();

        // This is an exact class check, so subclasses of MultiblockInstance do not get the
        // multiblock section.
        if (focusedObject != null && focusedObject.getClass() == MultiblockInstance.class) {
            addMenuItem(menu, StepInsideMultiblockAction.class);

            // Unlock is offered only when the multiblock is both locked from the user and
            // unlockable.
            if (((Multiblock) focusedObject).isLockedFromUser() && ((Multiblock) focusedObject).isUnlockable())
                addMenuItem(menu, UnlockMultiblockAction.class);

            menu.addSeparator();
        }
        
        // Cut, copy and paste are always added, even with nothing selected.
        addMenuItem(menu, CutAction.class);
        addMenuItem(menu, CopyAction.class);
        addMenuItem(menu, PasteAction.class);

        // the following menu items refer to a selection
        if (!logicBlock.getSelectionLord().isEmpty()) {
            menu.addSeparator();
            addMenuItem(menu, DeleteAction.class);

            menu.addSeparator();
            addMenuItem(menu, AddSelectionToFavoritesAction.class);

            // The microblock count was read at the start of the method and is reused here.
            if (numberOfMicroblockSelected != 0) {
                menu.addSeparator();
                addMenuItem(menu, GraphicPropertiesForMicroblockAction.class);
            }

            final boolean hasFiguresSelected = !logicBlock.getSelectionLord().getFigures().isEmpty();

            // Menu items for moving figures. Not for wires or labels which are not normal figures.
            if (hasFiguresSelected) {
                menu.addSeparator();

                addMenuItem(menu, MoveToFrontAction.class);
                addMenuItem(menu, MoveForwardAction.class);
                addMenuItem(menu, MoveBackwardAction.class);
                addMenuItem(menu, MoveToBackAction.class);
            }


            final boolean hasLabelSelected = !logicBlock.getSelectionLord().getLabels().isEmpty();
            final boolean hasWireSelected = !logicBlock.getSelectionLord().getWires().isEmpty();

            // Edit shape needs selected figures or wires and a non-null focused object. It is
            // hidden when the focused object's exact class is ArcFigure or PointFigure. For
            // example, focusing a wire shows the item, while focusing a PointFigure hides it even
            // if other figures are selected.
            if ((hasFiguresSelected || hasWireSelected) &&
                    logicBlock.getSelectionLord().getFocusedObject() != null &&
                    logicBlock.getSelectionLord().getFocusedObject().getClass() != ArcFigure.class &&
                    logicBlock.getSelectionLord().getFocusedObject().getClass() != PointFigure.class) {
                menu.addSeparator();
                addMenuItem(menu, EditShapeAction.class);
            }

            // Highlight and go-to-source appear for either wires or labels. Find label usages is
            // added only when a label is selected.
            if (hasWireSelected || hasLabelSelected) {
                menu.addSeparator();
                if (hasLabelSelected)
                    addMenuItem(menu, FindLabelUsagesAction.class);
                addMenuItem(menu, HighlightConnectionAction.class);
                addMenuItem(menu, GoToSourceAction.class);
            }

            // A focused object that is not a Microblock, including null, skips this section.
            if (logicBlock.getSelectionLord().getFocusedObject() instanceof Microblock) {
                final Microblock focusedMicroblock = (Microblock) logicBlock.getSelectionLord().getFocusedObject();
                // The edit-order item depends on the microblock definition's flag, not on the
                // selection size.
                if (focusedMicroblock.getMicroblockDefinition().getMicroblockDefinitionFlags().showsUpOnPropertyPage()) {
                    menu.addSeparator();
                    addMenuItem(menu, ShowInEditOrderAction.class);
                }
            }

            // Groupings
            if (Feature.EditingGroups.isSupported()) {
                final Groupings groupings = logicBlock.getLogicList().getGroupings();

                if (!groupings.isLogicFullyGrouped()) {
                    // More than one selected object makes grouping possible. For example,
                    // selecting three loose items offers Group.
                    final boolean hasMultipleSelection = logicBlock.getSelectionLord().size() > 1;
                    final boolean hasGroupSelected = groupings.contains(logicBlock.getSelectionLord());

                    if (hasMultipleSelection || hasGroupSelected) {
                        menu.addSeparator();

                        // Ungroup takes priority. If the selection matches an existing group,
                        // Group is never offered, even when several objects are selected.
                        if (hasGroupSelected) {
                            addMenuItem(menu, UngroupAction.class);
                        } else {
                            addMenuItem(menu, GroupAction.class);
                        }
                    }
                }
            }
        }

        // External items always go after the built-in sections, including when the selection is
        // empty.
        appendExternalMenuItemsToMenu(logicBlock, x, y);

        return menu;
    }

    private void appendExternalMenuItemsToMenu(LogicBlock logicBlock, int x, int y) {
        // With nothing registered, no trailing separator is added.
        if (externalMenuItems.isEmpty())
            return;

        List<ExternalMenuItemInfo> shownMenuItems = new ArrayList<ExternalMenuItemInfo>();

        for (Iterator<ExternalMenuItemInfo> iterator = externalMenuItems.iterator(); iterator.hasNext();) {
            ExternalMenuItemInfo externalMenuItemInfo = iterator.next();

            // The callback runs before shouldShow is read, so an item can decide its visibility
            // for this particular popup.
            externalMenuItemInfo.popupAboutToBeDisplayed(logicBlock, x, y);
            if (externalMenuItemInfo.shouldShow)
                shownMenuItems.add(externalMenuItemInfo);
        }

        // The separator is added only if at least one external item chose to show, so a menu never
        // ends with a lone separator.
        if (shownMenuItems.isEmpty())
            return;

        menu.addSeparator();

        for (Iterator<ExternalMenuItemInfo> iterator = shownMenuItems.iterator(); iterator.hasNext();) {
            ExternalMenuItemInfo externalMenuItemInfo = iterator.next();

            menu.add(externalMenuItemInfo.menuItem);
        }
    }

    private void addMenuItem(JPopupMenu menu, Class actionClass) {
        // The lookup uses the action class that initializeAllMenuItems registered, so it relies on
        // every requested class having been created there.
        InternationalizedMenuItem menuItem = menuItems.get(actionClass);
        menu.add(menuItem);
    }

    /**
     * The same info can be added more than once. Each copy then gets its own callback and menu
     * entry.
     */
    public void addExternalMenuItemInfo(ExternalMenuItemInfo externalMenuItemInfo) {
        externalMenuItems.add(externalMenuItemInfo);
    }

    /**
     * Uses List.remove(Object), which removes only the first equal entry. Other copies stay
     * registered.
     */
    public void removeExternalMenuItemInfo(ExternalMenuItemInfo externalMenuItemInfo) {
        externalMenuItems.remove(externalMenuItemInfo);
    }

    
}
