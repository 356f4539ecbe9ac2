/*
 * Combines the headless program manager, language manager and listener container into the add-on
 * logic system and forwards lookups to them. The UI manager is a shared headless singleton, and
 * errors are printed to the console. There are never any command-line arguments, and exit does
 * nothing.
 */
package com.callazo.addonsupport.logicbuilder.impl.headless;

import com.callazo.addonsupport.logicbuilder.LogicSystem;
import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramManager;
import com.callazo.addonsupport.logicbuilder.impl.ListenerManagerContainer;
import com.callazo.addonsupport.logicbuilder.impl.headless.ui.HeadlessLogicUIManager;
import com.callazo.addonsupport.logicbuilder.impl.language.LanguageManagerImpl;
import com.callazo.addonsupport.logicbuilder.language.LanguageManager;
import com.callazo.addonsupport.logicbuilder.listener.ListenerManager;
import com.callazo.addonsupport.logicbuilder.ui.LogicUIManager;

import org.jetbrains.annotations.NotNull;

public class HeadlessLogicSystem implements LogicSystem
{
	@NotNull private ControlProgramManager controlProgramManager;
	@NotNull private LanguageManagerImpl languageManager;
	@NotNull private ListenerManagerContainer listenerManagerContainer;

	public HeadlessLogicSystem(@NotNull ControlProgramManager controlProgramManager, @NotNull LanguageManagerImpl languageManager, @NotNull ListenerManagerContainer listenerManagerContainer)
	{
		this.controlProgramManager = controlProgramManager;
		this.languageManager = languageManager;
		this.listenerManagerContainer = listenerManagerContainer;
	}

	@NotNull
	public <L extends ListenerManager> L getListenerManager(@NotNull Class<L> listenerManagerClass)
	{
		// Delegates directly to the container, so what happens for an unknown manager class
		// depends on the container.
		return listenerManagerContainer.getListenerManager(listenerManagerClass);
	}

	@NotNull
	public ControlProgramManager getControlProgramManager()
	{
		return controlProgramManager;
	}

	@NotNull
	@Override
	public LogicUIManager getLogicUIManager()
	{
		return HeadlessLogicUIManager.SINGLTON;
	}

	@NotNull
	public LanguageManager getLanguageManager()
	{
		return languageManager;
	}

	public void logError(@NotNull String message)
	{
		System.out.println(message);
	}

	public void logError(@NotNull Throwable throwable)
	{
		throwable.printStackTrace();
	}

	@NotNull
	public String[] getCommandLineArguments()
	{
		// Returns a new empty array on each call, so a caller that modifies it affects no one
		// else.
		return new String[0];
	}

	/**
	 * Empty: nothing is shut down when a headless system is asked to exit.
	 */
	public void exit()
	{
	}
}
