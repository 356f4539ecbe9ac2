/*
 * Represents one property reached through a single expression, with a value type and the last
 * value read, and reads and writes it through the ValueBinder given at construction.
 * getLatestValue asks the binder for the current value and caches it in lastValue, which
 * getLastValue then returns without calling the binder again. setValue refuses associations that
 * are not writable, then writes through the binder and reads the value back, turning any exception
 * into a CJDataValueFormatException.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

/**
 * A property/application association where the
 * property has a single defined value.
 */
public class SingleValuedAssociation extends Association
{
	
 	protected short type;
 	protected String absoluteExpression;
 	
 	/**
 	 * Null until getLatestValue is first called; setValue does not refresh it, because its
 	 * read-back discards the result.
 	 */
 	protected String lastValue;

	/**
	 * Without an expression, getExpression returns null until setExpression is called.
	 */
	public SingleValuedAssociation(String id, ValueBinder vb) {
		setId(id);
		setValueBinder(vb);
	}

	public SingleValuedAssociation(String id, String expression, ValueBinder vb) {
		setId(id);
		setExpression(expression);
		setValueBinder(vb);
	}
 	
 	
	public String getLatestValue() throws CoreExpressionException {
		// Each call goes to the binder and overwrites the cached value.
		lastValue=getValueBinder().getValue(this);
		return lastValue;
	}

	public String getLastValue() {
		return lastValue;
	}

	public short getValueType() {
        return type;
    }

    public void setValueType(short type)
    {
        this.type = type;
    }

    public final String getExpression()
    {
        return absoluteExpression;
    }

    public final void setExpression(String expression)
    {
        absoluteExpression = expression;
    }

    @Override
	public ValidationDetails validate(String newValue) {
    	return getValueBinder().validate(this,newValue);
    }

    /**
     * Set the new value to the CoreProperty
     *
     * @param value  the value to set to CoreProperty
     */
    @Override
	public void setValue(String value) throws CJDataValueFormatException {
    	// The check runs before the binder is touched, so a read-only association is never
    	// written.
    	if(!isWritable())
    		throw new CJDataValueFormatException("PrimitiveAssociation \""+getExpression()+"\" is not writable");
    	
		try {
			getValueBinder().setValue(this, value);
			// The value read back is discarded, and only an exception thrown while reading it is
			// reported as a failed set.
			getValueBinder().getValue(this); //Read it back to ensure that it was actually set
		}catch(Exception ex) {
			// The message holds the expression, the rejected value and the cause's text.
			throw new CJDataValueFormatException("The association \""+getExpression()+"\" could not handle the new value \""+value+"\" "+" "+ex);
		}

    }

}
