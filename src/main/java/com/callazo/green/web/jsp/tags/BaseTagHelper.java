/*
 * Holds the per-tag state that JSP control tags share: a nine-slot parameter array addressed by
 * the INDEX_ constants, block and primitive names, a value binder and the user session.
 * initialization must run before the registration methods. It finds or creates the user session,
 * resolves the microblock reference name, reads the force-scriptable flag, falls back to the
 * page's microblock name and builds the value binder from its text spec. The registration methods
 * build a reference name and hand it to one ControlDataAccessHelper. setupSingleValuedAssociation
 * picks the id-only, expression or plain-primitive path, and attachVariableState adds state-style
 * updaters that request flags or the session turn on.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.cjx.CjxAssociation;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.ExpressionAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.jsp.controls.MicroBlockContext;
import com.callazo.green.web.jsp.controls.StateStyleUpdater;

import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class BaseTagHelper implements AttributeNameConstants
{
    /**
     * Request-scope attribute names read by attachVariableState; each style is added only when its
     * attribute's value equals the string "true".
     */
    public  static final String SHOW_PARMISMATCH_STATE = "show_parmismatch_state";
    public static final String SHOW_FORCED_STATE = "show_forced_state";
    public  static final String SHOW_LOCKED_STATE = "show_locked_state";
    public static final String SHOW_ALARMED_STATE = "show_alarmed_state";

    private  static final CJTrace trace = new CJTrace(BaseTagHelper.class);

    /**
     * Slots in parameterValues, each one past the previous, so they run from 0 to 8 and fill the
     * nine-slot default array exactly.
     */
    public  static final int INDEX_PRIMID = 0;
    public  static final int INDEX_CONTROLID = INDEX_PRIMID + 1;
    public  static final int INDEX_EDITABLE = INDEX_CONTROLID + 1;
    public  static final int INDEX_DISABLED = INDEX_EDITABLE + 1;
    public  static final int INDEX_TABINDEX = INDEX_DISABLED + 1;
    public  static final int INDEX_CATEGORY = INDEX_TABINDEX + 1;
    public  static final int INDEX_USER_CATEGORY = INDEX_CATEGORY + 1;
    public  static final int INDEX_CONTROL_INFO = INDEX_USER_CATEGORY + 1;
    public static final int INDEX_UPDATEID = INDEX_CONTROL_INFO + 1;

    /**
     * Highest slot this class uses, 8 by the chain above; any array given to
     * setParameterValueArray needs at least LAST_BASE_INDEX + 1 slots for the fixed-index
     * accessors to work.
     */
    public  static final int LAST_BASE_INDEX = INDEX_UPDATEID;

    /**
     * define parm names here, we'll make indexed parameter arrays for the binder
     * @param paramNames
     */
    public  static void initBaseParamNames(String[] paramNames)
    {
        // The caller's array needs at least nine slots; these names are the same keys that
        // setParameters reads, except controlinfo and updateid, which it does not read.
        paramNames[INDEX_PRIMID] = "primid";
        paramNames[INDEX_CONTROLID] = "controlid";
        paramNames[INDEX_EDITABLE] = "editable";
        paramNames[INDEX_DISABLED] = "disabled";
        paramNames[INDEX_TABINDEX] = "tabindex";
        paramNames[INDEX_CATEGORY] = "category";
        paramNames[INDEX_USER_CATEGORY] = "usercategory";
        paramNames[INDEX_CONTROL_INFO] = "controlinfo";
        paramNames[INDEX_UPDATEID] = "updateid";
    }

    public  static boolean verboseCode = false;

    /**
     * Request-scope attribute; when present its value must be a Boolean, because initialization
     * casts it.
     */
    public  static final String KEY_FORCE_SCRIPTABLE = "forcescriptable";

    /**
     * Each occurrence in a reference name is replaced by mbReferenceName in replacePlaceholder.
     */
    public static final String KEY_MB_PLACEHOLDER = "%mb%";

    // beans parameters
    private PlatformUserSession us;
    /**
     * May be filled in by initialization from the request's MicroBlockContext when no tag value
     * was set.
     */
    private String blockname;
    /**
     * Set to null at the start of each initialization and stays null when the location is invalid,
     * which turns off %mb% substitution in registerPrimitive.
     */
    private String mbReferenceName;
    private String primname;
    /**
     * Text spec turned into valuebinderObject by initialization; null or empty leaves
     * valuebinderObject as it was.
     */
    private String valuebinder;
    private ValueBinder valuebinderObject;
    private String scriptable;

    /**
     * Holds the values behind the INDEX_ accessors; reset replaces it with a fresh array of the
     * same length.
     */
    private String[] parameterValues = new String[9];

    /**
     * When true, getScriptable returns "true" whatever scriptable holds; only initialization sets
     * it, and neither reset nor release clears it.
     */
    private boolean forceScriptable = false;

    /**
     * Every registration and binder-creation call in this class goes through this one instance.
     */
    private ControlDataAccessHelper dataAccessHelper = new ControlDataAccessHelper();

    private Object selectObject;


    /**
     * Created lazily by ensureHoverPropResource and then reused for every state updater this
     * helper builds.
     */
    private PropertyResource hoverPropResource;

    public BaseTagHelper()
    {
    }


    //****************************** Begin Property Accessors  ********************

    public void setBlockname(String value)
    {
        blockname = value;
    }

    public void setPrimname(String value)
    {
        primname = value;
    }

    /**
     *  not used in the interface to ControlML, it is set by code
     *  - the primative id of the prim
     * @param value the primative id
     */
    public void setPrimid(String value)
    {
        // Stored in the shared parameter array, so getParameter(INDEX_PRIMID) and getPrimid see
        // the same value.
        setParameter(INDEX_PRIMID, value);
    }

    /**
     *  not used in the interface to ControlML, it is set by code
     *  - the controlid of the control
     * @param value the control id
     */
    public void setControlid(String value)
    {
        setParameter(INDEX_CONTROLID, value);
    }

    public void setEditable(String value)
    {
        setParameter(INDEX_EDITABLE, value);
    }


    public void setDisabled(String value)
    {
        setParameter(INDEX_DISABLED, value);
    }

    public void setTabindex(String value)
    {
        setParameter(INDEX_TABINDEX, value);
    }

    public void setCategory(String value)
    {
        setParameter(INDEX_CATEGORY, value);
    }

    public void setUsercategory(String value)
    {
        setParameter(INDEX_USER_CATEGORY, value);
    }

    public void setValuebinder(String value)
    {
        valuebinder = value;
    }

    /**
     *  Set the value binder object.
     * @param binder
     */
    public void setValuebinderObject(ValueBinder binder)
    {
        valuebinderObject = binder;
    }

    public void setUs(PlatformUserSession us)
    {
        this.us = us;
    }

    public void setScriptable(String value)
    {
        scriptable = value;
    }
    
    public void setControlinfo(String value)
    {
        setParameter(INDEX_CONTROL_INFO, value);
    }

    public void setUpdateid(String value)
    {
        setParameter(INDEX_UPDATEID, value);
    }

    public void setSelect(Object select)
    {
        selectObject = select;
    }


    //***************************** Begin Property Accessors  *********************

    public String getBlockname()
    {
        return blockname;
    }

    public String getPrimname()
    {
        return primname;
    }

    public String getPrimid()
    {
        return getParameter(INDEX_PRIMID);
    }

    public String getControlid()
    {
        return getParameter(INDEX_CONTROLID);
    }

    public String getEditable()
    {
        return getParameter(INDEX_EDITABLE);
    }

    public String getDisabled()
    {
        return getParameter(INDEX_DISABLED);
    }

    public String getTabindex()
    {
        return getParameter(INDEX_TABINDEX);
    }

    public String getCategory()
    {
        return getParameter(INDEX_CATEGORY);
    }

    public String getUsercategory()
    {
        return getParameter(INDEX_USER_CATEGORY);
    }

    public String getValuebinder()
    {
        return valuebinder;
    }

    /**
     *  Get the value binder object(s)
     * @return
     */
    public ValueBinder getValuebinderObject()
    {
        return valuebinderObject;
    }

    public PlatformUserSession getUs()
    {
        return us;
    }

    public String getScriptable()
    {
        // A forced flag from the request wins over the tag's own scriptable value.
        if (forceScriptable)
            return "true";

        return scriptable;
    }

    public String getControlinfo()
    {
        return getParameter(INDEX_CONTROL_INFO);
    }

    public String getUpdateid()
    {
        return getParameter(INDEX_UPDATEID);
    }

    public String getMbReferenceName()
    {
        return mbReferenceName;
    }

    public Object getSelect()
    {
        return selectObject;
    }

    public void setParameterValueArray(String[] parameterVals)
    {
        // The reference is stored as given, so later writes through setParameter also show up in
        // the caller's array.
        parameterValues = parameterVals;
    }

    public String[] getParameterValueArray()
    {
        return parameterValues;
    }
    //***************************** Begin Property Accessors  ************ End ****

    public void setParameter(int index, String value)
    {
        // The index must be below the current array length, or Java throws
        // ArrayIndexOutOfBoundsException.
        parameterValues[index] = value;
    }

    public String getParameter(int index)
    {
        return parameterValues[index];
    }

    /**
     * Implement this to get and set parameters to indexed values
     * @param params
     */
    public void setParameters(Hashtable params)
    {
        // A missing key yields null and clears that slot, and any value that is not a String fails
        // the cast; scriptable goes to its field, not the array, and controlinfo and updateid are
        // left untouched.
        setControlid((String) params.get("controlid"));
        setPrimid((String)params.get("primid"));
        setEditable((String) params.get("editable"));
        setDisabled((String) params.get("disabled"));
        setTabindex((String) params.get("tabindex"));
        setCategory((String) params.get("category"));
        setUsercategory((String) params.get("usercategory"));
        setScriptable((String) params.get("scriptable" ));
    }

    /**
     * Performs necessary initialization work.
     * @throws javax.servlet.jsp.JspException
     */
    public void initialization(PageContext pageContext)
            throws JspException
    {
        //Get usersession from the pagecontext.
        us = (PlatformUserSession)pageContext.getAttribute("usersession");

        // Cleared first so a name from an earlier use of this helper cannot leak into
        // replacePlaceholder if the lookup below fails.
        mbReferenceName = null;

        //If usersession is null, the engine did not initialize one.  Go ahead and
        //make one based on the request.
        if(us == null)
        {
            try
            {
                // A CJSequenceException is rethrown as is so callers still see the
                // page-out-of-date case; every other failure is wrapped in a JspException.
                HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
                us = PlatformUserSession.findCurrentSession(req);
                us.ensureRequestCurrent(req);
            } catch(Exception ex)
            {
                if (ex instanceof CJSequenceException)
                {
                    throw (CJSequenceException)ex;
                }
                throw new JspException("Could not get the user session that contains the primitivebinder" + ex.getMessage(), ex);
            }
            // Stored on the page so later tags on the same page find the session without another
            // lookup.
            pageContext.setAttribute("usersession", us);
        }

        // get the micro block name
        CoreDataSession cs = null;
        try
        {
            // A session with an associator lends its own core data session, which the finally
            // block leaves open; otherwise a new one is opened here and closed in finally.
            cs = us.hasAssociator() ? us.getAssociator().getCoreDataSession() : CoreDataSession.open(us);
            mbReferenceName = us.getLocationObject().getInstanceLocationNode(cs).getReferenceName();
        }
        catch (CoreDatabaseException e)
        {
            String msg = "cannot open core data session";
            trace.error(msg, e);
            // A database failure while opening or reading is logged and rethrown as
            // CoreIntegrityException, ending initialization.
            throw new CoreIntegrityException(msg, e);
        }
        catch (InvalidLocationException e)
        {
            // Only logged: initialization goes on with mbReferenceName still null, so %mb%
            // placeholders are left in reference names.
            trace.error("bad location", e);
        }
        finally
        {
            // Closes only a session opened in this method; the associator's session belongs to the
            // associator.
            if (cs != null && !us.hasAssociator())
                cs.close();
        }

        //Check for forcing-scriptable
        if(pageContext.getAttribute(KEY_FORCE_SCRIPTABLE, PageContext.REQUEST_SCOPE) != null)
        {
            // When the attribute is absent, forceScriptable keeps whatever value it already had.
            forceScriptable = ((Boolean)pageContext.getAttribute(KEY_FORCE_SCRIPTABLE, PageContext.REQUEST_SCOPE)).booleanValue();
        }

        //Get the name of the micro-block to which our properties belong.
        //It could be null if this is not used in a microblock context.
        Object cjMBPropertyPage = pageContext.getAttribute("cjMBPropertyPage", PageContext.REQUEST_SCOPE);
        String cjMicroBlockName = null;

        if (cjMBPropertyPage != null && cjMBPropertyPage instanceof MicroBlockContext)
            cjMicroBlockName = ((MicroBlockContext)cjMBPropertyPage).getMicroBlockName();

        // An empty microblock name is treated the same as no microblock context.
        if (cjMicroBlockName != null && cjMicroBlockName.length() == 0)
        {
            cjMicroBlockName = null;
        }
        // A blockname set by the tag wins; the page's microblock name is only a fallback.
        if (blockname == null && cjMicroBlockName != null)
        {
            blockname = cjMicroBlockName;
        }

        if(valuebinder != null && !valuebinder.equals(""))
        {
            try
            {
                valuebinderObject = createValueBinder(valuebinder);
            } catch(Exception e)
            {
                // valuebinder is cleared before throwing, so getValuebinder returns null
                // afterwards; the cause is not chained, and only its toString appears in the
                // message.
                String failedBinder = valuebinder;
                valuebinder = null;
                throw new JspException("Error loading valuebinder named: " + failedBinder + "  " + e.toString());
            }
        }
    }

    /**
     * Make sure we have property resource for updating hover text.
     */
    private void ensureHoverPropResource()
    {
        if(hoverPropResource == null)
        {
            // Built once per helper from the operator's locale, so the session must be set and
            // have an operator.
            hoverPropResource = new PropertyResource(us.getOperator().getUserLocale(), "HoverText");
        }
    }

    public void release()
    {
        // Clears only the names and binder; the parameter array, session and scriptable value
        // stay, unlike reset.
        this.blockname = null;
        this.primname = null;
        this.valuebinder = null;
        this.valuebinderObject = null;
    }

    // makes new primitive reference
    public Association registerNewPrimitive(PrimitiveAssociator primBinder, String blockName, String primitiveName,
                                String primitiveId, ValueBinder valueBinder)
            throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression
    {
        // Same as the six-argument form with forceUniqueId false.
        return registerNewPrimitive(primBinder, blockName, primitiveName, primitiveId, valueBinder, false);
    }

    // makes new primitive reference or returns cached one
    public Association registerNewPrimitive(PrimitiveAssociator primBinder, String blockName, String primitiveName,
                                String primitiveId, ValueBinder valueBinder, boolean forceUniqueId)
            throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression
    {
        // Names pass through unchanged here, with no block prefix and no %mb% substitution, unlike
        // registerPrimitive.
        return dataAccessHelper.registerNewPrimitive(primBinder, blockName, primitiveName, primitiveId, valueBinder, forceUniqueId);
    }

    /**
     * Registers a primitive from a control, or gets the association from the cache if it exists.
     *
     * @param primBinder - need this to log the error, could be null...
     * @param primitiveName - value of the name= attribute of the tag.
     * @param primitiveId - value of the primid= attribute of the tag.
     *
     */
    public SingleValuedAssociation registerPrimitive(PrimitiveAssociator primBinder, String blockName,
                                String primitiveName, String primitiveId, ValueBinder valueBinder)
            throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression
    {
        return registerPrimitive(primBinder, blockName, primitiveName, primitiveId, valueBinder, false);
    }

    // makes new primitive reference or returns cached one
    public SingleValuedAssociation registerPrimitive(PrimitiveAssociator primBinder, String blockName,
                                String primitiveName, String primitiveId, ValueBinder valueBinder, boolean forceUniqueId)
            throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression
    {
        SingleValuedAssociation mPrimitiveRegistration = null;
        // Starts empty, so a null primitiveName hands "" to registerHelper rather than null.
        String mPrimitiveRefName = "";
        if (primitiveName != null)
        {
            if (blockName != null)
            {
                // A leading '/' marks an absolute name and the block is ignored: block "B1" with
                // prim "x" gives "B1/x", while prim "/B2/x" stays "/B2/x".
                if (primitiveName.indexOf('/')==0)
                    mPrimitiveRefName = primitiveName;
                else
                    mPrimitiveRefName = blockName + "/" + primitiveName;
            }
            else
                mPrimitiveRefName = primitiveName;

            // some properties pages use %mb% to indicate the Microblock
            if (mbReferenceName != null)
                mPrimitiveRefName = replacePlaceholder(mPrimitiveRefName);
        }

        // Use control data access helper to register the primitive.
        mPrimitiveRegistration = dataAccessHelper.registerHelper(primBinder, mPrimitiveRefName, primitiveId, valueBinder, forceUniqueId);

        return mPrimitiveRegistration;
    }

    // makes new Cjx reference or returns cached one
    public CjxAssociation registerCjxAssociation(PrimitiveAssociator primBinder, String primitiveId, ValueBinder valueBinder)
            throws CJPrimitiveRegistrationException
    {
        return dataAccessHelper.registerCjxAssociation(primBinder, primitiveId, valueBinder);
    }

    // makes new SetDefinition reference or returns cached one
    public SetDefinitionAssociation registerSetDefinition(PrimitiveAssociator primBinder, String expression, SetDefinitionValueBinder valueBinder, String setdefid)
            throws CJPrimitiveRegistrationException
    {
        // Registers from an expression string, while the overload below starts from an existing
        // association.
        return dataAccessHelper.registerSetDefinition(primBinder, expression, valueBinder, setdefid);
    }

    // makes new SetDefinition reference or returns cached one with an association
    public SetDefinitionAssociation registerSetDefinition(PrimitiveAssociator primBinder, SingleValuedAssociation originalPrimReg, SetDefinitionValueBinder valueBinder, String setdefid)
            throws CJPrimitiveRegistrationException
    {
        return dataAccessHelper.registerSetDefinition(primBinder, originalPrimReg, valueBinder, setdefid);
    }

    // make boolean from string - returns true if str == "true", false otherwise
    public static boolean stringToBoolean(String str)
    {
        // Case-insensitive: "TRUE" gives true, while null, "yes" or "" give false.
        if ((str != null) && ("true".equalsIgnoreCase(str)))
            return true;
        else
            return false;
    }

    // make boolean from string - returns false if str == "false", true otherwise
    public static boolean stringToBooleanDefaultTrue(String str)
    {
        // Only "false" in any case gives false, so null and "" give true.
        if ((str != null) && ("false".equalsIgnoreCase(str)))
            return false;
        else
            return true;
    }

    // verify the page count
    public void verifyPageCount(Integer pageCountInWBS, String pageCountFromReq)
    {
        // A missing request count skips the check entirely.
        if (pageCountFromReq != null)
        {
            // A non-numeric count throws NumberFormatException from the Integer constructor.
            Integer pageCountFromReqInt = new Integer( pageCountFromReq );
            if (trace.verbose)
            {
                trace.info("pageCountInWBS = " + pageCountInWBS + " pageCountFromReqInt = " + pageCountFromReqInt);
            }
            // Throws only when the stored count is strictly greater: stored 5 with request 4
            // throws, 5 with 5 passes, and a null stored count passes.
            if (  ( pageCountInWBS != null ) && ( pageCountInWBS.intValue() > pageCountFromReqInt.intValue() )  )
            {
                if (trace.verbose)
                {
                    trace.info("Throwing Sequence exception");
                }
                throw new CJSequenceException("Page is no longer current - ignore this error");
            }
        }
    }

    public String replacePlaceholder(String input) {
        String retVal = input;
        // Replaces occurrences left to right until none remain: "a/%mb%/%mb%" with "MB7" gives
        // "a/MB7/MB7".
        while ( retVal.indexOf(KEY_MB_PLACEHOLDER) >= 0 ) {
            retVal = retVal.substring(0,retVal.indexOf(KEY_MB_PLACEHOLDER)) +
                    mbReferenceName +  retVal.substring(
                    retVal.indexOf(KEY_MB_PLACEHOLDER) + KEY_MB_PLACEHOLDER.length());
        }

        return retVal;
    }

    public ValueBinder createValueBinder(String commaSeperatedString) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, ClassCastException
    {
        // initialization wraps any of these exceptions in a JspException that names the failed
        // spec.
        return dataAccessHelper.createValueBinder(commaSeperatedString);
    }

    public SetDefinitionValueBinder createSetDefinitionValueBinder(String commaSeperatedString) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, ClassCastException
    {
        return dataAccessHelper.createSetDefinitionValueBinder(commaSeperatedString);
    }

    //Reset this helper so it can be reused.  The control info parameter is kept.
    public void reset()
    {
        // The session is cleared too, so initialization or setUs must run again before methods
        // that need it, such as getErrorMsgText.
        this.us = null;
        blockname = null;
        primname = null;
        valuebinder = null;
        valuebinderObject = null;
        scriptable = null;

        // A null array ends reset early and stays null.
        if(parameterValues == null)
            return;

        String controlType = null;

        // Control info survives reset: with control info "slider" and a nine-slot array, the new
        // array is nine nulls except "slider" at slot 7.
        if (parameterValues[INDEX_CONTROL_INFO] != null)
            controlType = parameterValues[INDEX_CONTROL_INFO];

        parameterValues = new String[parameterValues.length];

        if (controlType != null)
            parameterValues[INDEX_CONTROL_INFO] = controlType;
    }

    // look up the localized text for an error number
    public String getErrorMsgText(int errorNum, String[] parameters)
    {
        // Needs a session; after reset, getUs() is null until initialization or setUs runs again.
        ErrorManager em = getUs().getErrorManager();
        return  ErrorNumber.numberToText(errorNum, em.getUserLanguageResource(), false, parameters);
    }

    /**
     * Create a single valued association given the primitive and the prim binder.  This method deals with the case where the prim name is
     * an expression.
     * @param primBinder
     * @param allowedPrimTypes
     * @throws CJPrimitiveRegistrationException
     */
    public SingleValuedAssociation setupSingleValuedAssociation(PrimitiveBinder primBinder, Set allowedPrimTypes, JavaScriptCodeBuilder builder)
            throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression
    {
        try
        {
            // A null binder is allowed here and in finally, but only the branch with no name and a
            // primid avoids calling it.
            if(primBinder != null)
                primBinder.setAllowedPrimitiveTypes(allowedPrimTypes);

            SingleValuedAssociation primAssociation = null;
            // if we have an id then we need to make sure the variable is scriptable and
            // not use the cache.
            if (getControlid() != null || getPrimid() != null)
                setScriptable("true");

            // With only an id, nothing is registered and the method returns null.
            if(primname == null && getPrimid() != null)
            {
                setScriptable("true");
            }
            else if(primBinder.isExpression(primname) && !(getValuebinderObject() instanceof NoCoreNodeValueBinder))
            {
                // The expression is emitted inside a script block; endScript runs in finally, so
                // the block is closed even when appendPrimitiveExpression throws.
                builder.beginScript();
                try
                {
                    primAssociation = builder.appendPrimitiveExpression(primBinder, blockname, primname,
                            getPrimid());
                    // The generated association id is written back to primid so later getPrimid
                    // calls and updaters refer to it.
                    setPrimid(primAssociation.getId());
                    setScriptable("true");
                }
                finally
                {
                    primBinder.resetAllowedPrimitiveTypes();
                    builder.endScript();
                }
            }
            else
            {
                primAssociation = registerPrimitive(primBinder, blockname, primname, getPrimid(),
                        getValuebinderObject());
                // The builder maps the association's value type to the type name that
                // allowedPrimTypes is checked against.
                String type = builder.getPrimitiveType(primAssociation.getValueType());
                // An empty allowed set accepts any type; otherwise a type missing from the set
                // raises error 3008 with the block, prim and control info.
                if(!allowedPrimTypes.isEmpty() && !allowedPrimTypes.contains(type))
                    throw new CJPrimitiveRegistrationException(3008, new String[]{blockname, primname, getControlinfo()});

                setPrimid(primAssociation.getId());
            }

            return primAssociation;
        }
        finally
        {
            // Always clears the type restriction, even on exceptions, so the next control starts
            // without it.
            if(primBinder != null)
                primBinder.resetAllowedPrimitiveTypes();
        }
    }

    /**
     * Adds one StateStyleUpdater for each request flag that is "true" and a faded one when the
     * session's time machine is started; a null context adds nothing. Each flag attribute is cast
     * to String, so a non-String value throws ClassCastException.
     */
    public void attachVariableState(PageContext context, SingleValuedAssociation primAssociation, PrimitiveBinder primBinder, Writer writer)
    {
        //Attach updaters that will display the status of the variable.
        if(context != null)
        {
            // The hover resource must exist before any updater is built, since each one gets it.
            ensureHoverPropResource();
            boolean useLockedStyle = "true".equals((String) context.getAttribute(SHOW_LOCKED_STATE, PageContext.REQUEST_SCOPE));

            if(useLockedStyle)
            {
                // Each updater takes the updateid parameter and collects microblocks from the
                // association before it is registered.
                StateStyleUpdater lockedUpdater = new StateStyleUpdater(getUpdateid(), StateStyleUpdater.StateType.locked, hoverPropResource);
                lockedUpdater.addAssociationMicroblocks(primAssociation, primBinder);
                registerVariableState(lockedUpdater, primBinder);
            }

            //Now the forced state
            boolean useForceStyle = "true".equals((String) context.getAttribute(SHOW_FORCED_STATE, PageContext.REQUEST_SCOPE));

            if(useForceStyle)
            {
                StateStyleUpdater forcedUpdater = new StateStyleUpdater(getUpdateid(), StateStyleUpdater.StateType.forced, hoverPropResource);
                forcedUpdater.addAssociationMicroblocks(primAssociation, primBinder);
                registerVariableState(forcedUpdater, primBinder);
            }
            //Now the changed state
            boolean useChangedFromDefinitionStyle = "true".equals((String) context.getAttribute(SHOW_PARMISMATCH_STATE, PageContext.REQUEST_SCOPE));

            if(useChangedFromDefinitionStyle)
            {
                StateStyleUpdater changedUpdater = new StateStyleUpdater(getUpdateid(), StateStyleUpdater.StateType.mismatch, hoverPropResource);
                changedUpdater.addAssociationMicroblocks(primAssociation, primBinder);
                registerVariableState(changedUpdater, primBinder);
            }

            //Now the alarmed state
            boolean useAlarmStyle = "true".equals((String) context.getAttribute(SHOW_ALARMED_STATE, PageContext.REQUEST_SCOPE));

            if(useAlarmStyle)
            {
                StateStyleUpdater alarmedUpdater = new StateStyleUpdater(getUpdateid(), StateStyleUpdater.StateType.alarmed, hoverPropResource);
                alarmedUpdater.addAssociationMicroblocks(primAssociation, primBinder);
                registerVariableState(alarmedUpdater, primBinder);
            }

            // Unlike the four styles above, the faded style depends on session state, not a
            // request attribute.
            if(us != null && us.isTimeMachineStarted())
            {
                StateStyleUpdater fadedUpdater = new StateStyleUpdater(getUpdateid(), StateStyleUpdater.StateType.faded, hoverPropResource);
                fadedUpdater.addAssociationMicroblocks(primAssociation, primBinder);
                registerVariableState(fadedUpdater, primBinder);
            }
        }
    }

    /**
     * Each updater is attached to one expression association and to that association's dependants.
     */
    private void registerVariableState(StateStyleUpdater updater, PrimitiveBinder primBinder)
    {
        // An updater with no state contributes no expression and is skipped.
        if(updater.hasState())
        {
            // The updater builds the expression string that is registered below with null block
            // and id and cast to ExpressionAssociation.
            String expressionStr = updater.createExpressionString();

            try
            {
                ExpressionAssociation association = (ExpressionAssociation)dataAccessHelper.registerExpressionPrimitive(primBinder, null, expressionStr, null);

                //Now attach updater to all dependants.
                association.addUpdater(updater);
                // The updater is added to each dependant association found by id as well as to the
                // expression association itself.
                for(String assocId : association.getDependants())
                {
                    Association assoc = primBinder.getAssociationById(assocId);

                    //Association may be null if it is private
                    if(assoc != null)
                        assoc.addUpdater(updater);
                }

                // Only when the updater's state is already true is the expression association
                // handed to makeSynchronizedAddOrChangeValueChange.
                if(updater.getState())
                    primBinder.makeSynchronizedAddOrChangeValueChange(association);
            }
            catch(CJPrimitiveRegistrationException e)
			{
                // A registration failure is only logged, so the page still renders without that
                // state style; SkipExpression is dropped with no log.
                trace.error("Could not create state updater expression using \"" + expressionStr + "\"", e);
			} catch (PrimitiveAssociator.SkipExpression expression)
			{
			}

        }
    }
}
