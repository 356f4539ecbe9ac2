package com.callazo.green.web.jsp.tags;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Draws a scroll pane of various types.
 */
public class TagScrollPane extends TagSupport {
	/**
	 * The type attribute is compared against these values in both doStartTag and doEndTag. Any
	 * other value, including null, is treated as a standard pane.
	 */
	public static final String TYPE_STANDARD = "standard";
	public static final String TYPE_ACTION_PANE = "override-outer";
	public static final String TYPE_DEPENDENT = "dependent";


	String id;
	String type;
	String horizbarid;
	String vertbarid;
	String hdependent;
	String vdependent;
	String category;

	/**
	 * Returns the id attribute for the scroll pane.
	 * 
	 * @return the id setting
	 */
	public String getId() {
		return id;
	}
	/**
	 * Sets the id attribute for the scroll pane.
	 * 
	 * @param id the id setting
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Returns the type attribute for the scroll pane.
	 * 
	 * @return the type setting
	 */
	public String getType() {
		return type;
	}
	/**
	 * Sets the type attribute for the scroll pane.
	 * 
	 * @param type the type setting
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Returns the horizbarid attribute for the scroll pane.
	 * 
	 * @return the horizbarid setting
	 */
	public String getHorizbarid() {
		return horizbarid;
	}
	/**
	 * Sets the horizbarid attribute for the scroll pane.
	 * 
	 * @param name the horizbarid setting
	 */
	public void setHorizbarid(String name) {
		this.horizbarid = name;
	}
	/**
	 * Returns the vertbarid attribute for the scroll pane.
	 * 
	 * @return the vertbarid setting
	 */
	public String getVertbarid() {
		return vertbarid;
	}
	/**
	 * Sets the vertbarid attribute for the scroll pane.
	 * 
	 * @param name the vertbarid setting
	 */
	public void setVertbarid(String name) {
		this.vertbarid = name;
	}
	/**
	 * Returns the hdependent attribute for the scroll pane.
	 * 
	 * @return the hdependent setting
	 */
	public String getHdependent() {
		return hdependent;
	}
	/**
	 * Sets the hdependent attribute for the scroll pane.
	 * 
	 * @param name the hdependent setting
	 */
	public void setHdependent(String name) {
		this.hdependent = name;
	}
	/**
	 * Returns the vdependent attribute for the scroll pane.
	 * 
	 * @return the vdependent setting
	 */
	public String getVdependent() {
		return vdependent;
	}
	/**
	 * Sets the vdependent attribute for the scroll pane.
	 * 
	 * @param name the vdependent setting
	 */
	public void setVdependent(String name) {
		this.vdependent = name;
	}

	/**
	 * Returns the category attribute for the scroll pane.
	 * 
	 * @return the category setting
	 */
	public String getCategory() {
		return category;
	}
	/**
	 * Sets the category attribute for the scroll pane.
	 * 
	 * @param cat the category setting
	 */
	public void setCategory(String cat) {
		this.category = cat;
	}

	/**
	 * Writes the opening pane div and content span.
	 */
	public int doStartTag() throws JspException {
		Writer out = pageContext.getOut();

		try {
			out.write("<div id=\""+getId() + "\" ");
			if (getCategory() != null) {
				// A category replaces the default class and the inline style entirely, so the
				// mobile handling below is skipped as well.
				out.write(" class=\"" + getCategory() + "\">");
			} else {
				out.write(" class=\"ControlScroll-pane\" style=\"width:100%; height:100%; position:relative;");

				// A missing session attribute counts as not mobile.
				Boolean isMobile = (Boolean)pageContext.getSession().getAttribute("isMobile");
				if (isMobile != null && isMobile) {
					// For dependent scrollpanes we need to leave mobile scrolling browser default for that scrollPane
					// and do our own scrolling elsewhere.
					if (TYPE_DEPENDENT.equals(getType())) {
						// The early return writes a content span without the overflow class.
						// doEndTag still closes the same span and div.
						out.write("\"><span id=\"scrollContent\" class=\"ControlScroll-content\">");
						return EVAL_BODY_INCLUDE;
					}

					// On mobile the browser scrolls the pane natively with touch scrolling.
					out.write(" overflow:auto; -webkit-overflow-scrolling:touch\">");
				}
				else {
					// Elsewhere overflow is hidden, and scrolling is left to the ScrollPane script
					// written in doEndTag.
					out.write(" overflow:hidden\">");
				}
			}
			out.write("<span id=\"scrollContent\" class=\"ControlScroll-content  ControlScroll-overflow \" >");
			return EVAL_BODY_INCLUDE;
		} catch (IOException e) {
			throw new JspException("Could not write to page");
		}
	}
	/**
	 * Closes the pane and writes the script that sets up its scrolling.
	 */
	public int doEndTag() throws JspException {
		Writer out = pageContext.getOut();
		try {
			// This closes the span and div opened in doStartTag on every branch.
			out.write("</span></div>");
			// The override-outer type binds to the main scroll bars, and the dependent type writes
			// no script. Every other type declares a global ScrollPane variable named by the id.
			// Null attributes reach the script as the text "null" through string concatenation.
			if( TYPE_ACTION_PANE.equals(getType()))
				bindToMainScrollbars(out);
			else if( !TYPE_DEPENDENT.equals(getType()))
				out.write("<script>var " + getId()+ "=new ScrollPane(\""+getId() + "\", \"" + getHorizbarid() + "\", \"" + getVertbarid() + "\", \"" + getHdependent() + "\", \"" + getVdependent() + "\", \"\");</script>");
			return EVAL_PAGE;

		} catch (IOException e) {
			throw new JspException("Could not write to page");
		}
	}
	/**
	 * Writes the script that binds this pane to the main scroll bars
	 * (not on mobile sessions).
	 * @param out the JSP writer
	 * @exception IOException if output from the JSP writer failed
	 */
	private void bindToMainScrollbars(Writer out) throws IOException {
		Boolean isMobile = (Boolean)pageContext.getSession().getAttribute("isMobile");
		// A missing session attribute counts as not mobile, so the binding script is written.
		if (isMobile == null)
			isMobile = false;

		if( !isMobile) {
			out.write("<script>function actionScrollOverride(scrollView)\n{\n" +
					"   var content = document.getElementById(\"" + getId()+ "\");\n");
			out.write("   scrollView.setElements( content.parentNode, content);\n");
			out.write("   scrollView.outerviewport = frameManager.actionContent;\n\n");

			// The dependent ids are one comma-separated string, split in the browser. The last
			// argument is true for horizontal and false for vertical.
			if( getHdependent() != null)
				out.write("   frameManager.ScrollWindow.addElementsToScrollWindow(window, scrollView, \n\"" + getHdependent() + "\".split(\",\"), true);\n");

			if( getVdependent() != null)
				out.write("   frameManager.ScrollWindow.addElementsToScrollWindow(window, scrollView, \n\"" + getVdependent() + "\".split(\",\"), false);\n");

			// The resize runs last, after the elements and dependents are attached.
			out.write("   scrollView.handleResize();\n}</script>");
		}

	}

}
