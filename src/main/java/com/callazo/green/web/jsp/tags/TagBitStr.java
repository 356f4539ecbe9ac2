package com.callazo.green.web.jsp.tags;

import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.util.Collections;
import java.util.Set;

import javax.servlet.jsp.PageContext;

/**
 * <P>Tag which generates the code for updating a bit string (a row of 0/1 digits)</P>
 * <P>Parameters:</P>
 * <P>  size  = maximum number of bits</P>
 * <P>  minsize  = minimum number of bits to return</P>
 * <P>  separatebytes  = put a space after every 8 bits</P>
 * <P>  isfixedwidth  = true means user entry is limited to size bits</P>
 * <P>The octet string tag with its own primitive type, control template and updater
 * (ControlBitStrEdit).</P>
 */
public class TagBitStr extends TagOctetStr
{
	/**
	 * Binding fails with a registration error unless the primitive's type is in this set, so only
	 * bit strings are accepted.
	 */
	private static final Set<String> ALLOWED_TYPES = Collections.singleton("PrimitiveBitString");

	/** Creates a new instance of TagBitStr */
	public TagBitStr()
	{
		// Both constructors set "bitstr", so either way of creating the tag gives the same control
		// info.
		super();
		setControlinfo("bitstr");
	}

	/** Creates a new instance of TagBitStr */
	public TagBitStr(PageContext pageContext)
	{
		super(pageContext);
		setControlinfo("bitstr");
	}

	/**
	 * Replaces the inherited set, so binding accepts only PrimitiveBitString.
	 */
	protected Set<String> getAllowedTypes()
	{
		return ALLOWED_TYPES;
	}

	/**
	 * Used in place of the octet string's template.
	 */
	protected String getControlTemplateName()
	{
		return "ControlBitStrEdit";
	}

	protected String appendPrimitive(JavaScriptCodeBuilder primBuilder, SingleValuedAssociation primAssociation)
	{
		return primBuilder.appendPrimitiveBitStr(primAssociation);
	}
}
