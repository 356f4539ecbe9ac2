/*
 * Converts a schedule's transition children to and from one comma-separated string of
 * time=definition pairs. getValue walks the children in CoreNode.sort order and writes each time
 * string followed by the referenced definition's name, or null when none is set. setValue deletes
 * every existing child and rebuilds the schedule from the string, inserting each pair through
 * CoreScheduleNode.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class ScheduleTransitionsValueBinder extends ValueBinder
{

    private static final CJTrace trace = new CJTrace(ScheduleTransitionsValueBinder.class);

    public String getValue(Association assoc)
    {
        ArrayList tnodes = (ArrayList)CoreNode.sort(((CoreAssociation)assoc).getNode().getChildren());
        // No transitions yields the empty string, which setValue turns back into an empty schedule
        // because the tokenizer finds no tokens.
        if(tnodes.size() == 0)
            return "";
        StringBuffer sbuf = new StringBuffer(tnodes.size() * 20);
        for(Iterator e = tnodes.iterator(); e.hasNext();)
            try
            {
                CoreTimeNode tn = (CoreTimeNode)e.next();
                sbuf.append(tn.getValueString());
                sbuf.append('=');
                if(tn.getAttribute(CoreNode.DEFINITION) != null && !"".equals(tn.getAttribute(CoreNode.DEFINITION)))
                    sbuf.append(tn.getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName());
                else
                    sbuf.append("null");
                // The separator goes only between entries, so two transitions give T1=A,T2=null
                // with no trailing comma.
                if(e.hasNext())
                    sbuf.append(',');
            }
            catch(CoreNotFoundException ex)
            {
                trace.error(ex.toString());
            }

        return sbuf.toString();
    }

    public void setValue(Association assoc, String value)
    {
        // A CJException at any step is only traced; children already deleted and transitions
        // already inserted stay as they are.
        try{
        CoreAssociation coreAssoc = (CoreAssociation)assoc;
        ArrayList oldNodes =(ArrayList)coreAssoc.getNode().getChildren();
        CoreNode transNode;
        if(oldNodes.size() > 0)
        {
            for(Iterator e = oldNodes.iterator(); e.hasNext();)
            {
              transNode = (CoreNode) e.next();
              transNode.delete();
            }
        }
        // Each token is split at its first '=', so every token must contain one; the token
        // T=Occupied gives time T and value Occupied.
        StringTokenizer st = new StringTokenizer(value,",");
        while (st.hasMoreTokens())
        {
            String s=st.nextToken();
            int eqPos = s.indexOf('=');
            String time = s.substring(0,eqPos);
            String val = s.substring(eqPos+1);
            if(trace.general)
                trace.info("time=" + time + "  val=" + val);

            CJTimeContent tc = new CJTimeContent();
            tc.parse(time);
            CoreNode valueNode = null;
            // The literal null inserts a transition with no value node; any other name is resolved
            // under allowedValues, three parents up from the schedule node.
            if (!val.equals("null"))
                valueNode = coreAssoc.getNode().evalToNode("~parent/~parent/~parent/allowedValues/" + val); 
            CoreScheduleNode.insertTransitionNodeIntoSchedule(coreAssoc.getNode(),valueNode,tc);
        }
        }
        catch(CJException ex)
        {
           trace.error("Cannot set default schedule " + ex);
        }
    }

}
