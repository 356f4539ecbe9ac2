/*
 * Computes two counts for a session: a total obtained by counting the tree under the $geo node,
 * and the number of controllers able to run control programs, which is delegated to SystemLimits.
 * The geo count runs with an interaction object that never cancels and reports nothing, and it
 * falls back to 0 when counting throws.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.core.ccn.SystemLimits;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeElement;

public class PointsCountCounter {
	
	int calcSiteBuilderGeoPointsCount(CoreDataSession session){
		try {
			CoreNode geoRoot = session.getExpectedNode("$geo");
			CoreNodeElement geoElem = new CoreNodeElement();
			// Counting requires an interaction object; this one never reports cancellation and
			// ignores progress, so the count always runs to completion.
			IndeterminateLongOperationInteractionInterface interactionInterface = new IndeterminateLongOperationInteractionInterface() {

				public boolean hasCancelled() {
					// no way to cancel this
					return false;
				}
				public void operationHasBeenCanceled() {

				}
				public void reportProgress() {
					// no progress report
				}
				
			};
			// The total is read only after startCounting returns, so the count is complete before
			// getTotalSp is called.
			geoElem.startCounting(geoRoot, false, interactionInterface);
			return geoElem.getTotalSp();
		} catch (CJException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	int calcControllersThatCanRunControlProgs(CoreDataSession session){
		return SystemLimits.countControllersThatCanRunControlProgs(session);
	}
}
