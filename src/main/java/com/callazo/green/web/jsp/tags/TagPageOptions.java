package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.FieldDataSession;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.Writer;
import java.util.Hashtable;

import javax.servlet.jsp.PageContext;

/**
 * <P>Set page options</P>
 * <P>The following parameters are used by this tag</P>
 * <P>freshnessexpiration = [input] time to allow deferred nodes to live (in seconds)</P>
 * <P>freshnessthreshold = [input] time to allow non-deferred nodes to live</P>
 * <P>pagerefreshinterval = [input] time to update the entire page</P>
 * <P>cacheaccess = [input] retain the current cache state for all deferred accesses after completion</P>
 * <P>deferaccess = [input] defer primitive accesses instead of doing them one at a time</P>
 * <P>blockonrefresh = [input] if a "true" block the browser until the next update comes to successful completion</P>
 * <P>disconnectuser = [input] if a "true" disconnect this user when at the real root node</P>
 * <P>getdeferednow = [input] if a "true" get all deferred nodes</P>
 * <P>autofresh = [input] if true, get all values  </P>
 * <P>refreshfieldvalues = [input]  refresh field values every page refresh interval</P>
 * <P>refreshfieldonsubmit = [input]  refresh field values every page submission</P>
 * <P>forcescriptable = [input] force scriptable mode</P>
 * <P>updatetype is used to set a page refresh type.  Some are already programmed.  Others may be added as Core Properties.
 *
 **/
public class TagPageOptions extends TagBase
{
    /**
     * Tracer used for page option logging; detail-level messages are written only when
     * trace.detail is set.
     */
    private static final CJTrace trace = new CJTrace(TagPageOptions.class);

    public final static String UPDATE_GRAPHICS = "graphics";
    public final static String UPDATE_PROPERTIES = "properties";
    public final static String UPDATE_LOGIC = "logic";
    public final static String UPDATE_LOGICPOPUP = "logicpopup";
 
    /**
     * Property keys take the form prefix + updatetype + suffix, for example
     * "ui.updatetype.graphics.block".
     */
    private final static String UPDATE_PROPERTY_PREFIX = "ui.updatetype."; // used for hidden Core Properties to mark.

    /**
     * Each field holds the raw attribute string; null means the option was not given and its step
     * is skipped.
     */
    private String freshnessexpiration    = null;
    private String freshnessthreshold    = null;
    private String pagerefreshinterval   = null;
    private String refreshfieldvalues    = null;
    private String refreshfieldonsubmit  = null;
    private String cacheaccess           = null;
    private String deferaccess           = null;
    private String blockonrefresh        = null;
    private String getdeferednow         = null;
    private String disconnectuser        = null;
    private String autofresh        = null;
    private String forcescriptable        = null;
    private String priority        = null;
    private String updatetype       = null;
    private String logicpagemode    = null;

