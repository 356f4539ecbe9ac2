package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.discovery.bacnet.UIState;

import java.util.Collections;
import java.util.Map;

/**
 *
 * Common Header Info Collector used when there is no location specific header to display.
 * It only reports a clipping that is being processed system wide.
 *
 */
public class EmptyHeaderItemCollector extends HeaderItemCollector
{
    private static final CJTrace trace = new CJTrace(EmptyHeaderItemCollector.class);

	EmptyHeaderItemCollector(UserSession us)
	{
    	// The base constructor loads the resource bundles used for the clipping message below.
    	super(us);
		if (trace.verbose)
			trace.info("In constructor for EmptyHeaderItemCollector");
	}

	/**
	 * processes the info for this particular header
	 * @return boolean indicating whether the header data needs to be rewritten
	 */
	boolean process()
	{
		// if had info and now don't then we need to remove it
		boolean hadInfo = polledInfoItems.getSize() > 0;

		// Cleared on every poll so the clipping message only shows while a clipping is locked.
		polledInfoItems.clearInfo();

		// is there a system wide issue?  For now will just handle if processing a clipping
		if (isProcessingClippings())
            polledInfoItems.addInfo(networkMessagesText.lookup("controller_status_page_"+UIState.PROCESSING_CLIPPING.getKey()), Collections.emptyList());

		// Returns true only if items existed before clearing; a newly appearing clipping message
		// alone does not trigger a rewrite.
		return hadInfo;
	}

    private boolean isProcessingClippings()
    {
        return ProxyManager.isClippingLocked();
    }

    FollowUpAction processButtonAction(CommonHeaderButton.Type button)
	{
		return null;
	}

	@Override
	void initializeCollector(Map<String, String> options)
	{
		// no-op for this collectr
	}


	void resetTasks()
	{
		// no-op for empty collector
	}
}
