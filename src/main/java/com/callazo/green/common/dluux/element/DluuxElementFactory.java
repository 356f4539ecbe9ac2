/*
 * Maps a JDOM element's tag name to a new Dluux widget built from that element and the
 * interaction. The name is compared against a fixed chain of exact string checks, and the first
 * match decides the concrete DluuxElement subtype. Nothing is stored or shared between calls.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import org.jdom.Element;

public class DluuxElementFactory
{
	/**
	 * Private so the class is used only through its static method.
	 */
	private DluuxElementFactory()
	{
	}
	
	/**
	 * Tag names must match exactly, including case and hyphens: "Box" or "file_list" fall through
	 * to the null result. The element must be non-null, since getName is called on it first.
	 */
	public static DluuxElement getDluuxElement( Element element, DluuxInteraction interaction )
	{
		if( element.getName().equals( "box" ) )
			return new DluuxBox( element, interaction );
		if( element.getName().equals( "checkbox" ) )
			return new DluuxCheckBox( element, interaction );
		if( element.getName().equals( "label" ) )
			return new DluuxLabel( element, interaction );
		if( element.getName().equals( "spacer" ) )
			return new DluuxSpacer( element, interaction );
		if( element.getName().equals( "textbox" ) )
			return new DluuxTextBox( element, interaction );
		if( element.getName().equals( "window" ) )
			return new DluuxWindow( element, interaction );

		if( element.getName().equals( "radio"  ) )
			return new DluuxRadio( element, interaction );
		if( element.getName().equals( "radiogroup_box"  ) )
			return new DluuxRadioGroupBox( element, interaction );
		if( element.getName().equals( "dropdownlist"  ) )
			return new DluuxDropDownList( element, interaction );
		if( element.getName().equals( "tabbox"  ) )
			return new DluuxTabBox( element, interaction );
		if( element.getName().equals( "tab"  ) )
			return new DluuxTab( element, interaction );
		if( element.getName().equals( "button"  ) )
			return new DluuxButton( element, interaction );
		if( element.getName().equals( "table"  ) )
			return new DluuxTable( element, interaction );
		if( element.getName().equals( "textarea"  ) )
			return new DluuxTextArea( element, interaction );
		if( element.getName().equals( "file-list"  ) )
			return new DluuxFileList( element, interaction );
		if( element.getName().equals( "file-field"  ) )
			return new DluuxFileField( element, interaction );
		if( element.getName().equals( "value-string"  ) )
			return new DluuxValueString( element, interaction );

		// A null result marks an unrecognised tag rather than an error, so callers must check for
		// it.
		return null;
		
	}
}
