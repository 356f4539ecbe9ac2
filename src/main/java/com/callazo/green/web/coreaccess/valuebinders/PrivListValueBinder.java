package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.util.PrivilegeSetHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Presents a privilege set as a comma-separated list of privilege keys and writes such a list
 * back. The privilege set is the parent of the bound node. getValue lists that set's privileges
 * except the admin keys. setValue resolves each key through PrivilegeSetHelper and replaces the
 * set's privileges with the keys it finds.
 */
public class PrivListValueBinder extends ValueBinder
{
	public PrivListValueBinder()
	{
		super();
	}
	
	public String getValue(Association assoc)
	throws CoreExpressionException
	{
		CoreAssociation coreAssoc = (CoreAssociation)assoc;
		PrivilegeSetHelper helper = new PrivilegeSetHelper(coreAssoc.getNode().getSession());
		List<PrivilegeSetHelper.Privilege> privileges = helper.getPrivilegesForSet(coreAssoc.getNode().getParent());
		
		StringBuffer buf = new StringBuffer();
		boolean first = true;
		for(PrivilegeSetHelper.Privilege privilege : privileges)
		{
		    // If the privileges are a, b and c and b is an admin key, the result is "a,c"; the
		    // first flag puts commas only between the keys that are written.
		    if (!PrivilegeSetHelper.ADMIN_PRIV_KEYS.contains(privilege.getKey()))
            {
                if (!first)
                    buf.append(",");
                first = false;
                buf.append(privilege.getKey());
            }
		}
		return buf.toString();
	}


    public void setValue(Association assoc, String value)
    
    {
        // A null value is treated as empty, so no tokens are read and an empty list is passed to
        // setPrivileges.
        if (value == null)
            value = "";
    	// StringTokenizer skips empty tokens, so "a,,b" yields just a and b.
    	StringTokenizer st = new StringTokenizer(value,",");
    	CoreAssociation coreAssoc = (CoreAssociation)assoc;
    	PrivilegeSetHelper helper = new PrivilegeSetHelper(coreAssoc.getNode().getSession());
    	List<PrivilegeSetHelper.Privilege> newPrivList = new ArrayList<>();
    	while(st.hasMoreTokens())
    	{
    		PrivilegeSetHelper.Privilege priv = helper.getPrivilegeByKey(st.nextToken());
    		// Keys that the helper does not recognise are dropped without notice.
    		if( priv != null )
    			newPrivList.add(priv);
    	}
    	
    	try
    	{
	    	helper.setPrivileges(newPrivList,coreAssoc.getNode().getParent(), true);
    	}
    	catch(CJDataValueException ex )
    	{
    		// A failed update is logged to the session, and the caller sees no exception.
    		coreAssoc.getNode().getSession().logError(0,"Could not update privilege set '" 
    				+ coreAssoc.getNode() + "' exception: " + ex.toString());
    	}
    }

    public boolean canWrite(boolean canWriteFlag)
    {
        return canWriteFlag;
    }
}
