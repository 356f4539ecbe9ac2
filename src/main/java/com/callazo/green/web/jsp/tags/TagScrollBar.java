package com.callazo.green.web.jsp.tags;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Draws a scroll bar of either vertical or horizontal orientation.
 */
public class TagScrollBar extends TagSupport {
	String id;
	String width;
	String height;
	String vertical;

	/**
	 * Returns the id attribute for the scroll bar.
	 * 
	 * @return the id setting
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id attribute for the scroll bar.
	 * 
	 * @param id the id setting
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the width attribute for the scroll bar.
	 * 
	 * @return the width setting
	 */
	public String getWidth() {
		return width;
	}

	/**
	 * Sets the width attribute for the scroll bar.
	 * 
	 * @param width the width setting
	 */
	public void setWidth(String width) {
		this.width = width;
	}

	/**
	 * Returns the height attribute for the scroll bar.
	 * 
	 * @return the height setting
	 */
	public String getHeight() {
		return height;
	}

	/**
	 * Sets the height attribute for the scroll bar.
	 * 
	 * @param height the height setting
	 */
	public void setHeight(String height) {
		this.height = height;
	}

	/**
	 * Returns the vertical attribute for the scroll bar.
	 * 
	 * @return the vertical setting
	 */
	public String getVertical() {
		return vertical;
	}

	/**
	 * Sets the vertical attribute for the scroll bar.
	 * 
	 * @param vertical the vertical setting
	 */
	public void setVertical(String vertical) {
		this.vertical = vertical;
	}

	/**
	 * Skips the tag body.
	 */
	public int doStartTag() throws JspException {
		// The body is never evaluated. All output comes from doEndTag.
		return SKIP_BODY;
	}

	/**
	 * Writes the div holding the scroll bar.
	 */
	public int doEndTag() throws JspException {
		Writer out = pageContext.getOut();
		try {

			// Any value other than exactly "false", such as "true" or "yes", gives a vertical bar.
			// Null gives a horizontal one.
			if (vertical != null && !vertical.equals("false")) {
				// Without a height, the vertical bar fills its container at 100% and keeps a fixed
				// width of 14px.
				if (height == null) {
					out.write("<div id=\"" + getId()
							+ "\" style=\"position:relative; width:14px; height:100%\"> </div>");
				} else {
					// Note: the following code contains the "&nbsp;" entity
					// specifier so that the div is not empty
					out.write("<div id=\"" + getId() + "\" style=\"position:relative; width:14px; height:" + height
							+ "\">&nbsp;</div>");
				}
			} else {
				// The horizontal bar is always full width and 14px high, whatever width and height
				// hold.
				out.write("<div id=\"" + getId()
						+ "\" style=\"position:relative; width:100%; height:14px\"> </div>");
			}
			return EVAL_PAGE;

		} catch (IOException e) {
			// The IOException is not attached, so only this message reaches the caller.
			throw new JspException("Could not write to page");
		}
	}
}
