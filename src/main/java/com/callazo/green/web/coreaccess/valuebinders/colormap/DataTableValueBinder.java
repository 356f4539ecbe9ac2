/*
 * Fetches a named table on a shared thread pool, serializes it to JSON as the association's value,
 * and keeps the last table for DataTableHolder readers such as cell binders. The constructor
 * starts the first fetch and waits for it. Afterwards each getValue calls checkFreshness, which
 * launches a background fetch only when the previous one is finished, its result has been consumed
 * and the refresh interval has elapsed. getValue consumes each completed future once through
 * getTableResult, which stores the table, its time and the next interval, while setParameter
 * merges new variables and forces a blocking refetch.
 */
package com.callazo.green.web.coreaccess.valuebinders.colormap;

import com.callazo.green.addonsupport.InvalidConnectionRequestException;
import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.FieldAccessDeferred;
import com.callazo.green.addonsupport.access.FieldAccessFactory;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.aspect.impl.DirectAccessImpl;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.util.TableToMapConverter;
import com.callazo.green.datatable.util.TableVariableStringParser;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;
import com.callazo.green.web.util.ColorMapItem;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Use of Tables as data providers for the Color Map.
 */
public class DataTableValueBinder extends ValueBinder implements NoCoreNodeValueBinder, DataTableHolder
{
    /**
     * Shared by all instances: no core threads, at most maxthreads (default 12) threads that exit
     * after five idle minutes, and a SynchronousQueue that holds no tasks, so a submission while
     * every thread is busy is rejected rather than queued.
     */
    private static final ExecutorService executorService;
    private static final int MIN_REFRESH_RATE_IN_SECONDS = 10;
    private static final CJTrace trace;

    private final Operator currentOperator;
    private String tableName;
    private String locationToUse;
    private Map<String, String> varsMap;
    private ColorMapItem[] itemArray;
    /**
     * Time of the last launch; the refresh interval is measured from here.
     */
    private long oldTimestamp;
    private CompletableFuture<TableResult> currentFuture;
    /**
     * True once getValue has processed currentFuture's result; a new fetch is launched only after
     * that.
     */
    private boolean gotValueFromFuture;
    private String currentValue;
    private AtomicReference<Table> lastTable = new AtomicReference<>();
    private AtomicLong lastTableTime = new AtomicLong(0);
    /**
     * Zero until a table reports a positive refresh rate; while zero, no timed refetch happens.
     */
    private long nextRefreshIntervalInMillis;

    static
    {
        int maxThreads = CJProduct.getIntProperty("datatablevaluebinder.maxthreads", 12);
        executorService = new ThreadPoolExecutor(0, maxThreads,
                5, TimeUnit.MINUTES,
                new SynchronousQueue<>());
        trace = new CJTrace(DataTableValueBinder.class);
    }

    public DataTableValueBinder(String locationToUse, String tablename, ColorMapItem[] itemArray,
                                Operator currentOperator, Map<String, String> varsMap)
    {
        this.locationToUse = locationToUse;
        this.tableName = tablename;
        this.itemArray = itemArray;
        this.currentOperator = currentOperator;
        this.varsMap = varsMap;
        nextRefreshIntervalInMillis = 0L;
        gotValueFromFuture = false;
        // With no future yet this launches the first fetch and blocks until it completes.
        checkFreshness();
    }

    public void setItemArrayIfMissing(ColorMapItem[] itemArray)
    {
        if (this.itemArray == null)
            this.itemArray = itemArray;
    }

    @Override
    public String getTableName()
    {
        return tableName;
    }

    @Override
    public Table getLastTable()
    {
        return lastTable.get();
    }

    @Override
    public long getLastTableTimeInMillis()
    {
        return lastTableTime.get();
    }

    /**
     * Launch thread to fetch a fresh table, if required.
     *
     * If the last table is still within the refresh interval, do nothing.
     * If there is a table fetch in progress, do nothing.
     */
    private void checkFreshness()
    {
        if (currentFuture != null && !currentFuture.isDone())
            return;

        // The interval has not yet elapsed since the last launch.
        if (!hasRefreshIntervalPassed() && currentFuture != null)
            return;

        // Finished but not yet consumed by getValue; relaunching now would discard that result.
        if (!gotValueFromFuture && currentFuture != null)
            return;

        // Launch new getTable thread.
        getFreshTable(currentFuture == null);

        oldTimestamp = new Date().getTime();
    }

    private boolean hasRefreshIntervalPassed()
    {
        if (nextRefreshIntervalInMillis > 0)
        {
            long newTimestamp = new Date().getTime();
            // Example: an interval of 30000 ms means a fetch launched at time T is repeated on the
            // first check after T + 30000.
            return newTimestamp - oldTimestamp > nextRefreshIntervalInMillis;
        }

        return false;
    }

