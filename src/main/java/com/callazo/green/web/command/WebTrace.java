/*
 * On developer builds only, queues a script that opens a non-modal 700 by 500 dialog frame named
 * webTrace. The frame loads the current location's encoded URI and gets the tracer page as its
 * next page. Other builds get return code 2 and no script.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJProduct;
import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class WebTrace extends AbstractCommand {
	
	public int execute() throws Exception {

		ManualCommandContext context = (ManualCommandContext) commandContext;
		if (!CJProduct.isDeveloper()) return 2;
		
		StringBuffer result = new StringBuffer();
		Location loc = context.wbs.getLocationObject();
		String locURL = LocationRequest.encodeLocationUri(loc);
		String msg = "top.Dialogs.openFrame(\"webTrace\", \"" + locURL + "\",";
		msg += "{\"nextpage\":\"/_common/lvl5/debug/tracer.jsp\"}";
		msg += ",{\"modal\":\"no\", \"width\":\"700\", \"height\":\"500\"}";
		msg += ", null, null);";
		result.append(msg);
		context.list.addItem(new JscriptSimple(result.toString()));
		
		return 0;
	}

}
