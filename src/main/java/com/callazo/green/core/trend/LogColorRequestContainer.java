/*
 * Pairs a poll time with a list of synthetic trend samples in public, mutable fields filled by the
 * constructor.
 */
package com.callazo.green.core.trend;

import com.callazo.green.trendframework.SyntheticTrendSample;

import java.util.Date;
import java.util.List;

public class LogColorRequestContainer {
	public Date pollTime;
	public List<SyntheticTrendSample> samples;

	public LogColorRequestContainer(Date pollTime, List<SyntheticTrendSample> samples) {
		super();
		this.pollTime = pollTime;
		this.samples = samples;
	}

}
