/*
 * A service request that keeps its TrendRequestType, passes the type's code to the base request,
 * and exposes the type's start and end processing messages. Its process() does no work and just
 * returns true, and isCMnet() returns false.
 */
package com.callazo.green.core.trend.processor;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.trend.TrendRequestType;

public class TrendServiceRequest extends CJServiceRequest implements TrendRequestProcessor {
	private TrendRequestType myType;

	public TrendServiceRequest(TrendRequestType type, int priority, Object args, CJServiceCallback cb) {
		super(type.getType(), priority, args, cb);
		myType = type;
	}

	@Override
	public void setResults(Object results) {
		super.setResults(results);
	}

	@Override
	public Object process() throws Exception{
		return true;
	}

	@Override
	public boolean isCMnet() {
		return false;
	}

	public TrendRequestType getRequestType() {
		return myType;
	}

	public String getStartProcessingMsg() {
		return myType.getStartProcessingMsg();
	}

	public String getEndProcessingMsg() {
		return myType.getEndProcessingMsg();
	}

}
