package com.callazo.green.web.trees;

import java.util.Map;

public class OrnamentOptionsAction extends TreeClientAction {

	OrnamentContentHandler ornamentHandler = null;

	public OrnamentOptionsAction(OrnamentContentHandler ornamentHandler) {
		super();
		this.ornamentHandler = ornamentHandler;
	}

	/**
	 * Settings must be reloaded before the refresh so the redrawn "ornaments" content uses the new
	 * preferences. Only the tree named by "treeid" is refreshed.
	 */
	public void handleAction(Map info) {
		String tpID = (String)info.get("treeid");
		// Update the tree handlers from the changed preferences
		ornamentHandler.updateSettings();
    	// Now tell everything to refresh
		getFamily().updateDescendantSingleContent("ornaments", getFamily().getTreeRoot(tpID));
	}
}
