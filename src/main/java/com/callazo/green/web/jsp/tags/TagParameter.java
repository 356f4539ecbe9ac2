package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJTrace;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class TagParameter extends BodyTagSupport
{
    /**
     * These bounds are used by the range check in doAfterBody.
     */
    private final static int MAX_VALID_INDEX = 9;
    private final static int MIN_VALID_INDEX = 0;

    /**
     * -1 marks an index that has not been set; it fails the range check, so the parameter is
     * ignored.
     */
    private int index = -1;

    private static final CJTrace trace = new CJTrace( TagParameter.class );

    /** The index of the replaceable parameter */
    public int getIndex()
    {
        return index;
    }


    public void setIndex(int index)
    {
        this.index = index;
    }

    /**
     * Throws when the tag is not nested inside an I18N text tag.
     */
    public int doAfterBody() throws JspException
    {
        //Find the parent, which must be a text tag

        Tag textAncestor =  TagSupport.findAncestorWithClass( this, TagI18NText.class );
        if ( textAncestor == null)
            throw new JspException("TagParameter must be a child of a text tag");

        int index = getIndex();

        // Only indexes 0 to 9 are accepted; others are logged and dropped.
        if ( index >= MIN_VALID_INDEX && index <= MAX_VALID_INDEX)
        {
            TagI18NText textParent = (TagI18NText) textAncestor;
            // The body text is trimmed before it is stored as the parameter value.
            textParent.addReplacableParameters(index, getBodyContent().getString().trim());            
        }
        else
        {
            trace.error("Invalid index " + index + " for replaceable parameter. Parameter ignored");
        }
        
        // 0 is SKIP_BODY, so the body is evaluated only once.
        return 0;   //No further processing
    }

    public void release()
    {
        // Resets the index to its unset value.
        index = -1;
    }



}
