package com.callazo.green.web.jsp.tags;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * Tag AccordionPanel
 *
 * This is the container for Panel html for a panel element in an Accordion.  Panels
 * may only be nested inside an Accordion tag.  You can have any number of panels within one Accordion
 * but they cannot be nested within another Panel.
 *
 * Requires both AccordionPanel and Accordion for proper operation:
 *   Accordion
 *      -- AccordionPanel  [must be inside Accordion]
 *      -- AccordionPanel
 *      -- ...
 *
 * This tag defines a header section and adds inside a button to expand a panel.  The text for the
 * header is specified by the label attribute of the tag. After the Button comes the Panel. When a panel
 * is expanded any panel previously expanded automatically collapses.
 *
 * Attributes:
 *    styleClass: a css class name
 *
 * This wrapper is used to assist with styling in IE
 * <SPAN class="Accordion-IE-Wrapper">
 *     <SPAN Accordion-Panel-Icon>
 *     <SPAN id='tagId_label'>Label Text</SPAN>
 * </SPAN>
*
 *
 * @see TagAccordion
 */
@SuppressWarnings("serial")
public class TagAccordionPanel extends BodyTagSupport {

    /**
     * unique identifier; set by developer
     */
    private String id;

    /**
     * label attribute: the label for the button used to expand the panel contents
     */
    private String label;

    /**
     * styleclass attribute: a css class name for the panel (applied after baseStyleClass).
     */
    private String styleClass;

    /**
     * buttonClass attribute: a css class name for the button (applied after baseButtonClass).
     */
    private String buttonClass;

    /**
     * css class name for the panel
     */
    private final String baseStyleClass = "Accordion-Panel-Body";

    /**
     * css class name for the button
     */
    private final String baseButtonClass = "Accordion-Panel-Btn";

    /**
     * css class name for the html span used to 'draw' an icon
     */
    private final String baseIconClass = "Accordion-Panel-Icon";

     /*
     * css class name for the html span put around an icon and label - for IE styling
    */
    private final String ieWrapper = "Accordion-IE-Wrapper";

    public TagAccordionPanel() {
    }

    public int doStartTag() throws JspTagException {
        // Verify that we're nested within an Accordion tag; if not, throw exception
        //  sanity check: makes sure the required javascript is in place
        Tag tag = findAncestorWithClass(this, com.callazo.green.web.jsp.tags.TagAccordion.class);
        if (tag == null) {
            throw new JspTagException("Accordion Panel must be nested inside an Accordion Tag!");
        }

        JspWriter out = pageContext.getOut();
        try {
            //
            // panel header area containing button that expands/collapses panel
            //  - Button is a tag= div
            //    > icon is a span inside the button (drawn with css)
            //    > the label is a span inside the button
            //
            String btnId = getId() + "_Btn";
            String iconId = btnId + "_Icon";
            String labelId = btnId + "_label";

            // The onclick passes the panel id, which must match the id on the panel DIV written
            // below.
            String btnStart = "<DIV ID=\"" + btnId + "\" type=\"button\" CLASS=\"" + baseButtonClass + ' ' + getButtonClass() + "\" onclick=\"cj.tags.accordion.showPanel('" + getId() + "');\">";
            String icon     = "<SPAN ID=\"" + iconId + "\" class=\"" + this.baseIconClass + "\"></SPAN>";
            // The label is written without HTML escaping; a null label is written as the text
            // "null".
            String label    = "<SPAN ID=\"" + labelId + "\">" + getLabel() + "</SPAN>";
            String wrapper  = "<SPAN class=\"" + ieWrapper + "\">" + icon + label + "</SPAN>";
            String btnEnd   = "</DIV>";

            //
            // panel container
            //
            String panel = "<DIV ID=\"" + getId() + "\" type=\"panel\" CLASS=\"" + baseStyleClass + ' ' + getStyleClass() + "\">";

            out.println(btnStart);
            out.println(wrapper);
            out.println(btnEnd);
            out.println(panel);
            // The body is written straight into the open panel DIV, which doEndTag closes.
            return EVAL_BODY_INCLUDE;
        } catch (IOException e) {
            throw new JspTagException(e);
        }
    }

    
    public int doEndTag() throws JspTagException {
        JspWriter out = pageContext.getOut();
        try {
            out.println("</DIV>");

            return EVAL_PAGE;
        } catch (IOException e) {
            throw new JspTagException(e);
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }

    public String getStyleClass() {
        return styleClass == null ? "" : styleClass;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setButtonClass(String style) {
        this.buttonClass = style;
    }

    public String getButtonClass()
    {
        return buttonClass == null? "": buttonClass;
    }
}
