package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;

/**
 *	Extends PrimitiveValueBinder to contain logic specific to
 *	Nullable non-complex data type attributes.
 */
public class NullablePrimitiveValueBinder extends PrimitiveValueBinder
{
	private final static CJTrace trace = new CJTrace(NullablePrimitiveValueBinder.class);

        @Override
        public void setValue(Association assoc, String value)
        {
            CoreAssociation coreAssoc = (CoreAssociation) assoc;
            try
            {
                // 
                // Some special cases don't actually carry a value:
                // a value ending in ":-1" on node type 412, and the empty string.
                // Both are stored as null.
                //
                if ( ( coreAssoc.getNode().getNodeType() == 412 ) &&
                	 ( value != null ) )
                    
                { 
                    // When there is no colon, lastIndexOf gives -1 and the index is 0, so the
                    // whole value is compared with "-1".
                    int instanceIndex = value.lastIndexOf(":") + 1;

                    if ( instanceIndex > -1  )
                    {
                        if ( "-1".equals( value.substring( instanceIndex )) )
                        {
                            value =  null;
                        }
                    }
                }
                
                // Empty text is also stored as null.
                if ( null != value && value.equals( "") )
                {
                    value= null;
                }
                
                // In case the value was null after processing we need to call the validate anyway.
                validateAndSet(coreAssoc.getNode(), coreAssoc.getAttribute(), value);
            }
            catch (CJDataValueException cjdve)
            {
                // A rejected value is only logged, so the caller sees no failure.
                trace.error ("Attribute named " + coreAssoc.getAttribute().getKey() + " value not set for node at " + coreAssoc.getNode().getFullPath());
            }
        }

        /**
	 * 	Null or empty values are always valid for nullable data; anything else
	 *	is validated as usual.
	 */
	@Override
	public ValidationDetails validate(Association assoc, String value)
	{
		// Nullable attributes take null or empty without checking the parent's rules.
		if (value == null || value.isEmpty())
			return ValidationDetails.VALID;
		else
			return super.validate(assoc, value);
	}

}
