package com.callazo.green.report.layout;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.RequireHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A restriction from a report layout, backed by a core node. Realizability is worked out once at
 * construction from the param node and is not recomputed when values change later.
 */
public class Restrict
{
    private final static CJTrace trace = new CJTrace(Restrict.class);

    // control bundle extensions
    private String referenceName;
    private String className;
    private String param;
    private String value;
    private String operationName;
    private List<Restrict> childRestrictions;
    private List<Restrict> macroRestrictions; //Restriction list that comes from a "restriction macro"

    private boolean realizable = false; // has a value in the control bundle or is obtained from java parameter
    private boolean required = false; // must be specified to produce a meaningful result
    private boolean hasList;
    private CoreNode valueNode;

    private String description_key;
    private String description_type;

    //Used for lookups
    private CoreNode paramNode;
    private CoreNode reportLayoutNode;

    /**
     * Keys and values are the same; the map is only used as a set of the operation names that
     * isValidOperation accepts. "link" is not in it.
     */
    private static HashMap<String, String> operationMap = new HashMap<String, String>();
    static {
        operationMap.put("and", "and");
        operationMap.put("or", "or");
        operationMap.put("not", "not");
        operationMap.put("pattern-match", "pattern-match");
        operationMap.put("field-exists", "field-exists");
        operationMap.put("before", "before");
        operationMap.put("after", "after");
        operationMap.put("list-contains", "list-contains");
    }

    CoreNode restrictNode;

    /**
     * Any CoreNotFoundException raised while working out realizability is caught, so the object is
     * still built but left unrealizable; the required flag may already be set by then.
     */
    protected Restrict(CoreNode restrictNode, CoreNode paramNode, CoreNode reportLayoutNode) throws RestrictionInstantiationException
    {
        this.restrictNode = restrictNode;
        referenceName = restrictNode.getReferenceName();
        className = restrictNode.getAttribute(CoreNode.CLASS);
        param = restrictNode.getAttribute(CoreNode.PARAM);
        value = restrictNode.getValueString();
        operationName = restrictNode.getAttribute(CoreNode.OPERATION);
        description_key = restrictNode.getAttribute(CoreNode.DESCRIPTION_KEY);
        description_type = restrictNode.getAttribute(CoreNode.DESCRIPTION_TYPE);
        //Store these for lookups on parameter values
        this.paramNode = paramNode;
        this.reportLayoutNode = reportLayoutNode;
        childRestrictions = new ArrayList<Restrict>();

        try
        {
            if(restrictNode.hasAttribute(CoreNodeConstants.REQUIRED))
                required = Boolean.valueOf(restrictNode.getAttribute(CoreNodeConstants.REQUIRED));

            // With both param and value set, the layout's value is kept and the parameter only
            // switches the restriction on. A null parameter value counts as false.
            if (param != null && value != null)
            {
                //If both 'param' and 'value' are set, this restrict only gets applied if the parameter value is "true"
                if("true".equalsIgnoreCase(paramNode.getChild(param).getValueString()))
                    realizable = true;

            }
            else if(param != null)
            {
                //If only param is set and this param is a list node, make restrict realizable if it has children
                valueNode = paramNode.getChild(param);
                // Node type 503 marks a list parameter. It is realizable only when it has
                // children, and its entries are read later through getChildStringValueList.
                if (valueNode.getNodeType() == 503)
                {
                    realizable = valueNode.hasChildren();
                    hasList = true;
                }
                else
                {
                    // A plain parameter's value replaces the null value from the layout.
                    value = paramNode.getChild(param).getValueString();
                    realizable = true;
                }
            }
            else
            {
                // A link restriction becomes realizable only if its macro target has at least one
                // restrict child (see initMacroRestrictions).
                if(operationName != null && operationName.equalsIgnoreCase("link"))
                {
                    //Next, check if there are child restrictions in this control bundle's macros directory
                    initMacroRestrictions();
                }
                else if(operationName != null)
                {
                    realizable = true; //this is it's own restriction from the layout and it's realizable
                }
                else
                {
                    if(trace.general)
                        trace.error("operation name not specified on restriction");
                }
            }

            // Global requires can only clear realizability here, never set it.
            realizable &= RequireHelper.checkGlobalRequires(restrictNode, true);

            //Next, look for an attribute to control realizability from a param value.
            //e.g. enable-param="pdf_costDetail" enable-value="If_Data" requires parameter value
            //e.g. enable-param="pdf_costDetail" requires parameter of Boolean when enable-value not specified
            checkRealizableFromEnableParam(restrictNode, paramNode);
        }
        catch(CoreNotFoundException cnfe)
        {
            // This is not an error condition - it just means something was missing - either an attribute or a restriction child
            // the restriction is still created but not realizable (but may still be required!)
            realizable = false;
        }
    }

