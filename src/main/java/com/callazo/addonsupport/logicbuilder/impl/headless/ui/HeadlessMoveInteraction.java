/*
 * Provides a move interaction that never runs: onStart and onComplete discard their consumers and
 * return this for chaining, and startInteraction returns without calling either consumer or
 * throwing ActionException. The private constructor makes SINGLETON the only instance.
 */
package com.callazo.addonsupport.logicbuilder.impl.headless.ui;

import com.callazo.addonsupport.logicbuilder.ActionException;
import com.callazo.addonsupport.logicbuilder.ui.movement.MoveContext;
import com.callazo.addonsupport.logicbuilder.ui.movement.MoveInteraction;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class HeadlessMoveInteraction implements MoveInteraction
{
	public static final HeadlessMoveInteraction SINGLETON = new HeadlessMoveInteraction();

	private HeadlessMoveInteraction()
	{
		//private constructor
	}

	@Override
	@NotNull
	public MoveInteraction onStart(@NotNull Consumer<MoveContext> action)
	{
		return this;
	}

	@Override
	@NotNull
	public MoveInteraction onComplete(@NotNull Consumer<MoveContext> action)
	{
		return this;
	}

	@Override
	public void startInteraction() throws ActionException
	{
		//nothing
	}
}
