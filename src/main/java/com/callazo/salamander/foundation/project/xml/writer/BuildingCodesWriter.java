/*
 * Writes building codes as a two-level tree under a caller-supplied element: one "code" child per
 * code, each holding one "section_reference" child per reference. Both levels record a description
 * plus selected and editable flags as "true" or "false" strings. Unlike the sibling writers it is
 * not a Command and has no title, name or error methods; ProjectWriter calls its execute directly.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.foundation.project.BuildingCode;
import com.callazo.salamander.foundation.project.BuildingCodes;
import com.callazo.salamander.foundation.project.CodeReference;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;

import org.dom4j.Element;

public class BuildingCodesWriter implements PDDConstants
{
	private final BuildingCodes codesInstance;
	private final Element codesElement;

	public BuildingCodesWriter(Element codesElement, BuildingCodes codesInstance)
	{
		this.codesElement = codesElement;
		this.codesInstance = codesInstance;
	}

	public void execute() throws Exception
	{
		for (Iterator iterator = codesInstance.iterator(); iterator.hasNext();)
		{
			BuildingCode code = (BuildingCode)iterator.next();
			Element codeElement = codesElement.addElement("code");
			codeElement.addAttribute("description", code.getDescription());
			codeElement.addAttribute("is_selected", Boolean.toString(code.isSelected()));
			codeElement.addAttribute("is_editable", Boolean.toString(code.isEditable()));
			// The inner loop iterates over the code itself, which yields its references; a code
			// with no references gives a code element with no children.
			for (Iterator referenceIterator = code.iterator(); referenceIterator.hasNext();)
			{
				CodeReference reference = (CodeReference)referenceIterator.next();
				Element referenceElement = codeElement.addElement("section_reference");
				referenceElement.addAttribute("description", reference.getDescription());
				referenceElement.addAttribute("is_selected", Boolean.toString(reference.isSelected()));
				referenceElement.addAttribute("is_editable", Boolean.toString(reference.isEditable()));
			}

		}

	}
}
