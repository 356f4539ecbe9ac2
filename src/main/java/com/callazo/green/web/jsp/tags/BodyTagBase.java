package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJSequenceException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.Writer;
import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * An abstract base class that all body tags should extend from.
 */
public abstract class BodyTagBase extends BodyTagSupport {
    private final static CJTrace trace = new CJTrace(BodyTagBase.class);

    protected BaseTagHelper tagHelper = new BaseTagHelper();

    /**
     * Used by bodytags to set the name of the block this control is to be
     * created under.
     * @param blockname the name of the block this control is to be
     * created under.
     */
    public void setBlockname(String blockname) {
        tagHelper.setBlockname(blockname);
    }

    /**
     * Used by bodytags to set the name of the parameter that this tag is
     * associated with.
     * @param primname the name of the parameter that this tag is to be
     * associated with.
     */
    public void setPrimname(String primname) {
        tagHelper.setPrimname(primname);
    }

    /**
     * Used by bodytags to globally identify the parameter that this tag
     * is associated with.
     * @param primid the globally defined identifier for the parameter
     * that this tag is to be associated with.
     */
    public void setPrimid(String primid) {
        tagHelper.setPrimid(primid);
    }

    /**
     * Used by bodytags to set the unique identifier for this tag as
     * supplied by the developer of the JSP page.
     * @param controlId a unique identifier for this tag.
     */
    public void setControlid(String controlId) {
        tagHelper.setControlid(controlId);
    }

    /**
     * Used by bodytags to set whether this tag should be enabled or
     * disabled as specified by the developer of the JSP page.
     * @param editable true enables the parameter that this tag is
     * associated with allowing data to be written to it; otherwise,
     * the parameter is disabled and prevented from accepting new data.
     */
    public void setEditable(String editable) {
        tagHelper.setEditable(editable);
    }

    public void setDisabled(String disabled) {
      tagHelper.setDisabled(disabled);
    }
    
    /**
     * Used by bodytags to set the tab index of this tag as specified by
     * the developer of the JSP page.
     * @param tabindex the tab index for the tag.
     */
    public void setTabindex(String tabindex) {
        tagHelper.setTabindex(tabindex);
    }

    /**
     * Used by bodytags to specify a category to be selected by the
     * SimpleValueBinder class.
     * @param category the category to be selected for the tag.
     */
    public void setCategory(String category) {
        tagHelper.setCategory(category);
    }

    /**
     * Used by tags to set a valuebinder to be used
     * @param valuebinder the classname of a CONTROL-J class to be used by the tag.
     */
    public void setValuebinder(String valuebinder) {
        tagHelper.setValuebinder(valuebinder);
    }

    /**
     * Used by tags to set a valuebinder to be used
     * @param valuebinder the value binder Object reference
     */
    public void setValuebinderObject(ValueBinder valuebinder) {
        tagHelper.setValuebinderObject(valuebinder);
    }
    
    public void setUserSession(PlatformUserSession userSession) {
        tagHelper.setUs(userSession);
    }

    /*
    *  Getters:
    */
    
    public String getBlockname() {
        return tagHelper.getBlockname();
    }

    public String getPrimname() {
        return tagHelper.getPrimname();
    }

    public String getPrimid() {
        return tagHelper.getPrimid();
    }

    public String getControlid() {
        return tagHelper.getControlid();
    }

    public String getEditable() {
        return tagHelper.getEditable();
    }

    public String getDisabled() {
      return tagHelper.getDisabled();
    }

    public String getTabindex() {
      return tagHelper.getTabindex();
    }

    public String getCategory() {
        return tagHelper.getCategory();
    }

    public String getValuebinder() {
        return tagHelper.getValuebinder();
    }

    public ValueBinder getValuebinderObject() {
        return tagHelper.getValuebinderObject();
    }
   
    public PlatformUserSession getUserSession() {
        return tagHelper.getUs();
    }

    public void setParameters (Hashtable parameters){
        tagHelper.setParameters(parameters);
    }
    
    /**
     * Generates the opening tag for a body tag.
     * @return a variable with tge value EVAL_BODY_TAG
     * @throws javax.servlet.jsp.JspException
     */
    public int doStartTag() throws JspException {
        // The helper is initialized from the page context before anything else, because the user
        // session read on the next line comes from it.
        tagHelper.initialization(pageContext);
        
        PlatformUserSession us = getUserSession();
        // Stays SKIP_BODY unless doStartTag_lvl5 returns normally, so a tag whose start markup
        // failed never has its body evaluated.
        int returnValue = SKIP_BODY;
        
        try {
            doStartTag_lvl5(pageContext.getOut());
            returnValue = EVAL_BODY_TAG;
        } catch (JspTagException jspte) {
            trace.error("Error occurred while generating code for tag", jspte);

            // When the associator is unhealthy, the tag error is replaced by a CJSequenceException
            // and the user is not notified; otherwise the error is reported as code 3002 and the
            // page carries on.
            if (!us.getAssociator().isHealthy()) {
                throw new CJSequenceException("Associator not healthy - ignoring this exception.");
            }

            us.notifyUserOfError(3002, jspte.toString());
        } catch (NullPointerException npex) {
            trace.error("NullPointerException occurred while generating code for tag", npex);

            if (!us.getAssociator().isHealthy()) {
                throw new CJSequenceException("Associator not healthy - ignoring this exception.");
            } else {
                throw npex;
            }
        }
        return returnValue;
    }

