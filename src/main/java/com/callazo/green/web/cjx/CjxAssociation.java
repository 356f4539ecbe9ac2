/*
 * Association that passes writes and validation on to its ValueBinder. The constructor marks it
 * writable and not yet initialized. setValue hands the string to the binder, and wraps a failure,
 * or a refusal when not writable, in a CJDataValueFormatException. validate returns the binder's
 * verdict, which for an AbstractDataSource is the outcome of its last setValue.
 */
package com.callazo.green.web.cjx;

import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

/**
 * CJX-Specific association class
 */
public class CjxAssociation extends Association {
   private static final CJTrace trace = new CJTrace(CjxAssociation.class);

   /**
    * Create a writable CJX association
    *
    * @param reference id of the association
    * @param valueBinder  value binder to use with this association
    */
   public CjxAssociation(final String reference, ValueBinder valueBinder)
          {
      setId(reference);
	   setInitialized(false);
        setWritable();
		setValueBinder(valueBinder);
   }

   /*
      @see com.callazo.green.web.coreaccess.Association#setValue(java.lang.String)
   */
   @Override
   public void setValue(String value) throws CJDataValueFormatException {
      if (isWritable())
	      try {
		      // Any exception from the binder, checked or runtime, is wrapped, with this
		      // association and the rejected value in the message.
		      getValueBinder().setValue(this, value);
	      }
	      catch (Exception ex) {
		      throw new CJDataValueFormatException("The association " + '"' + this + '"' + " could not handle the new value " + '"' + value + '"' + "  " + ex);
	      }
      else
		  throw new CJDataValueFormatException("Association " + '"' + this + '"' + " is not writable");
   }

   /*
      @see com.callazo.green.web.coreaccess.Association#close()
   */
   @Override
   public void close() {
      // With no binder set, close does nothing.
      if (getValueBinder() != null)
         getValueBinder().close();
   }

   /*
      @see com.callazo.green.web.coreaccess.Association#validate(java.lang.String)
   */
   @Override
   public ValidationDetails validate(String value) {
      // A binder must be set here; an AbstractDataSource binder ignores the value and reports the
      // last setValue result.
      return getValueBinder().validate(this, value);
   }
}
