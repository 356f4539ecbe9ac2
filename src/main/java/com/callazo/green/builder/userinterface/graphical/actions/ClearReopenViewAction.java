/*
 * Swing action that empties the most-recently-used list held by the given manager.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.MostRecentlyUsedListManager;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

public class ClearReopenViewAction extends InternationalizedAbstractAction {
	private MostRecentlyUsedListManager recentlyUsedListManager;

	/**
	 * Only the text key is passed to the superclass, so this action gets no icon, mnemonic or
	 * tooltip keys.
	 */
	public ClearReopenViewAction(MostRecentlyUsedListManager recentlyUsedListManager, LanguageInfo languageInfo) {
		super(languageInfo, "clear-reopen-view");
		this.recentlyUsedListManager = recentlyUsedListManager;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Clears the shared manager in place; anything else that reads this manager sees the empty
		// list.
		recentlyUsedListManager.clear();
	}

}
