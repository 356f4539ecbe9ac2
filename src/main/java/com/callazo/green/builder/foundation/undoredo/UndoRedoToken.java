package com.callazo.green.builder.foundation.undoredo;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;

/**
 * One recorded edit holding before and after snapshots; restoring it yields the token for the
 * opposite direction.
 */
public interface UndoRedoToken extends TokenDescriptor
{
	public int getTokenType();

	public static final int TYPE_NOT_APPLICABLE = 0;
	public static final int TYPE_DELETE = 1;
	public static final int TYPE_ADD = 2;
	/**
	 * Values are powers of two, though the shown code compares them only by equality.
	 */
	public static final int TYPE_VIEW_PROPERTIES = 4;


	public Snapshot getBeforeSnapshot();
	/**
	 * @return snapshot or null if there is none.
	 */
	public Snapshot getAfterSnapshot();

	/**
	 * Returns the index of this token.
	 *
	 * @return token index.
	 */
	public long getTokenIndex();
	/**
	 * Sets the token index of this token. It is used while we recover undo/redo tokens from a disk.
	 *
	 * @param timestamp  new token index.
	 */
	public void setTokenIndex(long timestamp);

	public View getBeforeView();
	public View getAfterView();

	public UndoRedoToken restore(ViewLibrarian viewLibrarian, ViewDirector viewDirector, TokenActuator tokenActuator);
}
