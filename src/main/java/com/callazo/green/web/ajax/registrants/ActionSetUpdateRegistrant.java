/*
 * Answers action set messages for one browser session with JavaScript. A request whose content
 * root is CHANGE moves the session to a new location and action set. Any other request returns
 * script only when the session's action set has changed. Both paths run under a per-instance lock,
 * and each reply list holds at most one CDATA script block, or none when there is nothing to send
 * or building the script failed.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.CdataElementResponse;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.servlets.lvl5.ActionSetServlet;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.util.AbstractErrorResponse;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class does two things. First, it is a registrant for ActionSetUpdate.
 * When we get an actionSetUpdate request, we track to see if the actionSet
 * has changed. If so we send that back.
 *
 * It also acts as a handler for the change event, which causes
 * the actionset to load (or be reloaded).
 */
public class ActionSetUpdateRegistrant extends Registrant {
	private static final CJTrace trace= new CJTrace(ActionSetUpdateRegistrant.class);
	private Object mutex= new Object();

	public ActionSetUpdateRegistrant(WebBrowserSession wbs) {
		super(wbs);
	}

	@Override
	public List process(MessagePayload requestPayload) {
		CdataElementResponse jsBlock=null;
		synchronized(mutex) {
			// Only the qualified name is compared, so a prefixed root such as x:CHANGE is handled
			// as an update.
			if (requestPayload.getContentRoot().getQualifiedName().equals("CHANGE")) {
				jsBlock=handleChangeActionSet(requestPayload);
			}else {
				jsBlock=handleUpdateActionSet();
			}
		}
		List<CdataElementResponse> messagePayloads = new ArrayList<CdataElementResponse>();
		if (jsBlock != null) messagePayloads.add(jsBlock);
		return messagePayloads;
	}



	private CdataElementResponse handleUpdateActionSet() {
		JscriptMsgList	list= new JscriptMsgList();
		// updateChangedActionSet fills the list, and its boolean result decides whether anything
		// is sent; false gives null, which process leaves out of the reply.
		if (	ActionSetServlet.updateChangedActionSet(wbs,list)  )
			return new CdataElementResponse(list.toString()); 
		else return null;

	}


	private CdataElementResponse handleChangeActionSet(MessagePayload requestPayload) {
		String asid= requestPayload.getContentRoot().attributeValue("asid");
		String treeName= requestPayload.getContentRoot().attributeValue("tree");
		String lcount= requestPayload.getContentRoot().attributeValue("lcount");
		try {
			String path= null;
			// A missing or non-numeric lcount makes parseInt throw NumberFormatException, which
			// neither catch below handles, so it leaves process.
			int expectedCount= Integer.parseInt( lcount );
			Location  location= null;
			try {
				// The wait for a location with the expected count is bounded by 2000L. On
				// CJSyncTimeoutException no context is pushed and path stays null.
				location= wbs.getLocationWithCount( expectedCount, 2000L );
				// A new Location built from the found one is pushed, not the found object itself.
				wbs.addContextToStack(new Location( location ), treeName, null);
				path = LocationRequest.encodeLocationUri(location);
				if (trace.verbose) {
					trace.info("Add context succeeded for "+path);
				}
			}catch (CJSyncTimeoutException e ) {
				if (trace.verbose) { 
					trace.info("Add context failed ",e);
				}
			}

			JscriptMsgList	msgList= new JscriptMsgList();
			// The script opens a block that runs only while the top window is open; the block is
			// closed after the bookmark line.
			msgList.addItem( new JscriptSimple("if (!top.closed) \n { \n" ) );


			// The action set script is added even when the location wait timed out.
			ActionSetServlet.updateActionSetJS( wbs, msgList, asid, false );

			if (path != null && !location.getCurrentActionSet().isLogicPopup() ) { // setup the bookmark window and URL
				msgList.addItem( new JscriptSimple(
						"if (top.bookmarkWindow) top.bookmarkWindow.location=\"/_common/lvl5/bookmark.jsp?path="+CJIO.urlQuery( path )+"\";"));
			}

			msgList.addItem( new JscriptSimple("} \n" ));
			return new CdataElementResponse(msgList.toString());

		}catch (ServletException e) {
			logError("Could not change actionset",e);

		}catch (InvalidLocationException e) {
			logError("Could not create Location Object",e);
		}

		// Reached only after a logged ServletException or InvalidLocationException; the null makes
		// process send an empty list.
		return null;
}

	/** Logs through the AbstractErrorResponse logger, or through CJProduct.logFault if there is none.
	 * 
	 */
	private void logError(String message, Exception e) {
		Log log = LogFactory.getLog(AbstractErrorResponse.class);
		// In developer mode the message and stack trace also go to standard output, besides the
		// log.
		if (log != null) {
			log.error(CJIO.logtext(message),e);
			if (CJProduct.isDeveloper()) {
				System.out.println(CJIO.logtext(message));
				e.printStackTrace();
			}
		} else {
			CJProduct.logFault(CJIO.logtext(message),e);
		}
	}

}
