/*
 * The callback a serializer uses during one run: signal the start, report or fetch error holders,
 * and then signal completion with the finished program.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;

public interface SerializeErrorInteraction
{
	void notifySerializationStarted(String displayName);

	void reportSerializationError(ErrorHolder errorHolder);

	ErrorHolder getErrorHolder(String displayName);

	LanguageInfo getLanguageInfo();

	void notifySerializationComplete(ControlProgram program);

	/**
	 * Lets the caller ask whether any reported error was fatal.
	 */
	public boolean hasFatalErrors();
}
