/*
 * A trend that stands in as a reference point object: every override returns a fixed answer
 * instead of reading node data, so it reports itself as an always-enabled, historical,
 * change-of-value trend with no interval, no buffer and no field reads, and the by-count and
 * by-interval queries yield nothing. Only the display name is looked up, from the report identity
 * node.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.ServiceUserSession;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A trend posing as a reference point object.
 */
@SuppressWarnings("unused")
public class DatabaseTrend extends TrendAdapter {

    protected DatabaseTrend(CoreNode node) {
        super(node);
    }

    /**
     * A null locale falls back to the identity node's default display name; any other locale asks
     * for the localized name.
     */
    @Override
    public String getReportDisplayName(Locale locale) {
        // Cannot add a trend to a group, but for the sake of completeness for the data explorer prettiness do the parent stuff.
        CoreNode identityNode = getReportIdentityNode();
        //noinspection ConstantConditions
        if (locale == null)
            return identityNode.getDisplayName();
        else
            return identityNode.getDisplayName(locale);
    }

    @Override
    public int getIOType() {
        // location chosen here is that "colored trends" are based off the reference point object.
        return 3;
    }

    /**
     * The container is ignored and the result is always an empty list.
     */
    @Override
    protected List processByCount(BaseContainer countContainer) throws CJException {
        return Collections.emptyList();
    }

    @Override
    protected List processByInterval(BaseContainer intervalContainer) throws CJException {
        return Collections.emptyList();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isNetworkVisible() {
        return false;
    }

    /**
     * No enable node exists, so callers asking for one always get CoreNotFoundException and must
     * handle it.
     */
    @Override
    public CoreNode getEnabledNode() throws CoreNotFoundException {
        throw new CoreNotFoundException("Color trend is always enabled. 'log_enable' node doesn't exist.");
    }

    @Override
    public boolean isHistorical() {
        return true;
    }

    @Override
    public boolean canGetFieldTrends() throws CJException {
        return false;
    }

    /**
     * Returns null rather than a property string, so callers must allow for null.
     */
    @Override
    public String getSourceProperty(ServiceUserSession usersession) throws TrendHistorianServiceException {
        return null;
    }

    @Override
    public short getTrendType() {
        return 5;
    }

    @Override
    public boolean isCOV() {
        return true;
    }

    @Override
    public boolean hasLogInterval() {
        return false;
    }

    /**
     * With hasLogInterval false, the largest long is returned as the interval.
     */
    @Override
    public long getInterval() throws CJDataValueException {
        return Long.MAX_VALUE;
    }

    @Override
    public int getBufferSize() throws CoreNotFoundException, CJDataValueException {
        return 0;
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public boolean isTrendVisiblityDeterminedByParent() {
        return false;
    }
}
