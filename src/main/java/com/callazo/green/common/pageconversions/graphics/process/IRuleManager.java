package com.callazo.green.common.pageconversions.graphics.process;

import org.jdom.Content;
import org.jdom.Document;

/**
 * Walks the source tree and runs the first matching rule for each piece of content.
 */
public interface IRuleManager {

	void handle(Document document, ProcessMemory processMemory);

	/**
	 * Responses call this for each child content, so the walk goes down the tree one level per
	 * call.
	 */
	void handle(Content sourceContent, ProcessMemory processMemory);
}
