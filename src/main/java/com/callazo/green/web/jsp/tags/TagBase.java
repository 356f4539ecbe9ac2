package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base for control tags: attribute values are held in a BaseTagHelper, and code is generated at
 * the end tag by the subclass's generateCode_lvl5.
 */
public abstract class TagBase extends TagSupport implements
		AttributeNameConstants {

	/**
	 * Loaded lazily by getTemplate and never reloaded.
	 */
	private static Properties properties;

	private static final CJTrace trace = new CJTrace(TagBase.class);

	protected BaseTagHelper tagHelper = new BaseTagHelper();

	/**
	 * All of the following methods relate to the tag's attributes. After a tag
	 * is declared (using 'taglib'), it can be used in jsp files by setting the
	 * attributes of that tag. See individual tags for information about
	 * specific tag attributes.
	 */
	public void setBlockname(String blockname) {
		tagHelper.setBlockname(blockname);
	}

	public void setPrimname(String primitiveName) {
		tagHelper.setPrimname(primitiveName);
	}

	public void setPrimid(String primitiveId) {
		tagHelper.setPrimid(primitiveId);
	}

	public void setControlid(String controlid) {
		tagHelper.setControlid(controlid);
	}

	public void setEditable(String editable) {
		tagHelper.setEditable(editable);
	}

	public void setDisabled(String disabled) {
		tagHelper.setDisabled(disabled);
	}

	public void setTabindex(String tabindex) {
		tagHelper.setTabindex(tabindex);
	}

	public void setCategory(String category) {
		tagHelper.setCategory(category);
	}

	public void setUsercategory(String category) {
		tagHelper.setUsercategory(category);
	}

	public void setValuebinder(String valuebinder) {
		tagHelper.setValuebinder(valuebinder);
	}

	public void setValuebinderObject(ValueBinder vb) {
		tagHelper.setValuebinderObject(vb);
	}

	public void setUserSession(PlatformUserSession session) {
		tagHelper.setUs(session);
	}

	public void setScriptable(String scriptable) {
		tagHelper.setScriptable(scriptable);
	}

	public void setControlinfo(String controlinfo) {
		tagHelper.setControlinfo(controlinfo);
	}

	public void setUpdateid(String updateid) {
		tagHelper.setUpdateid(updateid);
	}

	public void setSelect(Object select) {
		tagHelper.setSelect(select);
	}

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

	public String getUsercategory() {
		return tagHelper.getUsercategory();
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

	public String getScriptable() {
		return tagHelper.getScriptable();
	}

	public String getControlinfo() {
		return tagHelper.getControlinfo();
	}

	public String getUpdateid() {
		return tagHelper.getUpdateid();
	}

	public Object getSelect() {
		return tagHelper.getSelect();
	}

	/**
	 * Reads the default control templates from WEB-INF/tagformats.properties
	 * under the web root and returns a Properties object containing
	 * those templates.
	 * 
	 * Do not call this except through getTemplate
	 * 
	 */
	private static Properties makeProperties() {
		File inFile = null;
		Properties properties = new Properties();
		try {
			// The stream is never closed here.
			FileInputStream finput = new FileInputStream(
					inFile = new File(CJProductDirectories.getWebrootDir(),
							"WEB-INF" + File.separator + "tagformats.properties"));

			properties.load(finput);

		} catch (IOException e) {
			// On a read failure an empty Properties is returned and cached, so every template
			// lookup then gives null until restart.
			trace.error("Unexpected exception getting template from file"
					+ inFile, e);
		}
		return properties;
	}

	/**
	 * Given the name of a control template, returns the default template.
	 * 
	 * @param propertyName
	 *            name of the template property
	 * 
	 * @return the default template, or null if there is none
	 */
	public static String getTemplate(String propertyName) {
		// Not synchronized: two threads arriving together may both load the file, and either
		// result can be kept.
		if (properties == null)
			properties = makeProperties();
		return properties.getProperty(propertyName);
	}

	/**
	 * Sets the tag's parameters from a table of parameter values.
	 */
	public void setParameters(Hashtable table) {
		tagHelper.setParameters(table);
	}

	public void setParameters(String[] table) {
		tagHelper.setParameterValueArray(table);
	}

	public void refreshBase(String blockName, String primitiveName,
			String primitiveId, String controlId, String controlEditable,
			String controlDisabled, String controlTabIndex, String category,
			String valueBinder) {

		setBlockname(blockName);
		setPrimname(primitiveName);
		setPrimid(primitiveId);
		setControlid(controlId);
		setEditable(controlEditable);
		setDisabled(controlDisabled);
		setTabindex(controlTabIndex);
		setCategory(category);
		setValuebinder(valueBinder);
	}

	/***************************************************************
	 * Called at the beginning of a jsp tag. Initializes the tag helper for
	 * the current page; the tag's code is generated at the end tag.
	 *
	 * @return SKIP_BODY, the body of the tag is not evaluated
	 */
	public int doStartTag() throws JspException {
		// Nothing is written here; all output is produced in doEndTag.
		tagHelper.initialization(pageContext);
		return SKIP_BODY;
	}

	public void initialize(PageContext locPageContext) throws JspException {
		tagHelper.initialization(locPageContext);
		setPageContext(locPageContext);
	}

	public int doEndTag() throws JspException {
		int i = generateCode(pageContext.getOut());
		// Clears per-use state so that a pooled tag instance does not carry values into its next
		// use.
		tagHelper.reset();
		return i;
	}

	@Override
	public void release() {
		if (tagHelper != null)
			tagHelper.release();
		doRelease();
		super.release();
	}

	protected abstract void doRelease();

	protected void doReset() {
	}

	/**
	 * Generates the code for the tag into the given writer, after checking
	 * the page count of the request, by calling generateCode_lvl5.
	 * 
	 * @param writer
	 * @return EVAL_PAGE
	 */
	public int generateCode(Writer writer) throws JspTagException {
		new Date().getTime();

		PlatformUserSession us = getUserSession();
		try {
			// The session must be a WebBrowserSession; any other type throws ClassCastException,
			// which this method does not catch.
			PrimitiveBinder primBinder = ((WebBrowserSession) us).getBinder();

			if (pageContext == null) {
				if (trace.verbose)
					trace.info("pagecontext is null");
			} else {
				if (trace.verbose)
					trace.info("tag has pagecontext");

				// Without ignorePageCount=true, the pageCount request parameter is checked against
				// the count stored in the session, so stale pages can be rejected.
				String ignorePageCount = pageContext.getRequest().getParameter("ignorePageCount");
				if (ignorePageCount == null || !"true".equalsIgnoreCase(ignorePageCount))
					tagHelper.verifyPageCount((Integer) us.get("com.callazo.pageCount"),
							pageContext.getRequest().getParameter("pageCount"));
			}

			generateCode_lvl5(writer, primBinder);
			
		} catch (JspTagException ex) {
			trace.error("JspTagException occurred while generating code for tag", ex);
			// When the associator is unhealthy the JSP error is converted into a sequence
			// exception; otherwise the user is notified and the page continues.
			if (!us.getAssociator().isHealthy()) throw new CJSequenceException("Associator not healthy in TagBase - got JspTagException - ignoring this exception.");
			
			us.notifyUserOfError(3002, ex.toString());
		} catch (NullPointerException ex) {
			trace.error("NullPointerException occurred while generating code for tag", ex);
			// A null pointer is rethrown as-is only while the associator is healthy; otherwise it
			// is reported as a sequence exception.
			if (us.getAssociator().isHealthy()) throw ex;
			throw new CJSequenceException("Associator not healthy in TagBase - got NullPointerException- ignoring this exception.");
		}
		
		return EVAL_PAGE;
	}


	//derived tags need only override the following method
	//if they support the lvl5 ui type
	protected void generateCode_lvl5(Writer writer,
			PrimitiveBinder primBinder) throws JspTagException{

		// Default for tags without lvl5 support; generateCode catches this and reports error 3002
		// to the user.
		throw new JspTagException(
				"The " + this.getClass().getName() + " Tag does not support the lvl5 ui type");
	}

}