    /**
     * Only acts when enable-param is present. With enable-value, the parameter's string must match
     * it exactly, case included. Without it, the parameter must convert to true. A missing or
     * non-boolean parameter leaves the restriction unrealizable.
     */
    void checkRealizableFromEnableParam(CoreNode restrictNode, CoreNode paramNode)
    {
        if(restrictNode.hasAttribute(CoreNodeConstants.ENABLE_PARAM))
        {
            String enableParamName = restrictNode.getAttribute(CoreNodeConstants.ENABLE_PARAM);
            boolean hasEnableValue = restrictNode.hasAttribute(CoreNodeConstants.ENABLE_VALUE);
            try
            {
                if(hasEnableValue)
                {
                    String enableValue = restrictNode.getAttribute(CoreNodeConstants.ENABLE_VALUE);
                    String paramValue = paramNode.getChild(enableParamName).getValueString();
                    realizable = enableValue != null && enableValue.equals(paramValue);
                }
                else
                {
                    realizable = paramNode.getChild(enableParamName).asBoolean().getValue();
                }
            }catch(CoreNotFoundException | CJDataValueException nfe)
            {
                realizable = false;
            }
        }
    }

    /**
     * Builds a new restrict child node (type 59) under parentNode. A null referenceName gets a
     * unique "restrict..." name. The param, paramNode and reportLayoutNode fields stay null, so
     * realizable stays false and link macros cannot be resolved.
     */
    protected Restrict(CoreNode parentNode, String className, String value, String operationName, String referenceName) throws CJDataValueException
    {
        this.className = className;
        this.value = value;
        this.operationName = operationName;
        childRestrictions = new ArrayList<Restrict>();
        restrictNode = parentNode.createChild(ReportColumn.RESTRICT_TYPE, referenceName == null ? parentNode.makeUniqueRefName("restrict") : referenceName);
        restrictNode.setAttribute(CoreNodeConstants.OPERATION, operationName);
        if(className != null)
            restrictNode.setAttribute(CoreNodeConstants.CLASS, className);
        // A null value leaves the node without a value string.
        setValue(value);
    }

    public String getReferenceName()
    {
        return restrictNode.getReferenceName();
    }

    /**
     * Reads the node, so it can differ from the className field cached at construction.
     */
    public String getClassName()
    {
        return restrictNode.getAttribute(CoreNodeConstants.CLASS);
    }

    public void setClassName(String className) throws CJDataValueException
    {
        restrictNode.setAttribute(CoreNodeConstants.CLASS, className);
    }

    /**
     * Get the parameter (user input) for the restriction
     *
     * @return paramater name
     */
    public String getParam()
    {
        return param;
    }

    /**
     * Get the value for the restriction
     *
     * @return value string for the restriction
     */
    public String getValue()
    {
        return value;
    }

    /*
    sets the value of the (restrict) tag and also the value of this object.
     */
    public void setValue(String value)
    {
        if(value != null)
        {
            restrictNode.setValueString(value);
            this.value = value;
        }
    }

    public boolean isValidOperation(String operationName)
    {
        return operationMap.containsKey(operationName);
    }
    /*
    gets and sets the value for attribute operation in the restriction section
     */
    public String getOperationName()
    {
        return restrictNode.getAttribute(CoreNodeConstants.OPERATION);
    }
    public void setOperationName(String operationName) throws CJDataValueException
    {
        restrictNode.setAttribute(CoreNodeConstants.OPERATION, operationName);
    }

    public String getTimeUnits()
    {
        return restrictNode.getAttribute(CoreNodeConstants.TIME_UNITS);
    }

    public String getTimePeriod()
    {
        return restrictNode.getAttribute(CoreNodeConstants.TIME_PERIOD);
    }

    public String getTimeOfDayStart()
    {
        return restrictNode.getAttribute(CoreNodeConstants.TIME_OF_DAY_START);
    }

    public String getTimeOfDayEnd()
    {
        return restrictNode.getAttribute(CoreNodeConstants.TIME_OF_DAY_END);
    }

    public String getLocationPath()
    {
        return restrictNode.getAttribute(CoreNodeConstants.LOCATION_PATH);
    }

    public void setTimeUnits(String timeUnits) throws CJDataValueException
    {
        restrictNode.setAttribute(CoreNodeConstants.TIME_UNITS,timeUnits);
    }

    public void setTimePeriod(String timePeriod) throws CJDataValueException
    {
        restrictNode.setAttribute(CoreNodeConstants.TIME_PERIOD,timePeriod);
    }

    public void setTimeOfDayStart(String timeOfDayStart) throws CJDataValueException
    {
        restrictNode.setAttribute(CoreNodeConstants.TIME_OF_DAY_START,timeOfDayStart);
    }

    public void setTimeOfDayEnd(String timeOfDayEnd) throws CJDataValueException
    {
        restrictNode.setAttribute(CoreNodeConstants.TIME_OF_DAY_END,timeOfDayEnd);
    }

    public void setLocationPath(String locationPath) throws CJDataValueException
    {
        restrictNode.setAttribute(CoreNodeConstants.LOCATION_PATH, locationPath);
    }

    /**
     *
     * @return list of child restrictions
     */
    public List getChildRestrictions()
    {
        return childRestrictions;
    }

