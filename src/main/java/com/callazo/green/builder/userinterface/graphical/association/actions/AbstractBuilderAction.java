/*
 * Base for the association window's actions. setText turns a resource key into the action's
 * display name by looking up "actions." plus the key. It stores the key, which is returned both as
 * the resource key and as the activity rules path. It also holds an optional enable-rules element
 * that stays null until it is set.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.association.Activity;
import com.callazo.green.builder.userinterface.graphical.actions.ActionBuilderAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.ImageIcon;

import org.jdom.Element;

public abstract class AbstractBuilderAction extends ActionBuilderAbstract implements Activity
{
	private String resourceKey;
	private Element enableRulesElement = null;

	/**
	 * The key stays null until setText is called.
	 */
	protected AbstractBuilderAction()
	{
	}

	public String getResourceKey()
	{
		return resourceKey;
	}

	public String getActivityRulesXPath()
	{
		return resourceKey;
	}


	@Override
	public Element getEnableRulesElement()
	{
		return enableRulesElement;
	}

	public void setEnableRulesElement(Element enableRulesElement)
	{
		this.enableRulesElement = enableRulesElement;
	}

	public AbstractBuilderAction(String resourceKey, LanguageInfo lookup)
	{
		setText(resourceKey, lookup);
	}

	public void setText(String resourceKey, LanguageInfo lookup)
	{
		String value = lookup.getText(getTextXPath(resourceKey));

		putValue(NAME, value);

		this.resourceKey = resourceKey;
	}

	protected String getTextXPath(String resourceKey)
	{
		// For example "image-association-file.close" is looked up as
		// "actions.image-association-file.close".
		return "actions." + resourceKey;
	}

	public ImageIcon getIcon()
	{
		return null;
	}

	protected String getToolTipResourceKey()
	{
		return null;
	}

}
