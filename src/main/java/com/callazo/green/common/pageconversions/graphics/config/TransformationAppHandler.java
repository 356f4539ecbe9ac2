/*
 * Builds config entries from SAX events, keeping one open slot each for the current filter, rule
 * list, rule and rule part rather than a stack. startElement opens a slot and fills its init
 * parameters. endElement attaches or appends the finished object and clears the slot. Filters and
 * rule lists go into the caller's list in the order their end tags appear, while rules go into the
 * rule list that is open. The debug flag is taken from the root element and read afterwards
 * through isDebug.
 */
package com.callazo.green.common.pageconversions.graphics.config;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads transformations.xml into FileContentFilterConfig and RuleListConfigInfo entries, in file
 * order:
 * <pre>
 * &lt;transformations debug="false"&gt;
 *   &lt;filter name="..." class="..."&gt;&lt;init-param name="..." value="..."/&gt;&lt;/filter&gt;
 *   &lt;rule-list name="table" namespace-prefix=""&gt;
 *     &lt;rule&gt;
 *       &lt;condition class="..."&gt;&lt;init-param name="..." value="..."/&gt;&lt;/condition&gt;
 *       &lt;response class="..."/&gt;
 *     &lt;/rule&gt;
 *   &lt;/rule-list&gt;
 * &lt;/transformations&gt;
 * </pre>
 */
public class TransformationAppHandler extends DefaultHandler
{
	private final List configInfo;
	private boolean debug = false;

	private FileContentFilterConfig currentFilter;
	private RuleListConfigInfo currentRuleList;
	private RuleConfigInfo currentRule;
	private RulePartConfigInfo currentPart;

	public TransformationAppHandler(List configInfo)
	{
		this.configInfo = configInfo;
	}

	public boolean isDebug()
	{
		return debug;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Uses the local name when the parser supplies one and the qualified name otherwise, so
		// plain element names match whether or not the parser is namespace-aware.
		String name = localName == null || localName.length() == 0 ? qName : localName;
		if ("transformations".equals(name))
		{
			// A missing debug attribute gives null, which equalsIgnoreCase treats as false.
			debug = "true".equalsIgnoreCase(attributes.getValue("debug"));
		}
		else if ("filter".equals(name))
		{
			currentFilter = new FileContentFilterConfig(attributes.getValue("name"), required(attributes, "class", name));
		}
		else if ("rule-list".equals(name))
		{
			currentRuleList = new RuleListConfigInfo(required(attributes, "name", name),
					InputElementUtilities.getNamespace(attributes.getValue("namespace-prefix")));
		}
		else if ("rule".equals(name))
		{
			currentRule = new RuleConfigInfo();
		}
		else if ("condition".equals(name) || "response".equals(name))
		{
			if (currentRule == null)
			{
				throw new SAXException(name + " outside of a rule");
			}
			currentPart = new RulePartConfigInfo(required(attributes, "class", name));
			if ("condition".equals(name))
				currentRule.setCondition(currentPart);
			else
				currentRule.setResponse(currentPart);
		}
		else if ("init-param".equals(name))
		{
			String paramName = required(attributes, "name", name);
			String value = attributes.getValue("value");
			// A parameter goes to the innermost open owner, so a condition or response inside a
			// filter takes it ahead of the filter. A repeated name replaces the earlier value in
			// the map.
			if (currentPart != null)
				currentPart.addInitParameter(paramName, value);
			else if (currentFilter != null)
				currentFilter.addInitParameter(paramName, value);
			else
				throw new SAXException("init-param outside of a filter, condition or response");
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		String name = localName == null || localName.length() == 0 ? qName : localName;
		if ("filter".equals(name))
		{
			configInfo.add(currentFilter);
			currentFilter = null;
		}
		else if ("rule-list".equals(name))
		{
			configInfo.add(currentRuleList);
			currentRuleList = null;
		}
		else if ("rule".equals(name))
		{
			// This check runs before the rule-list check, so a rule that lacks a part is reported
			// for that even when no rule-list is open.
			if (currentRule.getCondition() == null || currentRule.getResponse() == null)
			{
				throw new SAXException("a rule needs a condition and a response");
			}
			if (currentRuleList == null)
			{
				throw new SAXException("rule outside of a rule-list");
			}
			currentRuleList.addRule(currentRule);
			currentRule = null;
		}
		else if ("condition".equals(name) || "response".equals(name))
		{
			// Clearing the part sends later init-params to an open filter, or rejects them if
			// there is none.
			currentPart = null;
		}
	}

	private static String required(Attributes attributes, String attributeName, String elementName) throws SAXException
	{
		String value = attributes.getValue(attributeName);
		if (value == null || value.trim().length() == 0)
		{
			throw new SAXException(elementName + " needs a " + attributeName + " attribute");
		}
		// The trimmed value is returned, so " x " becomes "x". A blank value fails above instead
		// of coming back empty.
		return value.trim();
	}
}
