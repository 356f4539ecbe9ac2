/*
 * Resolves a definition file at construction, then reloads it into each node of type 43 that the
 * processor runs on, cast to CoreReportNode; nodes of other types are left unchanged.
 */
package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.io.File;

import org.jdom.Element;

/**
 * Installable processor that reloads the definition of a report node from a file.
 *
 */
public class UpdateReport implements Processor	{
	File reportFile;

	public UpdateReport(Element sourceElem)	{
		String path = sourceElem.getTextTrim();
		reportFile = new File(path);

		// A relative path is resolved against the product base directory, and a missing file fails
		// at construction rather than during execution.
		if (!reportFile.isAbsolute())	{
			reportFile = new File(CJProductDirectories.getBaseDir(), path);
		}
		
		if (!reportFile.exists())	{
			throw new UpgradeFailedException("Invalid file ("+path+") specified in upgrade XML.");
		}
	}

	public void execute(CoreNode node) {
		try	{
			if (node.getNodeType() == 43)	{
				((CoreReportNode)node).reloadDefinition(reportFile);
			}
		} catch (Exception e)	{
			throw new UpgradeFailedException(e.getMessage(), e);
		}
	}
}
