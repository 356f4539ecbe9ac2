/*
 * Gives add-ons their entry points into the main frame: actions, menu-bar entries, dialogs, tool
 * palettes and move interactions. The addedComponents list is shared with the action-holder and
 * menu-bar factories so the components they place can be recorded there.
 * removeExistingAddOnItemsFromUI later detaches everything in that list. The tool-palette UI
 * object is shared by every palette builder, and loadToolSplitters and
 * removeExistingAddOnItemsFromUI load and unload its splitters.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui;

import com.callazo.addonsupport.logicbuilder.impl.ui.movement.MoveInteractionFactory;
import com.callazo.addonsupport.logicbuilder.impl.ui.movement.MoveInteractionImpl;
import com.callazo.addonsupport.logicbuilder.impl.ui.placement.ActionHolderImplFactory;
import com.callazo.addonsupport.logicbuilder.impl.ui.placement.MenuBarLocationFactory;
import com.callazo.addonsupport.logicbuilder.ui.ActionAdder;
import com.callazo.addonsupport.logicbuilder.ui.DialogBuilder;
import com.callazo.addonsupport.logicbuilder.ui.LogicUIManager;
import com.callazo.addonsupport.logicbuilder.ui.MenuBarLocation;
import com.callazo.addonsupport.logicbuilder.ui.movement.MoveInteraction;
import com.callazo.logicbuilder.userinterface.graphical.toolpalette.ToolPaletteUILord;

import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogicUIManagerImpl implements LogicUIManager {

    private JFrame frame;
    private BasicDialogFactory basicDialogFactory;
    /**
     * Passed by reference to every action and menu-bar location created here, and cleared during
     * removal.
     */
    private List<JComponent> addedComponents;
    private ActionHolderImplFactory actionHolderImplFactory;
    private MoveInteractionFactory interactionFactory;
    private MenuBarLocationFactory menuBarLocationFactory;
    private ToolPaletteUILord toolLord;

    public LogicUIManagerImpl(JFrame frame,
                              List<JComponent> addedComponents,
                              BasicDialogFactory basicDialogFactory,
                              ActionHolderImplFactory actionHolderImplFactory,
                              MoveInteractionFactory interactionFactory,
                              MenuBarLocationFactory menuBarLocationFactory,
                              ToolPaletteUILord toolLord)
    {
        this.frame = frame;
        this.addedComponents = addedComponents;
        this.basicDialogFactory = basicDialogFactory;
        this.actionHolderImplFactory = actionHolderImplFactory;
        this.interactionFactory = interactionFactory;
        this.menuBarLocationFactory = menuBarLocationFactory;
        this.toolLord = toolLord;
    }

    @NotNull
    @Override
    public ActionAdder addAction(Action action) {
        return actionHolderImplFactory.create(action, addedComponents);
    }

    public void removeExistingAddOnItemsFromUI() {
        // Preferences are saved first, while floating dialogs and splitters are still loaded.
        toolLord.saveToolPreferences();
        toolLord.closeOutFloatingDialogs();

        for(JComponent addedComponent: addedComponents) {
            // Each recorded component must still sit in a container here; a null parent would
            // throw before the list is cleared.
            Container parent = addedComponent.getParent();
            parent.remove(addedComponent);
            // Only the parent is invalidated for each component; the frame is revalidated once
            // after all removals.
            parent.invalidate();
        }
        // Emptied after the loop rather than inside it, so the list is never changed while it is
        // being iterated.
        addedComponents.clear();

        toolLord.unloadToolSplitters();

        frame.invalidate();
        frame.revalidate();
    }

    @NotNull
    @Override
    public DialogBuilder createDialogBuilder() {
        // A fresh builder is made each time, owned by the frame, so settings from one dialog never
        // carry over to the next.
        return new DialogBuilderImpl(frame, basicDialogFactory);
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public ToolPaletteBuilderImpl createToolPaletteBuilder(@org.jetbrains.annotations.NotNull String toolName) {
        // Throws DuplicateToolNameException at once if an existing palette already uses toolName.
        return new ToolPaletteBuilderImpl(toolName, toolLord);
    }

    @Nullable
    @Override
    public Window getMainWindow() {
        return frame;
    }

    @Override
    public MoveInteraction createMoveInteraction(@NotNull String actionDescription) {
        return new MoveInteractionImpl(actionDescription, interactionFactory);
    }

    @NotNull
    @Override
    public MenuBarLocation toMenuBar(@NotNull String itemName) {
        // A new submenu named itemName is made on every call, so two calls with the same name give
        // two separate menus.
        JMenu subMenu = new JMenu(itemName);
        return menuBarLocationFactory.create(subMenu, addedComponents);
    }

    public void loadToolSplitters() {
        toolLord.loadToolSplitters();
    }
}
