/*
 * Keeps two stacks of UndoRedoToken, one for undo and one for redo, and moves tokens between them.
 * Undoing pops the newest undo token, lets it restore the view, and pushes the token it returns
 * onto the redo stack; redoing does the mirror image. Recording a new action through addUndo
 * empties the redo stack. init must run before any other method, since both collectors stay null
 * until then.
 */
package com.callazo.green.builder.foundation.undoredo;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.Iterator;

public class UndoRedoDirector
{
	private TokenCollector undo;

	public TokenCollector getUndoCollectorForTesting()
	{ return undo; }

	public int getUndoCount()
	{ return undo.size(); }

	public Object[] getUndos()
	{ return undo.toArray(); }

	public Iterator getUndoIterator()
	{ return undo.toIterator(); }

	public boolean hasUndos()
	{ return ! undo.isEmpty(); }

	private TokenCollector redo;

	public TokenCollector getRedoCollectorForTesting()
	{ return redo; }

	public int getRedoCount()
	{ return redo.size(); }

	public Object[] getRedos()
	{ return redo.toArray(); }

	public Iterator getRedoIterator()
	{ return redo.toIterator(); }

	public boolean hasRedos()
	{ return ! redo.isEmpty(); }
	
	private ViewLibrarian viewLibrarian = null;
	private ViewDirector viewDirector;
	private TokenActuator tokenActuator;
	
	public UndoRedoDirector(ViewLibrarian viewLibrarian, ViewDirector viewDirector, TokenActuator tokenActuator)
	{
		this.viewDirector = viewDirector;
		this.viewLibrarian = viewLibrarian;
		this.tokenActuator = tokenActuator;
	}

	public void init(View view, ActuatorsDirector actuatorsDirector)
	{
		TokenCollectorFactory factory = new TokenCollectorFactory(actuatorsDirector);
		undo = factory.createUndoTokenCollector(view);
		redo = factory.createRedoTokenCollector(view);
	}

	public void addUndo(UndoRedoToken token, LanguageInfo languageInfo)
	{
		// A null token is ignored and leaves the redo history intact; a real one starts a new
		// branch of edits, so the redo tokens no longer apply and are cleared.
		if (token != null)
		{
			undo.add(token);
			clearRedo();
		}
	}

	public void addRedo(UndoRedoToken token)
	{
		if (token != null)
			redo.add(token);
	}

	public void clearUndo()
	{ undo.clear(); }

	public void clearRedo()
	{ redo.clear(); }

	public UndoRedoToken undo()
	{
		if (! undo.isEmpty())
		{
			UndoRedoToken token = (UndoRedoToken) undo.remove();
			// restore applies the token's snapshots to the view and returns the token that replays
			// the opposite change; a null return simply leaves the redo stack unchanged.
			UndoRedoToken redoToken = token.restore(viewLibrarian, viewDirector, tokenActuator);
			if (redoToken != null)
				redo.add(redoToken);
			return token;
		}
		return null;
	}

	public void undoTo(int tokenIndex)
	{
		// undoTo(0) is equivalent to undo();
		// params is 0 based array index, if it is greater than size of token array
		// then set it to size. If parameter is < 0 - then return;
		if (undo.isEmpty() || tokenIndex < 0)
			return;

		if (tokenIndex > undo.size())
			tokenIndex = undo.size();

		// Counts down to and including 0, so tokenIndex + 1 undos run: undoTo(2) undoes three
		// tokens. After clamping, a size of 3 with undoTo(5) gives an index of 3 and four calls,
		// and the last call finds the stack empty and returns null.
		for (; tokenIndex > -1; tokenIndex--)
			undo();
	}

	public UndoRedoToken redo()
	{
		if (! redo.isEmpty())
		{
			UndoRedoToken token = (UndoRedoToken) redo.remove();
			UndoRedoToken undoToken = token.restore(viewLibrarian, viewDirector, tokenActuator);
			// Pushes onto undo directly instead of through addUndo, which would clear the redo
			// tokens still waiting to be replayed.
			if (undoToken != null)
				undo.add(undoToken);
			return token;
		}
		return null;
	}

	public void redoTo(int tokenIndex)
	{
		// redoTo(0) is equivalent to redo();
		// params is 0 based array index, if it is greater than size of token array
		// then set it to size. If parameter is < 0 - then return;
		if (redo.isEmpty() || tokenIndex < 0)
			return;

		if (tokenIndex > redo.size())
			tokenIndex = redo.size();

		// Same count as undoTo: redoTo(1) replays the two newest redo tokens.
		for (; tokenIndex > -1; tokenIndex--)
			redo();
	}
}
