package com.callazo.green.common.pageconversions.graphics.process;

import java.util.Locale;
import java.util.Map;

import org.jdom.Element;

/**
 * Holds the output view document being built: its root, screen, traits and attachment info.
 */
public interface ITargetCollector {

	Locale getDefaultLocale();

	void setAttachmentInfoProperties(Map properties);

	Element getAttachmentInfo();

	void setAttachmentInfoProperty(String name, String value);

	/**
	 * Root of the output view document; the screen, traits and attachment info each have their own
	 * getter.
	 */
	Element getRootElement();

	Element getScreenElement();

	Element getStaticTraitsElement();

	Element getRuntimeTraitsElement();

	void addRawMarkupResource(Element resourceRef);
}