    /**
     * Subclasses override the three _lvl5 hooks they need; an unsupported phase raises
     * JspTagException, which doStartTag reports to the user instead of failing the page.
     */
    protected void doStartTag_lvl5(Writer out) throws JspTagException {
        throw new JspTagException("The " + getClass().getName() + " Tag does not support the lvl5 ui type");
    }

    /**
     * Processes the body of a body tag.
     * @return a variable with the value SKIP_BODY
     * @throws javax.servlet.jsp.JspException
     */
    public int doAfterBody() throws JspException {
        PlatformUserSession us = getUserSession();
        // The body is evaluated at most once, since SKIP_BODY is returned even after a successful
        // doAfterBody_lvl5.
        int returnValue = SKIP_BODY;

        try {
            doAfterBody_lvl5(pageContext.getOut());
        } catch (JspTagException jspte) {
            trace.error("Error occurred while generating code for tag", jspte);

            if (!us.getAssociator().isHealthy()) {
                throw new CJSequenceException("Associator not healthy - ignoring this exception.");
            }

            us.notifyUserOfError(3002, jspte.toString());
        } catch (NullPointerException npex) {
            trace.error("NullPointerException occurred while generating code for tag", npex);

            if (!us.getAssociator().isHealthy()) {
                throw new CJSequenceException("Associator not healthy - ignoring this exception.");
            } else {
                throw npex;
            }
        }
        return returnValue;
    }

    protected void doAfterBody_lvl5(Writer out) throws JspTagException {
        throw new JspTagException("The " + getClass().getName() + " Tag does not support the lvl5 ui type");
    }

    /**
     * Generates the closing tag for an body tag.
     * @return a variable with the value EVAL_PAGE
     * @throws javax.servlet.jsp.JspException
     */
    public int doEndTag() throws JspException {
        int returnValue = EVAL_PAGE;
        PlatformUserSession us = getUserSession();

        try {
            // The cast assumes every user session given to a body tag is a WebBrowserSession; any
            // other type throws ClassCastException, which is not caught here.
            PrimitiveBinder primBinder = ((WebBrowserSession)us).getBinder();

            if (pageContext == null) {
                if (trace.verbose) {
                    trace.info("pagecontext is null");
                }
            } else {
                if (trace.verbose) {
                    trace.info("tag has pagecontext");
                }
                // The page count check runs unless the request has ignorePageCount=true, in any
                // letter case; the stored session count is compared with the pageCount request
                // parameter.
                String ignorePageCount = pageContext.getRequest().getParameter("ignorePageCount");

                if (ignorePageCount == null || !"true".equalsIgnoreCase(ignorePageCount)) {
                    tagHelper.verifyPageCount((Integer)us.get("com.callazo.pageCount"),
                            pageContext.getRequest().getParameter("pageCount"));
                }
            }
            
            // This dereferences pageContext even when the branch above found it null, so a null
            // context ends up in the NullPointerException handler.
            doEndTag_lvl5(pageContext.getOut(), primBinder);

        } catch (JspTagException jspte) {
            trace.error("Error occurred while generating code for tag", jspte);

            if (!us.getAssociator().isHealthy()) {
                throw new CJSequenceException("Associator not healthy - ignoring this exception.");
            }

            us.notifyUserOfError(3002, jspte.toString());
        } catch (NullPointerException npex) {
            trace.error("NullPointerException occurred while generating code for tag", npex);

            if (!us.getAssociator().isHealthy()) {
                throw new CJSequenceException("Associator not healthy - ignoring this exception.");
            } else {
                throw npex;
            }
        }

        // Reached only when no exception escaped, so a failed tag keeps its attributes until
        // release().
        tagHelper.reset(); // reset for reuse by page
        return returnValue;
    }

    protected void doEndTag_lvl5(Writer out, PrimitiveBinder primBinder) throws JspTagException {
        throw new JspTagException("The " + getClass().getName() + " Tag does not support the lvl5 ui type");
    }

    /**
     * Reset the tag's state for reuse by the server.
     */
    public void release() {
        // Helper state is cleared first, then subclass fields through doRelease, then the JSP base
        // state.
        tagHelper.release();
        doRelease();
        super.release();
    }

    /**
     * Each subclass clears its own attribute fields here so a pooled tag instance carries no
     * values into its next use.
     */
    protected abstract void doRelease();
}
