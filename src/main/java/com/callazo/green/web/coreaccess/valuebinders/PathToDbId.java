/*
 * Translates a node attribute that holds a path expression to and from a database id (dbid) for
 * the web layer. getValue either returns the stored path as is or evaluates it and returns the
 * target node's dbid as text. setValue either takes a dbid, resolves it to a node and stores that
 * node's path, or stores a received path unchanged. The two mode fields, set at construction, pick
 * which form is sent and which is received; the no-argument constructor uses dbid for both.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

public class PathToDbId extends ValueBinder 
{
	public static final int VALUE_TYPE_DBID = 0;
	public static final int VALUE_TYPE_PATH = 1;
	
	private int sendWhat;
	private int receiveWhat;
	
    public PathToDbId( int sendWhat, int receiveWhat )
    {
    	super();
    	this.sendWhat = sendWhat;
    	this.receiveWhat = receiveWhat;
    }
    
    public PathToDbId()
    {
    	super();
    	this.sendWhat = VALUE_TYPE_DBID;
    	this.receiveWhat = VALUE_TYPE_DBID;
    }
    
    public String getValue(Association assoc)
    	throws CoreExpressionException
    {
    	
    	CoreAssociation coreAssoc = (CoreAssociation)assoc;
	    if( sendWhat == VALUE_TYPE_PATH )
	    	return coreAssoc.getNode().getAttribute(coreAssoc.getAttribute());
	    else
	    {
	        // The stored attribute is evaluated as an expression against the bound node, and the
	        // dbid is taken from the node the evaluation lands on.
	        CoreNode.ExpInfo expInfo = coreAssoc.getNode().evalToExpInfo(coreAssoc.getNode().getAttribute(coreAssoc.getAttribute()));
    	    return "" + expInfo.node.getDbid();
	    }
    }



	 public void setValue(Association assoc, String value)
            
	 {
	     CoreAssociation coreAssoc = (CoreAssociation)assoc;
         try
         {
	        if( receiveWhat == VALUE_TYPE_DBID )
	        {
	        	// For a value of "42", the node with dbid 42 is looked up in the session and its
	        	// path is stored, not the number.
	        	Long dbId = new Long(value);
	        	CoreNode node = coreAssoc.getNode().getSession().getNode(dbId);
	        	coreAssoc.getNode().setAttribute(coreAssoc.getAttribute(),node.getPath());
	        }
	        else
	        	coreAssoc.getNode().setAttribute(coreAssoc.getAttribute(),value);
         }
	     catch( CoreNotFoundException ex)
         {
             // Lookup and write failures are both rethrown as unchecked CJRuntimeException, so
             // setValue declares no checked exception.
             throw new CJRuntimeException("DbId '" + value + "' not found");
         }
         catch (CJDataValueException ex)
         {
             throw new CJRuntimeException("Cannot set primID \"" + assoc.getId() + "\": "+ex.toString()+". Attribute = "+coreAssoc.getAttribute());
         }
	 }


    public boolean canWrite(boolean canWriteFlag)
    {
        return canWriteFlag;
    }
}
