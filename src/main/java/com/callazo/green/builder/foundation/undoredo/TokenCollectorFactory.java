package com.callazo.green.builder.foundation.undoredo;

import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.view.View;

/**
 * Factory object to encapsulate UndoRedoToken array into TokenColllector object.
 * Undo and Redo objects is actually UndoRedoToken objects.
 * <p/>
 * This factory creates a collector for both types of token collections - undos and redos
 */
public class TokenCollectorFactory
{
	/**
	 * One token actuator is looked up once and shared by both collectors this factory creates.
	 */
	private TokenActuator tokenActuator;

	public TokenCollectorFactory(ActuatorsDirector actuatorsDirector)
	{
		tokenActuator = (TokenActuator) actuatorsDirector.getActuator(TokenActuator.class);
	}

	public TokenCollector createUndoTokenCollector(View view)
	{ return new TokenCollector(view, tokenActuator, TokenCollector.UNDO_TYPE); }

	public TokenCollector createRedoTokenCollector(View view)
	{ return new TokenCollector(view, tokenActuator, TokenCollector.REDO_TYPE); }
}