   /** Constructor */
	public TagPageOptions()
	{
		/* do nothing */
	}
   /** Constructor */
	public TagPageOptions(PageContext ctx)
	{
		// The page context is set directly for callers that build the tag outside the JSP
		// lifecycle.
		pageContext = ctx;
	}
    //------------------------------------------------------------------------------
	/** Set the freshness expiration limit  */
	public void setFreshnessexpiration(String newValue)
	{
		freshnessexpiration = newValue;
	}
	//------------------------------------------------------------------------------
	/** Set the freshness threshold limit  */
	public void setFreshnessthreshold(String newValue)
	{
		freshnessthreshold = newValue;
	}
	//------------------------------------------------------------------------------
    /** Set the automatic page refresh interval */
	public void setPagerefreshinterval(String newValue)
	{
		pagerefreshinterval = newValue;
	}
	//------------------------------------------------------------------------------
    /** Set whether the values will be retrieved from the field */
	public void setRefreshfieldvalues(String newValue)
	{
		refreshfieldvalues = newValue;
	}
	//------------------------------------------------------------------------------
    /** Set whether the values will be retrieved from the field on submission. */
	public void setRefreshfieldonsubmit(String newValue)
	{
		refreshfieldonsubmit = newValue;
	}
	//------------------------------------------------------------------------------
    /** Set whether the current cache values will be retained */
	public void setCacheaccess(String newValue)
	{
		cacheaccess = newValue;
	}
	//------------------------------------------------------------------------------
    /** Whether to make the browser block until this next refresh completes */
	public void setBlockonrefresh(String newValue)
	{
		blockonrefresh = newValue;
	}
	//------------------------------------------------------------------------------
    /** Whether to defer the accesses or do them one at a time */
	public void setDeferaccess(String newValue)
	{
		deferaccess = newValue;
	}
	//------------------------------------------------------------------------------
    /** Whether to get all deferred nodes now */
	public void setGetdeferednow(String newValue)
	{
		getdeferednow = newValue;
	}
	//------------------------------------------------------------------------------
    /** Whether to disconnect this user when at the real root node */
	public void setDisconnectuser(String newValue)
	{
		disconnectuser = newValue;
	}
	//------------------------------------------------------------------------------
    /** Whether to automatically get values */
	public void setAutofresh(String newValue)
	{
		autofresh = newValue;
	}
	//------------------------------------------------------------------------------
	public void setForcescriptable(String newValue)
	{
		forcescriptable = newValue;
	}
	//------------------------------------------------------------------------------
	public void setPriority(String newValue)
	{
		priority = newValue;
	}
	//------------------------------------------------------------------------------
	/**
	 * Sets a updatetype.
	 *
	 * @param newValue the update type
	 */
	public void setUpdatetype(String newValue)
	{
		updatetype = newValue;
	}
	//------------------------------------------------------------------------------
	/**
	 * Sets whether logic page mode is turned on ("true").
	 * @param newValue
	 */
	public void setLogicpagemode(String newValue)
	{
		logicpagemode = newValue;
	}
    //------------------------------------------------------------------------------
	/** Used to retrieve the value of freshness cache expiration */
	public String getFreshnessexpiration()
	{
		return freshnessexpiration;
	}
	//------------------------------------------------------------------------------
    /** Used to retrieve the value of freshness cache threshold */
	public String getFreshnessthreshold()
	{
		return freshnessthreshold;
	}
	//------------------------------------------------------------------------------
    /** Used to retrieve the value of the automatic page refresh interval */
	public String getPagerefreshinterval()
	{
		return pagerefreshinterval;
	}
	//------------------------------------------------------------------------------
    /** Used to retrieve the value of the flag that tells if the fields are to be refreshed */
	public String getRefreshfieldvalues()
	{
		return refreshfieldvalues;
	}
	//------------------------------------------------------------------------------
    /** Used to retrieve the value of the flag that tells if the fields are to be refreshed  on submit() */
	public String getRefreshfieldonsubmit()
	{
		return refreshfieldonsubmit;
	}
	//------------------------------------------------------------------------------
    /** Used to retrieve the flag that tells if the current cache values are to be retained */
	public String getCacheaccess()
	{
		return cacheaccess;
	}
	//------------------------------------------------------------------------------
    /** Used to retrieve the flag that tells if the browser is to be blocked until this next refresh completes */
	public String getBlockonrefresh()
	{
		return blockonrefresh;
	}
	//------------------------------------------------------------------------------
    /** Used to retrieve whether the access calls are deferred, or done one at a time */
	public String getDeferaccess()
	{
		return deferaccess;
	}
	//------------------------------------------------------------------------------
    /** Used to retrieve whether all deferred nodes should be fetched now */
	public String getGetdeferednow()
	{
		return getdeferednow;
	}
	//------------------------------------------------------------------------------
    /** Used to retrieve whether to disconnect this user when at the real root node */
	public String getDisconnectuser()
	{
		return disconnectuser;
	}
	//------------------------------------------------------------------------------
    /** Used to retrieve whether to automatically get values */
	public String getAutofresh()
	{
		return autofresh;
	}
	//------------------------------------------------------------------------------
	public String getForcescriptable()
	{
		return forcescriptable;
	}
	//------------------------------------------------------------------------------
	public String getPriority()
	{
		return priority;
	}
	//------------------------------------------------------------------------------
	/** Used to retrieve updatetype  */
	public String getUpdatetype()
	{
		return updatetype;
	}

	//------------------------------------------------------------------------------
	/** Used to retrieve logicpagemode  */
	public String getLogicpagemode()
	{
		return logicpagemode;
	}

	/** Generic method to set the different parameters.
	 */
    public void setParameters(Hashtable prms){
        // there are no fields in this because it is a single use tag
    }
    //-----------------------------------------------------------------------------

