/*
 * Writes one Products group into a caller-supplied element as a section-then-product tree. The
 * group's reference name and display name go on the element; each section becomes a "section"
 * child with its name and number. Each product in that section becomes a "product" child with its
 * names and three flags as attributes and its text as the element's content. ProjectWriter calls
 * it once for each of the three product groups it writes.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Product;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.project.Section;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class ProductsWriter implements Command, PDDConstants
{
	private final Products productsInstance;
	private final Element productsElement;

	public ProductsWriter(Element productsElement, Products productsInstance)
	{
		this.productsElement = productsElement;
		this.productsInstance = productsInstance;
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
		productsElement.addAttribute("reference_name", productsInstance.getReferenceName());
		productsElement.addAttribute("name", productsInstance.getDisplayName());

		// Sections are written in the order getProductSections returns them, and products in each
		// section's child order.
		List<Section> sections = productsInstance.getProductSections();
		for (Iterator iterator = sections.iterator(); iterator.hasNext();)
		{
			Section sectionInstance = (Section)iterator.next();
			Element sectionElement = productsElement.addElement("section");
			sectionElement.addAttribute("name", sectionInstance.getDisplayName());
			sectionElement.addAttribute("section_number", sectionInstance.getSectionNumber());
			// Every child of a section is cast to Product, so a section must hold only products.
			List sectionChildren = sectionInstance.getSectionChildren();
			for (Iterator sectionChildrenIterator = sectionChildren.iterator(); sectionChildrenIterator.hasNext();)
			{
				Product sectionChildInstance = (Product)sectionChildrenIterator.next();
				Element sectionChildElement = sectionElement.addElement("product");
				sectionChildElement.addAttribute("name", sectionChildInstance.getDisplayName());
				sectionChildElement.addAttribute("reference_name", sectionChildInstance.getReferenceName());
				sectionChildElement.addAttribute("is_selected", Boolean.toString(sectionChildInstance.isSelected()));
				sectionChildElement.addAttribute("is_editable", Boolean.toString(sectionChildInstance.isEditable()));
				sectionChildElement.addAttribute("has_text", Boolean.toString(sectionChildInstance.hasText()));
				sectionChildElement.setText(sectionChildInstance.getText());
			}
		}
	}

	public String getErrorMessage()
	{
		return null;
	}
}
