package com.callazo.green.web.cjx;

import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.LinearMapEntryId;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

import java.util.List;

/**
 * An extension of the CoreDatasource class being used to get real-time data
 * for connection status
 */
public class NetworkConnectionDatasource extends CoreDatasource {
	public NetworkConnectionDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primBinder) {
		super(dataDefinitionTemplate, primBinder);
	}

	@Override
	public List getNodeList(CoreNode baseNode) {
		return CoreNetworkUtility.findTopLevelNetworks(getAssociator().getCoreDataSession());
	}

	// A change to the network connection name or path refreshes that column in
	// every row of the table; any other cell refreshes only itself.

	@Override
	public void nodeAttrChange(Object registrationKey, Long dbid, List<NodeAttribute> changedAttributes) {
		// Locked on the datasource so concurrent attribute events do not refresh the table at the
		// same time.
		synchronized (this) {
			LinearMapEntryId key = (LinearMapEntryId) registrationKey;
			CoreLinearHdsMapEntry valueEntry = (CoreLinearHdsMapEntry) getValuesToKeyMap().findEntry(key);

			// Unknown keys and entries that are not cells are ignored.
			if (valueEntry != null && valueEntry.getHdsNode() instanceof HierarchicalDatasetCell) {
				HierarchicalDatasetCell cell = (HierarchicalDatasetCell) valueEntry.getHdsNode();
				if (cell.getId().equals("networkConnectionNamePrim") || cell.getId().equals("networkConnectionPathPrim")) {
					// re-get the values for all of the rows we know about,
					// not just the one we detected a change in
					HierarchicalDatasetTable table = getDatasourceHds().getCurrentTable();
					int numRows = table.rowCount();
					// Counted once before the loop; the loop assumes no rows are added or removed
					// while it runs.
					for (int k = 0; k < numRows; k++) {
						HierarchicalDatasetRow row = table.findHdsRowByPosition(k);
						try {
							if (refreshCell(row.getCell(cell.getId()), true)) {
								// hasChanged is only ever set here, never cleared, so one changed
								// cell marks the whole datasource changed.
								hasChanged = true;
							}
						} catch (CellNotFoundException e) {
							// row has no such cell; skip it
						}
					}
				} else {
					if (refreshCell(cell, true)) {
						hasChanged = true;
					}
				}

			}
		}
	}
}
