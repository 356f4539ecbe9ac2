package com.callazo.green.web.cjx.xml;

import com.callazo.green.common.StringWithNumbersComparator;

import java.util.Comparator;
import java.util.Locale;

import org.dom4j.Element;

/**
 * Representation of a column for a row in a table as defined by the attributes of an element in the xml
 * template file.
 */
public class ValueTemplate implements Templatable
{
    String primId, primType, binder, bindType, expression, style, extra, setdefId;
    boolean readonly = false;
    boolean dependent = false;
    boolean nodeBound = true;
    boolean delayed = false;

    protected Element nodeElement = null;

    /**
     * Produces an instance of this object representing a Value or Column template.
     * @see #init
     * @param dataOrValueElement An Xml element, DATA or VALUE, that contains attributes as described in the template
     * file's format.
     */
    public ValueTemplate(Element dataOrValueElement)
    {
        // init reads every attribute, so subclasses see a fully populated template before their
        // own setup.
        init(dataOrValueElement);
    }

    /**
     * Initialize internal variables quite simply from the xml element attributes provided in the template file.
     * @param nodeElement The xml DATA or child VALUE element representing a column or DATA template file.
     */
    private void init(Element nodeElement) 
    {
        this.nodeElement = nodeElement;

        primId = nodeElement.attributeValue("primid");
        primType = nodeElement.attributeValue("primtype");
        expression = nodeElement.attributeValue("expression");
        style = nodeElement.attributeValue("style");
        binder = nodeElement.attributeValue("binder");
        bindType = nodeElement.attributeValue("bindtype");
        extra = nodeElement.attributeValue("extra");
        setdefId = nodeElement.attributeValue("setdefid");
        
        String dependent = nodeElement.attributeValue("dependent");
        // Only the exact string "true" enables it; "TRUE" or "yes" leave it false.
        if (dependent != null && dependent.equals("true"))
            this.dependent = true;

        String editable = nodeElement.attributeValue("editable");
        // Values are editable unless 'editable' is exactly "false".
        if (editable != null && editable.equals("false"))
            readonly = true;
        else
            readonly = false;

        // A missing 'bindtype' means node bound.
        if (bindType == null)
            bindType = NODE_BOUND;

        // Without a primitive type nothing can be bound, whatever 'bindtype' says; getPrimType is
        // called here, so a subclass override affects this test.
        if ((getPrimType() == null) || (bindType.equals(UNBOUND)))
        {
            nodeBound = false;
            delayed = false;
        }
        else if (bindType.equals(NODE_BOUND))
        {
            nodeBound = true;
            delayed = false;
        }
        else if (bindType.equals(DELAYED_NODE_BOUND))
        {
            nodeBound = true;
            delayed = true;
        }
        else 
        {
            // An unrecognized 'bindtype' is treated as unbound, though getBindType still returns
            // the raw value.
            nodeBound = false;
            delayed = false;
        }
    }

    public boolean isNodeBound()
    {
        return nodeBound;
    }

    public boolean isDelayed()
    {
        return delayed;
    }

    /**
     * Read only-ness - controls whether edit of the value represented by this column should be prohibited.
     * @return true if the 'editable' attribute is "false".
     */
    public boolean isReadonly()
    {
        return readonly;
    }

    /**
     * @return true if the 'dependent' attribute is "true".
     */
    public boolean isDependent()
    {
        return dependent;
    }

    /**
     * The primitive id from the 'primid' attribute, or as set by {@link #setPrimId}.
     * @return The primitive id, or <code>null</code> if none was given.
     */
    public String getPrimId()
    {
        return primId;
    }

    /**
     * Replace the primitive id of this template.
     * @param primId The new primitive id.
     */
    public void setPrimId(String primId)
    {
        this.primId = primId;
    }

    /**
     * The type of the primitive from the 'primtype' attribute.
     * @return The primitive type, or <code>null</code> if none was given.
     */
    public String getPrimType()
    {
        return primType;
    }

    public String getBindType() 
    {
        return bindType;
    }

    public String getBinder() 
    {
        return binder;
    }

    public String getExpression() 
    {
        return expression;
    }

    public String getStyle() 
    {
        return style;
    }


    public String getExtra() 
    {
        return extra;
    }

    public String getSetdefId()
    {
        return setdefId;
    }

    /**
     * Replace the SETDEFID of this template.
     *
     * @param id The new setdef id.
     */
    public void setSetdefId(String id)
    {
        setdefId = id;
    }

    /**
     * Provide a comparator that is number aware when the number of digits varies among potential text 'columns'
     * @param locale The locale used for the comparison.
     * @return A comparator that will compare numbers such that 2 is less than 11.
     */
    public Comparator getSortComparitor(Locale locale)
    {
        // A new comparator is built on every call.
        return new StringWithNumbersComparator(locale);
    }
}
