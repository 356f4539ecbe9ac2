/*
 * Writes a project's related sections as one "section" child per section under a caller-supplied
 * element. Each child carries the section number, reference name, display name and selected and
 * editable flags as attributes. Unlike the sections in ProductsWriter, these have no nested
 * children.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.project.Section;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class RelatedSectionsWriter implements Command, PDDConstants
{
	private final RelatedSections relatedSectionsInstance;
	private final Element relatedSectionsElement;

	public RelatedSectionsWriter(Element relatedSectionsElement, RelatedSections relatedSectionsInstance)
	{
		this.relatedSectionsElement = relatedSectionsElement;
		this.relatedSectionsInstance = relatedSectionsInstance;
	}

	public String getTitle()
	{
		return null;
	}

	public String getName()
	{
		return null;
	}

	public void execute() throws Exception
	{
		// The list is walked in order and each item is cast to Section; an empty list leaves the
		// parent element with no children.
		List sections = relatedSectionsInstance.getSections();
		for (Iterator iterator = sections.iterator(); iterator.hasNext();)
		{
			Section sectionInstance = (Section)iterator.next();
			Element sectionElement = relatedSectionsElement.addElement("section");
			sectionElement.addAttribute("section_number", sectionInstance.getSectionNumber());
			sectionElement.addAttribute("reference_name", sectionInstance.getReferenceName());
			sectionElement.addAttribute("name", sectionInstance.getDisplayName());
			sectionElement.addAttribute("is_selected", Boolean.toString(sectionInstance.isSelected()));
			sectionElement.addAttribute("is_editable", Boolean.toString(sectionInstance.isEditable()));
		}
	}

	/**
	 * Returns null, as getTitle and getName do.
	 */
	public String getErrorMessage()
	{
		return null;
	}
}
