/*
 * Holds one calculation request as public fields: the trend log node, the start and end of the
 * time range, and the calculation types to apply.
 */
package com.callazo.green.core.trend;

import com.callazo.green.core.data.CoreNode;

import java.util.Date;

public class CalculationRequestContainer {
	public CoreNode trendLogNode;
	public Date startDate, endDate;
	public TrendCalculationType[] calcs;

	public CalculationRequestContainer( CoreNode trendLogNode, Date startDate, Date endDate, TrendCalculationType[] calcs )
	{
		this.trendLogNode = trendLogNode;
		this.startDate    = startDate;
		this.endDate      = endDate;
		this.calcs        = calcs;
	}
}