    /** Main code generator. */
    protected void generateCode_lvl5(Writer out, PrimitiveBinder pa)
    {
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(out);
        // The field data session can be null; steps that use it directly are guarded below.
        FieldDataSession fds = pa.getCoreDataSession().getFieldDataSession();

        /* "updateType" is a convenience.  Intended to hide most of the
         * implementation details of how to update pages.
         */
        doUpdatetype();
        doFreshnessLimits(fds);
        doPageRefreshInterval(builder);
        doRefreshFieldValues(builder);
        doRefreshfieldonsubmit(builder);
        /* The following settings/actions need a field data session. */
        if (fds != null)
        {
            doCacheAccess(fds);
            doAutoFresh(fds);
            doDeferAccess(fds);
            doPriority(fds);
        }

        // These steps run even without a field data session, since they use the core data session
        // or the binder.
        doGetDeferredNow(pa.getCoreDataSession());
        doBlockOnRefresh(pa);

        doDisconnectUser(pa.getNode());
        doForceScriptable();
        // Checks for a null session on its own.
        doLogicpagemode(fds);
    }

    //-----------------------------------------------------------------------------

    private void doUpdatetype() {
        // With no update type, the individual attributes are used exactly as given.
        if (updatetype != null)
        {
            /* Built in defaults for the known types, otherwise the "other"
             * defaults; Core Properties override them afterwards.
             */

            if (updatetype.equals(UPDATE_GRAPHICS))
            {

                // Defaults mean block for 5 s, refresh the page every 4000 ms, and treat values
                // older than 5 s as stale. Any unknown type gets these same values.
                blockonrefresh  = "5";
                pagerefreshinterval   = "4000";
                freshnessthreshold = "5";
            }
            else if (updatetype.equals(UPDATE_PROPERTIES))
            {
                blockonrefresh  = "5";
                pagerefreshinterval   = "4000";
                freshnessthreshold = "5";
            }
            else if (updatetype.equals(UPDATE_LOGIC))
            {
                blockonrefresh  = "10";
                pagerefreshinterval   = "4000";
                freshnessthreshold = "5";
            }
            else if (updatetype.equals(UPDATE_LOGICPOPUP))
            {
                // The logic popup uses tighter timings: block for 1 s, refresh every 2000 ms, and
                // a freshness threshold of 1 s.
                blockonrefresh  = "1";
                pagerefreshinterval   = "2000";
                freshnessthreshold = "1";
            }
            else
            {
                blockonrefresh  = "5";
                pagerefreshinterval   = "4000";
                freshnessthreshold = "5";
            }

          /* Override defaults with Core Property values if they exist */

            String newPropertyString = Core.getProperty(UPDATE_PROPERTY_PREFIX + updatetype + ".block");
            // Property values replace the defaults; the block value is taken as is and checked
            // later in doBlockOnRefresh.
            if (newPropertyString != null) {blockonrefresh   = newPropertyString;}

            // This property is given in seconds but stored in milliseconds, for example "3"
            // becomes "3000". If it does not parse, the default stays.
            newPropertyString = Core.getProperty(UPDATE_PROPERTY_PREFIX + updatetype + ".pagerefresh");
            if (newPropertyString != null)
            {
                try
                {
                    /* convert to milliseconds */
                    pagerefreshinterval = Integer.toString(Integer.parseInt(newPropertyString)*1000);
                }
                catch (NumberFormatException e) { /* ignore. */}
            }

            // The freshness value is not parsed here; doFreshnessLimits parses it and logs an
            // error if that fails.
            newPropertyString = Core.getProperty(UPDATE_PROPERTY_PREFIX + updatetype + ".freshness");
            if (newPropertyString != null) {freshnessthreshold   = newPropertyString;}
        }
    }

    /**
     * Sets only the threshold. Expiration is passed as 0, and the freshnessexpiration attribute is
     * never read.
     */
    private void doFreshnessLimits(FieldDataSession fds)
    {
        if (fds != null && freshnessthreshold != null)
        {
            try
            {
                // get default values first in case the custom parameters break
                int freshnessThreshold = fds.getFreshnessThreshold();

                // Always true inside the outer check. A parse failure skips setFreshnessLimits and
                // leaves the session limits as they were.
                if (freshnessthreshold != null)
                {
                    freshnessThreshold = Integer.parseInt(freshnessthreshold);
                }

                fds.setFreshnessLimits(0, freshnessThreshold);

                if (trace.detail)
                    trace.info("Freshness limits set to threshold="+freshnessThreshold+
                               " secs and expiration is no longer used.");
            }
            catch (Throwable ex)
            {
                trace.error("Could not set Freshness threshold time of \""+freshnessthreshold+"\"",ex);
            }
        }
    }