    /**
     * Returns the first child with a matching reference name, or null if none match.
     */
    public Restrict getChildByName(String refName)
    {
        Iterator<Restrict> iterator = childRestrictions.iterator();
        while (iterator.hasNext())
        {
            Restrict restrict = iterator.next();
            if(restrict.getReferenceName().equals(refName))
                return restrict;
        }
        return null;
    }

    public void addRestriction(Restrict restriction)
    {
        childRestrictions.add(restriction);
    }

    /**
     * Removes only the first child whose value equals restrictionValue. A child with a null value
     * throws NullPointerException here. If the core delete fails, the child stays in the list, so
     * the list and the core stay consistent.
     */
    public void deleteRestriction(String restrictionValue)
    {
        Restrict restrictToRemove = null;
        Iterator iter = childRestrictions.iterator();
        while(iter.hasNext())
        {
            Restrict nextRestrict = (Restrict)iter.next();
            if(nextRestrict.getValue().equals(restrictionValue))
            {
                restrictToRemove = nextRestrict;
                break;
            }
        }
        if(restrictToRemove != null)
        {
            try
            {
                restrictToRemove.deleteFromCore();
                childRestrictions.remove(restrictToRemove);
            }
            catch(CoreDatabaseException cde)
            {
                trace.error("Unable to remove delete restriction from Core: " + cde.getMessage());
            }
        }
    }

    private void deleteFromCore() throws CoreDatabaseException
    {
        if(restrictNode != null)
            restrictNode.delete();
    }

    /**
     * Returns true if a restriction has child restrictions
     *
     * @return boolean
     */
    public boolean hasChildren()
    {
        return childRestrictions.size() > 0;
    }

    /**
     * Return true if the restriction can be implemented
     */
    public boolean isRealizable()
    {
        return realizable;
    }

    /**
     * Return true if the restriction attribute "required" is set to true, indicating that the restriction must be defined
     * in order for the query to return a meaningful result. Users can bypass the requirement and not supply data and
     * get back a result but it may be of limited value
     */
    public boolean isRequired()
    {
        return required;
    }

    public CoreNode getRestrictNode()
    {
        return restrictNode;
    }

    public String getDescriptionKey()
    {
        return description_key;
    }

    public String getDescriptionType()
    {
        return description_type;
    }

    public boolean isHasList()
    {
        return hasList;
    }

    /**
     * Returns an empty list unless this restriction came from a list-type parameter. The values
     * come back in the node's sorted child order.
     */
    public List getChildStringValueList()
    {
        ArrayList retVal = new ArrayList();
        if(isHasList())
        {
            if(valueNode != null)
            {
                Iterator iterator = valueNode.getSortedChildren().iterator();
                while (iterator.hasNext()) {
                    CoreNode node = (CoreNode)iterator.next();
                    retVal.add(node.getValueString());
                }

            }
        }
        return retVal;
    }

    /**
     * Loads the macros on first call and can return an empty list. Calling it may also set
     * realizable to true.
     */
    public List getMacroRestrictions()
    {
        initMacroRestrictions();
        return macroRestrictions;
    }

    /**
     * Runs only once, because the list is non-null after the first call even when loading fails.
     * Without a target attribute, or when the target is not a child of the report layout, the list
     * stays empty.
     */
    private void initMacroRestrictions()
    {
        if(macroRestrictions != null) return;
        macroRestrictions = new ArrayList<>();

        CoreNode macroRestrictParent = null;
        try
        {
            String linkReference = restrictNode.getAttribute(CoreNode.TARGET);
            if(linkReference == null)
            {
                return;
            }

            macroRestrictParent = reportLayoutNode.getChild(linkReference);
        }
        catch(CoreNotFoundException cnfe)
        {
            return;
        }

        //Create restrictions for each of the macro restrictions and sort into order
        List macroRestrictNodes = macroRestrictParent.getChildrenByType(ReportColumn.RESTRICT_TYPE);
        // Sorted so that macro restrictions are kept in their core order.
        CoreNodeUtility.sort(macroRestrictNodes);
        Iterator iterator = macroRestrictNodes.iterator();
        while (iterator.hasNext())
        {
            CoreNode macroRestrictNode = (CoreNode)iterator.next();
            Restrict macroRestrict = null;
            try
            {
                macroRestrict = new Restrict(macroRestrictNode, paramNode, reportLayoutNode);
            }
            catch(RestrictionInstantiationException rie)
            {
                //some problem with rule for restriction - don't fail because
                //whole report might still execute if this restriction is dropped.
            }
            // A macro whose construction failed is still added as null, so callers must allow null
            // entries.
            macroRestrictions.add(macroRestrict);
            // Any restrict child in the macro makes the link realizable, even if the macro
            // restrictions themselves are not.
            realizable = true;
        }
    }

    /**
     * A CJDataValueException from setAttribute is ignored, so a failed set leaves the old target
     * in place.
     */
    public void setTarget(String macroReferenceName)
    {
        try
        {
            restrictNode.setAttribute(CoreNodeConstants.TARGET, macroReferenceName);
        }
        catch (CJDataValueException e)
        {
            //unexpected
        }
    }
}
