/*
 * Specializes the discovered-objects list for the set-address window: its filter is created with
 * empty-means-show-all turned off, and its popup offers only the edit-objects action.
 */
package com.callazo.logicbuilder.userinterface.graphical.setaddress;

import com.callazo.thirdparty.foundation.DiscoveredObjectsEditor;
import com.callazo.thirdparty.foundation.filters.BasicFilter;
import com.callazo.thirdparty.userinterface.swing.BasicDiscoveredObjectsView;
import com.callazo.thirdparty.userinterface.swing.actions.EditObjectsAction;

import javax.swing.JPopupMenu;

public class SetAddressDiscoveredObjectsView extends BasicDiscoveredObjectsView<DiscoveredObjectsEditor, BasicFilter> {

	@Override
	protected BasicFilter createFilter() {
		BasicFilter filter = new BasicFilter();
		// With this turned off, an empty object-type list in the filter is not treated as a
		// request to show every object.
		filter.setEmptyObjectTypesMeansShowAll(false);
		return filter;
	}

	@Override
	protected JPopupMenu createPopup() {
		JPopupMenu popupMenu = new JPopupMenu();
		addMenuItem(popupMenu, actionLord.getAction(EditObjectsAction.class), null, null);
		return popupMenu;
	}
}
