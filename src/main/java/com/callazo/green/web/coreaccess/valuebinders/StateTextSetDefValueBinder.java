package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lists state choices for a state-text set definition. It refreshes the definition's children
 * before reading them and falls back to plain numbers when the definition yields nothing usable.
 * getElements decides whether the parent is multi-state, then relies on getChildren and
 * getKeyString through the superclass. Multi-state numbering starts at 1; otherwise it starts at
 * 0.
 */
public class StateTextSetDefValueBinder extends SetDefValueBinder
{

    private static final CJTrace trace = new CJTrace(com.callazo.green.web.coreaccess.valuebinders.StateTextSetDefValueBinder.class);
    /**
     * getElements sets this to true once it sees a parent with number_of_states, and it is never
     * reset to false on this instance.
     */
    boolean isMultiState;

    public StateTextSetDefValueBinder()
    {
        isMultiState = false;
        setNullable(true);
    }

    public StateTextSetDefValueBinder(boolean nullable)
    {
        isMultiState = false;
        setNullable(nullable);
    }

    protected String getKeyString(CoreNode node, NodeAttribute key)
    {

        try
        {
            // In multi-state mode a SORT key is shifted to 1-based, so sort 0 gives key 1. This
            // applies only when the key attribute is set to SORT, since the default key is KEY. A
            // non-numeric value falls back to the raw attribute string.
            int val = node.getIntAttribute(key);
            if(isMultiState && key == CoreNode.SORT)
                return Integer.toString(val + 1);
            else
                return Integer.toString(val);
        }
        catch(Throwable t)
        {
            return node.getAttribute(key);
        }
    }

    protected List getChildren(SetDefinitionAssociation assoc)
    {

        List mychildren = super.getChildren(assoc);
        CoreSetDefinitionAssociation coreAssoc = (CoreSetDefinitionAssociation)assoc;

        try
        {
        // With no children, the definition is refreshed and its children are read again, unsorted.
        // Otherwise the definition is refreshed when it has ACCESS, or else each child is
        // refreshed, because the for-update calls makeFresh after each assignment. Refresh
        // failures are ignored.
        if(mychildren.size() == 0)
        {
            coreAssoc.getNode().makeFresh(0);
            mychildren = coreAssoc.getNode().getChildren();
        }
        else
            if(coreAssoc.getNode().hasAttribute(CoreNode.ACCESS))
                coreAssoc.getNode().makeFresh(0);
            else
            {
                CoreNode child;
                for(Iterator iter = mychildren.iterator(); iter.hasNext(); child.makeFresh(0))
                    child = (CoreNode)iter.next();

            }
        }
        catch (CJException e){ }
        return mychildren;
    }

    public LinkedHashMap getElements(SetDefinitionAssociation assoc)
    {

        CoreNode parent = null;
        try
        {
            parent = ((CoreSetDefinitionAssociation)assoc).getNode().getParent();
        }
        catch(CJRuntimeException e)
        {
            return new LinkedHashMap();
        }
        if(parent.hasChild("number_of_states"))
            isMultiState = true;

        LinkedHashMap element = super.getElements(assoc);
        // Falls back when the map is empty or holds a single placeholder entry, such as the empty
        // key added for nullable binders.
        if(element.size() <= 1 && (element.size() == 0 || element.containsValue("null ") || element.containsKey("")))
        {
            int size = 2;
            int maxlength = 50;

            // For multi-state parents the count is read from number_of_states and capped by
            // MAXLENGTH on state_text, default 50. A missing child leaves the values reached so
            // far in place.
            if(isMultiState)
            {
                size = 0;
                CoreNode states = null;
                try
                {
                    states = parent.getChild("number_of_states");
                    try
                    {
                        states.makeFresh(0);
                    }
                    catch(CJException e) { }
                    if(states.getValueString() != null)
                        size = Integer.parseInt(states.getValueString());

                    CoreNode state_text = parent.getChild("state_text");
                    maxlength = state_text.getIntAttribute(CoreNode.MAXLENGTH, maxlength);
                }
                catch(CoreNotFoundException cnfe) { }
            }

            if(size > maxlength)
            {
                if(trace.general)
                    trace.info("Number_Of_States was " + size + " only reading " + maxlength + " entries.  If you need more, edit the maxlength on the state_text property in mcbs.xml or on the core node itself for quick testing.");
                size = maxlength;
            }

            // Numbers are added after any placeholder. Without multi-state the result is 0 and 1;
            // number_of_states 3 gives 1, 2 and 3, each used as both key and display.
            for(int i = 0; i < size; i++)
                if(isMultiState)
                    element.put(Integer.toString(i + 1), Integer.toString(i + 1));
                else
                    element.put(Integer.toString(i), Integer.toString(i));

        }

        return element;
    }
}
