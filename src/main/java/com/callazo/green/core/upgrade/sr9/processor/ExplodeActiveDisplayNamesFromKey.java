/*
 * Copies a node's display-name key out into one display-name attribute per active language,
 * resolving the key through the language manager for each language's locale. Any value the node
 * rejects aborts the upgrade with an UpgradeFailedException.
 */
package com.callazo.green.core.upgrade.sr9.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Iterator;
import java.util.List;

public class ExplodeActiveDisplayNamesFromKey implements Processor {
	public void execute(CoreNode node) {
		String key = node.getAttribute(CoreNode.DISPLAY_NAME_KEY);

		List activeLangs = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
		Iterator iter = activeLangs.iterator();
		while (iter.hasNext()) {
			LanguageManager.LangInfo info = (LanguageManager.LangInfo) iter.next();
			NodeAttribute dispAttr = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, info.getLangLocale());
			// The same key is looked up once per locale, so each language's attribute holds the
			// text the language manager returns for that locale.
			String dispValue = LanguageManager.getLanguageManager().lookupKey(info.getLangLocale(), key);
			try {
				node.setAttribute(dispAttr, dispValue);
			} catch (CJDataValueException e) {
				throw new UpgradeFailedException("Error setting " + dispAttr + " of " + dispValue + " on " +
					node.getFullPath());
			}
		}
	}
}
