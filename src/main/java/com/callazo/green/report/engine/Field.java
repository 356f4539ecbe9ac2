/*
 * Holds one named value of a request for the current target object and writes that value, or its
 * error, to report output. A field moves through makeFresh (only when it has a comm delegate),
 * then fetch, then output; valueMadeFresh and valueFetched make each step run once until reset
 * clears them. Values come from the ValueDelegate and pass through format, which subclasses such
 * as DateTimeField override. Failures are kept in comError or fetchError and surface in output
 * rather than being thrown.
 */
package com.callazo.green.report.engine;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreNode;

import org.xml.sax.SAXException;

/**
 * Represents an individual field in a request.
 */
public class Field implements OutputItem
{
    /**
     * A single shared instance, reported as the comm error of every field that is made fresh while
     * the ConnectionManager is not initialized.
     */
    private static final CJException COMM_DISABLED_EXCEPTION =
        new CJException(4024, "Field communications disabled");

    private String name;
    private String value;
    private String dataType;
    private EvaluationCost cost;
    private ValueDelegate valueDelegate;
    private ComDelegate comDelegate;
    private boolean valueFetched;
    private boolean valueMadeFresh;
    private CJException comError;
    private Exception fetchError;
    private boolean canHaveTrailingSpaces = false; //If true, it is not trimmed before returning value.
    private boolean canHaveDefaultValue = false;

    public void init(String name, String dataType, EvaluationCost cost, ValueDelegate valueDelegate,
                     ComDelegate comDelegate)
    {
        this.name = name;
        this.dataType = dataType;
        this.cost = cost;
        this.valueDelegate = valueDelegate;
        this.comDelegate = comDelegate;
    }

    public void init(String name, String dataType, EvaluationCost cost, ValueDelegate valueDelegate,
                     ComDelegate comDelegate, boolean canHaveTrailingSpaces)
    {
        init(name, dataType, cost, valueDelegate, comDelegate);
        this.canHaveTrailingSpaces = canHaveTrailingSpaces;
    }

    /**
     * Runs at most once until reset: valueMadeFresh is set before the request, so a failure is not
     * retried. Connection and comm exceptions become comError; any other exception is rethrown as
     * InternalEngineException.
     */
    public void makeFresh(Object obj)
    {
        if (!valueMadeFresh)
            {
                valueMadeFresh = true;
                if(ConnectionManager.isInitialized()){
                    try
                    {
                        comDelegate.makeFresh(obj);
                    }
                    catch (ConnectionException e)
                    {
                        comError = e;
                    }
                    catch (CommException e)
                    {
                        comError = e;
                    }
                    catch (Exception e)
                    {
                        throw new InternalEngineException("Error requesting field from module", e);
                    }
                }else{
                    //This will be a normal case if the comdelegate is set but the connection manager is not initialized.
                    //Rather than forcing callers of this class to know about this edge case, we will simply set the
                    //comError field to something meaningful. The API result will show this error, but at least
                    //we will not cause an internal error such as null pointer
                    comError=COMM_DISABLED_EXCEPTION;
                }
            }
    }

    public boolean needsCom()
    {
        return comDelegate != null;
    }

    public EvaluationCost getCost()
    {
        return cost;
    }

    public String getValue(Object obj)
    {
        fetch(obj);
        return value;
    }

    /**
     * Return whether this field can have trailing spaces in its value.
     * @return true or false
     */
    public boolean canHaveTrailingSpaces() {
        return this.canHaveTrailingSpaces;
    }

    /**
     * Set whether this field can have a default value, i.e. if the field is empty use default.
     */
    public void setCanHaveDefaultValue(boolean dValue) {
        this.canHaveDefaultValue = dValue;
    }

    public String getTestValue(Object obj)
    {
        return getValue(obj);
    }

    /**
     * A comm field must be made fresh first, or InternalEngineException is thrown. valueFetched is
     * set before the delegate call, so a failed fetch leaves value null, records fetchError and is
     * not retried until reset.
     */
    protected void fetch(Object obj)
    {
        if (!valueFetched)
            {
                if (needsCom() && !valueMadeFresh)
                    {
                        throw new InternalEngineException("Getting value before it has been made fresh");
                    }
                valueFetched = true;
                try
                {
                    value = format(valueDelegate.fetchData(obj));
                }
                catch (Exception e)
                {
                    fetchError = e;
                }
            }
    }

    /**
     * Marks the value as fetched so a later getValue skips the delegate. With
     * canHaveTrailingSpaces the object is cast straight to String, bypassing format and trim;
     * otherwise it is formatted and trimmed, so " a " becomes "a".
     */
    public void setValue(Object value)
    {
        valueFetched = true;
        if (canHaveTrailingSpaces) {
            this.value = (String) value;
        } else {
            this.value = format(value);
            if (this.value != null)
                this.value = this.value.trim();
        }
    }

    /**
     * Returns a cached comError if one is set; otherwise it asks the comm delegate, which requires
     * a comm field that has already been made fresh.
     */
    public CJException getComError()
    {
        if (comError == null)
            {
                if (!needsCom() || !valueMadeFresh)
                    {
                        throw new InternalEngineException("Cannot ask for comm error if node not made fresh");
                    }
                try
                {
                    comError = comDelegate.getComError();
                }
                catch (Exception e)
                {
                    throw new InternalEngineException("Error retrieving comm failure reason", e);
                }
            }

        return comError;
    }

    public Exception getFetchError()
    {
        return fetchError;
    }

    /**
     * Clears all per-object state, so the next makeFresh and fetch run again.
     */
    public void reset()
    {
        valueFetched = false;
        valueMadeFresh = false;
        value = null;
        fetchError = null;
        comError = null;
    }

    /**
     * The base form expects a String and trims it; subclasses convert other types.
     */
    protected String format(Object obj)
    {
        return obj == null ? null : ((String)obj).trim();
    }

    public void output(Context context, CoreNode location, Object targetObject) throws SAXException
    {
        // A comm error replaces the value: it is written with its own error number and nothing
        // else is output.
        if (needsCom())
            {
                CJException comError = getComError();
                if (comError != null)
                    {
                        context.writeSimpleItem(getDataType(), name, comError.getErrorNumber(), comError);
                        return;
                    }
            }

        String val = getValue(targetObject);
        // Only when canHaveDefaultValue is set, a null or blank value is replaced by the value of
        // the configured default node.
        if(canHaveDefaultValue && (null==val || val.isBlank())) {
            // empty value: use the configured default value
            val = context.getSession().getExpectedNode(
                    "/trees/config/system/reports_defaultvalue_for_empty_field").getValueString();
        }
        // If the value is null, a fetch error is written with error number 1002; if there is
        // neither a value nor a fetch error, the field writes nothing.
        if (val != null)
            {
                context.writeSimpleItem(getDataType(), name, val);
            }
        else if (getFetchError() != null)
            {
                context.writeSimpleItem(getDataType(), name, 1002, getFetchError());
            }
    }

    public String getDataType()
    {
        return dataType;
    }
}
