/*
 * Exposes a trend source for analog points: it turns the node's trend records into analog samples
 * and reads the point's units from a sibling node. getTrendData hands each record to
 * createTrendSample through an anonymous TrendDataImpl. createTrendSample picks the modeled or
 * plain sample class from the isModeled flag, which is fixed at construction. makeAspect lets the
 * superclass build the aspect and keeps the result only if it is of this class and the node is
 * visible.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.TrendException;
import com.callazo.green.addonsupport.access.aspect.AnalogTrendSource;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.trend.TrendAnalogSample;
import com.callazo.green.addonsupport.access.trend.TrendData;
import com.callazo.green.addonsupport.access.trend.TrendRange;
import com.callazo.green.addonsupport.access.trend.impl.TrendAnalogSampleImpl;
import com.callazo.green.addonsupport.access.trend.impl.TrendDataImpl;
import com.callazo.green.addonsupport.access.trend.impl.TrendModeledSampleImpl;
import com.callazo.green.addonsupport.access.trend.impl.TrendRangeImpl;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.CoreTrendRecord;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of a TrendSource aspect.
 *
 */
public class AnalogTrendSourceImpl extends TrendSourceImpl implements AnalogTrendSource
{
	private static final CJTrace trace = new CJTrace(AnalogTrendSourceImpl.class);

	/**
	 * Fixed once per instance. The no-argument constructor sets it to false, and the full
	 * constructor takes it from the adapter, so every sample from one source is of the same kind.
	 */
	private final boolean isModeled;

	public AnalogTrendSourceImpl()
	{
		isModeled = false;
	}

	public AnalogTrendSourceImpl(Context context, LocationBase location, CoreNode node)
	{
		super(context, location, node);

		// Read once here rather than for each sample.
		isModeled = getAdapter().isModeled();
	}

	@Override
	@NotNull
	public TrendData<TrendAnalogSample> getTrendData(@NotNull TrendRange range)
	{
		// The cast requires callers to pass a TrendRangeImpl; any other TrendRange implementation
		// throws ClassCastException.
		return new TrendDataImpl<TrendAnalogSample>(context, this, (TrendRangeImpl) range)
		{
			@Override
			public TrendAnalogSample createSample(CoreTrendRecord record)
			{
				// Routes record conversion back through the outer instance, so a subclass that
				// overrides createTrendSample also shapes the samples inside TrendData.
				return AnalogTrendSourceImpl.this.createTrendSample(record);
			}
		};
	}

	@Override
	@NotNull
	public List<TrendAnalogSample> getQuarantineData(@NotNull TrendRange range)
	{
		// Only narrows the element type of the superclass result; no elements are copied or
		// converted.
		return (List<TrendAnalogSample>) super.getQuarantineData(range);
	}

	@Override
	public TrendAnalogSample createTrendSample(CoreTrendRecord record)
	{
		// Read for each record, so the setting in force when a sample is built is the one it
		// keeps.
		boolean ignoreAlarmStatusFlags = ignoreAlarmStatusFlags();
		return isModeled
			? new TrendModeledSampleImpl(record, ignoreAlarmStatusFlags)
			: new TrendAnalogSampleImpl(record, ignoreAlarmStatusFlags);
	}

	/**
	 * Returns the units of the associated trend point.  This will be the empty string
	 * if the point has no units associated.
	 * @return the units string, or the empty string if there are no associated units.
	 */
	@NotNull
	public String getUnits()
	{
		String retVal = "";

		CoreNode coreNode = getCoreNode();
		CoreNode parent = coreNode.getParent();
		// Units are looked up only when the parent is in category 64 and has a child named units;
		// otherwise the result stays empty.
		if (parent.isInCategory(64) && parent.hasChild("units"))
		{
			try
			{
				CoreNode unitsNode = parent.getChild("units");
				// An uploaded units node is refreshed before its display value is read.
				if (unitsNode.getBooleanAttribute(CoreNode.IS_UPLOADED))
					unitsNode.makeFresh(1);

				retVal = parent.getChild("units").getDisplayValueString();
				if (retVal == null)
				{
					retVal = "";
				}
			}
			catch (CJException e)
			{
				// The failure is logged and the method carries on with the empty string, so
				// callers never see the exception.
				trace.error("Can't get units for " + coreNode, e);
			}
		}
		retVal = retVal.trim();
		// trim() removes only characters up to U+0020, so a value that is just a non-breaking
		// space is checked here and treated as having no units.
		if (retVal.equals("\u00A0"))
			retVal = "";
		return retVal;
	}

	/**
	 * NOT YET IMPLEMENTED
	 */
	public TrendAnalogSample getDataMinimum() throws TrendException
	{
		return null;
	}

	/**
	 * NOT YET IMPLEMENTED
	 */
	public TrendAnalogSample getDataMaximum() throws TrendException
	{
		return null;
	}

	/**
	 * NOT YET IMPLEMENTED
	 */
	public TrendAnalogSample getLastHistorianEnabled()
	{
		return null;
	}

	/**
	 * NOT YET IMPLEMENTED
	 */
	public TrendAnalogSample getLastTrendEnabled()
	{
		return null;
	}

	/**
	 * NOT YET IMPLEMENTED
	 */
	public TrendAnalogSample getLastTimeSync()
	{
		return null;
	}

	@Override
	protected AnalogTrendSourceImpl create(Context context, LocationBase fromLocation, CoreNode node)
	{
		return new AnalogTrendSourceImpl(context, fromLocation, node);
	}

	@Override
	public AnalogTrendSourceImpl makeAspect(Context context, LocationBase fromLocation)
	{
		CoreNode node = fromLocation.getNode();

		TrendSourceImpl impl = super.makeAspect(context, fromLocation);

		// The superclass may return another TrendSourceImpl subtype for this node; a non-analog
		// result, or a node the user cannot see, yields null.
		if (isVisible(node) && impl instanceof AnalogTrendSourceImpl)
			return (AnalogTrendSourceImpl) impl;
		else
			return null;
	}



}
