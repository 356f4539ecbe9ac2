package com.callazo.addonsupport.logicbuilder.ui;

import com.callazo.addonsupport.logicbuilder.ui.movement.MoveInteraction;
import com.callazo.addonsupport.logicbuilder.ui.toolpalette.ToolPaletteBuilder;

import java.awt.Window;

import javax.swing.Action;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Class that manages UI-related tasks for the Logic Builder.
 */
public interface LogicUIManager
{
    /**
     * Adds an action into the Logic Builder interface.
     *
     * @param toAdd this radio tool to add to the Logic Builder
     * interface
     * @return a location object which provides methods specify
     * where this radio tool is added to within the Logic Builder interface.
     */
    @NotNull
    ActionAdder addAction(Action toAdd);

    /**
     * <p>
     * <strong>EXPERIMENTAL</strong>
     * <p>
     * Creates a new dialog builder configured with default values.
     *
     * @return a new dialog builder configured with default values.
     */
    @NotNull
    DialogBuilder createDialogBuilder();

    /**
     * Creates a tool palette builder.
     *
     * @param text the name of this palette. It is used for example in the tab
     * when in tabbed mode.
     */
    @NotNull
    ToolPaletteBuilder createToolPaletteBuilder(@NotNull String text);

    /**
     * Creates a MoveInteraction builder.
     *
     * @param text the name of this move interaction.
     */
    @NotNull
    MoveInteraction createMoveInteraction(@NotNull String text);

    /**
     * Gets the main window for the Logic Builder interface. This can be useful for specifying the
     * parent when creating a dialog.
     *
     * @return the main window in which the LogicUIManager is
     * {@link #addAction(Action) adding actions} to the Logic
     * Builder
     */
    @Nullable
    Window getMainWindow();

    /**
     * <p>
     * Gets the menu bar location.
     *
     * @param menuName the name of the menu
     * @return the menu bar location to add a menu
     */
    @NotNull
    MenuBarLocation toMenuBar(@NotNull String menuName);
}
