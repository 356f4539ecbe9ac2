package com.callazo.green.common.pageconversions.graphics.config;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Namespace;

/**
 * The ordered rules for one element name (in a namespace), or for one of the special lists
 * ".document", ".text" and ".defaultelement".
 */
public class RuleListConfigInfo
{
	private final String name;
	private final Namespace namespace;
	/**
	 * Rules keep the order in which they were added, which the handler takes from the file.
	 */
	private final List rules = new ArrayList();

	public RuleListConfigInfo(String name, Namespace namespace)
	{
		this.name = name;
		this.namespace = namespace;
	}

	public String getName()
	{
		return name;
	}

	public Namespace getNamespace()
	{
		return namespace;
	}

	/**
	 * @return the RuleConfigInfo entries, strictest first
	 */
	public List getRules()
	{
		// The live list is returned, so a caller's changes alter this rule list.
		return rules;
	}

	public void addRule(RuleConfigInfo rule)
	{
		rules.add(rule);
	}
}
