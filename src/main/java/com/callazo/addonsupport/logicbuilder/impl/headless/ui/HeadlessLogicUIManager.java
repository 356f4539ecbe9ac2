/*
 * Answers every UI request from the logic builder without a user interface: getMainWindow returns
 * null, and each factory or lookup method ignores its argument and returns the shared no-op object
 * of the matching headless class. Those objects keep no state, so any builder, location, palette
 * or interaction handed out here can be reused by many callers at once.
 */
package com.callazo.addonsupport.logicbuilder.impl.headless.ui;

import com.callazo.addonsupport.logicbuilder.ui.ActionAdder;
import com.callazo.addonsupport.logicbuilder.ui.DialogBuilder;
import com.callazo.addonsupport.logicbuilder.ui.LogicUIManager;
import com.callazo.addonsupport.logicbuilder.ui.MenuBarLocation;
import com.callazo.addonsupport.logicbuilder.ui.movement.MoveInteraction;
import com.callazo.addonsupport.logicbuilder.ui.toolpalette.ToolPaletteBuilder;

import java.awt.Window;

import javax.swing.Action;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Placeholder implementation of LogicUI manager.
 * All display operations are ignored.
 * Certain requests for information return null values.
 *
 */
public class HeadlessLogicUIManager implements LogicUIManager
{
	public static final HeadlessLogicUIManager SINGLTON = new HeadlessLogicUIManager();

	private HeadlessLogicUIManager()
	{
		//hidden constructor
	}

	@Override
	@Nullable
	public Window getMainWindow()
	{
		// Callers must handle null here, because there is no window to parent dialogs to.
		return null;
	}

	@Override
	@NotNull
	public DialogBuilder createDialogBuilder()
	{
		return HeadlessDialogBuilder.SINGLETON;
	}

    @Override
    @NotNull
	public ActionAdder addAction(Action action)
	{
		// The Action is dropped, and the returned adder places it nowhere.
		return HeadlessActionAdder.SINGLETON;
	}

	@Override
	@NotNull
	public ToolPaletteBuilder createToolPaletteBuilder(@NotNull String name)
	{
		return HeadlessToolPaletteBuilder.SINGLETON;
	}

	@Override
	@NotNull
	public MenuBarLocation toMenuBar(@NotNull String name)
	{
		return HeadlessActionLocation.SINGLETON;
	}

	@Override
	@NotNull
	public MoveInteraction createMoveInteraction(@NotNull String description)
	{
		return HeadlessMoveInteraction.SINGLETON;
	}
}