    /**
     * A non-integer value is traced, and no script is written.
     */
    private void doPageRefreshInterval(JavaScriptCodeBuilder builder)
    {
        /* set the global page refresh time for the JavaScript */
        if (pagerefreshinterval != null)
        {
            try
            {
                /* pagerefreshinterval is in milliseconds; the setSubscriptionInterval()
                 * call gets the value in whole seconds (truncated).
                 */
                int pageRefreshInterval        = Integer.parseInt(pagerefreshinterval);
                // Integer division truncates, for example 2500 ms gives 2 s and 999 ms gives 0 s.
                int pageRefreshIntervalInSecs  = pageRefreshInterval / 1000;

                builder.beginScript();
                builder.append("   _cjPageRefresh = " + pageRefreshInterval +
                        "; primitiveManager.setSubscriptionInterval(" + pageRefreshIntervalInSecs + ");");
                builder.endScript();

                if (trace.detail)
                    trace.info("Page refresh interval set to " + pageRefreshInterval + " milliseconds");
            }
            catch (Throwable ex)
            {
                trace.error("Page refresh interval time of \""+pagerefreshinterval+"\" is not an integer");
            }
        }
    }

    private void doRefreshFieldValues(JavaScriptCodeBuilder builder)
    {
        if (refreshfieldvalues != null)
        {
            // Any value other than "true" in any letter case turns both flags off.
            boolean refresh = refreshfieldvalues.equalsIgnoreCase("true");

            builder.beginScript();
            builder.append("   _cjGetValuesFromField   = " + refresh + ";");
            // Both field refresh and deferred updates are switched by the same flag.
            builder.append("   _cjUpdateDeferredValues = " + refresh + ";");
            builder.endScript();
            if (trace.detail)
                trace.info("Refreshing field values? " + refresh);
        }
    }


    private void doRefreshfieldonsubmit(JavaScriptCodeBuilder builder)
    {
        if (refreshfieldonsubmit != null)
        {
            boolean refresh = refreshfieldonsubmit.equalsIgnoreCase("true");

            builder.beginScript();
            builder.append("   _cjUpdateFieldValsOnSubmit   = " + refresh + ";");
            builder.endScript();
            if (trace.detail)
                trace.info("Refreshing field values on submit? " + refresh);
        }
    }

    private void doCacheAccess(FieldDataSession fds)
    {
        if (cacheaccess != null)
        {
            try
            {
                // This flag is passed to fds.useCacheAccess; the trace text calls it cache colors.
                boolean doUseCacheAccess = BaseTagHelper.stringToBoolean(cacheaccess);

                fds.useCacheAccess(doUseCacheAccess);

                if (trace.detail)
                    trace.info("Cache colors is now set to "+doUseCacheAccess);
            }
            catch (Throwable ex)
            {
                trace.error("Could not set Cache colors attribute",ex);
            }
        }
    }


    private void doAutoFresh(FieldDataSession fds)
    {
        if (autofresh != null)
        {
            try
            {
                boolean doUseAutoFresh = BaseTagHelper.stringToBoolean(autofresh);

                fds.useAutoFresh(doUseAutoFresh);

                if (trace.detail)
                    trace.info("autoFresh set to "+doUseAutoFresh+" for \""+getUserSession().getCurrentLocation().getPath() + "\"");
            }
            catch (Throwable ex)
            {
                trace.error("Could not set autoFresh attribute",ex);
            }
        }
    }

    /**
     * Failures are traced, not thrown, so the calling sequence goes on.
     */
    private void doOptimizeRefresh(FieldDataSession fds, boolean flag) {
        try {
            fds.setOptimizeRefresh(flag);
            if (trace.detail)
                trace.info("optimizeRefresh set to " + flag + " for \"" + getUserSession().getCurrentLocation().getPath() + "\"");
        } catch (Throwable ex) {
            trace.error("Could not set optimizeRefresh attribute",ex);
        }
    }
    
    private void doDeferAccess(FieldDataSession fds)
    {
        // This step runs only when the string converts to true.
        if (BaseTagHelper.stringToBoolean(deferaccess))
        {
            try
            {
            	// Refresh optimisation is on only around deferAccess and the reference request
            	// setup, and is switched off again afterwards. If anything in between throws, it
            	// stays on.
            	doOptimizeRefresh(fds, true);
                fds.deferAccess();
                // Only the graphics update type makes deferral permanent.
                if ("graphics".equals(updatetype)) {
                	fds.setAlwaysDefer(true);
                }
                setupReferenceRequest(fds);
                doOptimizeRefresh(fds, false);
                if (trace.detail)
                    trace.info("Deferring access for \""+getUserSession().getCurrentLocation().getPath()+"\"");
            }
            catch (Throwable ex)
            {
                trace.error("Could not set defer access attribute",ex);
            }
        }
    }

