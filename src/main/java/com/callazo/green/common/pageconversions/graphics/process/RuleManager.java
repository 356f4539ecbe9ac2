package com.callazo.green.common.pageconversions.graphics.process;

import com.callazo.green.common.pageconversions.graphics.config.TransformationApp;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;

/**
 * The rule manager is the "conciliator" of the tree walking process that goes through and executes
 * the rules. 
 * 
 */
public class RuleManager implements IRuleManager {
	/** The constant token reference of the rules list for FILE level conversions */
	private final static String DOCUMENT_RULELIST = ".document";
	/** The constant token reference of the rules list for TEXT level conversions */
	private final static String TEXT_RULELIST = ".text";
	/** The constant token reference of the rules list for DEFAULT ELEMENT conversions. When conditions 
	fail because they are limited in one way or another, the DEFAULT ELEMENT should be tried. This
	rule list is only so long, and if the rules fails, the DEFAULT rules should handle all other
	elements, text, etc. */
	private final static String DEFAULTELEMENT_RULELIST = ".defaultelement";
	
	/** The reference map of all rules, encompassing the element and text rules */
	@SuppressWarnings("unchecked")
	private final static Map ruleMap = TransformationApp.getInstance().getRuleMap();

	public void handle(Document document, ProcessMemory processMemory) {
		@SuppressWarnings("unchecked")
		List rules = (List)ruleMap.get(DOCUMENT_RULELIST);
		// A missing document rule list is a configuration fault and fails at once.
		if (rules == null)
			throw new NullPointerException("no rules provided for document");
		handleContent(rules, document.getRootElement(), processMemory);
	}

	/**
	 * Top-level handle, used to determine if the source content is a element or a text node. Down the line,
	 * the appropriate rule list is pulled out and executed (dependent on the source content). This
	 * method is to be used if the content is already specified to an extent (generified).
	 * @param sourceContent An element or text node that will be processed
	 * @param processMemory The persistent memory that is up and running throughout the tree walking process
	 */
	public void handle(Content sourceContent, ProcessMemory processMemory) {
		// Content that is neither an Element nor a Text, such as comments, is skipped without any
		// rule running.
		if (sourceContent instanceof Element) {
			handle((Element)sourceContent, processMemory);
		} else if (sourceContent instanceof Text) {
			handle((Text)sourceContent, processMemory);
		}
	}
	
	/**
	 * Handles the source element, finding its rules determined by the element [namespace.]name
	 * @param sourceElement the source element that will be pared and transformed
	 * @param processMemory the current processing memory
	 */
	@SuppressWarnings("unchecked")
	private void handle(Element sourceElement, ProcessMemory processMemory) {
		// Element-specific rules take precedence; the default element list covers elements without
		// their own list.
		List rules = (List)ruleMap.get(InputElementUtilities.getExtendedElementName(sourceElement));
		if (rules == null)
			rules = (List)ruleMap.get(DEFAULTELEMENT_RULELIST);
		
		if (rules == null)
			throw new NullPointerException("defaultelement rules not found");
		
		handleContent(rules, sourceElement, processMemory);
	}
	
	/**
	 * Handles the text element, a <code>text</code> jdom element
	 * @param text The text element to be pared and transformed
	 * @param processMemory the current processing memory
	 */
	@SuppressWarnings("unchecked")
	private void handle(Text text, ProcessMemory processMemory) {
		List rules = (List)ruleMap.get(TEXT_RULELIST);
		if (rules == null)
			throw new NullPointerException("text rules not found");

		handleContent(rules, text, processMemory);
	}

	
	/**
	 * Handles the content of the rule. From the list, each rule is reviewed to see if its condition
	 * is met. Strict rules should be placed first. 
	 * @param rules
	 * @param sourceContent
	 * @param processMemory
	 */
	@SuppressWarnings("unchecked")
	private void handleContent(List rules, Content sourceContent, ProcessMemory processMemory) {
		ConversionResponse response = null;
		Iterator iterator = rules.iterator();

		while (iterator.hasNext()) {
			ConversionRule rule = (ConversionRule)iterator.next();
			// The last rule in the list fires even if its condition fails, so it acts as the
			// fallback; only an empty list leaves response null.
			if (rule.getCondition().isMet(sourceContent) || !iterator.hasNext()) {
				response = rule.getResponse();
				break;
			}
		}
		
		if (response == null)
			throw new NullPointerException("Missing rules");

		response.invoke(sourceContent, this, processMemory);
	}
}
