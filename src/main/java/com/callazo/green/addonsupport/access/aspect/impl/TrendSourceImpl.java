/*
 * Exposes a core trend-log node as a TrendSource aspect, answering what kind of trend it is
 * (interval, COV, analog, digital, equipment color), how it is configured and what the historian
 * has stored for it. Most queries go through getCoreNode, which re-reads the held node through the
 * context, and through a TrendAdapter resolved for that node. makeAspect chooses which node at a
 * location is the trend, and makeAspectHelper then picks a subclass from getType. Historian
 * metadata is fetched once per instance and cached in a MetaDataWrapper. Quarantined samples are
 * read over a pooled database connection, using the trend's metadata TID.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.NoSuchAspectException;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.TrendException;
import com.callazo.green.addonsupport.access.aspect.AlarmSource;
import com.callazo.green.addonsupport.access.aspect.TrendSource;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.trend.TrendData;
import com.callazo.green.addonsupport.access.trend.TrendRange;
import com.callazo.green.addonsupport.access.trend.TrendSample;
import com.callazo.green.addonsupport.access.trend.impl.TrendCollector;
import com.callazo.green.addonsupport.access.trend.impl.TrendDataImpl;
import com.callazo.green.addonsupport.access.trend.impl.TrendRangeImpl;
import com.callazo.green.addonsupport.access.trend.impl.TrendSampleImpl;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.impl.BinaryCoreNodeWrapper;
import com.callazo.green.addonsupport.access.value.impl.BoolValueImpl;
import com.callazo.green.addonsupport.access.value.impl.IntValueImpl;
import com.callazo.green.addonsupport.access.value.impl.UnsignedIntCoreNodeWrapper;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreBACnetObjectNode;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreDoubleNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.trend.BACnetTrend;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.FieldTrendDatabaseLogger;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendHistorianProcessor;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.trendframework.connectionpool.PooledConnectionAdapterImpl;
import com.callazo.green.trendframework.history.TrendDataHistoryProcessor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TrendSourceImpl extends AspectBase implements TrendSource
{
	// Shared logger, used by isWire and getQuarantineData to record failures that those methods
	// otherwise swallow.
	private static final CJTrace trace = new CJTrace(TrendSourceImpl.class);
	// Overwritten by each getCoreNode call with the converted node, so methods that read this
	// field directly see whatever the last getCoreNode call stored.
	protected CoreNode node;
	// wrapper for metadata associated with this source
	private MetaDataWrapper mdw;

	// Leaves context, location and node unset, so nearly every method here needs the
	// three-argument constructor to have been used first.
	public TrendSourceImpl()
	{
	}

	public TrendSourceImpl(Context context, LocationBase location, CoreNode node)
	{
		super(context, location);
		this.node = node;
	}


	// Resolves the adapter again on every call rather than caching it. A CJException becomes an
	// unchecked exception, so callers such as isEnabled and getType declare no checked exceptions.
	protected TrendAdapter getAdapter()
	{
		try
		{
			return TrendAdapter.getMyAdapter(getCoreNode());
		}
		catch (CJException e)
		{
			throw new RuntimeException();
		}
	}

	public CoreNode getCoreNode()
	{
		// Storing the result back means the context's conversion is applied to the field itself,
		// not just to this return value.
		node = context.ensureReadAndConvert(node);
		return node;
	}

	// Built lazily on first use and then reused; synchronized so concurrent callers share one
	// wrapper. If the historian service fails, the exception propagates and mdw stays null, so the
	// next call retries.
	protected synchronized MetaDataWrapper getMetaDataWrapper()
	{
		if (mdw == null)
		{
			try
			{
				TrendCollector collector = new TrendCollector(getCoreNode(), Collections.EMPTY_LIST, false);
				mdw = new MetaDataWrapper(collector.getMetaData());
			}
			catch (TrendHistorianServiceException e)
			{
				throw new SystemRuntimeException("Error getting trend metadata for " + getCoreNode(), e);
			}
		}
		return mdw;
	}

	@NotNull
	@SuppressWarnings("unchecked")
	public TrendData<? extends TrendSample> getTrendData(@NotNull final TrendRange range)
	{
	    // Evaluated once here and captured by the anonymous subclass, so every sample made for
	    // this TrendData uses the same flag even if the alarm aspect changes later.
	    final boolean ignoreAlarmStatusFlags = ignoreAlarmStatusFlags();
	    // The range must be a TrendRangeImpl; any other TrendRange implementation fails this cast
	    // with a ClassCastException.
	    return new TrendDataImpl<TrendSample>(context, this, (TrendRangeImpl)range)
		{
			@Override
			public TrendSample createSample(CoreTrendRecord record)
			{
				return new TrendSampleImpl(record, ignoreAlarmStatusFlags);
			}
		};
	}

	public boolean isEnabled()
	{
		return getAdapter().isEnabled();
	}

	public boolean isHistorianEnabled()
	{
		return getAdapter().isHistorical();
	}

	public int getHistorianTrigger()
	{
		try
		{
			// Reads notification_threshold as an unsigned value. A missing child or an invalid
			// value both yield -1.
			CoreNode trigger = getCoreNode().getChild("notification_threshold");
			IntValueImpl intValue = new IntValueImpl(new UnsignedIntCoreNodeWrapper(context, trigger));
			return intValue.getValue();
		}
		catch (InvalidValueException ive)
		{
			return -1;
		}
		catch (CoreNotFoundException e)
		{
			return -1;
		}
	}

    // Rejects non-COV trends first. A missing cov_notification_interval child or an unreadable
    // value is reported as 0 rather than as an error.
    public long getHistorianCovTriggerTimeoutInSeconds() throws TrendException {
        if (!isCOV())
            throw new TrendException(getCoreNode() + " is not a COV trend");

        try {
            CoreNode trigger = getCoreNode().getChild("cov_notification_interval");
            return trigger.asUnsigned().getValue();
        } catch(CJDataValueException cde) {
            return 0;
        }
        catch (CoreNotFoundException e) {
            return 0;
        }
    }

    @Override
	@NotNull
	public Type getType()
	{
		// Modeled adapters decide on color alone; only non-modeled adapters look at the raw trend
		// type below.
		TrendAdapter adapter = getAdapter();
		if (adapter.isModeled())
		{
			if (adapter.isColorType())
				return Type.EquipmentColor;
			else
				return Type.Analog;
		}
		// Raw type 0 maps to Complex, 1 to Digital, and 5 to EquipmentColor or Analog depending on
		// color. Any other value, for example 7, logs a fault and falls back to Complex.
		switch(adapter.getTrendType())
		{
			case 0:
				return Type.Complex;
			case 1:
				return Type.Digital;
			case 5:
				return adapter.isColorType() ? Type.EquipmentColor : Type.Analog;
			default:
				CJProduct.logFault("Unhandled trend type (" + getAdapter().getTrendType() + "), return complex");
				return Type.Complex;
		}
	}

	@Override
	public boolean isInterval()
	{
		// color trends are interval trends unless they are database color COV trends
		CoreNode coreNode = getCoreNode();
		// Uses the same category test that makeAspect applies to equipment before swapping in its
		// color trend entry.
		if (coreNode.isInCategory(524288))
		{
			return !isDbColorCovTrend();
		}

		// a trend with a log_interval node is an interval trend unless COV is enabled
		if (coreNode.hasChild("log_interval"))
		{
			try
			{
				CoreNode covEnabled = coreNode.getChild("cov_enable");
				BoolValueImpl covBoolValue = new BoolValueImpl(new BinaryCoreNodeWrapper(context, covEnabled));
				if (covBoolValue.getValue())
				{
					return false;
				}
				else
					return true;
			}
			catch (CoreNotFoundException cnfe)
			{
				// Without cov_enable, a log_interval trend counts as interval unless it is a
				// database color COV trend.
				return !isDbColorCovTrend();
			}
			catch (InvalidValueException ive)
			{
				// An unreadable cov_enable value makes the trend non-interval; isCOV treats the
				// same case by falling back to the database color check.
				return false;
			}
		}
		return false;
	}

	@Override
	public long getSampleInterval() throws TrendException
	{
		// Throws for non-interval trends and for nodes whose type is not a trend type. Adapter
		// value errors are wrapped in TrendException.
		if (!isInterval())
			throw new TrendException(getCoreNode() + " is not an interval trend");
		short type = node.getNodeType();
		try
		{
			if (!TrendAdapter.isTrendType(type))
				throw new TrendException(node + " is an invalid trend source");
			else
				return getAdapter().getInterval();
		}
		catch (CJDataValueException cde)
		{
			throw new TrendException(cde);
		}
	}

	public boolean isWire()
	{
		// Only nodes of type 230 are considered. The result is true when the definition
		// attribute's grandparent has one of the two reference names below; any lookup failure is
		// logged and yields false.
		if (node.getNodeType() == 230)
		{
			try
			{
				if (!getCoreNode().hasAttribute(CoreNode.DEFINITION))
					return false;
				String defName = getCoreNode()
						.getCoreNodeAttribute(CoreNode.DEFINITION)
						.getParent().getParent()
						.getReferenceName();
				if (defName.equals("m$bat2x1") || defName.equals("m$bdt2x1"))
					return true;
			}
			catch (CoreNotFoundException e)
			{
				trace.error("Error finding name of microblock definition for " + node, e);
			}
		}
		return false;
	}

	@Override
	public boolean isCOV()
	{
		// a trend with cov_enable but no log_interval is always a COV trend
		try
		{
			// Fetched first so that a missing cov_enable jumps straight to the database color
			// fallback. With log_interval present the flag's value decides, so a trend with
			// log_interval and cov_enable true is COV and, by isInterval, not interval.
			CoreNode covEnabled = getCoreNode().getChild("cov_enable");
			if (!getCoreNode().hasChild("log_interval"))
			{
				return true;
			}
			else
			{
				BoolValueImpl covBoolValue = new BoolValueImpl(new BinaryCoreNodeWrapper(context, covEnabled));
				if (covBoolValue.getValue())
					return true;
				else
					return false;
			}
		}
		catch (CoreNotFoundException | InvalidValueException e)
		{
			if (isDbColorCovTrend())
				return true;
		}
		return false;
	}
	
	private boolean isDbColorCovTrend()
	{
		return TrendAdapter.isDbColorTrend(getCoreNode());
	}

	public float getCOVIncrement() throws TrendException
	{
		if (!isCOV())
			throw new TrendException(getCoreNode() + " is not a COV trend");

		// Database color COV trends always report a fixed increment of 1.0 without reading any
		// node.
		if (isDbColorCovTrend())
		{
			return 1.0F;
		}

		try
		{
			// The increment node may be a double or a real node; a double value is narrowed to
			// float. A failed path evaluation means the node is not a valid trend source.
			CoreNode covIncNode = getCoreNode().evalToNode("client_cov_increment/real_increment");
			if (covIncNode instanceof CoreDoubleNode)
				return (float) ((CoreDoubleNode) covIncNode).getValue();
			else
				return ((CoreRealNode) covIncNode).getValue();
		}
		catch (CoreExpressionException cee)
		{
			throw new TrendException(node + " is an invalid trend source");
		}
		catch (CJDataValueException cde)
		{
			throw new TrendException(node + " has an illegal increment value", cde);
		}

	}

	// Returns -1 when the adapter cannot read the buffer size or the node is missing.
	public int getBufferSize()
	{
		try
		{
			return getAdapter().getBufferSize();
		}
		catch (CJDataValueException cde)
		{
			return -1;
		}
		catch (CoreNotFoundException e)
		{
			return -1;
		}
	}

	public boolean isStopWhenFull()
	{
		TrendAdapter myAdapter = getAdapter();
		try
		{
			// Only BACnet trend adapters have this setting. Boolean.valueOf yields true only for
			// "true" in any letter case, so any other string reads as false.
			if (!(myAdapter instanceof BACnetTrend))
				return false;

			CoreNode dataNode = getCoreNode().getChild("stop_when_full");
			return Boolean.valueOf(dataNode.getValueString());
		}
		catch (CoreNotFoundException cee)
		{
			return false;
		}
	}

	public boolean isColorTrend()
	{
		return getAdapter().isColorType();
	}

	@NotNull
	public Date getOldestSampleTimeInDatabase()
	{
		// Comes from the cached metadata. When no records exist, the wrapper returns the epoch (0
		// ms), never null.
		return getMetaDataWrapper().getOldestSampleTime();
	}

	@NotNull
	public Date getLatestSampleTimeInDatabase()
	{
		return getMetaDataWrapper().getNewestSampleTime();
	}

	public int getNumberOfSamplesInDatabase()
	{
		return getMetaDataWrapper().getRecordCount();
	}

	// The raw per-trend setting, where 0 means use the system default. A data value error surfaces
	// as SystemRuntimeException.
	private int getRawHistorianExpirationDays()
	{
		try
		{
			return getCoreNode().getExpectedChild(RefName.HISTORIAN_EXPIRATION_DAYS).asInteger().getValue();
		}
		catch (CJDataValueException e)
		{
			throw new SystemRuntimeException("Error getting historian expiration days", e);
		}
	}

	public boolean isHistorianExpirationSystemDefault()
	{
		return getRawHistorianExpirationDays() == 0;
	}

	// For example, a raw value of 0 with a system setting of 30 returns 30, while a raw value of
	// 90 returns 90 regardless of the system setting.
	public int getHistorianExpirationDays()
	{
		int rawDays = getRawHistorianExpirationDays();
		if (rawDays == 0)
			return getSystemDefaultExpirationDays();
		return rawDays;
	}

	public int getSystemDefaultExpirationDays()
	{
		// Read from the trend system settings node, so it reflects the current system-wide value
		// rather than a per-trend value.
		CoreNode expirationDays = context
				.ensureRead().getExpectedNode(RefName.TREND_SYSTEM_SETTINGS)
				.getExpectedChild(RefName.TREND_SYSTEM_SETTINGS_EXPIRATION_DAYS);
		try
		{
			return expirationDays.asInteger().getValue();
		}
		catch (CJDataValueException e)
		{
			throw new SystemRuntimeException("Error getting system default historian expiration days", e);
		}
	}

	@Override
	public TrendSourceImpl makeAspect(Context context, LocationBase fromLocation)
	{
		// Only visible nodes are resolved; anything else yields null. The start node may first be
		// redirected. Nodes in category 2105344 go to their DB_TRENDS color trend entry, returning
		// null if that path fails. Nodes inside equipment in category 524288 switch to the
		// equipment child of the same name.
		CoreNode startNode = fromLocation.getNode();
		if (isVisible(startNode))
		{
			if (startNode.isInCategory(2105344))
			{
				try
				{
					CoreNode color = startNode.evalToNode(RefName.DB_TRENDS + "/" + RefName.COLORTREND);
					startNode = color;
				}
				catch (CoreExpressionException e)
				{
					return null;
				}
			}
			else if (startNode.isInEquipment())
			{
				try
				{
					CoreNode eq = startNode.findMyEquipment();
					if (eq.isInCategory(524288))
					{
						// use the equipment's color trend entry of the same name, if present
						if (eq.hasChild(startNode.getReferenceName()))
						{
							startNode = eq.getExpectedChild(startNode.getReferenceName());
						}
					}
				}
				catch (CoreNotFoundException e)
				{
					// keep the original start node
				}
			}

			if (TrendAdapter.isTrendNode(startNode))
			{
				return makeAspectHelper(context, fromLocation, startNode);
			}

			// Falls back to the first trend child of the location's own node, not of the
			// redirected start node.
			for (CoreNode node : fromLocation.getNode().getChildren())
			{
				if (TrendAdapter.isTrendNode(node))
				{
					return makeAspectHelper(context, fromLocation, node);
				}
			}
		}
		return null;
	}

	@Override
	public TrendSourceImpl cloneFor(EquipmentImpl impl)
	{
		// Goes through create so that subclasses overriding create clone as their own type. Both
		// location and node are translated to the new equipment.
		return create(context, location.translateToNewEquipment(impl), context.translateNodeToEquipment(node, impl));
	}

	protected TrendSourceImpl create(Context context, LocationBase fromLocation, CoreNode node)
	{
		return new TrendSourceImpl(context, fromLocation, node);
	}

	protected TrendSourceImpl makeAspectHelper(Context context, LocationBase fromLocation, CoreNode node)
	{
        // The base instance below exists only to compute getType on the resolved node. Complex
        // falls through the switch, so such trends get the base class itself.
        CoreNode sourceNode = determineTrendSourceCoreNode(node);

		TrendSourceImpl impl = new TrendSourceImpl(context, fromLocation, sourceNode);
		switch (impl.getType())
		{
			case Analog:
				return new AnalogTrendSourceImpl(context, fromLocation, sourceNode);
			case Digital:
				return new DigitalTrendSourceImpl(context, fromLocation, sourceNode);
			case EquipmentColor:
				return new EquipmentColorTrendSourceImpl(context, fromLocation, sourceNode);
		}
		return impl;
	}

    // For node type 252, swaps in the object node cached under the same device id and raw object
    // id. If that lookup fails, or the type is anything else, the given node is returned
    // unchanged.
    private static CoreNode determineTrendSourceCoreNode(CoreNode coreNode){
        switch (coreNode.getNodeType()){
            case 252:
                try {
                    return DeviceAndObjectCache.findObjectNode(coreNode.getSession(),
                            ((CoreBACnetObjectNode)coreNode).findMyDeviceId(false), ((CoreBACnetObjectNode)coreNode).getRawObjectId());
                } catch (CoreNotFoundException ignore) { }
        }
        return coreNode;
    }

	// Treats null metadata as zero records, and only reads sample times when the count is
	// positive, so both times are the epoch when the trend has no records.
	private static class MetaDataWrapper
	{
		private MetaDataObjectBean mdo;

		private MetaDataWrapper(MetaDataObjectBean mdo)
		{
			this.mdo = mdo;
		}

		public Date getOldestSampleTime()
		{
			long ms = 0;
			if (getRecordCount() > 0)
				ms = mdo.getOldestSampleTime().getTime();
			return new Date(ms);
		}

		public Date getNewestSampleTime()
		{
			long ms = 0;
			if (getRecordCount() > 0)
				ms = mdo.getNewestSampleTime().getTime();
			return new Date(ms);
		}

		public int getRecordCount()
		{
			return mdo == null ? 0 : mdo.getRecordCount();
		}

	}
    // True only when the location has an AlarmSource aspect that is not potential. If the aspect
    // lookup fails, the stack trace is printed and the method returns false.
    protected boolean ignoreAlarmStatusFlags(){
        if(this.location.hasAspect(AlarmSource.class)){
            try {
                AlarmSource alarmSource = this.location.getAspect(AlarmSource.class);
                return !alarmSource.isPotential();
            } catch (NoSuchAspectException ignored) {ignored.printStackTrace();}
        }
        return false;
    }

	public <T extends TrendSample> T createTrendSample(CoreTrendRecord record)
	{
		// Always passes false for the alarm-flag setting, unlike getTrendData. getQuarantineData
		// uses it to build samples from history rows.
		return (T)new TrendSampleImpl(record, false);
	}

	@NotNull
	public List<? extends TrendSample> getQuarantineData(@NotNull final TrendRange trendRange)
	{
		final TrendDB trendDB = CoreDatabaseServer.getTrendDB();
		final String systemName = Core.getSystemDirectory().getName();

		// The try-with-resources releases the pooled connection on every path, including early
		// return and exceptions.
		try (PooledConnectionAdapterImpl lockedConnection = new PooledConnectionAdapterImpl(systemName)) {
            DatabaseConnectionAdapter connector = lockedConnection.acquireConnection();
            final TrendDataHistoryProcessor trendHistoryWorker = new TrendDataHistoryProcessor(trendDB);
            // A trend with no historian metadata yields an empty list. Any exception in this block
            // is logged and also produces an empty list, never a thrown error.
            final MetaDataObjectBean mdo = getTid(node);
            if (mdo != null) {
                final int tid = mdo.getTID();
                final List<TrendDataHistoryProcessor.TrendDataHistoryContainer> historyContainers
                    = trendHistoryWorker.selectTrendDataHistoryRecordData(connector, tid, trendRange.getStartDate(), trendRange.getEndDate());
                final List<TrendSample> trendSamples = new ArrayList<>(historyContainers.size());
                for (TrendDataHistoryProcessor.TrendDataHistoryContainer data : historyContainers) {
                    trendSamples.add(createTrendSample(data.getHistoricalRecord()));
                }
                return trendSamples;
            }
		}
        catch (Exception e) {
            trace.error("getQuarantineData failed", e);
        }

		return Collections.emptyList();
	}

	// Uses the node it is given rather than getCoreNode. Because the lookup is a no-create lookup,
	// trends the historian has not recorded get null instead of a newly created metadata entry.
	private MetaDataObjectBean getTid(CoreNode trendLogNode) throws SQLException, InterruptedException, CJException
	{
		TrendAdapter ta = TrendAdapter.getMyAdapter(trendLogNode);
		TrendHistorianProcessor processor = TrendHistorianProcessor.getProcessor();
		FieldTrendDatabaseLogger fieldTrendDatabaseLogger = new FieldTrendDatabaseLogger(processor.getMyExecutor());
		return fieldTrendDatabaseLogger.findMetaDataNoCreate(trendLogNode.getSession(), ta);
	}

}