	/**
	 * Applies only to graphics, properties and logic; the logic type is flagged separately.
	 */
	private void setupReferenceRequest(FieldDataSession fds) {
		final boolean isLogic = UPDATE_LOGIC.equals(updatetype);
		if (UPDATE_GRAPHICS.equals(updatetype)
				|| UPDATE_PROPERTIES.equals(updatetype)
				|| isLogic) {

			// A version of 0 means unsupported, and no request type is set.
			final int version = supportsGen5ReferenceRequestVersion();
			if (version > 0) {
				// we have the ability to send the gen5 reference requests				
				fds.setGen5ReferenceRequestType(updatetype, isLogic, version);
			}			
		}
	}


	private int supportsGen5ReferenceRequestVersion() {
		final CoreNode currentLocation = getUserSession().getCurrentLocation();
		// A location outside category 8192 never uses gen5 reference requests.
		if (!currentLocation.isInCategory(8192)) {
			return 0;
		}
		
		try {
			final DriverInfo driverInfo = DriverInfo.create(currentLocation);
			return driverInfo.supportsGen5ReferenceRequestsVersion();
		} catch (Exception e) {
			// If driver info cannot be read, the result is treated as unsupported, not raised.
			trace.error("Error determining reference request version", e);
			return 0;
		}
	}

	private void doGetDeferredNow(CoreDataSession cds)
    {
        if (BaseTagHelper.stringToBoolean(getdeferednow))
        {
            try
            {
                // Fetches every deferred node at default priority; errors are only traced.
                cds.getDeferredNodes(-1L, false, false, FieldPriority.DEFAULT);
                if (trace.detail)
                    trace.info("Getting deferred nodes");

            }
            catch (Throwable ex)
            {
                trace.error("Could not get deferred nodes",ex);
            }
        }
    }

    private void doBlockOnRefresh(PrimitiveBinder pa)
    {
        if (blockonrefresh != null)
        {
            try
            {
                long blockFor = 0;

                // A boolean true value means block with no limit (-1, or -1000 after scaling).
                // Otherwise the value is read as seconds, and text that is not a number is traced.
                if (BaseTagHelper.stringToBoolean(blockonrefresh)) blockFor = -1;
				else if (blockonrefresh != null) blockFor = Long.parseLong(blockonrefresh);

				// Seconds are converted to milliseconds, for example "5" becomes 5000 and -1
				// becomes -1000.
				pa.setTimeToWaitForUpdate(blockFor*1000);
				if (trace.detail)
				    trace.info("Blocking refresh with timeout value of "+blockonrefresh+" seconds when values are updated");
            }
            catch(Throwable t)
            {
                trace.error("Failed to set the block on refresh value to " + blockonrefresh, t);
            }
        }
    }

    private void doDisconnectUser(CoreNode node)
    {
        /* only get rid of the connection if we are at the real root node */
        if (BaseTagHelper.stringToBoolean(disconnectuser) && (node == HSUtil.getRealRoot(node.getSession())))
        {
            ConnectionManager.disconnectUser(getUserSession());
            if (trace.detail) trace.info("Disconnected user "+getUserSession());
        }
    }
    private void doForceScriptable()
    {
    	if (BaseTagHelper.stringToBoolean(forcescriptable)) {
    		// Request scope makes this visible to later tags in the same request only.
    		pageContext.setAttribute("forcescriptable", Boolean.TRUE,PageContext.REQUEST_SCOPE);
    	}
    }
    
    private void doPriority(FieldDataSession fds)
    {
        if (priority != null)
        {
        	try
        	{
        		// An unknown priority string is traced, and the upload priority stays as it was.
        		fds.setUploadPriority(FieldPriority.fromString(priority));
        	}
        	catch (CJDataValueException ex)
        	{
        		if(trace.general)trace.error("Bad priority ="+priority);
        	}
        }
    }

    private void doLogicpagemode(FieldDataSession fds)
    {
    	if(fds != null && logicpagemode != null && "true".equalsIgnoreCase(logicpagemode)) fds.setLogicPageMode();
    }
    /** Release resources	 	 */
	protected void doRelease()
	{
		// Not every field is reset here; the refresh flags, deferaccess and updatetype keep their
		// values into the tag's next use.
		freshnessexpiration = null;
		freshnessthreshold = null;
		pagerefreshinterval = null;
		cacheaccess = null;
		blockonrefresh = null;
		getdeferednow = null;
		disconnectuser = null;
		autofresh = null;
		forcescriptable = null;
		priority = null;
		logicpagemode = null;
	}
}
