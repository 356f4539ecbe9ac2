/*
 * Collects the distinct microblock reference names that the input elements of a localized sequence
 * of operation point to. Each non-empty identifier attribute is cut at its first slash, and names
 * that differ only in case are kept once.
 */
package com.callazo.salamander.foundation.datastore.query;

import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class SequenceQuery implements PDDConstants {


   public static List<String> getInputReferenceNames(SequenceOfOperationDef sequenceDef, Locale locale)
	{
		List<String> referenceNames = new ArrayList<String>();
		// A null definition yields an empty list rather than an error.
		if (sequenceDef != null) {
			Element root = sequenceDef.getSequenceAsElement(locale);
			
			// getSequenceAsElement() returns the <input> elements at the top level of the document
			String xpath = "descendant::input";
			// The descendant axis matches input elements at any depth below the root.
			Iterator iterator = root.selectNodes(xpath).iterator();
			while (iterator.hasNext()) {
				Element inputElement = (Element)iterator.next();
				String identifier = inputElement.attributeValue("identifier");
				if ((identifier != null) && !(identifier.equalsIgnoreCase(""))) {
					// Keeps the part before the first /; an identifier without / is kept whole.
					int slashIndex = identifier.indexOf('/');
					String mbReference = (slashIndex >= 0) ? identifier.substring(0, slashIndex) : identifier;
					boolean found = false;
					Iterator refNameIterator = referenceNames.iterator();
					// Linear, case-insensitive duplicate check; for example "AHU1/temp" then
					// "ahu1/flow" keeps only "AHU1", the first casing seen.
					while (refNameIterator.hasNext() && !found) {
						String savedExpression = (String)refNameIterator.next();
						if (savedExpression.equalsIgnoreCase(mbReference))
							found = true;
					}
					if ((!found) & (!"".equalsIgnoreCase(mbReference)))
						referenceNames.add(mbReference);
				}
			}
		}
		return referenceNames;
	}
	


}
