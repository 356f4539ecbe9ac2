/*
 * Handles event-list requests for a session: an EventContext is turned into an
 * EventRequestContainer, and records, counts or actions are then processed against it.
 * sendGetRequest loads eventRecords and, when needed, countList before calling the subclass's
 * sendResponse, which reads those fields. sendActionRequest stamps the container and queues it
 * with the event request processor service before responding. Output formatting and error
 * reporting are left to subclasses.
 */
package com.callazo.green.web.events;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;
import com.callazo.green.core.event.EventFilter;
import com.callazo.green.core.event.EventRequestContainer;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.web.coreaccess.EventRangeContext;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractEventResponse {
	private static final CJTrace trace = new CJTrace(AbstractEventResponse.class);
	
	protected EventContext eventContext;
	protected EventRequestContainer container = new EventRequestContainer();
	
	/**
	 * This stays null until a GET that needs fresh counts fills it.
	 */
	protected int[] countList = null;
	protected List<CoreEventRecordUnmodifiable> eventRecords = null;

	public AbstractEventResponse() {
	}

	/**
	 * The container's record id, operator, location and categories are read from the context once,
	 * here.
	 */
	public AbstractEventResponse(EventContext eventContext) {
		this.eventContext = eventContext;
		
		// set up the request container
        container.setRecordID(eventContext.getStartID());
        container.setOperator(eventContext.getSession().getOperator());
        container.setLocationDbid(eventContext.locationDbid);
        container.setEventCategories(eventContext.getAlarmTypes());
	}

	protected abstract void sendResponse() throws CJException;

	protected abstract void sendError(String text) throws CJException;

    public void sendGetRequest() throws Exception {
    	boolean needCountsFromDb = false;
    	
    	boolean hasEventRangeContext = EventRangeContext.hasEventRangeContext(this.eventContext);
    	
    	EventRangeContext eventRangeCtx = EventRangeContext.getEventRangeContext(this.eventContext);
    	
        // do we need updated counts?
        if ((!hasEventRangeContext) || (eventRangeCtx.hasLocationChanged(this.eventContext)) || (eventRangeCtx.hasCategoriesChanges(this.eventContext))) {
        	needCountsFromDb = true;

        }
        
        // When the range context is unhealthy, neither a response nor an error is sent.
        if (eventRangeCtx.isHealthy()) {
	        // set the event range context to be the new filter for this request
	        eventRangeCtx.setupContext(this.eventContext);
	        try {
	            eventRecords = getRecords(eventRangeCtx.getFilter(), eventContext.getCount());
	            if (needCountsFromDb) {
	            	// get the counts
	            	countList = getAllCounts(eventRangeCtx.getFilter());
	                eventRangeCtx.setCounts(countList);
	            }

	            sendResponse();
	        } catch (Exception ex) {
	            trace.error("Error retrieving event records: ", ex);
	            ex.printStackTrace();
	            sendError(ex.toString());
	        }
        }
    }

    protected List<CoreEventRecordUnmodifiable> getRecords(EventFilter filter, int count) {
        List<CoreEventRecord> recs = CoreEventRecordManager.getRecords(filter, eventContext.getCount());
        // Each record is wrapped in an unmodifiable view, keeping the manager's order.
        List<CoreEventRecordUnmodifiable> rval = new ArrayList<CoreEventRecordUnmodifiable>(recs.size());
        for (CoreEventRecord rec : recs) {
            rval.add(new CoreEventRecordUnmodifiable(rec));
        }
        return rval;
    }

    protected int[] getAllCounts(EventFilter filter) {
        // The manager fills this nine-slot array in place.
        int[] counts = new int[9];
		CoreEventRecordManager.getAllCounts(filter, counts);
		return counts;
    }

    public void sendUpdateRequest() throws Exception {
        try {
            sendResponse();
        } catch (Exception e) {
        }
    }
    
    public void sendActionRequest() throws Exception {
    	
        // The action time is taken when the request is sent.
        container.setActionTime(System.currentTimeMillis());
        container.setAffectCritical(eventContext.isCritical());
        container.setAffectNonCritical(eventContext.isNoncritical());
        container.setComments(eventContext.getComments());
    	
		// Only request-type contexts are forwarded to the service, but a response is sent in every
		// case that reaches the end.
		if (eventContext.isRequestType()) {
			CJServiceRequest request = new CJServiceRequest(eventContext.getServiceRequestType(), 20, container, null);
			// get the event request processor service, and ask it to handle this request.
			Service service = ServiceManager.lookup("EventRequestProcessor");
			
			// A missing service raises an exception before any response is sent.
			if (service == null)
				throw new Exception("Event Request Service is not running");
			
			// this is an async request to the Event Request Processor Service
			service.putAsyncRequest(request);
		}
    	
        // Generate a response to indicate success/failure
        sendResponse();
    }
}
