/*
 * Renders a page section as HTML in one of several styles: a box, a plain divider, or an
 * expandable header whose content a client-side WidgetSection object toggles. doStartTag_lvl5
 * writes the opening markup from the attributes and the label that getDisplayedText picks.
 * doAfterBody captures the trimmed body, and doEndTag_lvl5 writes that body followed by closing
 * markup that matches the type. The "_noend" types open a content DIV that their own end tag
 * leaves open, so a later section of type "end", which writes nothing at start, closes it.
 * doRelease sets the attribute defaults at construction and again after each end tag.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.util.I18NTextHelper;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * JSP body tag whose setters receive the tag attributes before the start method builds markup from
 * them.
 */
public class TagSection
        extends BodyTagBase
{
    private final static CJTrace trace = new CJTrace(TagSection.class);

    //	Section types
    public final static String TYPE_EXPANDABLE_OPEN = "opened";
    public final static String TYPE_EXPANDABLE_CLOSED = "closed";
    public final static String TYPE_DIVIDER = "divider";
    public final static String TYPE_BOX = "box";

    /**
     * These share a prefix with "opened" and "closed", so the startsWith checks at start treat
     * them as expandable, but the end tag matches only exact type names and so writes no closing
     * DIV for them.
     */
    public final static String TYPE_EXPANDABLE_OPEN_NOEND = "opened_noend";
    public final static String TYPE_EXPANDABLE_CLOSED_NOEND = "closed_noend";
    public final static String TYPE_EXPANDABLE_END = "end";

    /**
     * When null, the start method generates an id for element ids, but the WidgetSection script is
     * written only when this is set.
     */
    private String controlid = null;
    private String groupid = null;
    private String text = null;
    private String key = null;
    private String resource = null;
    private String type = null;

    /**
     * Sizes are kept as strings and written with "px" appended, so bare numbers such as "16" are
     * expected.
     */
    private String dividerimg = null;
    private String dividerheight = null;
    private String closedimg = null;
    private String openedimg = null;
    private String imgwidth = null;
    private String imgheight = null;
    private String minwidth = null;
    private String minheight = null;

    private String category = null;
    
    /**
     * Only the string "true", in any letter case, turns on full-size layout; see
     * doesFillcontainer.
     */
    private String fillcontainer = null;
    private String textpadding = null;

    /**
     * Trimmed body text captured by doAfterBody and written by the end tag; null is written as an
     * empty string.
     */
    private String bodyValue = null;

    public TagSection()
    {
        super();
        // Seeds the defaults, such as the divider type and the icon paths and sizes, so a tag
        // given no attributes still renders.
        doRelease();
    }

    public void setControlid(String value)
    {
        this.controlid = value;
    }

    public void setGroupid(String value)
    {
        this.groupid = value;
    }

    public void setText(String value)
    {
        this.text = value;
    }

    public void setKey(String value)
    {
        this.key = value;
    }

    public void setResource(String value)
    {
        this.resource = value;
    }

    public void setType(String value)
    {
        this.type = value;
    }

    public void setCategory(String value)
    {
        this.category = value;
    }

    public void setBordercat(String value)
    {

    }

    public void setDividerimg(String value)
    {
        this.dividerimg = value;
    }

    public void setDividerheight(String value)
    {
        this.dividerheight = value;
    }

    public void setClosedimg(String value)
    {
        this.closedimg = value;
    }

    public void setOpenedimg(String value)
    {
        this.openedimg = value;
    }

    public void setImgheight(String value)
    {
        this.imgheight = value;
    }

    public void setImgwidth(String value)
    {
        this.imgwidth = value;
    }

    public void setMinwidth(String value)
    {
        this.minwidth = value;
    }

    public void setMinheight(String value)
    {
        this.minheight = value;
    }

    public void setFillcontainer(String value)
    {
        this.fillcontainer = value;
    }

    public void setTextpadding(String value)
    {
        this.textpadding = value;
    }

    public String getControlid()
    {
        return this.controlid;
    }

    public String getGroupid()
    {
        return this.groupid;
    }

    public String getText()
    {
        return this.text;
    }

    public String getKey()
    {
        return this.key;
    }

    public String getResource()
    {
        return this.resource;
    }

    public String getType()
    {
        return this.type;
    }

    public String getCategory()
    {
        return this.category;
    }

    public String getBordercat()
    {
        return null;
    }

    public String getDividerimg()
    {
        return this.dividerimg;
    }

    public String getDividerheight()
    {
        return this.dividerheight;
    }

    public String getClosedimg()
    {
        return this.closedimg;
    }

    public String getOpenedimg()
    {
        return this.openedimg;
    }

    public String getImgheight()
    {
        return this.imgheight;
    }

    public String getImgwidth()
    {
        return this.imgwidth;
    }

    public String getMinwidth()
    {
        return this.minwidth;
    }

    public String getMinheight()
    {
        return this.minheight;
    }

    public String getFillcontainer()
    {
        return this.fillcontainer;
    }

    /**
     * Null or any value other than "true" counts as false.
     */
    public boolean doesFillcontainer() {
        return fillcontainer != null && fillcontainer.equalsIgnoreCase("true");
    }
    
    public String getTextpadding()
    {
        return this.textpadding;
    }

    /**
     * Builds the opening HTML in a buffer and writes it in one call per branch; box and expandable
     * sections leave a content element open for the body and the end tag to complete.
     */
    protected void doStartTag_lvl5(Writer writer)
            throws JspTagException
    {
        try
        {
            StringBuffer code = new StringBuffer();

            // Border reset shared by the outer box table and the inner header table.
            String boxTableStyle = " border:0; padding:0px; border-spacing:0; ";
            String outerSizeStyle = "style=\"border-spacing:0;\"";
            String tdSizeStyle = "width:100%; ";
            // Filling the container takes precedence, and minwidth and minheight are then ignored
            // entirely.
            if (doesFillcontainer())
            {
            	if (this.getType().equals("box")) {
            		outerSizeStyle = "style=\"" + boxTableStyle + "width:100%; height:100%;\"";
            	} else {
            		outerSizeStyle = "style=\"width:100%;\"";
            	}
            }
            else if (getMinwidth() != null || getMinheight() != null)
            {
                // With minwidth "200", minheight "50" and a divider type this becomes
                // style="width:200px; height:50px; " and tdSizeStyle becomes "width:100%;
                // height:50px;"; box types also get the border reset first.
                outerSizeStyle = "style=\"";
            	if (this.getType().equals("box")) {
            		outerSizeStyle += boxTableStyle;
            	}
                
                if (getMinwidth() != null) {
                    outerSizeStyle += "width:" + this.getMinwidth() + "px; ";
                }
                if (getMinheight() != null) {
                	outerSizeStyle += "height:" + this.getMinheight() + "px; ";
                	// A minimum height of "0" still goes on the outer table but is kept off the
                	// content cell.
                	if (!getMinheight().contentEquals("0")) {
                		tdSizeStyle += "height:" + this.getMinheight() + "px;";
                	}
                }
                
                outerSizeStyle += "\" ";
            }
            
            String borderImageWidth = "";
            String textPadding = this.getTextpadding();
            // Text padding "8" gives "8px"; without it a box uses 50px and any other type 10px.
            if (textPadding != null) {
            	borderImageWidth = textPadding + "px";
            } else {
            	if (this.getType().equals("box"))
                {
                    borderImageWidth = "50px";
                }
                else
                {
                    borderImageWidth = "10px";
                }
            }
            
            
            String controlId =  this.getControlid();
            if (controlId == null)	// generate a unique control id
            {
            	// Used only for element ids in this render; the WidgetSection script below is
            	// skipped for generated ids.
            	controlId = getUserSession().getAssociator().getNextPrimitiveId() + "Section";
            }
            if (this.getType().equals("box"))
            {
            	// Box layout: a header row whose left and right cells, each 50% wide, surround the
            	// label, then a content row whose div the end tag closes.
            	code.append( "<table class=\"Section-box\" cellspacing=\"0\" " + outerSizeStyle + "><tr>\n");
                code.append( "<td class=\"Section-box-header\"><table style=\"" + boxTableStyle + " width:100%;\"><tr>");
                code.append( "<td class=\"Section-box-left\" style=\"white-space:nowrap; padding:0px; border-bottom-width:0px; border-right-width:0px; min-width:" + borderImageWidth + ";width:50%;\"><image src=\"/_common/lvl5/graphics/main/trpixel.gif\" style=\"height:1px;\"/></td>\n");
                String display = this.getDisplayedText();
                // The label cell and its span are omitted when the text is null or empty, leaving
                // only the two border cells.
                if ( display != null && display.length() > 0 )
                {
                    code.append( "<td style=\"white-space:nowrap; padding-left:2px; padding-right:2px;\" ><span id=\"" + controlId + "Header\" class=\"Section-box-text " + this.getCategory() + "\">" + display + "</span></td>\n"  );
                }
                code.append( "<td class=\"Section-box-right\" style=\"white-space:nowrap; padding:0px; border-bottom-width:0px; border-left-width:0px; min-width:" + borderImageWidth + ";width:50%;\"></td></tr></table></td>\n" );
                code.append( "\n</tr>\n<tr>\n<td style=\"padding:0px; " + tdSizeStyle + "\"><div class=\"Section-box-content\" style=\"border-top: 0px none transparent; height:100%;\">\n");
                writer.write( code.toString() );
            }
            else if (this.getType().equals(TYPE_EXPANDABLE_END))
            {
            	// nothing is written at the start of an end section
            }
            else
            {
                // startsWith makes "opened_noend" and "closed_noend" count as open and closed,
                // respectively.
                boolean isClosed = this.getType().startsWith(TYPE_EXPANDABLE_CLOSED);
                boolean isOpen = this.getType().startsWith(TYPE_EXPANDABLE_OPEN);
                // An empty value or "none" turns off the divider images on both sides of the
                // label.
                boolean hasDividerImg = this.getDividerimg() != null && ( this.getDividerimg().length() > 0 ) && (!this.getDividerimg().equals("none"));

                String display = this.getDisplayedText();
                // A divider with no label becomes a single div, holding the divider image or a
                // non-breaking space, rather than a table.
                if (display.length() == 0 && TYPE_DIVIDER.equals(this.getType()))
                {
                    if ( hasDividerImg )
                    {
                        code.append( "<div class=\"Section-" + this.type + "-notext\" " + outerSizeStyle + " ><img src=\"" + this.getDividerimg() + "\" height=\"" + this.getDividerheight() + "px\" width=\"100%\" ></div>\n" );
                    }
                    else
                        code.append( "<div class=\"Section-" + this.type + "-notext\" " + outerSizeStyle + " >&nbsp;</div>\n" );

                    writer.write( code.toString() );
                } else {
                    
                    // A "divider" type with a label, or any other type name that is not
                    // expandable, gets the divider header classes and no content DIV.
                    String styleType = (!isClosed && !isOpen) ? TYPE_DIVIDER : "expandable";

	                if ( isClosed || isOpen )  {
	                    // Clicking anywhere in the header table calls WidgetSection.toggle with
	                    // the control id.
	                    code.append( "<table class=\"Section-" + styleType + "-header\" " + outerSizeStyle + " onclick=\"WidgetSection.toggle('" + controlId + "')\"><tr>\n");
	                
			            code.append( "<td class=\"Section-" + styleType + "-icon\">\n" );
			            // Both icons are written and their display values pick the one for the
			            // initial state, so toggling only needs to swap visibility.
			            code.append( "  <img id=\"" + controlId + "Opened\" src=\"" + this.getOpenedimg() + "\" style=\"width:" + this.getImgwidth() + "px; height:" + this.getImgheight() + "px; display:" + ( isClosed ? "none" : "" ) + "\" />\n" );
			            code.append( "  <img id=\"" + controlId + "Closed\" src=\"" + this.getClosedimg() + "\" style=\"width:" + this.getImgwidth() + "px; height:" + this.getImgheight() + "px; display:" + ( isClosed ? "" : "none" ) + "\" />\n" );
			            													
		            }
	                else
			        {
			            code.append("<table class=\"Section-" + styleType + "-header\" " + outerSizeStyle + " ><tr>\n");
			            code.append( "<td class=\"Section-" + styleType + "-icon\">\n" );
			            // The transparent pixel keeps the icon column the same width as in
			            // expandable headers.
			            code.append( "  <img src=\"/_common/lvl5/graphics/main/trpixel.gif\" style=\"width:" + this.getImgwidth() + "px; height:" + this.getImgheight() + "px;\" />\n" );
			        }
		            code.append( "</td>\n" );
			
			        if ( hasDividerImg )
			        {
			            code.append( "<td class=\"Section-" + styleType + "-left\" style=\"width:" + borderImageWidth + ";\"><img src=\"" + this.getDividerimg() + "\" height=\"" + this.getDividerheight() + "px\" width=\"" + borderImageWidth + "px\"></td>\n" );
			        }
			
			        if ( display != null && display.length() > 0 )
			        {
			            code.append( "<td id=\"" + controlId + "Header\" class=\"Section-" + styleType + "-text " + this.getCategory() + "\"><nobr>" + display + "</nobr></td>\n" );
			        }
			
			        if ( hasDividerImg )
			        {
			            code.append( "<td class=\"Section-" + styleType + "-right\" style=\"white-space:nowrap; padding:0px; vertical-align:middle; width:100%;\"><img src=\"" + this.getDividerimg() + "\" height=\"" + this.getDividerheight() + "px\" width=\"100%\" ></td>\n" );
			        }
			
			        code.append( "</tr></table>\n" );
			        
			        if (!styleType.equals(TYPE_DIVIDER))        	{
                        if ( this.getControlid() != null )  {
                            // Written straight to the writer, so in the output this script comes
                            // before the buffered header table; a null groupid becomes a
                            // JavaScript null.
                            writer.write("<script>  var " + controlId + " = new WidgetSection('" + controlId + "', " + ( getGroupid() == null ? "null" : "'" + getGroupid() + "'") + ", '" + this.getCategory() + "');</script>\n");
                        }
			        	// Content is hidden at first for closed types; the end tag closes this DIV
			        	// only for exact "opened" and "closed", otherwise a later "end" section
			        	// must close it.
			        	code.append( "<DIV id=\"" + controlId + "InnerContent\" class=\"Section-" + styleType + "-content\" style='display:" + ( isClosed ? "none" : "" ) + "; padding-left:20px; '>\n" );
			        }
			        
		            writer.write( code.toString() );
                }
            } 
        } catch (IOException ioex) {
            // Any write failure becomes a JspTagException carrying the IOException text.
            throw new JspTagException("IO Error in doStartTag_lvl5" + ioex);
        }
    }

    /**
     * A key takes precedence over literal text: with a resource it is looked up through that
     * resource, otherwise through the page type; with neither key nor text the result is "".
     */
    private String getDisplayedText()
    {
        if ( this.getKey() != null )
        {
            if ( this.getResource() == null )
            {
                return (new I18NTextHelper()).getTextByPageType( this.getKey(), pageContext, getUserSession() );
            } else {
                return (new I18NTextHelper()).getTextByResource(  this.getKey(), this.getResource(), pageContext, getUserSession());
            }
        }

        else if ( this.getText() != null )
        {
            return this.getText();
        }

        return "";
    }

    /**
     * Returning SKIP_BODY means the body is evaluated once; any failure while reading it becomes a
     * generic "Invalid body content" JspException.
     */
    public int doAfterBody()
            throws JspException
    {

        try
        {
            BodyContent bodyContent = getBodyContent();
            if ( bodyContent != null )
            {
                bodyValue = bodyContent.getString();
                bodyValue = bodyValue.trim();
            }
        } catch ( Exception  ex )
        {
            throw new JspException("Invalid body content");
        }

        return SKIP_BODY;
    }



    /**
     * Writes the captured body, then closes whatever the start method left open for this exact
     * type; other types add nothing after the body.
     */
    public void doEndTag_lvl5( Writer writer, PrimitiveBinder primBinder )
            throws JspTagException
    {

        try
        {
            if ( bodyValue == null )
            {
                bodyValue = "";
            }

            writer.write(bodyValue);

            // Only exact names match, so the "_noend" types leave their DIV open for a later "end"
            // section.
            if ( getType().equals( "closed" ) || getType().equals( "opened" ) || getType().equals( TYPE_EXPANDABLE_END ) )
            {
                writer.write( "\n</DIV>" );
            }
            else if ( getType().equals( TYPE_BOX ) )
            {
                writer.write( "\n</div></td></tr></table>" );
            }
        } catch ( IOException  ioex )
        {
            throw new JspTagException( "Error in TagSection: " +  ioex.toString());
        } finally {
            // In a finally block, so the fields are reset for the next use even when writing
            // fails.
            doRelease();
        }
    }

    /**
     * Resets the fields listed here; the type goes back to divider, the default for sections given
     * no type.
     */
    public void doRelease()
    {
        this.text = null;
        this.key = null;
        this.resource = null;
        this.type = TYPE_DIVIDER;
        this.dividerimg = "/_common/lvl5/graphics/main/trpixel.gif";
        this.dividerheight = "3";
        this.closedimg = "/_common/lvl5/skin/graphics/properties/expandablecollapsed.png";
        this.openedimg = "/_common/lvl5/skin/graphics/properties/expandableexpanded.png";
        this.imgwidth = "16";
        this.imgheight = "16";
        this.category = "normHeader";
        this.bodyValue = null;
        this.textpadding = null;
    }
}
