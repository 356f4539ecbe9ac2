/*
 * Common contract for trend request handlers: run the request and report isCMnet.
 */
package com.callazo.green.core.trend.processor;

public interface TrendRequestProcessor {

    Object process() throws Exception;

	boolean isCMnet();
}