    private void getFreshTable(boolean forceFresh)
    {
        try
        {
            // The user connection and deferred field access are created on the calling thread;
            // only the read action itself runs on a pool thread.
            DirectAccessImpl directAccess = (DirectAccessImpl) DirectAccess.getDirectAccess();
            SystemConnection systemConnection = directAccess.getUserSystemConnection(currentOperator);
            FieldAccessDeferred fieldAccessDeferred = FieldAccessFactory.newDeferredFieldAccess();
            Supplier<TableResult> tableSupplier = () -> getTable(systemConnection, fieldAccessDeferred);
            currentFuture = CompletableFuture.supplyAsync(tableSupplier, executorService);
            gotValueFromFuture = false;

            if (forceFresh)
                waitForFuture();
        }
        catch (InvalidConnectionRequestException e)
        {
            trace.error("Connection failed when getting table", e);
        }
        catch (RejectedExecutionException e)
        {
            trace.error("No thread available to get table", e);
        }
    }

    private void waitForFuture()
    {
        // Polls every 50 ms until the fetch completes; an interrupt is ignored and polling goes
        // on.
        while (!currentFuture.isDone())
        {
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e) {}
        }
    }

    @Nullable
    private TableResult getTable(SystemConnection systemConnection, FieldAccessDeferred fieldAccessDeferred)
    {
        GetTableAction action = new GetTableAction(locationToUse, systemConnection, fieldAccessDeferred,
                                                        tableName, itemArray, varsMap);

        TableResult result;

        try
        {
            result = systemConnection.runReadAction(fieldAccessDeferred, action);
        }
        catch (ActionExecutionException | SystemException e)
        {
            trace.error("Failed to get table", e);
            result = new TableResult();
            // Keeps the underlying table error when there is one, so getTableResult reports its
            // message instead of the wrapper's.
            if (e.getCause() instanceof TableException)
                result.exception = ((TableException)e.getCause());
            else
                result.exception = e;
        }

        return result;
    }

    @Override
    public void setValue(Association assoc, String value) throws CJException
    {
        throw new UnsupportedOperationException("Cannot set table data");//cannot write to cells
    }

    @Override
    public void setParameter(String parameterString)
    {
        // Parsed variables are merged into the map, overwriting entries with the same name; the
        // next GetTableAction receives this map.
        varsMap.putAll(new TableVariableStringParser().extractTableVars(parameterString));

        if (currentFuture != null)
        {
            // Invalidate current table so it will be refreshed and processed again.
            // The latter is necessary because the table processing/flattening may depend on table variables
            // so now is a good time to reprocess things!
            currentFuture = null;
            gotValueFromFuture = false;
            checkFreshness();
        }
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        checkFreshness();
        // Each completed future is processed once; the flag is set before processing, so a failed
        // result is not retried and later calls return null until a new fetch completes.
        if (currentFuture != null && currentFuture.isDone() && !gotValueFromFuture)
        {
            gotValueFromFuture = true;
            currentValue = null;
            getTableResult();
        }
        return currentValue;
    }

    private void getTableResult() throws CoreExpressionException
    {
        // The time is set before the outcome is known, so cell readers see a change even when the
        // fetch failed and the table is cleared.
        lastTableTime.set(System.currentTimeMillis());

        try
        {
            TableResult tableResult = currentFuture.get();

            if (tableResult.table == null)
            {
                lastTable.set(null);
                // Caught just below, so the caller receives a CoreExpressionException carrying
                // this exception's message.
                throw tableResult.exception;
            }

            lastTable.set(tableResult.table);
            // The table, the operator's locale and the fetch warnings and variables become a map,
            // which Jackson turns into the JSON string that getValue returns.
            Map<String, Object> tableMap = new TableToMapConverter().convertTableToMap(tableResult.table, currentOperator.getUserLocale(), tableResult.warnings, tableResult.tableVariables);

            ObjectMapper mapper = new ObjectMapper();
            currentValue = mapper.writeValueAsString(tableMap);

            // Only reached on success, so a failed fetch leaves the previous interval in place.
            updateRefreshInterval(tableResult);
        }
        catch (Exception e)
        {
            lastTable.set(null);
            throw new CoreExpressionException("Failed to get table: " + e.getMessage(), e);
        }
    }

    private void updateRefreshInterval(TableResult tableResult)
    {
        int refreshRate = tableResult.table.getTableOutput().getRefreshRate();
        // Example: a rate of 3 becomes 10 and gives 10000 ms, 0 gives 0 and so turns off timed
        // refetching, and rates of 10 or more are used as given.
        if (refreshRate > 0 && refreshRate < MIN_REFRESH_RATE_IN_SECONDS)
        {
            // Enforce minimum refresh rate of 10 seconds
            refreshRate = MIN_REFRESH_RATE_IN_SECONDS;
        }
        nextRefreshIntervalInMillis = refreshRate * 1000L;
    }

    @Override
    public void setupAssociation(Association assoc)
    {
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        association.setValueType((short) 15);
    }

    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates)
    {
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        try
        {
            String lastValue = association.getLastValue();
            String latestValue = association.getLatestValue();
            // Reference equality first covers the both-null case; otherwise a single null counts
            // as changed and two strings are compared by content.
            if (lastValue == latestValue)
                return false;
            else if (lastValue == null || latestValue == null)
                return true;
            else
                return !lastValue.equals(latestValue);
        }
        catch (CoreExpressionException e)
        {
            return false;
        }
    }

}
